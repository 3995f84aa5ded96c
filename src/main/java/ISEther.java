/**
 * Every public method forwards its arguments unchanged to a matching private native method and
 * returns that method's result, so all real behaviour lives in native code. The calls cover status
 * queries (installed, playing, download size), reading and setting a target directory and setup
 * type, getting and setting named properties and text substitutions, and starting Play or Show.
 * Setters and actions hand back the native int result without the Java side inspecting it. None of
 * these methods read or write the public fields, including Features.
 */
public class ISEther
{
	private int				pSetupEther;
	public	boolean			AskDestPath;
	public	String			CommandLine;
	public	boolean			FileLevelCosting;
	public	String			ProductName;
	private	String			URL;
	public	String			Language;
	public	boolean			LegacyMode;
	public	String			FileToOpen;
	public	IEFeatures		Features;

	public					ISEther() 
	{
	}

	private native boolean _IsInstalled();
	private native boolean _IsPlaying();
	private native String _GetTargetDir();
	private native int _SetTargetDir(String custPath);
	private native int _SetSetupType(String custType);
	private native int _GetDownloadSize();
	private native String _GetProperty(String Property);
	private native int _SetProperty(String Property, String newVal);
	private native String _GetTextSub(String subKey);
	private native int _SetTextSub(String subKey, String newVal);
	private native int _Play();
	private native int _Show();

	public boolean IsInstalled() {
		return _IsInstalled();
	}
	public boolean IsPlaying() {
		return _IsPlaying();
	}
	public String GetTargetDir() {
		return _GetTargetDir();
	}
	public int SetTargetDir(String custPath) {
		return _SetTargetDir(custPath);
	}
	public int SetSetupType(String custType){
		return _SetSetupType(custType);
	}
	public int GetDownloadSize(){
		return _GetDownloadSize();
	}
	public String GetProperty(String Property){
		return _GetProperty(Property);
	}
	public int SetProperty(String Property, String newVal){
		return _SetProperty(Property, newVal);
	}
	public String GetTextSub(String subKey){
		return _GetTextSub(subKey);
	}
	public int SetTextSub(String subKey, String newVal){
		return _SetTextSub(subKey, newVal);
	}
	public int Play(){
		return _Play();
	}
	public int Show(){
		return _Show();
	}
}
