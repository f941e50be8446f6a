package xjava.cluster;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xjava.file.xImageVolIO;

/**
 * Clustering of image values (float coordinates): turning image data into coordinate rows,
 * grouping by labels, clustering by minimal distance to predefined cluster centers, and the
 * clustering driver used for phase pre-segmentation.
 */
public class xClusterImageF {

	/** All console output goes through this stream. */
	public static PrintStream ps = System.out;

	/**
	 * Groups the items by their label value.
	 *
	 * @return {int[][] indexes, int[] values}: indexes[c] are the items (ascending) with the c-th
	 *         smallest distinct label value values[c]
	 */
	public static Object[] transformToIndices(int[] labels) {
		// Cloned so the caller's labels are not reordered.
		int[] values = labels.clone();
		Arrays.sort(values);
		int n = 0;
		// Sorted duplicates are squeezed out in place: labels {5, 2, 5} give values {2, 5} and
		// indexes {{1}, {0, 2}}.
		for (int i = 0; i < values.length; i++) if (i == 0 || values[i] != values[i - 1]) values[n++] = values[i];
		values = Arrays.copyOf(values, n);
		int[] counts = new int[n];
		int[] cl = new int[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Always an exact hit, since values holds every label.
			cl[i] = Arrays.binarySearch(values, labels[i]);
			counts[cl[i]]++;
		}
		int[][] indexes = new int[n][];
		for (int c = 0; c < n; c++) indexes[c] = new int[counts[c]];
		int[] fill = new int[n];
		for (int i = 0; i < labels.length; i++) indexes[cl[i]][fill[cl[i]]++] = i;
		return new Object[] {indexes, values};
	}

	/**
	 * Reads a file of cluster centers: a line starting with "#" names the channels (tab or space
	 * separated); every other non-empty line holds a component name followed by one value per
	 * channel.
	 *
	 * @return {String[] components, String[] channels, double[][] centers[component][channel]}
	 */
	public static Object[] readCenters(String path, boolean verbose) {
		List<String> components = new ArrayList<String>();
		List<double[]> centers = new ArrayList<double[]>();
		String[] channels = null;
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;
				if (line.startsWith("#")) {
					// A later "#" line replaces the channel names of an earlier one.
					channels = line.substring(1).trim().split("[\\t ]+");
					continue;
				}
				String[] t = line.split("[\\t ]+");
				double[] v = new double[t.length - 1];
				// The first token is the component name. Rows are not checked to have equal
				// lengths.
				for (int j = 0; j < v.length; j++) v[j] = Double.parseDouble(t[j + 1]);
				components.add(t[0]);
				centers.add(v);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (channels == null) {
			// Without a "#" line, the number of channel names follows the length of the first
			// center.
			channels = new String[centers.isEmpty() ? 0 : centers.get(0).length];
			for (int j = 0; j < channels.length; j++) channels[j] = "dimension " + j;
		}
		if (verbose) {
			ps.println(components.size() + " cluster centers with " + channels.length + " channels from " + path);
			for (int i = 0; i < components.size(); i++) ps.println(components.get(i) + ": " + Arrays.toString(centers.get(i)));
		}
		return new Object[] {components.toArray(new String[0]), channels, centers.toArray(new double[0][])};
	}

	/**
	 * Orders the channels of the centers like the given captures (the channel names of the data);
	 * without captures the order is kept.
	 *
	 * @return {String[] channels, double[][] centers}
	 */
	public static Object[] adjustComponents(String[] captures, String[] channels, double[][] centers, String path, boolean verbose) {
		if (captures == null || captures.length == 0) return new Object[] {channels, centers};
		int[] order = new int[captures.length];
		for (int i = 0; i < captures.length; i++) {
			order[i] = -1;
			// Captures are trimmed and compared case-insensitively. With duplicate channel names,
			// the last one wins.
			for (int j = 0; j < channels.length; j++) if (channels[j].equalsIgnoreCase(captures[i].trim())) order[i] = j;
			if (order[i] < 0) throw new IllegalArgumentException("******** Error capture \"" + captures[i] + "\" is not a channel of " + path);
		}
		double[][] means = new double[centers.length][captures.length];
		// Channels not named in captures are dropped from the centers.
		for (int c = 0; c < centers.length; c++) for (int i = 0; i < order.length; i++) means[c][i] = centers[c][order[i]];
		String[] adjusted = new String[captures.length];
		for (int i = 0; i < order.length; i++) adjusted[i] = channels[order[i]];
		if (verbose) ps.println("channels ordered as captures: " + Arrays.toString(adjusted));
		return new Object[] {adjusted, means};
	}

	/**
	 * Assigns each data vector to the nearest center (see xClosestToCluster.distance).
	 *
	 * @return {int[][] indexes, int[] componentNo}: the non-empty clusters and the center number
	 *         of each
	 */
	public static Object[] clusterMinDist(float[][] data, String[] components, double[][] means, boolean factor, boolean offset, boolean verbose) {
		int[] label = new int[data.length];
		// The dimension comes from the first center, so extra data columns are ignored and an
		// empty means array throws.
		double[] x = new double[means[0].length];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < x.length; j++) x[j] = data[i][j];
			double best = Double.MAX_VALUE;
			for (int c = 0; c < means.length; c++) {
				double d = xClosestToCluster.distance(x, means[c], factor, offset);
				// Strict < gives ties to the lower center. A vector whose distances are all NaN
				// stays at center 0.
				if (d < best) { best = d; label[i] = c; }
			}
		}
		// Centers without a member vanish here, so a cluster index is not a center number;
		// componentNo maps it back.
		Object[] t = transformToIndices(label);
		if (verbose) ps.println(((int[][]) t[0]).length + " of " + means.length + " cluster centers matched");
		return t;
	}

	/**
	 * The data taken as already clustered: equal vectors form one cluster, in the order of their
	 * first appearance.
	 *
	 * @return {int[][] indexes, int[] firstItem}: the members of each cluster and the index of
	 *         its first item
	 */
	public static Object[] noClustering(float[][] data) {
		Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		for (int i = 0; i < data.length; i++) {
			// Rows are keyed by their text, so 0.0 and -0.0 fall into different groups while NaNs
			// fall together.
			String key = Arrays.toString(data[i]);
			List<Integer> g = groups.get(key);
			if (g == null) groups.put(key, g = new ArrayList<Integer>());
			g.add(i);
		}
		int[][] indexes = new int[groups.size()][];
		int[] first = new int[groups.size()];
		int c = 0;
		for (List<Integer> g : groups.values()) {
			indexes[c] = new int[g.size()];
			for (int k = 0; k < g.size(); k++) indexes[c][k] = g.get(k);
			first[c++] = g.get(0);
		}
		return new Object[] {indexes, first};
	}

	/**
	 * Clusters given as label image(s): the pixel values of the images (paths separated by ';',
	 * appended in order) are the labels of the items.
	 *
	 * @return {int[][] indexes, int[] values} as transformToIndices
	 */
	public static Object[] clusterFromFiles(String paths, boolean[] inputChannels, int[] originalInputChannels) {
		List<int[]> parts = new ArrayList<int[]>();
		int n = 0;
		for (String p : paths.split(";")) {
			// Only the first array of each image is used as labels.
			int[] pix = xImageVolIO.readIma(p.trim())[0];
			parts.add(pix);
			n += pix.length;
		}
		int[] labels = new int[n];
		int k = 0;
		for (int[] pix : parts) {
			System.arraycopy(pix, 0, labels, k, pix.length);
			k += pix.length;
		}
		return transformToIndices(labels);
	}

	/**
	 * Coordinate rows from image data: one row per pixel inside the mask, one coordinate per band
	 * (packed RGB int data with 3 bands gives red, green, blue).
	 *
	 * @param dims      {width, height, depth}
	 * @param numBands  bands of each data array
	 * @param data      float[], double[] or int[] arrays of width*height*depth values
	 * @param masks     a boolean[] mask (or null for all pixels), the first one is used
	 * @return {float[][] rows, Integer dimensions}
	 */
	public static Object[] imageVals2Coords(int[] dims, int[] numBands, Object[] data, Object[] masks, int verbosity,
			double[] density, boolean display, boolean log) {
		int size = dims[0] * dims[1] * dims[2];
		// The mask needs at least width*height*depth entries. Rows follow pixel order.
		boolean[] mask = (masks != null && masks.length > 0) ? (boolean[]) masks[0] : null;
		int ndim = 0;
		for (int b = 0; b < data.length; b++) ndim += numBands[b];
		int rows = 0;
		for (int i = 0; i < size; i++) if (mask == null || mask[i]) rows++;
		float[][] vals = new float[rows][ndim];
		int r = 0;
		for (int i = 0; i < size; i++) {
			if (mask != null && !mask[i]) continue;
			int d = 0;
			for (int b = 0; b < data.length; b++) {
				Object o = data[b];
				if (o instanceof float[]) vals[r][d++] = ((float[]) o)[i];
				else if (o instanceof double[]) vals[r][d++] = (float) ((double[]) o)[i];
				else if (numBands[b] == 3) {
					// Color(int) takes red, green and blue from bits 16-23, 8-15 and 0-7 and
					// ignores the top byte.
					Color c = new Color(((int[]) o)[i]);
					vals[r][d++] = c.getRed();
					vals[r][d++] = c.getGreen();
					vals[r][d++] = c.getBlue();
				} else vals[r][d++] = ((int[]) o)[i];
			}
			r++;
		}
		if (log) ps.println(rows + " coordinates with " + ndim + " dimensions");
		return new Object[] {vals, Integer.valueOf(ndim)};
	}

	/**
	 * Clusters coordinate rows of an image (see imageVals2Coords) by xClusterData.clustering with
	 * its clustering types (0 k-means, 1 fuzzy c-means, 2 mean shift, 3 expectation-maximization,
	 * 5 rows taken as already clustered, 6 parallel k-means, 7 ELKI), and maps the clusters back
	 * to the pixels of the mask.  Clusters are numbered by ascending center in the first
	 * dimension.  The weighting, integration and file parameters of the other clustering types
	 * are not used here.
	 *
	 * @param mode "l": the clustered image holds the cluster numbers; otherwise ("m") the cluster
	 *             centers (packed RGB for 3 dimensions, else the first dimension)
	 * @param optimizePhaseNumber drop clusters that got no member
	 * @return {clustered image (int[] or float[]), int[] cluster number per pixel (-1 outside the
	 *         mask), int[][] members per cluster, int[] cluster sizes, float[][] centers, float[][]
	 *         standard deviations, null..., Integer number of clusters at [14]}
	 */
	public static Object[] clustering(float[][] vals, boolean[] mask, int icluster, int ndim, int randomAlgorithm,
			int nclust, int maxit, double expDist, double expW, boolean scale, double expInt, long seed,
			String valName, float normfact, float maxError, int finalIterations, boolean optimizePhaseNumber,
			boolean forceNumbers, String centerList, String dataList, String valueList, double[][] centers,
			boolean valueDissimil, String resultsFile, String mode, boolean log, int nThreads, double bandWidth,
			double epsilon, int verbosity, double maxDist, String iterationPrefix, String prefix) {
		PrintStream old = xClusterData.ps;
		// Redirects xClusterData output for this call only; finally restores it even when the
		// clustering throws.
		xClusterData.ps = ps;
		Object[] r;
		try {
			r = xClusterData.clustering(vals, null, icluster, 0, nclust, maxit, 2, epsilon, false,
					bandWidth > 0 ? bandWidth : 2, seed, null, normfact, maxError, finalIterations, true, false,
					null, null, log, nThreads, null, null, null);
		} finally {
			xClusterData.ps = old;
		}
		int[][] indexes = (int[][]) r[3];
		int[] sizes = (int[]) r[4];
		float[][] means = (float[][]) r[5];
		float[][] stddev = (float[][]) r[6];
		if (optimizePhaseNumber) {
			// Compaction keeps the relative order of the remaining clusters.
			int n = 0;
			for (int c = 0; c < indexes.length; c++) {
				if (sizes[c] == 0) continue;
				indexes[n] = indexes[c]; sizes[n] = sizes[c]; means[n] = means[c]; stddev[n] = stddev[c];
				n++;
			}
			indexes = Arrays.copyOf(indexes, n);
			sizes = Arrays.copyOf(sizes, n);
			means = Arrays.copyOf(means, n);
			stddev = Arrays.copyOf(stddev, n);
		}
		int size = (mask != null) ? mask.length : vals.length;
		int[] pixel = new int[vals.length];    // pixel of each row
		// Row r2 belongs to the r2-th pixel inside the mask. vals must therefore hold exactly one
		// row per such pixel, as imageVals2Coords builds them with the same mask.
		for (int i = 0, r2 = 0; i < size; i++) if (mask == null || mask[i]) pixel[r2++] = i;
		int[] labels = new int[size];
		Arrays.fill(labels, -1);
		for (int c = 0; c < indexes.length; c++) for (int i : indexes[c]) labels[pixel[i]] = c;

		Object clustered;
		if (mode != null && mode.startsWith("l")) {
			clustered = labels;
		} else if (ndim == 3) {
			int[] rgb = new int[size];
			for (int i = 0; i < size; i++) {
				// Pixels outside the mask stay 0 here and in the float image below.
				if (labels[i] < 0) continue;
				float[] m = means[labels[i]];
				// Clamped because Color rejects components outside 0..255: 300.4 gives 255, -2
				// gives 0 and 127.5 gives 128.
				rgb[i] = new Color(clamp(m[0]), clamp(m[1]), clamp(m[2])).getRGB();
			}
			clustered = rgb;
		} else {
			float[] f = new float[size];
			for (int i = 0; i < size; i++) if (labels[i] >= 0) f[i] = means[labels[i]][0];
			clustered = f;
		}
		if (log) ps.println(indexes.length + " clusters");
		// Slots 6 to 13 stay null.
		Object[] result = new Object[15];
		result[0] = clustered;
		result[1] = labels;
		result[2] = indexes;
		result[3] = sizes;
		result[4] = means;
		result[5] = stddev;
		result[14] = Integer.valueOf(indexes.length);
		return result;
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}
}
