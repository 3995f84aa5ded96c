import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest
{
	@Test
	void codeBaseWithoutTheiSetupPackage(@TempDir Path codeBase) throws Exception
	{
		iSetupApplet applet = Navigator.load(codeBase.toString(), "1,0,0,1");
		assertNull(applet.Open("stubs/product.ether"));
		assertEquals(-2147186686, applet.LastError);
	}
}
