/**
 * Item fetches an IEFeature by string ID through a private native lookup.
 */
public class IEFeatures
{
	private int	parrayIEFeature;
	private int	pEtherFeatures;
	public int	Count;

	public IEFeatures()
	{
	}

	private native IEFeature _Item(String featureID);

	public IEFeature Item(String featureID)
	{
		return _Item(featureID);
	}
}
