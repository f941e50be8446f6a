package xjava.learndeep;

/**
 * The states of both layers of a restricted Boltzmann machine after one step: the visible
 * (reconstructed) values and the hidden states that produced them.
 */
public class xRBMtuple
{
	public float[] visible;
	public float[] hidden;

	/**
	 * Both arrays are kept as given, not copied.
	 */
	public xRBMtuple(float[] visible, float[] hidden)
	{
		this.visible = visible;
		this.hidden = hidden;
	}
}
