package xjava.learndeep;

import java.util.ArrayList;
import java.util.List;

/**
 * Trains one level of an xStackedRBM greedily: the data are passed up through the machines below
 * the level (hidden probabilities), the labels, if any, are appended, and the machine of the
 * level is trained by xSimpleRBMTrainer.
 */
public class xStackedRBMTrainer
{
	private final xStackedRBM stack;
	private final xSimpleRBMTrainer trainer;

	public xStackedRBMTrainer(xStackedRBM stack, float momentum, float weightCost, float sparsityTarget, float learningRate)
	{
		this.stack = stack;
		this.trainer = new xSimpleRBMTrainer(momentum, weightCost, sparsityTarget, learningRate);
	}

	/**
	 * @param level the machine to train, counted from 1 at the input
	 * @param labels label vectors appended to the inputs of that machine, or null
	 * @return mean squared reconstruction error per item
	 */
	public double learn(List<float[]> data, List<float[]> labels, int level)
	{
		List<xSimpleRBM> rbms = stack.getInnerRBMs();
		List<float[]> input = new ArrayList<float[]>();
		for (int i = 0; i < data.size(); i++) {
			float[] d = data.get(i);
			// Each item passes up through the level-1 machines below the level, as their hidden
			// values; level 1 trains on the raw data.
			for (int r = 0; r < level - 1; r++) d = rbms.get(r).activateHidden(d, null);
			if (labels != null) {
				float[] l = labels.get(i);
				// The labels go after the hidden values, so the visible layer of the trained
				// machine must have d.length + l.length units. There must be one label per data
				// item.
				float[] dl = new float[d.length + l.length];
				System.arraycopy(d, 0, dl, 0, d.length);
				System.arraycopy(l, 0, dl, d.length, l.length);
				d = dl;
			}
			input.add(d);
		}
		// Only the machine of this level is trained; the machines below only produce its input.
		return trainer.learn(rbms.get(level - 1), input, false);
	}
}
