// Stand-in for the browser's exception (Netscape's Java VM) when the user refuses a privilege target.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException
{
	public ForbiddenTargetException(String target)
	{
		super(target);
	}
}
