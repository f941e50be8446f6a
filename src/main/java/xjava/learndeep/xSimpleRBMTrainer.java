package xjava.learndeep;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trains an xSimpleRBM by one-step contrastive divergence (CD-1) on mini batches, with momentum,
 * L2 weight cost and a sparsity target for the mean activation of the hidden units.
 */
public class xSimpleRBMTrainer
{
	private final float momentum;
	private final float weightCost;
	private final float sparsityTarget;
	private final float learningRate;
	/** the last updates of each trained machine, for the momentum term */
	private final Map<xSimpleRBM, float[][]> velocities = new IdentityHashMap<xSimpleRBM, float[][]>();

	public xSimpleRBMTrainer(float momentum, float weightCost, float sparsityTarget, float learningRate)
	{
		this.momentum = momentum;
		this.weightCost = weightCost;
		this.sparsityTarget = sparsityTarget;
		this.learningRate = learningRate;
	}

	/**
	 * One update of the machine from the batch.
	 * @param sampleVisible use sampled visible states for the reconstruction instead of the
	 * expected values
	 * @return mean squared reconstruction error per item
	 */
	public double learn(xSimpleRBM rbm, List<float[]> batch, boolean sampleVisible)
	{
		int nh = rbm.biasHidden.length, nv = rbm.biasVisible.length;
		float[][] gradW = new float[nh][nv];
		float[] gradV = new float[nv];
		float[] gradH = new float[nh];
		double error = 0;
		for (float[] v0 : batch) {
			// Statistics use the probabilities h0p, while the sampled h0 drives the
			// reconstruction.
			float[] h0p = rbm.activateHidden(v0, null);
			float[] h0 = xUtilities.bernoulli(h0p);
			float[] v1p = rbm.activateVisible(h0, null);
			float[] v1 = sampleVisible ? rbm.sampleVisible(v1p) : v1p;
			float[] h1p = rbm.activateHidden(v1, null);
			for (int h = 0; h < nh; h++) {
				float[] g = gradW[h];
				for (int v = 0; v < nv; v++) g[v] += h0p[h] * v0[v] - h1p[h] * v1[v];
				// The last term pulls each hidden bias toward the target mean activation, e.g.
				// target 0.05 and h0p 0.3 add -0.25.
				gradH[h] += h0p[h] - h1p[h] + (sparsityTarget - h0p[h]);
			}
			for (int v = 0; v < nv; v++) {
				gradV[v] += v0[v] - v1[v];
				// The error uses the expected reconstruction v1p even when v1 was sampled.
				error += (v0[v] - v1p[v]) * (v0[v] - v1p[v]);
			}
		}
		int n = batch.size();
		float[][] vel = velocities.get(rbm);
		if (vel == null) {
			// Rows 0..nh-1 hold weight velocities, row nh the visible bias velocities and row nh +
			// 1 the hidden bias velocities.
			vel = new float[nh + 2][];
			for (int h = 0; h < nh; h++) vel[h] = new float[nv];
			vel[nh] = new float[nv];
			vel[nh + 1] = new float[nh];
			velocities.put(rbm, vel);
		}
		for (int h = 0; h < nh; h++) {
			float[] w = rbm.weights[h];
			for (int v = 0; v < nv; v++) {
				// The weight cost shrinks each weight in proportion to its current value; the
				// biases get no such cost.
				vel[h][v] = momentum * vel[h][v] + learningRate * (gradW[h][v] / n - weightCost * w[v]);
				w[v] += vel[h][v];
			}
			vel[nh + 1][h] = momentum * vel[nh + 1][h] + learningRate * gradH[h] / n;
			rbm.biasHidden[h] += vel[nh + 1][h];
		}
		for (int v = 0; v < nv; v++) {
			vel[nh][v] = momentum * vel[nh][v] + learningRate * gradV[v] / n;
			rbm.biasVisible[v] += vel[nh][v];
		}
		return error / n;
	}
}
