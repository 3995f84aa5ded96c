/**
 * GetState and SetState pass a boolean state to and from private native methods, returning the
 * native results unchanged.
 */
public class IEFeature
{
	private int			pEtherFeature;
	public IEFeatures	Features;
	public String		Name;

	public IEFeature()
	{
	}

	private native boolean _GetState();

	public boolean GetState()
	{
		return _GetState();
	}

	private native int _SetState(boolean newVal);

	public int SetState(boolean newVal)
	{
		return _SetState(newVal);
	}
}
