package xjava.topology;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Skeleton masks to networks of nodes and branches, as xzTestNetwork, xzNetwork and the 3D viewers use them. */
class xNodeBranchTest {

	static final int NX = 12, NY = 12, NZ = 12;

	static double[] skel(int[][] voxels, double r) {
		// A voxel (x, y, z) sits at x + y*NX + z*NX*NY. Every voxel not listed stays 0.
		double[] s = new double[NX * NY * NZ];
		for (int[] v : voxels)
			s[v[0] + v[1] * NX + v[2] * NX * NY] = r;
		return s;
	}

	static double[] lengths(xNodeBranch nb) {
		double[] l = new double[nb.getBranches().length];
		for (int i = 0; i < l.length; i++)
			l[i] = nb.getBranches()[i].ll;
		// Sorted so that the checks do not depend on the order of the branches.
		Arrays.sort(l);
		return l;
	}

	/** xzTestNetwork case 4: two columns joined by a segment give branches 5, 5, 6, 7, 7 long. */
	@Test
	void testNetworkProgramPrintsTheResistances() {
		xzTestNetwork t = new xzTestNetwork();
		t.FALL = 4;
		// System.out is restored in finally, so a failing run does not leave later output going
		// into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			t.run();
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		List<Double> res = new ArrayList<>();
		// Only lines after "Spice network:" are parsed. The value of an R line is its last
		// space-separated token.
		String[] lines = out.substring(out.indexOf("Spice network:")).split("\\R");
		for (String line : lines)
			if (line.startsWith("R"))
				res.add(Double.parseDouble(line.trim().replaceAll(".* ", "")));
		// Every resistance is expected as its branch length times this one factor c.
		double c = 8 * t.cc[1] / Math.PI / Math.pow(2, 4);
		double[] r = res.stream().mapToDouble(Double::doubleValue).sorted().toArray();
		assertArrayEquals(new double[] {5 * c, 5 * c, 6 * c, 7 * c, 7 * c}, r, 1e-12);
		assertTrue(out.contains("# nodes original: 6"));
		// the column tops (z = 12) are joined and fed by V1, the column feet (z = 0) grounded
		assertTrue(out.matches("(?s).*\\nV1 +N\\d+ 0 1\\R.*"));
		// Splitting on "\nR<n> 0 " counts the resistances tied to node 0, one per column foot.
		assertEquals(2, out.split("\\n(R\\d+ 0 )").length - 1);
	}

	@Test
	void staircaseAndCornerChainsAreOneBranchEach() {
		xNodeBranch nb = new xNodeBranch();
		// Four unit steps at voxel size 1 give one branch of length 4.
		nb.getFromSkeletonMask(NX, NY, NZ, 1, 1, 1,
				skel(new int[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {2, 1, 0}, {2, 2, 0}}, 1));
		assertEquals(2, nb.getNodes().length);
		assertArrayEquals(new double[] {4}, lengths(nb), 1e-12);

		// At voxel size (2,1,1) each diagonal step is sqrt(4+1+1) = sqrt(6), and two steps give
		// 2*sqrt(6).
		nb.getFromSkeletonMask(NX, NY, NZ, 2, 1, 1, skel(new int[][] {{0, 0, 0}, {1, 1, 1}, {2, 2, 2}}, 1));
		assertEquals(2, nb.getNodes().length);
		assertArrayEquals(new double[] {2 * Math.sqrt(6)}, lengths(nb), 1e-12);
	}

	@Test
	void ringWithoutJunctionIsOneNodeWithALoop() {
		xNodeBranch nb = new xNodeBranch();
		// Eight unit steps close the ring, so its length is 8. One of the 8 voxels is the node and
		// 7 lie on the loop.
		nb.getFromSkeletonMask(NX, NY, NZ, 1, 1, 1, skel(new int[][] {{3, 3, 3}, {4, 3, 3}, {5, 3, 3}, {5, 4, 3},
			{5, 5, 3}, {4, 5, 3}, {3, 5, 3}, {3, 4, 3}}, 1.5), true);
		assertEquals(1, nb.getNodes().length);
		xBranch b = nb.getBranches()[0];
		assertSame(b.startNode, b.endNode);
		assertEquals(8, b.ll, 1e-12);
		assertEquals(7, b.ivox.length);
		assertEquals(1.5, b.rr, 1e-12);
	}

	/** A T: column of 9 voxels, an arm of 2 voxels from its middle, and a lone voxel. */
	static xNodeBranch tee() {
		double[] s = skel(new int[][] {{6, 6, 10}}, 1);
		// The column runs at x = 2, y = 2, z = 0..8 with value 2. The arm is at (3,2,4) and
		// (4,2,4), and the lone voxel at (6,6,10).
		for (int z = 0; z < 9; z++)
			s[2 + 2 * NX + z * NX * NY] = 2;
		s[3 + 2 * NX + 4 * NX * NY] = 1;
		s[4 + 2 * NX + 4 * NX * NY] = 1;
		xNodeBranch nb = new xNodeBranch();
		nb.getFromSkeletonMask(NX, NY, NZ, 1, 1, 1, s, true);
		return nb;
	}

	@Test
	void fileWrittenWithNodeWithoutBranchReadsBack(@TempDir Path dir) {
		xNodeBranch nb = tee();
		String f = dir.resolve("net.txt").toString();
		nb.write2File(f);
		xNodeBranch rd = new xNodeBranch(f);
		// Five nodes are read back, and the fifth has no branch.
		assertEquals(5, rd.getNodes().length);
		assertEquals(0, rd.getNodes()[4].br.size());
		for (int i = 0; i < 3; i++)
			assertEquals(nb.getBranches()[i].toString(), rd.getBranches()[i].toString());
		// the branch ids of the node lines are resolved to the branches read
		for (xNode n : rd.getNodes())
			for (Object o : n.br)
				assertTrue(((xBranch) o).startNode == n || ((xBranch) o).endNode == n);
	}

	@Test
	void statisticsVolumeAndSimplification() {
		xNodeBranch nb = tee();
		// ff[3] is the sample standard deviation. For the lengths 4, 4, 2 about the mean 10/3, the
		// squares sum to 8/3, and 8/3 / (3-1) = 4/3.
		double[] ff = nb.getStatistics();
		assertEquals(5, ff[0]);
		assertEquals(3, ff[1]);
		// lengths 4, 4, 2: mean, std. dev., min., max.
		assertArrayEquals(new double[] {10 / 3.0, Math.sqrt(4 / 3.0), 2, 4}, Arrays.copyOfRange(ff, 2, 6), 1e-12);
		// two branches run in z, one in x, with lengths 8 and 2
		assertArrayEquals(new double[] {1, 0, 2, 2, 0, 8}, Arrays.copyOfRange(ff, 26, 32), 1e-12);

		double vol = nb.getTotVol();
		// enlargeVol(2) is expected to exactly double the total volume.
		nb.enlargeVol(2);
		assertEquals(2 * vol, nb.getTotVol(), 1e-9);

		// dead ends shorter than 3: only the arm goes, and the lone voxel; then the column is one chain
		int[] anz = nb.simplifyNetwork(4 + 1, null, false, 3);
		assertArrayEquals(new int[] {3, 2}, anz);
		assertArrayEquals(new double[] {8}, lengths(nb), 1e-12);
		assertEquals(6, nb.getBranches()[0].ivox.length);
	}

	@Test
	void touchingNodesAreMergedAsShortcut() {
		// a 2x1 block of junction voxels: (5,5,5) and (6,5,5), each with two arms
		double[] s = new double[NX * NY * NZ];
		// The two junction voxels touch, which gives 6 nodes and 5 branches, one of them the step
		// between the junctions.
		int[][] v = {{5, 5, 5}, {6, 5, 5}, {5, 5, 2}, {5, 5, 3}, {5, 5, 4}, {5, 2, 5}, {5, 3, 5}, {5, 4, 5},
			{6, 5, 6}, {6, 5, 7}, {6, 5, 8}, {6, 6, 5}, {6, 7, 5}, {6, 8, 5}};
		for (int[] p : v)
			s[p[0] + p[1] * NX + p[2] * NX * NY] = 1;
		xNodeBranch nb = new xNodeBranch();
		nb.getFromSkeletonMask(NX, NY, NZ, 1, 1, 1, s);
		assertEquals(6, nb.getNodes().length);
		assertEquals(5, nb.getBranches().length);
		// Merging the touching pair leaves 5 nodes, one of which carries all four arms.
		assertArrayEquals(new int[] {1, 1}, nb.simplifyNetwork(2, null, false, Double.POSITIVE_INFINITY));
		assertEquals(5, nb.getNodes().length);
		assertEquals(1, Arrays.stream(nb.getNodes()).filter(n -> n.br.size() == 4).count());
	}

	@Test
	void networkAsConesForTheViewers() {
		xNodeBranch nb = tee();
		xConeStruc[] cones = xNodeBranch.nodeBranch2coneStruc(nb);
		assertEquals(5, cones.length);
		// the junction cone 1 has the three branch ends as neighbours
		assertEquals(3, cones[1].pp.size() + cones[1].ss.size());
		Object[] o = xConeStruc.cones2NodesBranches(cones);
		assertEquals(3, ((xBranch[]) o[1]).length);
	}

	/** The self-test of xNode prints a node, reads it back without branches and prints it again. */
	@Test
	void nodeSelfTestPrintsTheNodeReadBack() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			xNode.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String node = "node id: 77, pos: (1.0, 2.0, 3.0), rr: 2.718281828459045, br: 88";
		// The same node line must appear three times, including after the read back without
		// branches.
		assertEquals(3, buf.toString().lines().filter(node::equals).count(), buf.toString());
	}
}
