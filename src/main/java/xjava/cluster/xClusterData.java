/*
 * A command-line tool with two modes. With -k it generates Gaussian test clusters around hypercube
 * corners and writes them as tab-separated text. Without -k it reads numeric text files, clusters
 * their rows with the algorithm chosen by -t, and prints a report. In clustering mode, main takes
 * each input file in turn: getData returns the column names and a float matrix, clustering turns
 * the matrix into per-cluster member lists, means, deviations and per-row cluster numbers, and
 * infoStr formats these results. Every algorithm's output is first brought to one form, a list of
 * member row indexes per cluster, and everything after that is derived from those lists; all
 * output goes through the shared static stream ps.
 */
package xjava.cluster;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import xjava.file.xFile;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xConvertBase;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;

/**
 * Has only static members; the presence of -k at start-up decides between data generation and
 * clustering, and the three public helpers can be called on their own.
 */
public class xClusterData {
	/**
	 * Destination of every message and report in this class; since it is public and static,
	 * reassigning it redirects all of that output.
	 */
	public static PrintStream ps = System.out;
	
  /**
   * The generation branch returns early, so the clustering code after it runs only when -k is
   * absent; in both branches an empty argument list is replaced by -u before xArgs parses it.
   */
  public static void main(String[] argv) {
		boolean isMese = false;   // generate random test data instead of clustering
		if (xInputArgs.getParam(argv, "-k") != null) isMese = true;
		if (isMese) {
			int nDim = 3;    // number of dimensions for clustering
			int nClust = nDim + 1;   // nDim+1 clusters
			int[] smpClust = {16};  // smpClust[i] = number of samples for the i-th cluster
			int distClust = 4;       // distance between the clusters
			String outputPath = null;
			boolean verbose = false;

			if (argv.length == 0) argv = new String[]{"-u"};
			Object[] argsO = xArgs.getArgs(argv, "xjava.cluster.xClusterData", "This program provides random data for clustering.", //
								      new xArgs() //
								      .put("-j  <nDim>", 'i', "Number of dimensions for clustering, i.e. vector size of clustering vector.  (Default: '" + nDim + "')") //
								      .put("-c  <nClust>", 'i', "Provide this number of clusters.  (Default: '" + nClust + "')") //
								      .put("-k  <nSmp [nSmp2] [nSmp2]...>", 'i', "Number of samples for each cluster.  (Default: '" + smpClust[0] + "')", 0) //
								      .put("-d  <dist>", 'i', "Distance between clusters.  (Default: '" + distClust + "')") //
								      .put("-o  <outPath>", 's', "Path for output path (folder or file name).  (Default: '" + outputPath + "')") //
								      .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));
			// argsO holds one slot per option in the order the options were put, null when the
			// option was not given; each test advances iArgP first and then reads slot iArgP-1, so
			// these statements must stay in the same order as the put calls.
			int iArgP = 0;    // running pointer on argsO
			if (argsO[iArgP++] != null) nDim = (Integer)argsO[iArgP-1];
			// Dimensions below one are raised to one, so the hypercube below has at least two
			// corners.
			if (nDim < 1) nDim = 1;
			if (argsO[iArgP++] != null) nClust = (Integer)argsO[iArgP-1];
			// A hypercube in nDim dimensions has 2^nDim corners, which bounds the number of
			// distinct centers; e.g. nDim 3 gives 8, and the next two lines clamp nClust to 2..8.
			int maxClust = (int)Math.pow(2, nDim);
			if (nClust > maxClust) nClust = maxClust;
			if (nClust < 2) nClust = 2;
			// A -k given without numbers leaves the default sample count of 16 in place.
			if (argsO[iArgP++] != null) if (((int[])argsO[iArgP-1]).length > 0) smpClust = (int[])argsO[iArgP-1];
			// Example: -c 4 -k 10 20 yields counts {10, 20, 20, 20}.
			if (smpClust.length < nClust) {    // just fill up with last available sample number
				int[] smpClust2 = new int[nClust];
				System.arraycopy(smpClust, 0, smpClust2, 0, smpClust.length);
				for (int i=smpClust.length; i<nClust; i++) smpClust2[i] = smpClust[smpClust.length-1];
				smpClust = smpClust2;
			}
			if (argsO[iArgP++] != null) distClust = (Integer)argsO[iArgP-1];
			// Backslashes become forward slashes, so the path uses one separator style.
			if (argsO[iArgP++] != null) outputPath = ((String)argsO[iArgP-1]).replace('\\','/');
			// Boolean flags carry no value; their presence inverts the default, here switching
			// verbose on.
			if (argsO[iArgP++] != null) verbose = !verbose;

			if (verbose) {
				ps.println("Create cluster data:");
				ps.println("# dimensions for clustering: " + nDim);
				ps.println("provide this # of clusters:  " + nClust);
				ps.print("Number of samples for each cluster: ");
				for (int i=0; i<nClust; i++) ps.print(smpClust[i] + "  ");
				ps.println();
				ps.println("Distance between clusters: " + distClust);
				ps.println("Output path: " + outputPath);
			}

			// cluster centers on the corners of a hypercube, ordered by their number of non-zero coordinates
			double[][] cluster = new double[maxClust][nDim];
			int[] nTrL = new int[maxClust]; 
			for (int i=0; i<maxClust; i++) {
				// Corner i gets coordinate distClust wherever i's binary string has a 1, reading
				// from the most significant digit; e.g. nDim 3 and i 5 give "101", center (d, 0,
				// d) and a count of 2. Padding with zeros before cutting the last nDim characters
				// supplies the leading zeros, so every string has exactly nDim digits.
				String as = xConvertBase.xConvertBaseN(i + "", 10, 2, null, null);
				as = "00000000000000000000000000000000" + as;
				as = as.substring(as.length() - nDim, as.length());
				int nT = 0;
				for (int j=0; j<nDim; j++) {
					if (as.charAt(j) == '1') {
						cluster[i][j] = distClust;
						nT++;
					}
				}
				nTrL[i] = nT;
			}
			// indexSort lists corner numbers in the order xSort.sort gives for their counts of set
			// bits; only the first nClust of them become centers, so from here on cluster has just
			// nClust rows.
			int[] indexSort = xSort.sort(nTrL);
			double[][] clusterTmp = new double[nClust][];
			for (int i=0; i<nClust; i++) clusterTmp[i] = cluster[indexSort[i]]; 

			cluster = clusterTmp;
			if (verbose) {
				for (int i=0; i<cluster.length; i++) {
					ps.print("center " + i + ":   ");
					for (int j=0; j<cluster[i].length; j++) ps.print((int)cluster[i][j] + "  ");
					ps.println();
				}
			}
			Vector<double[]> vData = new Vector<double[]>();
			// Fixed seed 0: the same arguments always produce the same data.
			Random r = new Random(0);
			for (int i=0; i<cluster.length; i++) {
				for (int j=0; j<smpClust[i]; j++) {
					double[] lineData = new double[nDim];
					for (int k=0; k<lineData.length; k++) {
						// Each coordinate is its center coordinate plus standard normal noise;
						// neighboring corners differ in one coordinate by distClust, so with the
						// default of 4 they lie four standard deviations apart.
						lineData[k] = cluster[i][k] + r.nextGaussian();
					}
					vData.add(lineData);
				}
			}
			
			// Each row is later replaced by a reference to a generated vector, so each row ends up
			// with nDim values.
			double[][] clusterData = new double[vData.size()][smpClust.length];  // random sequence of clusters 
			for (int i=0; i<clusterData.length; i++) {
				// Each output row picks a uniformly random generated vector, drawing with
				// replacement. The output therefore has as many rows as samples were generated,
				// but a vector can appear more than once or not at all. The rows of different
				// clusters are mixed.
				int iSel = (int)(r.nextDouble() * vData.size());
				clusterData[i] = vData.get(iSel);			
			}

			String[] astr = new String[clusterData.length];
			for (int i=0; i<clusterData.length; i++) {
				astr[i] = "";
				for (int j=0; j<clusterData[i].length; j++) astr[i] += clusterData[i][j] + "\t";
				// Drops the trailing tab, so each line has exactly nDim tab-separated values, the
				// layout getData splits on tabs.
				astr[i] = astr[i].substring(0, astr[i].length()-1);
			}
			if (verbose) {    // write data to STDOUT
				for (int i=0; i<clusterData.length; i++) ps.println(astr[i]);
			}
			if (outputPath != null) {           // write to output folder
				// For an existing folder, a file name recording nDim, nClust, the distance and the
				// first sample count is appended to the path as given; with the defaults this is
				// Mess_j3_c4_d4_n16.txt.
				if (new File(outputPath).isDirectory()) {    // is it a folder?
					outputPath += "Mess_j" + nDim + "_c" + nClust + "_d" + distClust + "_n" + smpClust[0] + ".txt";
				}
				xFile writer = new xFile();
				// Writes each prepared line in turn to the target and closes it.
				writer.open("W", outputPath);
				for (int i=0; i<clusterData.length; i++) writer.write(astr[i]);
				writer.close();
			}
			return;
		}
		
  	// Defaults of the clustering mode; each is overwritten only when its option is given.
  	String[] inputPath = null;
  	String outputPath = null, clusterPath = null;
  	int itype = 0, nClusterInput = 2;
  	long seed = 0;
  	String defaultElkiPara = null;
  	
		int maxIterations = 500;
  	double bandWidth = 2;
  	
    double fuzziness = 2;
    double epsilon = 0;
    int nProcess = 1;
  	boolean getMembership = false;
  	double normfact = 1;
  	double maxError = 1E-9;
  	// Copies the default of maxIterations at declaration, so a later -m does not change this
  	// value; only -ek does.
  	int kmeansInitIt = maxIterations;
  	
	boolean correction1 = true;
	boolean correction2 = false;
  	String[] captures = null;
  	int nchannel = 0;
  	
		boolean verbose = false, printData = false, printResults = false;
		
		if (argv.length == 0) argv = new String[]{"-u"};
		Object[] argsO = xArgs.getArgs(argv, "xjava.cluster.xClusterData", "This program provides clustering on data from a text file.", //
							      new xArgs() //
							      .put("-i  <inputPath>", 's', "Input data path (more than one is possible).  (Default: '" + inputPath + "')", 0) //
							      .put("-o  <outPath>", 's', "Path for output path (folder or file name).  (Default: '" + outputPath + "')") //
							      .put("-cf  <preamble>", 's', "Path to file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 3.  (Default: '" + clusterPath + "')") //
							      .put("-t  <type>", 'i', "Clustering type: \n0: K-means clustering\n 1: fuzzy C-means clustering\n 2: mean shift clustering\n 3: expectation-maximization clustering\n 4: predefined cluster centers\n  5: no clustering\n  6: K-means clustering parallel processing\n  7: ELKI clustering\n  (Default: '" + itype + "')") //
							      .put("-c  <cluster>", 'i', "Number of clusters required.  (Default: '" + nClusterInput + "')") //
							      .put("-s  <seed>", 'i', "Seed for random number.  (Default: '" + seed + "')") //
							      .put("-ep <params>", 's', "Parameters for ELKI clustering (e.g. \"-algorithm clustering.em.EM -em.k 7\").  (Default: '" + defaultElkiPara + "')") //
							      .put("-m  <maxIter>", 'i', "Maximal number of iterations.  (Default: '" + maxIterations + "')") //
							      .put("-b  <bandWidth>", 'd', "Kernel radius for mean shift clustering.  (Default: '" + bandWidth + "')") //
							      .put("-f  <fuzziness>", 'd', "Fuzziness for C-Means clustering.  (Default: '" + fuzziness + "')") //
							      .put("-e  <epsilon>", 'd', "Epsilon for C-Means clustering: small value, if the difference of the cluster \"quality\" does not change beyond this value, the clustering is considered to be converged.  (Default: '" + epsilon + "')") //
							      .put("-qq <#process>", 'i', "Number of parallel processes (K-means only).  If <= 0, the number of parallel threads is set to the number of available processors.  (Default: '" + nProcess + "')") //
							      .put("-r", 'b', "For C-Means clustering: calculate membership function?  (Default: '" + getMembership + "')") //
							      .put("-en", 'd', "Normalization factor for data prior to EM-clustering.  (Default: '" + normfact + "')") //
							      .put("-er", 'd', "Maximal error limit for EM-clustering.  (Default: '" + maxError + "')") //
							      .put("-ek", 'i', "Initialize EM-clustering by using k-means (if > 0) and provide maximal number of iterations for k-means clustering.  (Default: '" + kmeansInitIt + "')") //
							      .put("-ca", 'b', "For predefined cluster centers: perform optimization with factor correction (default and recommended)?  (Default: " + correction1 + ")") //
							      .put("-cb", 'b', "For predefined cluster centers: perform optimization with offset correction (not default and questionable)?  (Default: " + correction2 + ")") //
							      .put("-cp  <cap0 cap1...>", 's', "Optional captures for plot of x-axis.  If zero arguments are specified, the file names of the input images are taken as captures.  (Default: '" + captures + "')", 0) //
							      .put("-n  <channelNo>", 'i', "Channel ID in the data for sorting output according to its mean values.  (Default: '" + nchannel + "')") //
							      .put("-a", 'b', "Print original data?  (Default: '" + printData + "')") //
							      .put("-l", 'b', "Log clustering results?  (Default: '" + printResults + "')") //
							      .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));

		// Same slot-by-slot reading as in the generation branch. correction1 starts true, so -ca
		// turns factor correction off, while -cb turns offset correction on.
		int iArgP = 0;    // running pointer on argsO
		if (argsO[iArgP++] != null) {
			inputPath = (String[])argsO[iArgP-1];
			for (int i=0; i<inputPath.length; i++) inputPath[i] = inputPath[i].replace('\\', '/');
		}
		if (argsO[iArgP++] != null) outputPath = ((String)argsO[iArgP-1]).replace('\\','/');
		if (argsO[iArgP++] != null) clusterPath = (String)argsO[iArgP-1];
		if (argsO[iArgP++] != null) itype = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) nClusterInput = (Integer)argsO[iArgP-1];
		// The Integer option widens to the long seed.
		if (argsO[iArgP++] != null) seed = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) defaultElkiPara = (String)argsO[iArgP-1];
		if (argsO[iArgP++] != null) maxIterations = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) bandWidth = (Double)argsO[iArgP-1];
		if (argsO[iArgP++] != null) fuzziness = (Double)argsO[iArgP-1];
		if (argsO[iArgP++] != null) epsilon = (Double)argsO[iArgP-1];
		if (argsO[iArgP++] != null) nProcess = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) getMembership = !getMembership;
		if (argsO[iArgP++] != null) normfact = (Double)argsO[iArgP-1];
		if (argsO[iArgP++] != null) maxError = (Double)argsO[iArgP-1];
		if (argsO[iArgP++] != null) kmeansInitIt = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) correction1 = !correction1;
		if (argsO[iArgP++] != null) correction2 = !correction2;
		if (argsO[iArgP++] != null) captures = (String[])argsO[iArgP-1];
		if (argsO[iArgP++] != null) nchannel = (Integer)argsO[iArgP-1];
		if (argsO[iArgP++] != null) printData = !printData;
		if (argsO[iArgP++] != null) printResults = !printResults;
		if (argsO[iArgP++] != null) verbose = !verbose;
		
		// A -qq of zero or less means one process per available processor.
		if (nProcess <= 0) nProcess = Runtime.getRuntime().availableProcessors();

		if (verbose) {
			ps.println("File paths for clustering:");
			ps.println("--------------------------");
			for (int i=0; i<inputPath.length; i++) ps.println(i + ": " + inputPath[i]);
			ps.println();
			ps.println("Output path: " + outputPath);
			// Only types 0 to 2 have names here; any other type is printed as its number.
			String[] clustStrings = new String[]{"K-means clustering","fuzzy C-means clustering","mean shift clustering"};
			ps.println("Clustering type: " + ((itype >= 0 && itype < clustStrings.length) ? clustStrings[itype] : String.valueOf(itype)));
			ps.println("Number of clusters: " + nClusterInput);
			ps.println("Seed for random number: " + seed);
			ps.println("Maximal number of iterations: " + maxIterations);
			if (itype == 2) ps.println("Kernel radius: " + bandWidth);
			if (itype == 1) {
				ps.println("Fuzziness: " + fuzziness);
				ps.println("Epsilon: " + epsilon);
			}
			if (itype == 3) {
				ps.println("Normalization factor for data: " + normfact);
				ps.println("Maximal error limit: " + maxError);
				ps.println("K-means initialization iterations: " + kmeansInitIt);
			}
			if (itype == 4) {
				ps.println("Optimization with factor correction? " + correction1);
				ps.println("Optimization with offset correction? " + correction2);
				ps.println("Cluster centers: " + clusterPath);
				ps.println("Number of given captures: " + captures);
			}
			if (itype == 7) ps.println("Parameters for ELKI clustering: " + defaultElkiPara);
			ps.println("Number of parallel processes: " + nProcess);
			ps.println();
		}
		
		// The given paths are replaced by the list xList.listFiles returns for them with an
		// xListImageFilter, and the loop below runs over that list.
		inputPath = xList.listFiles(inputPath, new xListImageFilter(), false);

		long begin = System.currentTimeMillis();
		if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());

		for (int iImg=0; iImg<inputPath.length; iImg++) {
  		// Each file is read and clustered on its own; only the options carry over between
  		// iterations.
  		Object[] objs = getData(inputPath[iImg], verbose);
  		String[] headerNames = (String[])objs[0];
  		float[][] data = (float[][])objs[1];

			// inputChannels, captureNo, originalInputChannels and clusterImagePaths are passed as
			// null, so type 5 called from here always takes its clusters from the coordinates, not
			// from external images.
			objs = clustering(data, null, itype, nchannel, nClusterInput, maxIterations, fuzziness, //
					epsilon, getMembership, bandWidth, seed, defaultElkiPara, (float)normfact, (float)maxError, kmeansInitIt, correction1, //
					correction2, clusterPath, null, verbose, nProcess, captures, null, null);

			float[] clusterData = (float[])objs[0];    // mean value of the sorting channel of the cluster of each data item
			int[] clusterNo = (int[])objs[1];    // cluster index for each original data item
			float[] clusterMembership = (float[])objs[2];
			int[][] clusterIndexes = (int[][])objs[3];
			int[] clusterSizes = (int[])objs[4];
			float[][] clusterMeans = (float[][])objs[5];
			float[][] clusterStdDevs = (float[][])objs[6];

			objs = null;

			// Bit 1 is always set, so the cluster table is always printed; -a and -l add the data
			// listing and the per-item vectors.
			int rk = 1;   // bit 1: cluster information, bit 2: original data, bit 4: cluster no and vector to cluster centre of each item
			if (printData) rk = rk | 0x02;
			if (printResults) rk = rk | 0x04;
			String sinfo = infoStr(clusterIndexes, clusterSizes, clusterMeans, clusterStdDevs, //
					headerNames, nchannel, data, clusterNo, rk);

			ps.println("\n" + sinfo);
		}  // for (int iImg=0; iImg<inputPath.length;
		if (verbose) ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - begin));
  }


	/**
	 * Reads the file twice: first every line as text to find the column names and the column
	 * count, then as that many float columns. Returns {headerNames, data} with data[row][column];
	 * the entries of headerNames stay null when the file has no # line.
	 */
	public static Object[] getData(String inputPath, boolean verbose) {
		Object[] objs = xTextFileReader.readData(inputPath, "%s");
		Vector<String> headerVector = new Vector<String>();
		int nClust = 0;
		for (int i=0; i<((String[])objs[0]).length; i++) {
			String s = ((String[])objs[0])[i].trim();
			// Lines starting with # are header lines; their tokens are appended in order, so
			// several header lines add up in headerVector.
			if (s.startsWith("#")) {
				char cc = '\t';   // column separator
				// Tab is the separator when the line contains any tab, otherwise a space; e.g. "#
				// x y z" yields x, y and z.
				if (s.indexOf(cc) < 0) cc = ' ';

				String textr = s.substring(1).trim();    // remove the "#"
				while (textr.indexOf(cc) > 0) {
					headerVector.add(textr.substring(0, textr.indexOf(cc)).trim());
					textr = textr.substring(textr.indexOf(cc)+1).trim();
				}
				if (textr.length() > 0) headerVector.add(textr);
			}
			else if (nClust == 0) {
				char cc = '\t';   // column separator
				if (s.indexOf(cc) < 0) cc = ' ';
				nClust = 1;
				String str = s;
				while (str.indexOf(cc) > 0) {
					str = str.substring(str.indexOf(cc) + 1).trim();
					nClust++;
				}
			}
		}
		String[] headerNames = new String[nClust];    // vector names in the header line
		if (headerVector.size() > 0) {
			// Column i takes the i-th header token; tokens beyond the column count are ignored.
			for (int i=0; i<nClust; i++) headerNames[i] = headerVector.get(i);
		}

		if (verbose) {
			ps.println("Number of clustering dimensions: " + nClust);
			ps.print("Clustering dimensions: ");
			for (int j=0; j<nClust; j++) ps.print(headerNames[j] + "  ");
			ps.println();
		}

		String sformat = "";
		// One %f per column, e.g. "%f%f%f" for three columns; readData then returns one double
		// array per column, and the loop below transposes them into rows.
		for (int i=0; i<nClust; i++) sformat += "%f";
		objs = xTextFileReader.readData(inputPath, sformat);
		float[][] clustInputData = new float[((double[])objs[0]).length][nClust];
		for (int i=0; i<((double[])objs[0]).length; i++) {
			for (int j=0; j<objs.length; j++) clustInputData[i][j] = (float)((double[])objs[j])[i];
		}
		return new Object[]{headerNames, clustInputData}; 
	}


	// returns {clusterData, clusterNo, clusterMembership, indexes, clusterSizes, clusterMeans, clusterStdDev},
	// clusters sorted by their mean value of channel nchannel
	public static Object[] clustering(float[][] clustInputData, boolean[] inputChannels, int itype, //
			int nchannel, int nClusterInput, int maxIterations, double fuzziness, //
			double epsilon, boolean getMembership, double bandWidth, long seed, //
			String defaultElkiPara, float normfact, float maxError, int kmeansInitIt, boolean correction1, //
			boolean correction2, String clusterPath, int[] captureNo, boolean verbose, //
			int nProcess, String[] captures, int[] originalInputChannels, String clusterImagePaths) {

		int[][] indexes = null;   // [i] ... i is index of cluster, indexes[i][n] pixel index with n=0,1,2,...
		// Stays null except for type 1 with getMembership set.
		float[] clusterMembership = null;
		String infoString = "";
		// Every case has to leave indexes as one array of row numbers per cluster, because all
		// results after the switch are derived from it alone; itype values without a case fall to
		// default and leave indexes null.
		switch (itype) {
		case 0: {   // K-means clustering
			infoString = "K-means #" + nClusterInput + ", max=" + maxIterations;
			if (verbose) ps.println("clustering " + infoString);
			KMeansF clust = new xBenchmarkedKMeansF(clustInputData, nClusterInput, maxIterations, seed);
			if (clust == null) throw new IllegalArgumentException("******** Error BenchmarkedKMeans failed");
			System.gc();
			clust.run();
			// getMemberIndexes of each cluster gives the rows assigned to it.
			ClusterF[] cluster = clust.getClusters();
			if (cluster == null) throw new IllegalArgumentException("******** Error getting clusters in KMeans failed");
			indexes = new int[cluster.length][];
			for (int iCluster=0; iCluster<indexes.length; iCluster++) {
				indexes[iCluster] = cluster[iCluster].getMemberIndexes();
			}
			break;
		}
		case 1: {
			// 1.) Fuzzy C-means clustering
			infoString = "Fuzzy C-means #" + nClusterInput + ", fz=" + fuzziness + ", max=" + maxIterations;
			if (verbose) ps.println("clustering " + infoString);
			xFuzzyCMeansClusteringF clust = new xFuzzyCMeansClusteringF(clustInputData, nClusterInput, maxIterations, (float)fuzziness, epsilon);
			clust.setRandomSeed(seed);
			System.gc();
			clust.run();

			//		2.) get the member indices and, if requested, the memberships scaled to 0..255
			indexes = clust.getAllMemberIndices(0);
			if (getMembership) {
				clusterMembership = clust.getRankedMFData(0);
				for (int i=0; i<clusterMembership.length; i++) clusterMembership[i] *= 255;
			}
			break;
		}
		case 2: {
			// 1.) Mean shift clustering percentage
			infoString = "Mean shift r=" + bandWidth + ", max=" + maxIterations;
			if (verbose) ps.println("clustering " + infoString);
			// Element 2 of the mean-shift result holds the per-cluster member indexes;
			// nClusterInput is not passed, so the number of clusters is not set by -c here.
			indexes = (int[][])new xMeanShiftF().meanShiftClusterPercent(clustInputData, bandWidth, seed)[2];
			break;
		}
		case 3: {
			// 1.) Expectation-Maximization clustering
			infoString = "expectation-maximization #" + nClusterInput + ", max=" + maxIterations;
			if (verbose) ps.println("clustering " + infoString);
			float[][] initClusters = null;    // assume direct clustering w/o input clusters
			int loglevel = -1;   // log level
			// Log level 10 when verbose, otherwise -1.
			if (verbose) loglevel = 10;
			Object[] objsr = xnExpectationMaximization.cluster(clustInputData, nClusterInput, normfact, initClusters, //
					kmeansInitIt, seed, maxIterations, maxError, loglevel, nProcess);
			int[] clustCase = (int[])objsr[0];   //for each vector the best matching cluster
			double[][] clustCentre = (double[][])objsr[1];   //[clust # ] [coord # ] for each cluster center the coordinates 
			double[][] clustStdDev = (double[][])objsr[2];    //[clust # ] [coord # ] for each cluster center the standard deviation
			double[][][] clustCovariance = (double[][][])objsr[3];   //[clust # ] [coord=i # ] [coord=j # ] for each cluster center the co-variance
			double[] clustPriors = (double[])objsr[4];
			double clustError = ((Integer)objsr[5]).intValue();
			
			// Turns the per-row cluster numbers into per-cluster row lists, the form used after
			// the switch.
			indexes = xnExpectationMaximization.clind2clustind(clustCase);   // translate to a cluster index
			break;
		}
		case 4: {
			infoString = "minimizing the distance to cluster centers predefined in " + //
				"\"" + clusterPath + "\"";
			if (verbose) ps.println(infoString);

			// read the cluster centers + components
			String[] components = null;
			double[][] means = null;
			// Reads the predefined centers with their component names, then adjustComponents
			// matches and reorders the centers to the captures; means holds one center per row.
			if (clusterPath != null) {
				if (verbose) ps.println("read cluster centers...");
				Object[] objs = xClusterImageF.readCenters(clusterPath, verbose);
				components = (String[])objs[0];
				// adjustment of components to captures + reorder 
				objs = xClusterImageF.adjustComponents(captures, (String[])objs[1], (double[][])objs[2], //
						clusterPath, verbose);
				String[] adjustedComponents = (String[])objs[0];
				means = (double[][])objs[1];
			}
			// Each data row must have as many values as a center has coordinates, or the distances
			// below could not be computed.
			if (clustInputData[0].length != means[0].length) {
				throw new IllegalArgumentException("******** Error vector the number of source images for clustering " + //
					clustInputData[0].length + " is not the " + //
					"same as the vector dimension of " + //
					"the cluster centers " + means[0].length);
			}
						
			// now find the cluster with the minimal point-to-point distance
			Object[] objs = xClusterImageF.clusterMinDist(clustInputData, components, means, //
					correction1, correction2, verbose);
				
			// clusterMinDist returns the member lists and, for each cluster, the number of its
			// component, which the verbose listing resolves to a name.
			indexes = (int[][])objs[0];
			int[] cluComponentNo = (int[])objs[1];
			if (verbose && components != null) {
				ps.println();
				ps.println("components:");
				ps.println("-----------");
				for (int i=0; i<cluComponentNo.length; i++) ps.println(components[cluComponentNo[i]]);
				ps.println();
			}
			break;
		}
		case 5: {
			// Option of no clustering: take the data as already clustered
			infoString = "assuming images to be already clustered";
			if (verbose) ps.println(infoString);

			Object[] objs = null;
			// Without external cluster images the clusters come from the data itself via
			// noClustering.
			if (clusterImagePaths == null) {
				if (verbose) ps.println("read cluster just from coordinates");
				objs = xClusterImageF.noClustering(clustInputData);
			}
			else {
				if (verbose) ps.println("read cluster from external images");
				objs = xClusterImageF.clusterFromFiles(clusterImagePaths, inputChannels, originalInputChannels);
			}
			indexes = (int[][])objs[0];
			int[] compNo = (int[])objs[1];
			break;
		}
		case 6: {
			// 1.) Parallel K-means clustering
			infoString = "k-means2 #" + nClusterInput + ", max=" + maxIterations;
			if (verbose) ps.println("clustering " + infoString);
			float[][] initClusters = null;   // assume direct clustering w/o input clusters
			int loglevel = -1;   // log level
			// 01 is an octal literal with the value 1.
			if (verbose) loglevel = 01;
			// Sends xKmeansF output to the same stream as xClusterImageF.
			xKmeansF.ps = xClusterImageF.ps;
			Object[] objsr = xKmeansF.cluster(clustInputData, nClusterInput, initClusters, seed, maxIterations, loglevel, nProcess);
			int[] clustCase = (int[])objsr[0];   //for each vector the best matching cluster
			float[][] clustCentre = (float[][])objsr[1];   //[clust # ] [coord # ] for each cluster center the coordinates 
			((Integer)objsr[2]).intValue();

			// Same per-row to per-cluster translation as for type 3.
			indexes = xnExpectationMaximization.clind2clustind(clustCase);   // translate to a cluster index
			break;
		}
		case 7: {
			infoString = "ELKI clustering parameters " + //
				"\"" + defaultElkiPara + "\"";
			if (verbose) ps.println(infoString);
	
			// clusterByElki yields one cluster label per row; transformToIndices turns the labels
			// into member lists, taken from its element 0.
			indexes = (int[][])xClusterImageF.transformToIndices((int[])xElkiClustering.clusterByElki(clustInputData, defaultElkiPara, verbose))[0];
			break;
		}
		default:
			break;
		}
		
		// calculate mean, stddev of each cluster
		int nc = clustInputData[0].length;

		// One mean and one standard deviation per cluster and data column; e.g. 3 clusters of
		// 2-column data give two 3x2 arrays.
		float[][] clusterMeans = new float[indexes.length][nc];
		float[][] clusterStdDev = new float[indexes.length][nc];
		for (int i=0; i<indexes.length; i++) {
			int[] ind = indexes[i];
			double[] medi = null;
			for (int j=0; j<nc; j++) {
				// vecData collects column j of the cluster's members; the result of
				// xStatistics.meanStdDev is read with the mean at [0] and the deviation at [1].
				float[] vecData = new float[ind.length];
				for (int k=0; k<ind.length; k++) vecData[k] += clustInputData[ind[k]][j];
				medi = xStatistics.meanStdDev(vecData);
				clusterMeans[i][j] = (float)medi[0];
				clusterStdDev[i][j] = (float)medi[1]; 
			}
		}

		// sort the clusters in function of their mean of channel nchannel
		float[] meanCl = new float[indexes.length];
		// nchannel must be a valid column index of the data; the sort key of cluster i is its mean
		// in that column.
		for (int i=0; i<indexes.length; i++) meanCl[i] = clusterMeans[i][nchannel];
		// One permutation reorders indexes, means and deviations, so row i of each still describes
		// the same cluster; e.g. an indexSort of {1, 2, 0} makes old cluster 1 the new cluster 0.
		int[] indexSort = xSort.sort(meanCl);
		int[][] indexesT = new int[indexes.length][];
		for (int i=0; i<indexes.length; i++) indexesT[i] = indexes[indexSort[i]];
		indexes = indexesT;
		float[][] clusterMeansT = new float[indexes.length][];
		for (int i=0; i<indexes.length; i++) clusterMeansT[i] = clusterMeans[indexSort[i]];
		clusterMeans = clusterMeansT;
		float[][] clusterStdDevT = new float[indexes.length][];
		for (int i=0; i<indexes.length; i++) clusterStdDevT[i] = clusterStdDev[indexSort[i]];
		clusterStdDev = clusterStdDevT;

		int[] clusterSizes = new int[indexes.length];
		// Sizes are taken after the reordering, so they line up with the sorted clusters.
		for (int i=0; i<indexes.length; i++) clusterSizes[i] = indexes[i].length;

		// write only the cluster index to the original pixel
		int[] clusterNo = new int[clustInputData.length];    // the cluster no of each original data pixel
		// Rows that are in no list keep the default 0; a row listed in several clusters keeps the
		// number of the last of them.
		for (int i=0; i<indexes.length; i++) {
			int[] ind = indexes[i];
			for (int j=0; j<ind.length; j++) clusterNo[ind[j]] = i;
		}
		
		// mean values of the cluster where the pixel belongs to
		float[] clusterData = new float[clusterNo.length];
		// Each row gets its cluster's mean in column nchannel; e.g. a row in cluster 2 whose mean
		// there is 5.0 gets 5.0.
		for (int i=0; i<clusterNo.length; i++) clusterData[i] = clusterMeans[clusterNo[i]][nchannel];

		// main reads the elements by these positions, so their order must be kept.
		return new Object[]{clusterData, clusterNo, clusterMembership, indexes, clusterSizes, clusterMeans, clusterStdDev};
	}


	/**
	 * Builds the text report. ra is a bit mask: 1 adds the cluster table, 2 adds the original rows
	 * with their cluster numbers, and 4 adds each row's offset from its cluster mean plus the
	 * member lists. The parts appear in the order 2, 1, 4, separated by blank lines.
	 */
	public static String infoStr(int[][] indexes, int[] clusterSizes, //
			float[][] clusterMeans, float[][] clusterStdDev, String[] headerNames, //
			int nchannel, float[][] clustInputData, int[] clusterNo, int ra) {

		String line0 = "", line0a ="";
		// Each column name is right-aligned in a 16-character field for the data listing and a
		// 21-character field for the cluster table: the name is padded with 32 spaces and only the
		// tail is kept. Longer names lose their leading characters, and a null name becomes
		// "dimension i".
		for (int i=0; i<headerNames.length; i++) {
			String str;
			if (headerNames[i] != null) {    // take over the string header
				str = "                                " + headerNames[i];
			}
			else {          // take over only the channel dimension
				str = "                                dimension " + i;
			} 
			String str1 = str.substring(str.length()-16);
			String str2 = str.substring(str.length()-21);
			line0 += str1;
			line0a += str2;
		}
		// Trimming and re-padding makes the first name end at column 10; e.g. a first name "x" of
		// length 1 gets 9 leading spaces, and names of 10 or more characters get none.
		line0 = line0.trim();
		int indTab = line0.indexOf(' ');
		if (indTab < 0) indTab = line0.length();
		line0 = "          ".substring(Math.min(indTab, 10)) + line0;

		String info = "";
		if ((ra & 2) > 0) {    // print original data
			// Cluster numbers are rebuilt here from indexes instead of using the clusterNo
			// argument, so this part depends only on indexes.
			int[] clusterNo1 = new int[clustInputData.length];
			for (int i=0; i<indexes.length; i++) {
				for (int j=0; j<indexes[i].length; j++) clusterNo1[indexes[i][j]] = i;
			}
			info = "Original data:\n\n";
			info += "------------------------------------------\n";
			info += "cluster ID     " + line0 + "\n";
			info += "------------------------------------------\n";
			for (int i=0; i<clustInputData.length; i++) {
				String str = xFormat.sprintf("%10d     ", new xParam().put(clusterNo1[i]));
				for (int j=0; j<clustInputData[i].length; j++) {
					str += xFormat.sprintf("%10f\t", new xParam().put(clustInputData[i][j]));
				}
				info += str.substring(0, str.length() - 1) + "\n";	
			}
		}
		if ((ra & 1) > 0) {    // print cluster information
			if (info.length() > 0) info += "\n\n";
			info += "Clusters:\n\n";
			String info2 = "cluster No   " + line0a + "    # pixels\n";
			String line1 = "";
			// The dash line is as long as the header line without its newline.
			for (int i=0; i<info2.length()-1; i++) line1 += "-";
			line1 += "\n";
			info += line1 + info2 + line1;
			for (int i=0; i<clusterSizes.length; i++) {
				String str = xFormat.sprintf("%10d     ", new xParam().put(i));
				for (int j=0; j<clusterMeans[i].length; j++) {
					// Each deviation is cut to 8 characters so the columns stay aligned, e.g.
					// 12.345678 becomes "12.34567"; NaN is printed as a fixed-width NaN instead.
					String f90 = xFormat.sprintf("%10f", new xParam().put(clusterStdDev[i][j]));
					if (f90.indexOf("NaN") < 0) f90 = f90.trim().substring(0, 8);
					else f90 = "     NaN"; 
					str += xFormat.sprintf("%8.4f (%s)  ", new xParam().put(clusterMeans[i][j]).put(f90));
				}
				info += str;
				// Pads the size and keeps the last 11 characters, newline included, so sizes are
				// right-aligned in 10 columns.
				String str2 = "            " + clusterSizes[i] + "\n";
				str2 = str2.substring(str2.length() - 11);
				info += str2;
			}
			info += line1;
		}
		if ((ra & 4) > 0) {    // print cluster no and vector to cluster centre of each item
			if (info.length() > 0) info += "\n\n";
			info += "Cluster No of each item, vectors to cluster centre:\n\n\n";
			String info2 = "";
			info2 = "------------------------------------------------------------------\n";
			info2 += "cluster No\t\tvector to cluster centre\n";
			info2 += "------------------------------------------------------------------\n";
			for (int i=0; i<clustInputData.length; i++) {
				String str = xFormat.sprintf("%10d\t\t", new xParam().put(clusterNo[i]));
				for (int j=0; j<clustInputData[i].length; j++) {
					// Prints each value minus its cluster's mean in the same column; e.g. 3.5 in a
					// cluster with mean 3.0 prints 0.500000.
					str += xFormat.sprintf("%10f\t", new xParam().put(clustInputData[i][j]-clusterMeans[clusterNo[i]][j]));
				}
				info2 += str.substring(0, str.length() - 1) + "\n";	
			}
			info2 += "\n";
			info2 += "------------------------------------------------------------------\n";
			info2 += "cluster No\t\tID to original vector\n";
			info2 += "------------------------------------------------------------------\n";
			// Second table: one line per cluster, listing the row numbers of its members.
			for (int i=0; i<indexes.length; i++) {
				String str = xFormat.sprintf("%10d\t\t", new xParam().put(i));
				for (int j=0; j<indexes[i].length; j++) {
					str += xFormat.sprintf("%6d\t", new xParam().put(indexes[i][j]));
				}
				info2 += str.substring(0, str.length() - 1) + "\n";	
			}
			info += info2;
		}
		return info;
	}


}
