/*
 * A refused privilege leaves the applet in error; granting it and calling start again clears the
 * error.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PermissionTest
{
	@Test
	void refusedThenGrantedOnTheNextStart() throws Exception
	{
		netscape.security.PrivilegeManager.Granted = false;
		iSetupApplet applet = Navigator.load("target", null);
		assertEquals(-2147186688, applet.LastError);
		assertEquals("No permissions were granted.", applet.ErrorDescription);
		// Granted is static, so restoring it also keeps other tests' applets working.
		netscape.security.PrivilegeManager.Granted = true;
		applet.start();
		assertEquals(0, applet.LastError);
	}
}
