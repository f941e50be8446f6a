/*
 * Exercises xShape on a small 2D polygon and on the unit tetrahedron with corners at the origin
 * and on the three axes, built from a point array and a list of triangles. The tests check area,
 * plane cuts, projection, scaling, moving and cloning.
 */
package xjava.geometry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Color;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import xjava.pointxd.xPoint3D;

/** Area of 2D shapes and plane cuts of 3D shapes. */
class xShapeTest {

	@Test
	void concaveQuadrilateralAreaWhenFirstEarHoldsTheReflexCorner() {
		// the corner at (2,4) is convex, but its triangle holds the reflex corner (2,1)
		xShape dart = new xShape( new double[][] { {4,0}, {2,4}, {0,0}, {2,1} }, new int[] { 0, 1, 2, 3 } );
		// By the shoelace formula the dart has area (16 + 0 + 0 - 4) / 2 = 6; the preemptive
		// timeout turns an endless loop in getVolArea into a failure instead of a hung run.
		assertEquals( 6, assertTimeoutPreemptively( Duration.ofSeconds( 5 ), dart::getVolArea ), 1e-9 );
	}

	@Test
	void cutAboveTheShapeIsNull() {
		xShape tetra = new xShape( new double[][] { {0,0,0}, {1,0,0}, {0,1,0}, {0,0,1} },
								   new int[][] { {0,1,2}, {0,1,3}, {0,2,3}, {1,2,3} } );
		// The tetrahedron reaches no higher than z = 1, so a cut at height 5 is expected to find
		// nothing.
		assertNull( tetra.schnitt3D( new xPoint3D( 0, 0, 5 ), new xPoint3D( 0, 0, 1 ) ) );
	}

	@Test
	void projectionOfATriangleShapeKeepsItsTriangles() {
		int[][] tri = { {0,1,2}, {0,1,3}, {0,2,3}, {1,2,3} };
		xShape tetra = new xShape( new double[][] { {0,0,0}, {1,0,0}, {0,1,0}, {0,0,1} }, tri );
		// proj is expected to return a shape whose get3DEdges equals the input triangle list.
		assertArrayEquals( tri, tetra.proj( new xPoint3D( 0, 0, 1 ) ).get3DEdges() );
	}

	@Test
	void scalingInXAndYKeepsZ() {
		xShape tetra = new xShape( new double[][] { {0,0,0}, {1,0,0}, {0,1,0}, {0,0,1} },
								   new int[][] { {0,1,2}, {0,1,3}, {0,2,3}, {1,2,3} } );
		// Point 3, (0, 0, 1), has x = y = 0, so scaling x by 2 and y by 3 leaves it where it was.
		assertArrayEquals( new double[] {0,0,1}, tetra.scale( 2, 3 ).getPnts()[3] );
	}

	@Test
	void scaRotTraMovesThePoints() {
		xShape tetra = new xShape( new double[][] { {0,0,0}, {1,0,0}, {0,1,0}, {0,0,1} },
								   new int[][] { {0,1,2}, {0,1,3}, {0,2,3}, {1,2,3} } );
		// With ones in the first group and zeros in the second, point 0 at the origin is expected
		// to land on the third group, (1, 2, 3).
		assertArrayEquals( new double[] {1,2,3}, tetra.scaRotTra( 1,1,1, 0,0,0, 1,2,3, 1 ).getPnts()[0] );
	}

	@Test
	void cloneKeepsTheColorsOfA2DShape() {
		Color[] red = { Color.red };
		xShape tri = new xShape( new double[][] { {0,0}, {1,0}, {1,1} }, new int[] { 0, 1, 2 }, red );
		// The clone is expected to return colours equal to the array given to the constructor.
		assertArrayEquals( red, ( (xShape) tri.clone() ).get2DColors() );
	}
}
