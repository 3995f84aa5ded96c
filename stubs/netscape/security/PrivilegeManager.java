// Stand-in for the browser's privilege manager (Netscape's Java VM), which asks the user
// to grant each privilege target; the user's answer is the setting Granted.
package netscape.security;

public class PrivilegeManager
{
	public static boolean	Granted = true;

	public static void enablePrivilege(String target)
	{
		// One answer covers every target here, whereas the browser asks the user for each one.
		if (!Granted)
			throw new ForbiddenTargetException(target);
	}
}
