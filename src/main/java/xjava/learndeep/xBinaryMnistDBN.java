package xjava.learndeep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

/**
 * This class trains a deep belief network from the M-NIST data set and returns
 * a probability or classification of a test-data set character.
 */
public class xBinaryMnistDBN
{
	/**
	 * Verbosity levels: 0 off, 1 progress, 2 adds a percent counter while testing, 3 reports every
	 * test item.
	 */
	private int doLog = 1;
	private double testSetPart = 0.3;
	private int anzTrain = 100;
	private int numIterations = 1001;
	private int numIterItems = 30;
	private int anzTest = 1000;
	/**
	 * Hidden layer sizes above the input layer. start() reads the next to last entry, so at least
	 * two entries are needed.
	 */
	private int[] anzPerLayer = {500, 500, 2000};
	private File labels = null, images = null, saveto = null;
	/**
	 * Pixel threshold passed to xUtilities.convertToBinary for every input image.
	 */
	private float binThres = 30;
	private xMnistDatasetReader dr;
	private xStackedRBM rbm;
	private xStackedRBMTrainer trainer;

	/**
	 * Generate a new instance.
	 * @param labels The file path to the M-NIST data set labels.
	 * @param images The file path to the M-NIST data set images.
	 */
	public xBinaryMnistDBN(File labels, File images)
	{
		this.labels = labels;
		this.images = images;
	}

	/**
	 * Get the current level of verbosity.
	 * @return the debug level, either "0" (off), "1" (on), "2" (very
	 * talkative), or "3" (report every test item).
	 */
	public int getVerbose() { return(doLog); }

	/**
	 * Get the definition of layers of the network.
	 * @return A definition of the number of node per layer, for the layers
	 * following the input layer (with all visible neurons).
	 */
	public int[] getLayers() { return(anzPerLayer); }

	/**
	 * Get the number of training samples per character.
	 * @return The number of training samples per character.
	 */
	public int getAnzTrain() { return(anzTrain); }

	/**
	 * Get the number of training iterations per layer.
	 * @return The number of training iterations per layer.
	 */
	public int getAnzIters() { return(numIterations); }

	/**
	 * Get the number of training items used in each learning iteration.
	 * @return The number of training items per iteration.
	 */
	public int getAnzIterItems() { return(numIterItems); }

	/**
	 * Get the number of character samples that are used for testing.
	 * @return The number of test samples to be taken.
	 */
	public int getAnzTests() { return(anzTest); }

	/**
	 * Get the part of the samples that should be moved to the test set.
	 * @return The part of the data set that should be used for testing.
	 */
	public double getTestSetPart() { return(testSetPart); }

	/**
	 * Set the verbosity level.
	 * @param v Set the verbosity level.  It can be 0 (off), 1 (on), 2 (for
	 * very verbose), or 3 (report every test item).
	 */
	public void setVerbose(int v) { doLog = v; }

	/**
	 * Set the layers of the network.  This is a number array that defines the
	 * number of nodes or neurons for each layer.
	 * @param a Definition of the number of nodes per layer.
	 */
	public void setLayers(int[] a) { anzPerLayer = a; }

	/**
	 * Set the number of training samples that are to take per character from
	 * M-NIST data base.
	 * @param t The number of training samples per character.
	 */
	public void setAnzTrain(int t) { anzTrain = t; }

	/**
	 * Set the number of training iterations for training.
	 * @param t Set the number of training iterations.
	 */
	public void setAnzIters(int t) { numIterations = t; }

	/*
	 * Set the number of training items used in each learning iteration.
	 */
	public void getAnzIterItems(int t) { numIterItems = t; }

	/**
	 * Set the number of test samples that are to take per character from the
	 * M-NIST data base.
	 * @param t The number of test samples from the M-NIST data base.  If "0"
	 * are selected, a default value of "1000" is taken.  If a negative value
	 * is given, testing is not limited by a count: every test item is run once.
	 */
	public void setAnzTests(int t) { anzTest = t; }

	/**
	 * Set the part of the data set that should be used for testing.  A ratio
	 * of all samples (0...1].
	 * @param t The part of the samples that should be used for testing.  It
	 * should be a value (0...1].
	 */
	public void setTestSetPart(double t) { testSetPart = t; }

	/**
	 * Set the path and file name for storing the network data in the file
	 * system.  If this is provided (not <code>null</code>), the network will
	 * be trained and stored in the given file.  Next time, it will by default
	 * loaded from the given file to skip training.
	 * @param t The file name where the network should be stored after
	 * training.
	 */
	public void setSaveTo(File t) { saveto = t; }

	/**
	 * Load the M-NIST data set, construct a new stacked RBM, and prepare for
	 * training with the given test and training data set.
	 */
	public void initialize()
	{
		// Must run before start(), which uses dr and rbm without a null check.
		dr = new xMnistDatasetReader(labels, images, testSetPart, anzTrain,
									 (doLog > 0));
		rbm = new xStackedRBM();
		rbm.setLog(doLog > 0);
		trainer = new xStackedRBMTrainer(rbm, 0.5f, 0.001f, 0.2f, 0.2f);
	}

	/**
	 * Learn the network with the training data, which means, try to find an
	 * optimal setup of the neuron weighs to support thos training data.
	 * @param runs The number of learn iteration runs per iteration.
	 * @param lastLayer If this is set true, the last layer of the network will
	 * be configured as classification layer, which means is trains the data
	 * for getting a preferred classification (label) as result.
	 * @param level The layer level that should be trained; the values starts
	 * with "1".
	 */
	public void learn(int runs, boolean lastLayer, int level)
	{
		for (int i = 0; i < runs; i++) {
			List<float[]> data = new ArrayList<float[]>();
			// Labels are built only for the top level; lower levels get null.
			List<float[]> labels = (lastLayer ? new ArrayList<float[]>() : null);
			for (int k = 0; k < numIterItems; k++) {
				xMnistItem item = dr.getTrainingItem();
				float[] ima = new float[item.data.length];
				for (int l = 0; l < item.data.length; l++) ima[l] = item.data[l];
				// Pixels are copied into floats, then binarized with binThres before training.
				data.add(xUtilities.convertToBinary(ima, binThres));
				if (lastLayer) {
					// One-hot target of ten entries; item.label must parse to 0..9, or the index
					// throws.
					float[] ll = new float[10];
					ll[Integer.valueOf(item.label)] = 1;
					labels.add(ll);
				}
			}
			double error = trainer.learn(data, labels, level);
			// Logs on runs 0, 100, 200 and so on; the default 1001 runs print 11 lines.
			if (i % 100 == 0 && doLog > 0) {
				System.out.println("iteration " + i + ", error = " + error +
								   ", energy = " + rbm.freeEnergy());
			}
		}
	}

	/**
	 * Evaluate or test the network for the given character item (bitmap).  It
	 * return the outcome of the evaluation as list of tuples; each tuple
	 * represents the state or values of all one layer.
	 * @param item The character item that should be evaluated.
	 * @return A list of tuples, representing the states or values of the
	 * network.
	 */
	public Iterator<xRBMtuple> evaluate(xMnistItem item)
	{
		float[] ima = new float[item.data.length];
		for (int i = 0; i < item.data.length; i++) ima[i] =item.data[i];
		// The input is binarized the same way as in learn(), so evaluation matches training.
		float[] d = xUtilities.convertToBinary(ima, binThres);
		int anz = rbm.getInnerRBMs().size();
		for (int i = 0; i < anz; i++) {
			xSimpleRBM px = rbm.getInnerRBMs().get(i);
			// The top RBM has ten more visible units than the layer below has hidden units. The
			// extra label entries start at 0.1; for example 500 activations become 510 inputs.
			if (px.biasVisible.length > d.length) {
				float[] dx = new float[px.biasVisible.length];
				System.arraycopy(d, 0, dx, 0, d.length);
				for (int k = d.length; k < dx.length; k++) dx[k] = 0.1f;
				d = dx;
			}
			// The top RBM returns an iterator of visible/hidden tuples instead of one activation.
			if (i == anz - 1) return(px.iterator(d));
			d = px.activateHidden(d, null);
		}
		// Reached only when the network has no inner RBMs.
		return(null);
	}

	/**
	 * Train, test or process the network.
	 */
	public void start()
	{
		// Timers start negative, so adding the current time later gives the elapsed milliseconds.
		long time = -System.currentTimeMillis();
		boolean done = false;
		if (this.saveto != null && saveto.exists()) {
			long t = -System.currentTimeMillis();
			if (doLog > 0)
				System.out.println("loading network at " +
								   Calendar.getInstance().getTime());
			if (doLog > 0) System.out.println("read trained network...");
			try {
				DataInputStream fin = new DataInputStream(
						new BufferedInputStream(new FileInputStream(saveto)));
				rbm.load(fin);
				// done stays false when load throws, so the network is trained instead.
				done = true;
			}
			catch (IOException e) { e.printStackTrace(); }
			if (doLog > 0) {
				System.out.println("processing time for loading: " +
								   xTimer.calcDHMS(t+System.currentTimeMillis()));
			}
		}
		if (!done) {
			long t = -System.currentTimeMillis();
			if (doLog > 0)
				System.out.println("start training at " +
								   Calendar.getInstance().getTime());
			// The first layer is the visible input with rows * cols units, for example 28 * 28 =
			// 784.
			xStackedRBM xbuilder = rbm.addLayer(dr.rows * dr.cols, false);
			for (int i = 0; i < anzPerLayer.length; i++) {
				xbuilder = xbuilder.addLayer(anzPerLayer[i], false);
			}
			// The top RBM's visible side is the previous hidden layer plus ten label units. With
			// {500, 500, 2000} it has 510 visible units.
			xbuilder.withCustomInput(10 + anzPerLayer[anzPerLayer.length - 2]).build();
			if (doLog > 0) {
				System.out.println("total # layers: " + rbm.getAnzLayers());
				System.out.print("neurons per layer: ");
				for (Integer l : rbm.getLayers()) {
					System.out.print(l + " ");
				}
				System.out.println();
			}
			// ==== start training ====
			for (int i = 1; i <= anzPerLayer.length; i++) {
				if (doLog > 0)
					System.out.println("training level " + i + " (#neurons: " +
									   anzPerLayer[i - 1] + ")");
				// Levels count from 1, and only the last level trains with labels.
				learn(numIterations, (i == anzPerLayer.length), i);
			}
			// Saving happens only after fresh training, never after a successful load.
			if (saveto != null) {
				try {
					DataOutputStream fout = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(saveto)));
					rbm.save(fout);
					fout.flush();
					fout.close();
				}
				catch (IOException e) { e.printStackTrace(); }
			}
			if (doLog > 0) {
				System.out.println("processing time for training: " +
								   xTimer.calcDHMS(t + System.currentTimeMillis()));
			}
		}
		// ==== start testing ====
		long t = -System.currentTimeMillis();
		if (doLog > 0)
			System.out.println("start testing at " +
							   Calendar.getInstance().getTime());
		double correct = 0, wrong = 0, almost = 0;
		// Zero falls back to 1000. A negative count runs every test item once: the test items come
		// round in turn, so one full round counts them.
		if (anzTest == 0) anzTest = 1000;
		if (anzTest < 0) {
			xMnistItem first = dr.getTestItem();
			for (anzTest = 1; dr.getTestItem() != first; anzTest++);
		}
		String msg = null;
		for (int i = 0; i < anzTest; i++) {
			if (doLog == 2) {
				// Every 1000 items the previous percent text is erased with backspaces and
				// redrawn.
				if ((i % 1000) == 0) {
					String s = xFormat.sprintf("%4.0f%% of testing completed",
											   (new xParam()).put(100.0 * i / anzTest));
					if (msg != null) System.out.print(msg);
					msg = "";
					System.out.print(s);
					for (int k = 0; k < s.length(); k++) msg += "\b";
				}
			}
			xMnistItem t2 = dr.getTestItem();
			Iterator<xRBMtuple> iter = evaluate(t2);
			int found1 = -1, found2 = -1;
			float[] p = new float[10];
			// Two consecutive reconstructions are summed. The last ten visible entries of each
			// tuple are the label units.
			for (int k = 0; k < 2; k++) {
				xRBMtuple tt = iter.next();
				for (int j = 0; j < 10; j++)
					p[j] += tt.visible[j + (tt.visible.length - 10)];
			}
			// Starting at 0 means an all-zero vector leaves found1 at -1, which counts as wrong.
			float bestp = 0, secondp = 0;
			if (doLog == 3) System.out.print("label No." + i + " is: " + t2.label);
			for (int j = 0; j < p.length; j++) {
				// Divides the two-step sum back to an average.
				p[j] /= 2;
				// Strict '>' keeps the lower digit on ties. The old best moves to second when a
				// new best appears; otherwise a value above the second replaces it.
				if (p[j] > bestp) {
					secondp = bestp;
					bestp = p[j];
					found2 = found1;
					found1 = j;
				}
				else if (p[j] > secondp) {
					secondp = p[j];
					found2 = j;
				}
			}
			if (doLog == 3) {
				System.out.print(", winner is " + found1 + " (" + bestp + ")" +
								 " second is " + found2 + " (" + secondp + ")");
			}
			if (found1 == Integer.valueOf(t2.label)) {
				if (doLog == 3) System.out.println(" CORRECT!");
				correct++;
			}
			else if (found2 == Integer.valueOf(t2.label)) {
				if (doLog == 3) System.out.println(" Almost!");
				almost++;
			}
			else {
				if (doLog == 3) System.out.println(" wrong :(");
				wrong++;
			}
			// Running error percentage over all items tested so far.
			double error = (wrong / (almost + correct + wrong)) * 100;
			if (doLog == 3) System.out.println("error rate = " + error);
		}
		if (doLog == 2) {
			System.out.println(msg);
			System.out.println("100.% of testing completed");
		}
		if (doLog > 0) {
			System.out.println("# tests: " + anzTest);
			System.out.println("# correct: " + correct);
			System.out.println("# almost:  " + almost);
			System.out.println("# wrong:   " + wrong);
			// The divisor is anzTest, so this matches the tally only when the loop ran exactly
			// anzTest items.
			System.out.println("% correct: " + 100.0 * correct / anzTest);
			System.out.println("processing time for testing:  " +
							   xTimer.calcDHMS(t + System.currentTimeMillis()));
			System.out.println("total processing time:        " +
							   xTimer.calcDHMS(time + System.currentTimeMillis()));
		}
	}
}
