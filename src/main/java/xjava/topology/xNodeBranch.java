package xjava.topology;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.vecmath.Vector3f;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * A network of xNodes joined by xBranches, built from a skeleton mask whose voxels carry a radius
 * (e.g. the distance map value). Skeleton voxels are linked to their 26-neighbours, except where
 * two of them are already joined through a common neighbour nearer to both (so a staircase gives
 * a chain, not triangles). Voxels with other than two links are nodes, and the chains of voxels
 * between nodes are the branches: the length is summed step by step, the radius is the mean of
 * the voxel values.
 */
public class xNodeBranch {
	private xNode[] nodes = new xNode[0];
	private xBranch[] branches = new xBranch[0];
	// diagonal of a voxel, known when built from a skeleton mask
	private double diag = 0;

	// CONSTRUCTORS ******************************************************

	public xNodeBranch() {
	}

	public xNodeBranch(xNode[] nodes, xBranch[] branches) {
		this.nodes = nodes;
		this.branches = branches;
	}

	/**
	 * Reads a network written by write2File.
	 */
	public xNodeBranch(String file) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line = in.readLine();
			int n = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
			nodes = new xNode[n];
			// Nodes are read before branches because xBranch.scanf takes the node array.
			for (int i = 0; i < n; i++)
				nodes[i] = xNode.scanf(in.readLine(), null);
			line = in.readLine();
			int m = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
			branches = new xBranch[m];
			for (int i = 0; i < m; i++)
				branches[i] = xBranch.scanf(in.readLine(), nodes);
			in.close();
			// Each node's branch ids are adjusted only after all branches exist.
			for (int i = 0; i < n; i++)
				xNode.adjBranchId(nodes[i], branches);
		} catch (IOException e) {
			// A read failure is only printed, and the arrays read so far are kept, possibly with
			// null entries.
			System.out.println("******** error xNodeBranch: cannot read " + file + ": " + e + " ********");
		}
	}

	// ACCESS ************************************************************

	public xNode[] getNodes() {
		// These are the internal arrays, so changing them changes the network.
		return nodes;
	}

	public xBranch[] getBranches() {
		return branches;
	}

	// SKELETON TO NETWORK ***********************************************

	public void getFromSkeletonMask(int mx, int my, int mz, double dx, double dy, double dz, double[] skel) {
		getFromSkeletonMask(mx, my, mz, dx, dy, dz, skel, false);
	}

	/**
	 * Builds the network from the nonzero voxels of skel.
	 * @param withVoxels whether each branch keeps the volume indices of its inner voxels in ivox
	 */
	public void getFromSkeletonMask(int mx, int my, int mz, double dx, double dy, double dz, double[] skel,
			boolean withVoxels) {
		build(mx, my, mz, dx, dy, dz, skel, null, withVoxels);
	}

	public void getFromSkeletonMask(int mx, int my, int mz, double dx, double dy, double dz, float[] skel,
			boolean withVoxels) {
		build(mx, my, mz, dx, dy, dz, null, skel, withVoxels);
	}

	/**
	 * Links of the skeleton voxels vox (ascending volume indices): for each voxel the positions in
	 * vox of the 26-neighbours it is joined to. An edge neighbour is left out when a face neighbour
	 * of both is set, a corner neighbour when any other voxel of their 2x2x2 cube is set.
	 */
	static int[][] skeletonLinks(int mx, int my, int mz, int[] vox) {
		// vox must be ascending, because find uses a binary search on it.
		int[][] links = new int[vox.length][];
		int[] tmp = new int[26];
		for (int i = 0; i < vox.length; i++) {
			int x = vox[i] % mx, y = (vox[i] / mx) % my, z = vox[i] / (mx * my);
			int anz = 0;
			for (int oz = -1; oz <= 1; oz++)
				for (int oy = -1; oy <= 1; oy++)
					for (int ox = -1; ox <= 1; ox++) {
						int nn = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
						if (nn == 0)
							continue;
						int j = find(mx, my, mz, vox, x + ox, y + oy, z + oz);
						if (j < 0)
							continue;
						boolean link = true;
						// voxels of the cube spanned by both, other than the two themselves
						for (int c = 1; link && nn > 1 && c < 7; c++) {
							// The c bits pick which offset components to take. For the edge
							// neighbour (1,1,0), c=1 gives (1,0,0) and c=2 gives (0,1,0), while
							// c=3 is the neighbour itself and is skipped. The test covers the same
							// cube from either voxel, so links are symmetric.
							int cx = (c & 1) * ox, cy = (c >> 1 & 1) * oy, cz = (c >> 2 & 1) * oz;
							if ((cx != 0 || cy != 0 || cz != 0) && (cx != ox || cy != oy || cz != oz)
									&& find(mx, my, mz, vox, x + cx, y + cy, z + cz) >= 0)
								link = false;
						}
						if (link)
							tmp[anz++] = j;
					}
			links[i] = new int[anz];
			System.arraycopy(tmp, 0, links[i], 0, anz);
		}
		return links;
	}

	private static int find(int mx, int my, int mz, int[] vox, int x, int y, int z) {
		// Coordinates outside the volume return -1 instead of wrapping into another row or slice.
		if (x < 0 || x >= mx || y < 0 || y >= my || z < 0 || z >= mz)
			return -1;
		// vox is ascending because build fills it in index order.
		int j = Arrays.binarySearch(vox, x + y * mx + z * mx * my);
		return j >= 0 ? j : -1;
	}

	// the skeleton is the nonzero voxels of dskel, or of fskel if dskel is null
	private void build(int mx, int my, int mz, double dx, double dy, double dz, double[] dskel, float[] fskel,
			boolean withVoxels) {
		// The first pass only counts, so vox and val can be allocated at their exact size.
		int len = dskel != null ? dskel.length : fskel.length, n = 0;
		for (int i = 0; i < len; i++)
			if ((dskel != null ? dskel[i] : fskel[i]) != 0)
				n++;
		int[] vox = new int[n];
		double[] val = new double[n];
		n = 0;
		for (int i = 0; i < len; i++)
			if ((dskel != null ? dskel[i] : fskel[i]) != 0) {
				vox[n] = i;
				val[n++] = dskel != null ? dskel[i] : fskel[i];
			}
		// Enlarged slightly so that a one-voxel diagonal step is not rejected by rounding in the
		// "ll > diag" test of simplifyNetwork.
		diag = Math.sqrt(dx * dx + dy * dy + dz * dz) * 1.0001;
		int[][] links = skeletonLinks(mx, my, mz, vox);
		// There is one flag per link direction, so each branch is walked once, from only one of
		// its ends.
		boolean[][] used = new boolean[vox.length][];
		for (int i = 0; i < vox.length; i++)
			used[i] = new boolean[links[i].length];
		boolean[] onBranch = new boolean[vox.length];
		xNode[] nodeOf = new xNode[vox.length];
		Vector vn = new Vector(), vb = new Vector();

		// Voxels with 0, 1 or 3 or more links are nodes; an isolated voxel becomes a node without
		// a branch.
		for (int i = 0; i < vox.length; i++)
			if (links[i].length != 2) {
				nodeOf[i] = newNode(vn.size(), vox[i], val[i], mx, my, dx, dy, dz);
				vn.add(nodeOf[i]);
			}
		// two passes: first from the nodes, then from one voxel of each closed ring without node
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < vox.length; i++) {
				// In pass 1, a voxel that is neither a node nor on a branch lies on a ring of
				// two-link voxels. It becomes a node, and the ring becomes a loop branch that
				// starts and ends there.
				if (pass == 1 && (nodeOf[i] != null || onBranch[i]))
					continue;
				if (pass == 1) {
					nodeOf[i] = newNode(vn.size(), vox[i], val[i], mx, my, dx, dy, dz);
					vn.add(nodeOf[i]);
				}
				if (nodeOf[i] == null)
					continue;
				onBranch[i] = true;
				for (int k = 0; k < links[i].length; k++) {
					if (used[i][k])
						continue;
					int prev = i, cur = links[i][k];
					used[i][k] = true;
					// The reverse link is flagged too, so the walk cannot later start from the
					// other end and create the branch twice.
					markBack(links, used, cur, prev);
					double ll = step(vox[prev], vox[cur], mx, my, dx, dy, dz);
					double rsum = val[prev];
					int anz = 1;
					Vector inner = new Vector();
					// Inner voxels have exactly two links, so the next voxel is the one that is
					// not prev.
					while (nodeOf[cur] == null) {
						onBranch[cur] = true;
						inner.add(Integer.valueOf(vox[cur]));
						rsum += val[cur];
						anz++;
						int next = links[cur][0] != prev ? links[cur][0] : links[cur][1];
						used[cur][links[cur][0] != prev ? 0 : 1] = true;
						markBack(links, used, next, cur);
						ll += step(vox[cur], vox[next], mx, my, dx, dy, dz);
						prev = cur;
						cur = next;
					}
					// Both end values are included in the mean. For example, end values 2 and 4
					// with one inner voxel of 3 give rr = 9/3 = 3.
					rsum += val[cur];
					anz++;
					int[] ivox = null;
					// ivox stays null when withVoxels is false or when the branch has no inner
					// voxel.
					if (withVoxels && inner.size() > 0) {
						ivox = new int[inner.size()];
						for (int t = 0; t < ivox.length; t++)
							ivox[t] = ((Integer) inner.get(t)).intValue();
					}
					xBranch b = new xBranch(vb.size(), nodeOf[i], nodeOf[cur], rsum / anz, ll, null, ivox);
					vb.add(b);
					// A loop branch is added twice to its one node, so it counts as two branches
					// there.
					nodeOf[i].add(b);
					nodeOf[cur].add(b);
				}
			}
		}
		nodes = (xNode[]) vn.toArray(new xNode[vn.size()]);
		branches = (xBranch[]) vb.toArray(new xBranch[vb.size()]);
	}

	private static xNode newNode(int id, int v, double rr, int mx, int my, double dx, double dy, double dz) {
		// Positions are in physical units, x*dx, y*dy, z*dz, from the flat index.
		return new xNode(id, new Vector3f((float) (v % mx * dx), (float) (v / mx % my * dy), (float) (v / (mx * my) * dz)),
				rr);
	}

	private static void markBack(int[][] links, boolean[][] used, int from, int to) {
		for (int k = 0; k < links[from].length; k++)
			if (links[from][k] == to)
				used[from][k] = true;
	}

	private static double step(int v0, int v1, int mx, int my, double dx, double dy, double dz) {
		// The step length comes from the coordinate differences, so diagonal steps count sqrt(dx^2
		// + dy^2) and so on.
		double ex = (v1 % mx - v0 % mx) * dx, ey = (v1 / mx % my - v0 / mx % my) * dy,
				ez = (v1 / (mx * my) - v0 / (mx * my)) * dz;
		return Math.sqrt(ex * ex + ey * ey + ez * ez);
	}

	// VOLUME AND STATISTICS *********************************************

	/**
	 * Sum of the cylinder volumes pi*rr^2*ll of all branches.
	 */
	public double getTotVol() {
		double vol = 0;
		for (int i = 0; i < branches.length; i++)
			vol += Math.PI * branches[i].rr * branches[i].rr * branches[i].ll;
		return vol;
	}

	/**
	 * Enlarges the cylinder volume by the factor v: all radii grow by sqrt(v).
	 */
	public void enlargeVol(double v) {
		// Volume grows with rr^2, so the radii grow by sqrt(v); v = 4 doubles every radius.
		double f = Math.sqrt(v);
		for (int i = 0; i < branches.length; i++)
			branches[i].rr *= f;
		// Node radii of 0 or less are left unchanged.
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i].rr > 0)
				nodes[i].rr *= f;
	}

	/**
	 * Returns {# nodes, # branches, then mean, std. dev., min., max. of: branch length, branch
	 * radius, cross sectional area, cylinder surface, cylinder volume, # branches per node; then the
	 * number of branches running mainly in x, y, z, and their summed lengths in x, y, z}.
	 */
	public double[] getStatistics() {
		// Index layout: 2 to 25 hold mean, std. dev., min and max of the six quantities; 26 to 28
		// hold the x, y, z counts and 29 to 31 the lengths.
		double[] ff = new double[32];
		ff[0] = nodes.length;
		ff[1] = branches.length;
		double[][] v = new double[6][];
		for (int q = 0; q < 5; q++)
			v[q] = new double[branches.length];
		v[5] = new double[nodes.length];
		for (int i = 0; i < branches.length; i++) {
			xBranch b = branches[i];
			v[0][i] = b.ll;
			v[1][i] = b.rr;
			v[2][i] = Math.PI * b.rr * b.rr;
			v[3][i] = 2 * Math.PI * b.rr * b.ll;
			v[4][i] = Math.PI * b.rr * b.rr * b.ll;
			Vector3f d = new Vector3f(b.endNode.pos);
			d.sub(b.startNode.pos);
			float[] a = {Math.abs(d.x), Math.abs(d.y), Math.abs(d.z)};
			// Branches whose end nodes share a position, such as loops, get no direction.
			if (a[0] + a[1] + a[2] > 0) {
				// Ties go to x before y, and to y before z.
				int k = a[0] >= a[1] && a[0] >= a[2] ? 0 : (a[1] >= a[2] ? 1 : 2);
				ff[26 + k]++;
				ff[29 + k] += b.ll;
			}
		}
		// A loop branch counts twice at its node.
		for (int i = 0; i < nodes.length; i++)
			v[5][i] = nodes[i].br.size();
		for (int q = 0; q < 6; q++) {
			double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int i = 0; i < v[q].length; i++) {
				sum += v[q][i];
				min = Math.min(min, v[q][i]);
				max = Math.max(max, v[q][i]);
			}
			double mean = v[q].length > 0 ? sum / v[q].length : 0;
			double var = 0;
			for (int i = 0; i < v[q].length; i++)
				var += (v[q][i] - mean) * (v[q][i] - mean);
			ff[2 + 4 * q] = mean;
			// Sample standard deviation (n - 1); it is 0 for fewer than two values.
			ff[3 + 4 * q] = v[q].length > 1 ? Math.sqrt(var / (v[q].length - 1)) : 0;
			// An empty set gives 0 instead of the MAX_VALUE start values.
			ff[4 + 4 * q] = v[q].length > 0 ? min : 0;
			ff[5 + 4 * q] = v[q].length > 0 ? max : 0;
		}
		return ff;
	}

	// SIMPLIFICATION ****************************************************

	/**
	 * Simplifies the network; the nodes with an id in fixedIds are kept.
	 * @param degree bit 2: remove the branches running into a dead end (a node with one branch)
	 * if shorter than minlen, and the nodes left without branch; bit 1: remove the shortcut
	 * branches joining two touching nodes (one voxel step apart, known for a network built from a
	 * skeleton mask) and merge these nodes; bit 0: replace chains through
	 * nodes with two branches by one branch.
	 * @return {# removed nodes, # removed branches}
	 */
	public int[] simplifyNetwork(int degree, int[] fixedIds, boolean verbose, double minlen) {
		int n0 = nodes.length, b0 = branches.length;
		Vector vn = new Vector(Arrays.asList(nodes)), vb = new Vector(Arrays.asList(branches));
		if ((degree & 4) != 0) {
			Vector dead = new Vector();
			// Dead ends are chosen from the arrays as they were before any removal. A node left
			// with one branch by a removal is not tested again in this call.
			for (int i = 0; i < branches.length; i++) {
				xBranch b = branches[i];
				if ((b.startNode.br.size() == 1 && !isFixed(b.startNode, fixedIds)
						|| b.endNode.br.size() == 1 && !isFixed(b.endNode, fixedIds)) && b.ll < minlen)
					dead.add(b);
			}
			for (int i = 0; i < dead.size(); i++) {
				xBranch b = (xBranch) dead.get(i);
				b.startNode.remove(b);
				b.endNode.remove(b);
				vb.remove(b);
			}
			// This also removes nodes that had no branch from the start, such as isolated voxels.
			for (int i = 0; i < nodes.length; i++)
				if (nodes[i].br.size() == 0 && !isFixed(nodes[i], fixedIds))
					vn.remove(nodes[i]);
			if (verbose)
				System.out.println("dead end branches removed: " + dead.size());
		}
		if ((degree & 2) != 0) {
			int anz = 0;
			for (int i = 0; i < vb.size(); i++) {
				// diag is 0 unless the network was built from a mask, and then only zero-length
				// branches qualify. The end node is the one merged away, so only a fixed end node
				// stops the merge.
				xBranch b = (xBranch) vb.get(i);
				// the nodes touch: the branch is one voxel step at most
				if (b.startNode == b.endNode || b.ll > diag || isFixed(b.endNode, fixedIds))
					continue;
				xNode keep = b.startNode, gone = b.endNode;
				keep.remove(b);
				gone.remove(b);
				// Branches of the removed node move to keep; a branch between the two becomes a
				// loop at keep.
				for (int k = 0; k < gone.br.size(); k++) {
					xBranch c = (xBranch) gone.br.get(k);
					if (c.startNode == gone)
						c.startNode = keep;
					if (c.endNode == gone)
						c.endNode = keep;
					keep.add(c);
				}
				// Steps back because the removal shifts the next branch onto index i.
				vb.remove(i--);
				vn.remove(gone);
				anz++;
			}
			if (verbose)
				System.out.println("shortcut branches removed: " + anz);
		}
		// The arrays are rebuilt here because contractChains works on them.
		nodes = (xNode[]) vn.toArray(new xNode[vn.size()]);
		branches = (xBranch[]) vb.toArray(new xBranch[vb.size()]);
		if ((degree & 1) != 0) {
			int anz = contractChains(fixedIds);
			if (verbose)
				System.out.println("chain nodes contracted: " + anz);
		}
		return new int[] {n0 - nodes.length, b0 - branches.length};
	}

	private static boolean isFixed(xNode n, int[] fixedIds) {
		if (fixedIds != null)
			for (int i = 0; i < fixedIds.length; i++)
				if (fixedIds[i] == n.id)
					return true;
		return false;
	}

	/**
	 * Replaces each node with exactly two branches (not fixed, no loop) and its two branches by
	 * one branch: lengths add, the radius is the mean, resistances add and the area is the smaller.
	 * @return number of removed nodes
	 */
	private int contractChains(int[] fixedIds) {
		Vector vn = new Vector(Arrays.asList(nodes)), vb = new Vector(Arrays.asList(branches));
		int anz = 0;
		// Neighbour nodes get the merged branch in their lists, so a chain through several
		// two-branch nodes contracts fully in one call.
		for (int i = 0; i < nodes.length; i++) {
			xNode n = nodes[i];
			if (n.br.size() != 2 || isFixed(n, fixedIds))
				continue;
			xBranch b0 = (xBranch) n.br.get(0), b1 = (xBranch) n.br.get(1);
			xNode n0 = b0.startNode == n ? b0.endNode : b0.startNode;
			xNode n1 = b1.startNode == n ? b1.endNode : b1.startNode;
			// A loop through n is not contracted.
			if (n0 == n || n1 == n)
				continue;
			double[] dat = null;
			// dat is kept only if both branches have it: resistances add and the smaller area is
			// taken.
			if (b0.dat != null && b1.dat != null)
				dat = new double[] {b0.dat[0] + b1.dat[0], Math.min(b0.dat[1], b1.dat[1])};
			int[] ivox = null;
			if (b0.ivox != null || b1.ivox != null) {
				int l0 = b0.ivox == null ? 0 : b0.ivox.length, l1 = b1.ivox == null ? 0 : b1.ivox.length;
				ivox = new int[l0 + l1];
				if (l0 > 0)
					System.arraycopy(b0.ivox, 0, ivox, 0, l0);
				if (l1 > 0)
					System.arraycopy(b1.ivox, 0, ivox, l0, l1);
			}
			// The merged branch takes b0's id, so branch ids may no longer be consecutive.
			xBranch b = new xBranch(b0.id, n0, n1, (b0.rr + b1.rr) / 2, b0.ll + b1.ll, dat, ivox);
			n0.br.set(n0.getBranchIndex(b0), b);
			// When both branches lead to the same node, they form a ring through n. n0 then keeps
			// b once, in place of both.
			if (n1 == n0)
				n0.remove(b1);
			else
				n1.br.set(n1.getBranchIndex(b1), b);
			vb.set(vb.indexOf(b0), b);
			vb.remove(b1);
			vn.remove(n);
			anz++;
		}
		nodes = (xNode[]) vn.toArray(new xNode[vn.size()]);
		branches = (xBranch[]) vb.toArray(new xBranch[vb.size()]);
		return anz;
	}

	// SPICE *************************************************************

	public String[] spiceNetwork(double[] cc) {
		return spiceNetwork(cc, false, true);
	}

	/**
	 * LTspice net list of the network as resistances (xBranch.calcResistance with cc): the nodes
	 * lowest in z are grounded, the nodes highest in z are joined and fed by V1 = 1 V, so that
	 * I(V1) is the conductance from bottom to top.
	 * @param contract whether the chains through nodes with two branches are first replaced by
	 * one branch; the network itself is changed
	 */
	public String[] spiceNetwork(double[] cc, boolean doLog, boolean contract) {
		// Resistances are computed before the chains are contracted, so the merged branches add
		// them up.
		for (int i = 0; i < branches.length; i++)
			branches[i].calcResistance(cc);
		float minz = Float.MAX_VALUE, maxz = -Float.MAX_VALUE;
		for (int i = 0; i < nodes.length; i++) {
			minz = Math.min(minz, nodes[i].pos.z);
			maxz = Math.max(maxz, nodes[i].pos.z);
		}
		// Bottom and top are found by exact equality with the extreme z of the node positions.
		int[] bottom = idsAtZ(minz), top = idsAtZ(maxz);
		if (doLog)
			System.out.println("# bottom nodes: " + bottom.length + ", # top nodes: " + top.length);
		if (contract) {
			// The bottom and top nodes are fixed, so contraction keeps the nodes the net list
			// connects to.
			int[] fixed = new int[bottom.length + top.length];
			System.arraycopy(bottom, 0, fixed, 0, bottom.length);
			System.arraycopy(top, 0, fixed, bottom.length, top.length);
			contractChains(fixed);
		}
		// digits is the decimal digit count of the larger count; for example, 250 nodes and 400
		// branches give 3.
		int digits = (int) Math.max(Math.ceil(Math.log(nodes.length) / Math.log(10)),
				Math.ceil(Math.log(branches.length) / Math.log(10)));
		String[] s = new String[branches.length + 6];
		s[0] = "* xNodeBranch.spiceNetwork";
		// The name V1 is padded to digits + 2 characters so that it lines up with the node names.
		s[1] = ("V1                                                            ").substring(0, digits + 2)
				+ xFormat.sprintf("N%0" + digits + "d", new xParam().put(top[0])) + " 0 1";
		for (int i = 0; i < branches.length; i++)
			s[i + 2] = branches[i].toSpiceString(bottom, top, digits);
		s[branches.length + 2] = ".op";
		s[branches.length + 3] = ".save I(V1)";
		s[branches.length + 4] = ".backanno";
		s[branches.length + 5] = ".end";
		return s;
	}

	private int[] idsAtZ(float z) {
		int anz = 0;
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i].pos.z == z)
				anz++;
		int[] ids = new int[anz];
		anz = 0;
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i].pos.z == z)
				ids[anz++] = nodes[i].id;
		return ids;
	}

	// OUTPUT ************************************************************

	/**
	 * Writes the network: "nodes: n", one line per node, "branches: m", one line per branch, in the
	 * form of xNode.toString and xBranch.toString, which the file constructor reads back.
	 */
	public void write2File(String file) {
		try {
			// A file that cannot be opened throws FileNotFoundException, an IOException, which is
			// only printed.
			PrintWriter out = new PrintWriter(file);
			out.println("nodes: " + nodes.length);
			for (int i = 0; i < nodes.length; i++)
				out.println(nodes[i]);
			out.println("branches: " + branches.length);
			for (int i = 0; i < branches.length; i++)
				out.println(branches[i]);
			out.close();
		} catch (IOException e) {
			System.out.println("******** error xNodeBranch: cannot write " + file + ": " + e + " ********");
		}
	}

	/**
	 * Writes the skeleton as MicroVisu3D text file: the points (number, x, y, z, diameter = 2 *
	 * value) and the lines (number, number of points, point numbers) from node to node.
	 * @param skel skeleton mask, or null: the nonzero voxels of dist
	 * @param dist radius of the skeleton voxels
	 */
	public static void skelet2mv3d(int nx, int ny, int nz, double[] dxyz, boolean[] skel, double[] dist, String file) {
		double[] sk = dist;
		if (skel != null) {
			// Skeleton voxels with distance 0 get MIN_VALUE, so they stay nonzero and still count
			// as skeleton.
			sk = new double[dist.length];
			for (int i = 0; i < dist.length; i++)
				if (skel[i])
					sk[i] = dist[i] != 0 ? dist[i] : Double.MIN_VALUE;
		}
		xNodeBranch nb = new xNodeBranch();
		nb.getFromSkeletonMask(nx, ny, nz, dxyz[0], dxyz[1], dxyz[2], sk, true);

		// point numbers: the nodes first, then the inner voxels of the branches
		Vector pts = new Vector();
		// Point numbers equal the node ids only because build numbers nodes by their array
		// position.
		for (int i = 0; i < nb.nodes.length; i++) {
			xNode n = nb.nodes[i];
			pts.add(new double[] {n.pos.x, n.pos.y, n.pos.z, 2 * n.rr});
		}
		int[][] lines = new int[nb.branches.length][];
		int inter = 0;
		// inter counts the nodes with more than two branches.
		for (int i = 0; i < nb.nodes.length; i++)
			if (nb.nodes[i].br.size() > 2)
				inter++;
		for (int i = 0; i < nb.branches.length; i++) {
			xBranch b = nb.branches[i];
			int ni = b.ivox == null ? 0 : b.ivox.length;
			lines[i] = new int[ni + 2];
			lines[i][0] = b.startNode.id;
			for (int k = 0; k < ni; k++) {
				int v = b.ivox[k];
				lines[i][k + 1] = pts.size();
				pts.add(new double[] {v % nx * dxyz[0], v / nx % ny * dxyz[1], v / (nx * ny) * dxyz[2], 2 * sk[v]});
			}
			lines[i][ni + 1] = b.endNode.id;
		}
		try {
			PrintWriter out = new PrintWriter(file);
			out.println("# MicroVisu3D file");
			out.println("# Number of lines   " + lines.length);
			out.println("# Number of points  " + pts.size());
			out.println("# Number of inter.  " + inter);
			out.println("#");
			out.println("# No\t\tx\t\ty\t\tz\t\td");
			for (int i = 0; i < pts.size(); i++) {
				double[] p = (double[]) pts.get(i);
				out.println(i + "\t" + p[0] + "\t" + p[1] + "\t" + p[2] + "\t" + p[3]);
			}
			out.println("#");
			out.println("# No\t\tnb. elem.\telem1\telem2\telem3\t...");
			for (int i = 0; i < lines.length; i++) {
				String s = i + "\t" + lines[i].length;
				for (int k = 0; k < lines[i].length; k++)
					s += "\t" + lines[i][k];
				out.println(s);
			}
			out.close();
		} catch (IOException e) {
			System.out.println("******** error xNodeBranch: cannot write " + file + ": " + e + " ********");
		}
	}

	// CONE STRUCTURES ***************************************************

	/**
	 * One xConeStruc per node (id = position in the node array, radius and position of the node),
	 * each branch linking its start cone to its end cone as successor; loops are left out.
	 */
	public static xConeStruc[] nodeBranch2coneStruc(xNodeBranch nb) {
		xConeStruc[] cones = new xConeStruc[nb.nodes.length];
		for (int i = 0; i < cones.length; i++)
			cones[i] = new xConeStruc(new Vector3f(nb.nodes[i].pos), (float) nb.nodes[i].rr, i);
		for (int i = 0; i < nb.branches.length; i++) {
			// A loop would make a cone its own successor.
			xBranch b = nb.branches[i];
			if (b.startNode == b.endNode)
				continue;
			// The cone id is the node's array position, not its id.
			cones[xNode.getNodeIndex(nb.nodes, b.startNode)].addSucc(cones[xNode.getNodeIndex(nb.nodes, b.endNode)]);
		}
		return cones;
	}
}
