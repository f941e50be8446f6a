/*
 * Reads command-line options that override defaults for the M-NIST image and label files, the
 * stored network file, training and test counts, the test-set ratio and the hidden layer sizes,
 * then runs at most one mode. The single-RBM mode builds an xBinaryMnistRBM and trains it without
 * end, the network mode configures an xBinaryMnistDBN before initializing and starting it, and the
 * generator mode passes the network file to xGenerativeMnistDBN. With no mode flag set, main
 * parses its options and returns.
 */
package xjava.learndeep;

import java.io.File;

import xjava.utilities.xArgs;

/**
 * The main test execution for training and testing deep neural network nodes
 * and for executing the restricted Boltzmann machines.
 */
public class xDemo
{
	/**
	 * The main execution mehtod for executing and testing the restricted
	 * Boltzmann machine or data display and stuff.
	 */
	public static void main(String argv[])
	{
		String imagesPath = "E:/Data/Images/DNN/train-images-idx3-ubyte.gz";
		String labelsPath = "E:/Data/Images/DNN/train-labels-idx1-ubyte.gz";
		String dbnPath = "E:/Data/user/xjava/learndeep/dbn.bin";
		int anzTrain = 100;
		int anzIter = 1001;
		int anzTest = 1000;
		double testSetPart = 0.3;
		int[] anzPerLayer = new int[] {500, 500, 2000};
		String anzPerCalyer = "";
		// The layer sizes are joined with spaces only to show the default in the help text for -n.
		for (int i = 0; i < anzPerLayer.length; i++) anzPerCalyer += anzPerLayer[i] + " ";
		boolean useRbm = false;
		boolean useDbn = false;
		boolean useGen = false;
		boolean disp = false;
		int verbose = 0;

		if (argv.length == 0)
			argv = new String[] {"-u"};
		// The returned array holds one slot per option in the order the options are registered
		// here, and a slot is null when its option was not given.
		Object[] args = xArgs.getArgs(argv, "xjava.learndeep.xDemo", "This is a demo program for deep learning by using restricted Botzmann machines.", new xArgs()
			.put("-i  <MNIST-images.gz>", 's', "Path to M-NIST image data set.  (Default: '" + imagesPath + "')")
			.put("-l  <MNIST-labels.gz>", 's', "Path to M-NIST labels data set.  (Default: '" + labelsPath + "')")
			.put("-b  <dbn.bin>", 's', "Path to binary input or output data set for storing network.  (Default: '" + dbnPath + "')")
			.put("-t  <#train>", 'i', "Number of training characters that should be at least loaded from the M-NIST data base for each character.  (Default: '" + anzTrain + "')")
			.put("-r  <#iter>", 'i', "Number of training iterations that should be performed for each layer.  (Default: '" + anzIter + "')")
			.put("-s  <#train>", 'i', "Number of test characters that should be run for testing.  (Default: '" + anzTest + "')")
			.put("-p  <part>", 'd', "Part of characters that should be moved to the test set.  The remaining characters will be assigned to the training set.  (Default: '" + testSetPart + "')")
			.put("-n  <[nodes1,nodes2,...]>", 'i', "For an arbitrary number of layers, define number of nodes per layer.  (Default: '" + anzPerCalyer.trim() + "')", 0)
			.put("-rbm", 'b', "Run single restricted Boltzmann machine (RBM)?  (Default: " + useRbm + ")")
			.put("-dbn", 'b', "Run deep Boltzmann network (DBN)?  (Default: " + useDbn + ")")
			.put("-gen", 'b', "Run generator for deep Boltzmann network?  (Default: " + useGen + ")")
			.put("-d", 'b', "Display plots?  (Default: " + disp + ")")
			.put("-v", 'i', "Verbose?  (Default: " + verbose + ")", 0));
		int idx = 0;
		// Each check advances idx even when the option is absent, so args[idx - 1] always refers
		// to the slot just tested; changing the registration order above requires matching changes
		// here.
		if (args[idx++] != null) imagesPath = ((String) args[idx - 1]).replace('\\','/');
		if (args[idx++] != null) labelsPath = ((String) args[idx - 1]).replace('\\','/');
		if (args[idx++] != null) dbnPath = ((String) args[idx - 1]).replace('\\','/');
		if (args[idx++] != null) anzTrain = (Integer) args[idx - 1];
		if (args[idx++] != null) anzIter = (Integer) args[idx - 1];
		if (args[idx++] != null) anzTest = (Integer) args[idx - 1];
		if (args[idx++] != null) testSetPart = (Double) args[idx - 1];
		if (args[idx++] != null) anzPerLayer = (int[]) args[idx - 1];
		// Because disp is still false when these three lines run, a given mode flag turns its mode
		// on; -d then flips display from its false default.
		if (args[idx++] != null) useRbm = !disp;
		if (args[idx++] != null) useDbn = !disp;
		if (args[idx++] != null) useGen = !disp;
		if (args[idx++] != null) disp = !disp;
		// -v may come without a value, giving an empty array, which sets verbosity 1; otherwise
		// its first value is used.
		if (args[idx++] != null) {
			int[] v = (int[]) args[idx - 1];
			if (v.length > 0) verbose = v[0];
			else verbose = 1;
		}

		// Modes are checked in the order rbm, dbn, gen, so only the first one set runs.
		if (useRbm) {
			File labels = new File(labelsPath), images = new File(imagesPath);
			// A missing data file is only reported; construction and startup still proceed.
			if (!labels.isFile())
				System.out.println("invalid MNIST labels file: " + labelsPath);
			if (!images.isFile())
				System.out.println("invalid MNIST images file: " + imagesPath);
			xBinaryMnistRBM test = new xBinaryMnistRBM(labels, images);
			test.doDisp = disp;
			test.doLog = verbose > 0;
			test.initialize();
			// start loops forever, so this call does not return.
			test.start();
		}
		else if (useDbn) {
			File labels = new File(labelsPath), images = new File(imagesPath);
			File dbn = null;
			if (dbnPath != null) dbn = new File(dbnPath);
			if (!labels.isFile())
				System.out.println("invalid MNIST labels file: " + labelsPath);
			if (!images.isFile())
				System.out.println("invalid MNIST images file: " + imagesPath);
			xBinaryMnistDBN test = new xBinaryMnistDBN(labels, images);
			test.setVerbose(verbose);
			// If this file already exists, start loads the network from it instead of training;
			// otherwise the trained network is written there.
			test.setSaveTo(dbn);
			// load preferences
			test.setAnzTrain(anzTrain);
			test.setAnzIters(anzIter);
			test.setAnzTests(anzTest);
			test.setTestSetPart(testSetPart);
			test.setLayers(anzPerLayer);
			// initialize processing
			test.initialize();
			// initialize must come after the setters, since it reads the training count and test
			// ratio, and before start, which uses the reader and network it creates.
			test.start();
		}
		else if (useGen) {
			File dbn = new File(dbnPath);
			if (!dbn.isFile())
				System.out.println("invalid dbn file: " + dbnPath);
			xGenerativeMnistDBN.start(dbn);
		}
	}
}
