package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;

import xjava.artzy.xArtzy3D;

/**
 * xSquare draws the boundary faces of voxels as squares.<br>
 * Each face is given as {x, y, z, orientation}, the orientation indexing
 * xArtzy3D.neighVoxel; the square lies on the side of voxel (x,y,z) that
 * faces that direction, scaled by dxyz.
 */
public class xSquare {

	/**
	 * weight of the component pointing from the square centre to its corners
	 * in the normal vectors; 0 gives flat squares.
	 */
	float glanz = .3f;

	/** the result */
	private Group group = new Group();

	/**
	 * Constructor for xSquare.
	 * @param artzy sets of faces {x, y, z, orientation}.
	 * @param dxyz voxel size in x, y, z.
	 * @param app is the appearance of the squares.
	 * @param glanz weight of the corner direction in the normal vectors.
	 */
	public xSquare(int[][][] artzy, float[] dxyz, Appearance app, float glanz) {
		// The count covers all sets, so faces from every set go into one QuadArray. With no faces
		// the group stays without children.
		this.glanz = glanz;
		int anz = 0;
		for (int i = 0; i < artzy.length; i++)
			anz += artzy[i].length;
		if (anz == 0)
			return;

		float[] verts = new float[anz * 12];
		float[] normals = new float[anz * 12];
		// corner signs in the plane of the square, counter-clockwise seen from outside
		float[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
		int n = 0;
		for (int i = 0; i < artzy.length; i++) {
			for (int j = 0; j < artzy[i].length; j++) {
				// The face direction is the first nonzero entry of the orientation's row; its sign
				// s tells which side of the voxel the face is on.
				int[] nv = xArtzy3D.neighVoxel[artzy[i][j][3]];
				int a = nv[0] != 0 ? 0 : (nv[1] != 0 ? 1 : 2);
				int s = nv[a];
				// The cyclic order b = a+1, c = a+2 keeps (a, b, c) right-handed for every a, so
				// the corner order is the same for all three axes.
				int b = (a + 1) % 3, c = (a + 2) % 3;
				for (int k = 0; k < 4; k++) {
					// a face looking to the negative side runs the corners the other way round
					int kk = s > 0 ? k : 3 - k;
					float[] p = new float[3], q = new float[3];
					p[a] = artzy[i][j][a] + 0.5f * s;
					p[b] = artzy[i][j][b] + 0.5f * corner[kk][0];
					p[c] = artzy[i][j][c] + 0.5f * corner[kk][1];
					// For glanz .3 at corner (1, 1): q = (.7, .212, .212), length about .762, so
					// the normal leans outward by about 23 degrees. With glanz 0 it is ±1 along a.
					q[a] = (1 - glanz) * s;
					q[b] = glanz * corner[kk][0] / (float) Math.sqrt(2);
					q[c] = glanz * corner[kk][1] / (float) Math.sqrt(2);
					float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
					for (int l = 0; l < 3; l++) {
						verts[n + l] = p[l] * dxyz[l];
						normals[n + l] = q[l] / len;
					}
					// Three floats per corner and four corners per face fill the anz*12 entries
					// exactly.
					n += 3;
				}
			}
		}
		QuadArray quads = new QuadArray(anz * 4, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		quads.setCoordinates(0, verts);
		quads.setNormals(0, normals);
		group.addChild(new Shape3D(quads, app));
	}

	/**
	 * Returns the group holding the squares.
	 * @return group
	 */
	public Group getChild() {
		return group;
	}
}
