/*
 * Starts one applet for the class as the browser would, keeping the status text it prints and its
 * LastError after init. Each test opens a two-feature product file from a temp folder and checks
 * the engine update, parsing, settings, feature selection, download size or install.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The applet as the browser starts it, then the page's script; one applet for the class
class AppletTest
{
	@TempDir
	static Path				dir;
	static iSetupApplet		applet;
	static int				initError;
	static String			status;
	static String			product;

	@BeforeAll
	static void load() throws Exception
	{
		// Navigator prints each showStatus message to System.out, so output is caught here for the
		// ready check.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			applet = Navigator.load("target", "1,0,0,1");
		}
		finally
		{
			// Restored in finally so a failing load does not leave later output captured.
			System.setOut(out);
		}
		// Read before any Open, which resets LastError.
		initError = applet.LastError;
		status = printed.toString();
		// Removes the version file Open writes, so the update test sees it created again;
		// deleteIfExists raises no error when it is absent.
		Files.deleteIfExists(Path.of(applet.NetscapeJavaBinPath + "\\" + "iSetup.ver"));
		// Feature sizes 1200 and 300 give the 1500 download expected later.
		product = Files.writeString(dir.resolve("widget.ether"),
			"ProductName=Widget\nFeature.Core=1200\nFeature.Help=300\nVendor=Acme\n").toString();
	}

	@Test
	void initWritesTheEngineClassesAndIsReady()
	{
		assertEquals(0, initError);
		for (String name : new String[] { "ISUpdate", "ISPlayer", "ISEther", "IEFeatures", "IEFeature" })
			assertTrue(new File(applet.NetscapeJavaClassesPath + name + ".class").isFile(), name);
		assertTrue(status.contains("Applet is ready."), status);
	}

	@Test
	void openUpdatesTheEngineFromTheCodeBase()
	{
		assertNotNull(applet.Open(product));
		assertTrue(new File(applet.NetscapeJavaBinPath + "\\" + "iSetup.ver").isFile());
		assertFalse(new ISUpdate().NeedToUpdate("1,0,0,1"));
	}

	@Test
	void openReadsTheProductFile()
	{
		ISEther ether = applet.Open(product);
		assertEquals("Widget", ether.ProductName);
		assertEquals(2, ether.Features.Count);
		// A missing file gives null and a nonzero LastError; the next good Open sets it back to 0.
		assertNull(applet.Open(dir.resolve("missing.ether").toString()));
		assertNotEquals(0, applet.LastError);
		assertNotNull(applet.Open(product));
		assertEquals(0, applet.LastError);
	}

	@Test
	void productSettings()
	{
		ISEther ether = applet.Open(product);
		assertEquals("", ether.GetTargetDir());
		assertEquals(0, ether.SetTargetDir("/opt/widget"));
		assertEquals("/opt/widget", ether.GetTargetDir());
		assertEquals("Acme", ether.GetProperty("Vendor"));
		assertNull(ether.GetProperty("Licence"));
		assertEquals(0, ether.SetProperty("Licence", "GPL"));
		assertEquals("GPL", ether.GetProperty("Licence"));
		assertEquals(0, ether.SetTextSub("[COMPANY]", "Acme Ltd"));
		assertEquals("Acme Ltd", ether.GetTextSub("[COMPANY]"));
		// A text substitution is kept apart from properties.
		assertNull(ether.GetProperty("[COMPANY]"));
		assertEquals(0, ether.SetSetupType("Custom"));
		assertEquals("Custom", ether.GetProperty("SetupType"));
	}

	@Test
	void deselectedFeatureLeavesTheDownload()
	{
		ISEther ether = applet.Open(product);
		IEFeature help = ether.Features.Item("Help");
		assertEquals(1500, ether.GetDownloadSize());
		// Deselecting Help drops its 300 bytes, so 1500 becomes 1200.
		assertEquals(0, help.SetState(false));
		assertFalse(help.GetState());
		assertEquals(1200, ether.GetDownloadSize());
		assertNull(ether.Features.Item("Games"));
	}

	@Test
	void playInstallsIntoTheTargetFolder() throws Exception
	{
		ISEther ether = applet.Open(product);
		// Without a target folder Play returns nonzero and nothing is installed.
		assertNotEquals(0, ether.Play());
		assertFalse(ether.IsInstalled());
		ether.SetTargetDir(dir.resolve("widget").toString());
		assertEquals(0, ether.Play());
		assertTrue(ether.IsInstalled());
		// setup.log holds one installed feature name per line, Core then Help.
		assertEquals("Core\nHelp\n", Files.readString(dir.resolve("widget").resolve("setup.log")));
	}
}
