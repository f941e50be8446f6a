package xjava.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class xConeStrucTest {

	/** Two cones that are each other's successor give a branch per successor link. */
	@Test
	void conesThatAreEachOthersSuccessorGiveBranches() {
		xConeStruc a = new xConeStruc(new Vector3f(0f, 0f, 0f), 1f, 0);
		xConeStruc b = new xConeStruc(new Vector3f(3f, 4f, 0f), 1f, 1);
		a.addSucc(b);
		b.addSucc(a);
		xConeStruc[] cones = {a, b};
		// Index 1 of the result of cones2NodesBranches holds the branches.
		assertEquals(2, ((xBranch[]) xConeStruc.cones2NodesBranches(cones)[1]).length);
		assertEquals(2, xConeStruc.coneStruc2nodeBranch(cones).getBranches().length);
		xConeStruc.printBranches(cones);
	}

	/** Ids need not be dense: cones 5 and 9 give one branch 5 long. */
	@Test
	void sparseIdsGiveTheirBranch() {
		xConeStruc a = new xConeStruc(new Vector3f(0f, 0f, 0f), 1f, 5);
		xConeStruc b = new xConeStruc(new Vector3f(3f, 4f, 0f), 1f, 9);
		a.addSucc(b);
		xBranch[] bs = xConeStruc.coneStruc2nodeBranch(new xConeStruc[] {a, b}).getBranches();
		assertEquals(1, bs.length);
		// The length comes from the positions: (0,0,0) to (3,4,0) is 5, whatever the ids.
		assertEquals(5.0, bs[0].ll, 1e-6);
	}
}
