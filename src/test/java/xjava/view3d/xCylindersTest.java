package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

import xjava.topology.xConeStruc;

/** A plain chain is one tube: two end discs and a cylinder per segment, no junction sphere inside. */
class xCylindersTest {

	@Test
	void chainWithTwoSuccessorsInTheMiddleIsOneTube() {
		xConeStruc[] n = new xConeStruc[7];
		for (int i = 0; i < 7; i++) n[i] = new xConeStruc(new Vector3f(i, 0, 0), 0.2f, i);
		// 0 <- 1 <- 2 <- 3 -> 4 -> 5 -> 6: node 3 has ss [2, 4]
		n[3].addSucc(n[2]); n[3].addSucc(n[4]);
		n[2].addSucc(n[1]); n[1].addSucc(n[0]);
		n[4].addSucc(n[5]); n[5].addSucc(n[6]);
		// Node 3 comes first, so the tube starts at a node in the middle that has two successors.
		xConeStruc[] cones = {n[3], n[0], n[1], n[2], n[4], n[5], n[6]};
		// Eight children: two end discs and six cylinders joining the seven nodes.
		assertEquals(8, new xCylinders(cones, new Appearance(), 8, false).getChild().numChildren());
		Appearance[] ap = {new Appearance()};
		// new int[7] puts every node on appearance 0, so the indexed form must build the same 8.
		assertEquals(8, new xCylinders(cones, ap, new int[7], 8, false).getChild().numChildren());
	}
}
