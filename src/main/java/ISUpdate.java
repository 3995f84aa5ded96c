/**
 * Both methods are native, each taking one string and returning a boolean.
 */
public class ISUpdate 
{
	public native boolean NeedToUpdate(String Version);
	public native boolean InstalliSetup(String BinDir);
}
