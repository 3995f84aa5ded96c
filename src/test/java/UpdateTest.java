import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest
{
	@Test
	void codeBaseWithoutTheiSetupPackage(@TempDir Path codeBase) throws Exception
	{
		iSetupApplet applet = Navigator.load(codeBase.toString(), "1,0,0,1");
		// An empty code base has no isetup.zip, so the engine update in Open fails.
		assertNull(applet.Open("stubs/product.ether"));
		assertEquals(-2147186686, applet.LastError);

		// then a package whose entry stands in a folder, as zip tools write it: it goes into the bin folder
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(codeBase.resolve("isetup.zip").toFile())))
		{
			zip.putNextEntry(new ZipEntry("engine/iSetup.ver"));
			zip.write("1,0,0,1\n".getBytes());
		}
		// The same applet retries the update on the next Open.
		assertNotNull(applet.Open("stubs/product.ether"), applet.ErrorDescription);
	}
}
