package xjava.learndeep;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack of restricted Boltzmann machines (deep belief network), built layer by layer:
 * addLayer gives the number of neurons of the next layer (the first call the input layer),
 * withCustomInput widens the visible side of the machine below the last added layer (e.g. by
 * label units), build creates the machines.
 */
public class xStackedRBM
{
	private final List<Integer> layers = new ArrayList<Integer>();
	private final List<Boolean> gaussian = new ArrayList<Boolean>();
	/** visible size per layer index of the machine's hidden layer, 0 = the layer below */
	private final List<Integer> customInputs = new ArrayList<Integer>();
	private final List<xSimpleRBM> innerRBMs = new ArrayList<xSimpleRBM>();
	private boolean doLog = false;

	public void setLog(boolean log)
	{
		doLog = log;
	}

	public xStackedRBM addLayer(int neurons, boolean gaussianVisible)
	{
		layers.add(neurons);
		gaussian.add(gaussianVisible);
		customInputs.add(0);
		return this;
	}

	public xStackedRBM withCustomInput(int visible)
	{
		// This needs a preceding addLayer; it sets the visible size of the machine whose hidden
		// layer is the last added one.
		customInputs.set(layers.size() - 1, visible);
		return this;
	}

	public xStackedRBM build()
	{
		// Rebuilding discards any trained machines and starts again from fresh random weights.
		innerRBMs.clear();
		for (int i = 1; i < layers.size(); i++) {
			// A custom size replaces the lower layer's size, e.g. withCustomInput(510) on a
			// 2000-neuron layer above 500 neurons gives 510 visible and 2000 hidden.
			int nv = customInputs.get(i) > 0 ? customInputs.get(i) : layers.get(i - 1);
			// The flag of the lower layer sets the visible kind of the machine above it; the top
			// layer's flag is not used here.
			innerRBMs.add(new xSimpleRBM(nv, layers.get(i), gaussian.get(i - 1)));
			if (doLog) System.out.println("RBM " + i + ": " + nv + " visible, " + layers.get(i) + " hidden");
		}
		return this;
	}

	public int getAnzLayers()
	{
		return layers.size();
	}

	public List<Integer> getLayers()
	{
		return layers;
	}

	public List<xSimpleRBM> getInnerRBMs()
	{
		return innerRBMs;
	}

	/**
	 * Sum of the free energies of the inner machines for their last inputs.
	 */
	public double freeEnergy()
	{
		double f = 0;
		for (xSimpleRBM rbm : innerRBMs) f += rbm.freeEnergy();
		return f;
	}

	public void save(DataOutputStream out) throws IOException
	{
		out.writeInt(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			out.writeInt(layers.get(i));
			out.writeBoolean(gaussian.get(i));
			out.writeInt(customInputs.get(i));
		}
		// build() must have run first, since load reads layers.size() - 1 machines after the layer
		// list.
		for (xSimpleRBM rbm : innerRBMs) rbm.save(out);
	}

	public void load(DataInputStream in) throws IOException
	{
		layers.clear();
		gaussian.clear();
		customInputs.clear();
		innerRBMs.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			layers.add(in.readInt());
			gaussian.add(in.readBoolean());
			customInputs.add(in.readInt());
		}
		for (int i = 1; i < n; i++) innerRBMs.add(xSimpleRBM.load(in));
	}
}
