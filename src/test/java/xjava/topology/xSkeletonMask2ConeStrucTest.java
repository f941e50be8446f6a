package xjava.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The cone structures of the 3D viewers' skeleton view (-d 2 / -d 6) and their spice and simplify paths. */
class xSkeletonMask2ConeStrucTest {

	/** An L of 5 voxels: (1,1,0..3) and (2,1,3), radius 2; voxel size 0.5. */
	static xConeStruc[] ell() {
		int mx = 4, my = 3, mz = 5;
		float[] rr = new float[mx * my * mz];
		// Index 1 + mx + z*mx*my is the voxel (1,1,z).
		for (int z = 0; z < 4; z++)
			rr[1 + mx + z * mx * my] = 2;
		rr[2 + mx + 3 * mx * my] = 2;
		return new xSkeletonMask2ConeStruc(mx, my, mz, 0.5, 0.5, 0.5, rr).getAllConeStruc();
	}

	@Test
	void conesAreLinkedBothWays() {
		xConeStruc[] c = ell();
		assertEquals(5, c.length);
		for (int i = 0; i < c.length; i++) {
			assertEquals(i, c[i].id);
			// Successors always carry a higher id and list the cone as a predecessor.
			for (xConeStruc s : c[i].ss)
				assertTrue(s.pp.contains(c[i]) && s.id > i);
		}
		// Positions are scaled by the voxel size 0.5: z = 3 gives 1.5 and x = 2 gives 1.0.
		assertEquals(1.5f, c[3].pos.z);
		assertEquals(1.0f, c[4].pos.x);
		// the corner cone (1,1,3) joins the chain and the arm
		assertEquals(2, c[3].pp.size() + c[3].ss.size());
	}

	@Test
	void spiceAndSimplifyOfTheViewers() {
		xConeStruc[] c = ell();
		String[] sp = xConeStruc.spiceNetwork(c, new double[] {0.2, 1e-3, 1000, 9.81}, new int[] {0}, new int[] {4}, true);
		// bottom cone 0 grounded, top cone 4 fed, the chain between contracted to one resistance
		assertEquals("V1 N4 0 1", sp[1]);
		assertTrue(sp[2].matches("R\\d 0 +N4 .*"));
		assertEquals(".op", sp[3]);
		// a chain without branching collapses to its two end cones
		assertEquals(3, xConeStruc.simplifyFull(c));
		assertTrue(c[0].ss.contains(c[4]) && c[4].pp.contains(c[0]));
		assertEquals(0, c[2].pp.size() + c[2].ss.size());
	}
}
