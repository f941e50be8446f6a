package xjava.view3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

import xjava.topology.xConeStruc;

class xConesTest {

	/** A chain joined with an appearance per node: sparse node ids build the same shapes as ids 0, 1, 2. */
	@Test
	void sparseIdsJoinLikeDenseOnes() {
		assertEquals(chain(0, 1, 2), chain(0, 5, 9));
	}

	static int chain(int... ids) {
		xConeStruc[] n = new xConeStruc[ids.length];
		// Ids 5 and 9 lie above the node count of 3, yet they must build the same shapes.
		for (int i = 0; i < n.length; i++) n[i] = new xConeStruc(new Vector3f(i, i * i, 0), 0.2f, ids[i]);
		for (int i = 1; i < n.length; i++) n[i - 1].addSucc(n[i]);
		Appearance[] app = {new Appearance(), new Appearance()};
		// The appearance index is given per node position as {0, 1, 0}; the child count must not
		// depend on the id values.
		return new xCones(n, app, new int[] {0, 1, 0}, 8, false).getChild().numChildren();
	}
}
