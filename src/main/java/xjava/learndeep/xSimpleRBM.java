package xjava.learndeep;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

/**
 * A restricted Boltzmann machine with binary hidden units and binary (logistic) or, if
 * gaussianVisible is set, linear visible units with unit-variance Gaussian noise.
 * weights[h][v] joins hidden unit h to visible unit v.
 */
public class xSimpleRBM
{
	/**
	 * weights is numHidden x numVisible, so activateHidden reads rows and activateVisible walks
	 * columns.
	 */
	public float[][] weights;
	public float[] biasVisible;
	public float[] biasHidden;
	public boolean gaussianVisible;
	/** the last visible vector passed upwards, for freeEnergy() */
	private float[] lastVisible;
	/**
	 * Seed 0 gives every new machine the same initial weights and the same noise sequence.
	 */
	private Random random = new Random(0);

	public xSimpleRBM(int numVisible, int numHidden, boolean gaussianVisible)
	{
		this.gaussianVisible = gaussianVisible;
		weights = new float[numHidden][numVisible];
		biasVisible = new float[numVisible];
		biasHidden = new float[numHidden];
		// small random weights break the symmetry between the hidden units
		for (int h = 0; h < numHidden; h++)
			for (int v = 0; v < numVisible; v++)
				weights[h][v] = (float) (0.01 * random.nextGaussian());
	}

	/**
	 * Probabilities of the hidden units being on for the given visible values.
	 * @param result array to fill, or null for a new one
	 */
	public float[] activateHidden(float[] visible, float[] result)
	{
		// The array is kept by reference, so later changes to it change what freeEnergy()
		// computes.
		lastVisible = visible;
		if (result == null) result = new float[biasHidden.length];
		for (int h = 0; h < result.length; h++) {
			float[] w = weights[h];
			float s = biasHidden[h];
			for (int v = 0; v < visible.length; v++) s += w[v] * visible[v];
			result[h] = xUtilities.sigmoid(s);
		}
		return result;
	}

	/**
	 * Expected visible values for the given hidden states.
	 * @param result array to fill, or null for a new one
	 */
	public float[] activateVisible(float[] hidden, float[] result)
	{
		if (result == null) result = new float[biasVisible.length];
		for (int v = 0; v < result.length; v++) {
			float s = biasVisible[v];
			for (int h = 0; h < hidden.length; h++) s += weights[h][v] * hidden[h];
			// Gaussian visible units are linear, so the expected value is the raw input sum,
			// unbounded.
			result[v] = gaussianVisible ? s : xUtilities.sigmoid(s);
		}
		return result;
	}

	/**
	 * A visible sample for the given expected values.
	 */
	public float[] sampleVisible(float[] expected)
	{
		if (!gaussianVisible) return xUtilities.bernoulli(expected);
		float[] s = new float[expected.length];
		// This adds unit-variance noise around the expected value; binary units are sampled as 0
		// or 1 instead.
		for (int v = 0; v < s.length; v++) s[v] = (float) (expected[v] + random.nextGaussian());
		return s;
	}

	/**
	 * Free energy of the last visible vector that was passed upwards (0 before any):
	 * F(v) = -b.v - sum_h log(1 + exp(c_h + W_h.v)), with the quadratic term instead of -b.v for
	 * Gaussian visible units.
	 */
	public double freeEnergy()
	{
		if (lastVisible == null) return 0;
		double f = 0;
		for (int v = 0; v < lastVisible.length; v++) {
			if (gaussianVisible) f += 0.5 * (lastVisible[v] - biasVisible[v]) * (lastVisible[v] - biasVisible[v]);
			else f -= biasVisible[v] * lastVisible[v];
		}
		for (int h = 0; h < biasHidden.length; h++) {
			double s = biasHidden[h];
			for (int v = 0; v < lastVisible.length; v++) s += weights[h][v] * lastVisible[v];
			// Above 30, log(1 + e^s) equals s within about 1e-13, and exp(s) would overflow to
			// infinity above about 709.
			f -= (s > 30) ? s : Math.log1p(Math.exp(s));
		}
		return f;
	}

	/**
	 * An endless Gibbs chain started at the given visible values: each step samples the hidden
	 * states from the present visible values and returns the expected visible values they give,
	 * which the next step starts from.
	 */
	public Iterator<xRBMtuple> iterator(final float[] visible)
	{
		return new Iterator<xRBMtuple>() {
			private float[] v = visible;

			public boolean hasNext()
			{
				// The chain never ends; callers decide how many steps to take.
				return true;
			}

			public xRBMtuple next()
			{
				float[] h = xUtilities.bernoulli(activateHidden(v, null));
				// The next step starts from expected values, not sampled ones.
				v = activateVisible(h, null);
				return new xRBMtuple(v, h);
			}
		};
	}

	public void save(DataOutputStream out) throws IOException
	{
		out.writeInt(biasVisible.length);
		out.writeInt(biasHidden.length);
		out.writeBoolean(gaussianVisible);
		// The layout is nv, nh, flag, weights row by row per hidden unit, visible biases, then
		// hidden biases; load reads the same order.
		for (float[] w : weights) for (float x : w) out.writeFloat(x);
		for (float x : biasVisible) out.writeFloat(x);
		for (float x : biasHidden) out.writeFloat(x);
	}

	public static xSimpleRBM load(DataInputStream in) throws IOException
	{
		int nv = in.readInt(), nh = in.readInt();
		// The constructor's random weights are overwritten just below.
		xSimpleRBM rbm = new xSimpleRBM(nv, nh, in.readBoolean());
		for (float[] w : rbm.weights) for (int v = 0; v < nv; v++) w[v] = in.readFloat();
		for (int v = 0; v < nv; v++) rbm.biasVisible[v] = in.readFloat();
		for (int h = 0; h < nh; h++) rbm.biasHidden[h] = in.readFloat();
		return rbm;
	}
}
