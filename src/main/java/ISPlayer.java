/**
 * All three methods are native; Open returns an ISEther for the given Product string.
 */
public class ISPlayer
{
	private int				parrayISEther;
	private int				pSetupPlayer;
	
	public int				nLastError;

	public ISPlayer()
	{

	}

	public native int Initialize();
	public native void Finalize();
	public native ISEther Open(String Product);
}
