package xjava.morph;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Separable distance transform in linear time (Meijster/Roerdink/Hesselink) with voxel sizes dx,
 * dy, dz; the common part of xEucDistTransDxyzF32, xCheDistTransDxyzF32 and their slice-array
 * ("n") versions xnEucDistTransDxyzF32, xnCheDistTransDxyzF32, xnCitDistTransDxyzF32. M is the
 * mask type (boolean[] for a volume in one array, index x + y*mx + z*mx*my, or boolean[][] slice
 * by slice, index [z][x + y*mx]), R the matching result type (float[] or float[][]).
 * <p>
 * Every true voxel of the mask (matter) gets its distance to the nearest false voxel, false voxels
 * get 0; with no false voxel at all the distances are infinite. The scan runs along x, then y,
 * then z; each line takes the lower envelope of the distance functions of its samples:
 * Euclidean (x-i)^2 + g(i) (squared, root taken at the end), chessboard max(|x-i|, g(i)),
 * cityblock |x-i| + g(i).
 */
abstract class xDistTransDxyzF32<M, R> {
	/**
	 * Metric codes, passed on to the scans and to f and sep.
	 */
	static final int EUC = 0, CHE = 1, CIT = 2;

	private static final double INFTY = Double.POSITIVE_INFINITY;

	public int mx, my, mz;
	public double dx, dy, dz;
	public M origin;
	public R result;
	private final int metric;

	/**
	 * @param mx, my, mz: size of the volume
	 * @param dx, dy, dz: voxel size
	 * @param origin: the binary mask (true: matter, false: no matter like pore)
	 */
	xDistTransDxyzF32(int metric, int mx, int my, int mz, double dx, double dy, double dz, M origin) {
		this.metric = metric;
		this.mx = mx; this.my = my; this.mz = mz;
		this.dx = dx; this.dy = dy; this.dz = dz;
		this.origin = origin;
	}

	/** Calculates the distance map into result with nproc threads. */
	@SuppressWarnings("unchecked")
	public void calcDist(int nproc) {
		// The runtime type of the mask selects the flat or the slice-by-slice layout.
		if (origin instanceof boolean[])
			result = (R) distMap(metric, mx, my, mz, dx, dy, dz, (boolean[]) origin, nproc);
		else
			result = (R) distMap(metric, mx, my, mz, dx, dy, dz, (boolean[][]) origin, nproc);
	}

	/** Distance map of a volume held as one array, index x + y*mx + z*mx*my. */
	static float[] distMap(int metric, int mx, int my, int mz, double dx, double dy, double dz,
			boolean[] origin, int nproc) {
		// The flat volume is treated as a single slice, and the z offset goes into the index.
		return distMap(metric, mx, my, mz, dx, dy, dz, new boolean[][] {origin}, true, nproc)[0];
	}

	/** Distance map of a volume held slice by slice, index [z][x + y*mx]. */
	static float[][] distMap(int metric, int mx, int my, int mz, double dx, double dy, double dz,
			boolean[][] origin, int nproc) {
		return distMap(metric, mx, my, mz, dx, dy, dz, origin, false, nproc);
	}

	private static float[][] distMap(int metric, int mx, int my, int mz, double dx, double dy,
			double dz, boolean[][] origin, boolean flat, int nproc) {
		float[][] res = new float[origin.length][];
		// The result has the same shape as the mask.
		for (int s = 0; s < res.length; s++) res[s] = new float[origin[s].length];
		// The x scan reads the mask: false voxels start at 0 and true voxels at infinity.
		pass(metric, 0, mx, my, mz, dx, origin, res, flat, nproc);
		pass(metric, 1, mx, my, mz, dy, null, res, flat, nproc);
		// With a single slice there is nothing to spread along z.
		if (mz > 1) pass(metric, 2, mx, my, mz, dz, null, res, flat, nproc);
		// The Euclidean scans carry squared distances. Example with unit voxels: 3 along x and 4
		// along y give 9 + 16 = 25, root 5.
		if (metric == EUC)
			for (float[] sl : res)
				for (int i = 0; i < sl.length; i++) sl[i] = (float) Math.sqrt(sl[i]);
		return res;
	}

	/**
	 * One scan along the axis (0 x, 1 y, 2 z) over all lines of the volume; the first scan reads
	 * the mask, the later ones the result of the scan before, in place.
	 */
	private static void pass(final int metric, final int axis, final int mx, final int my,
			final int mz, final double d, final boolean[][] msk, final float[][] vol,
			final boolean flat, int nproc) {
		final int n = (axis == 0) ? mx : (axis == 1) ? my : mz;
		// Number of lines along the axis. Example: 4x3x2 along y gives n = 3 and 8 lines.
		final int lines = mx * my * mz / n;
		// Threads take lines from the shared counter. Lines along one axis share no voxel, so each
		// voxel is written by one thread only.
		final AtomicInteger next = new AtomicInteger();
		Runnable job = () -> {
			// Each thread has its own buffers, reused for all its lines.
			double[] g = new double[n], h = new double[n];
			double[] t = new double[n];
			int[] s = new int[n];
			int[] idx = new int[n];
			int[] slc = new int[n];
			for (int l; (l = next.getAndIncrement()) < lines;) {
				for (int k = 0; k < n; k++) {
					int x, y, z;
					// Line number l splits into the two coordinates across the axis; for x, l = y
					// + z*my.
					if (axis == 0)      { x = k;      y = l % my; z = l / my; }
					else if (axis == 1) { x = l % mx; y = k;      z = l / mx; }
					else                { x = l % mx; y = l / mx; z = k;      }
					slc[k] = flat ? 0 : z;
					idx[k] = x + y * mx + (flat ? z * mx * my : 0);
					if (msk != null) g[k] = msk[slc[k]][idx[k]] ? INFTY : 0.0;
					else g[k] = vol[slc[k]][idx[k]];
				}
				envelope(metric, n, d, g, h, s, t);
				for (int k = 0; k < n; k++) vol[slc[k]][idx[k]] = (float) h[k];
			}
		};
		// With nproc of 1 or less, the scan runs on the calling thread.
		if (nproc <= 1) {
			job.run();
			return;
		}
		Thread[] th = new Thread[nproc];
		for (int i = 0; i < nproc; i++) (th[i] = new Thread(job)).start();
		try {
			// Every thread is joined before returning, since the next scan reads this scan's
			// results.
			for (int i = 0; i < nproc; i++) th[i].join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Lower envelope of the distance functions of the samples g[0..n-1], spaced d apart, into h:
	 * s holds the samples of the envelope, t the first position each of them is minimal from.
	 */
	private static void envelope(int m, int n, double d, double[] g, double[] h, int[] s, double[] t) {
		int q = 0;
		s[0] = 0;
		t[0] = 0;
		for (int u = 1; u < n; u++) {
			while (q >= 0 && f(m, d, t[q], s[q], g[s[q]]) > f(m, d, t[q], u, g[u])) q--;
			// u is lowest along the whole line so far, and its range starts at 0.
			if (q < 0) {
				q = 0;
				s[0] = u;
			} else {
				// at least one sample after the start of s[q]: a tie there may round sep below it
				double w = Math.max(t[q] + 1, 1 + Math.floor(sep(m, d, s[q], u, g[s[q]], g[u])));
				// A start at or past n means u never leads inside the line, so it is not kept.
				if (w < n) {
					q++;
					s[q] = u;
					t[q] = w;
				}
			}
		}
		// The sweep runs back from the end, using s[q] until it reaches the start t[q] of that
		// sample's range.
		for (int u = n - 1; u >= 0; u--) {
			h[u] = f(m, d, u, s[q], g[s[q]]);
			if (u == t[q]) q--;
		}
	}

	/** Distance function of sample i with value gi, at position x. */
	private static double f(int m, double d, double x, int i, double gi) {
		// An infinite value stays infinite under every metric.
		if (gi == INFTY) return INFTY;
		double a = Math.abs(x - i) * d;
		// gi is already a squared distance here.
		if (m == EUC) return a * a + gi;
		if (m == CHE) return Math.max(a, gi);
		return a + gi;
	}

	/**
	 * Last position (as a real index) up to which the function of sample i (i &lt; u) is not above
	 * that of sample u; infinite when u never gets below i.
	 */
	private static double sep(int m, double d, int i, int u, double gi, double gu) {
		if (gu == INFTY) return INFTY;
		if (gi == INFTY) return -INFTY;
		// Where the two parabolas cross. Example: d 1, i 0, u 4, both values 0 gives 16 / 8 = 2.
		if (m == EUC) return ((double) u * u - (double) i * i + (gu - gi) / (d * d)) / (2.0 * (u - i));
		if (m == CHE) {
			// The function of i does not rise above that of u up to where u's flat part starts, or
			// at least up to the midpoint.
			if (gi <= gu) return Math.max(i + gu / d, (i + u) / 2.0);
			return Math.min(u - gi / d, (i + u) / 2.0);
		}
		// When u is never below i the result is infinite; when u is always below, it is minus
		// infinity.
		if (gu >= gi + (u - i) * d) return INFTY;
		if (gi > gu + (u - i) * d) return -INFTY;
		return (u + i + (gu - gi) / d) / 2.0;
	}
}
