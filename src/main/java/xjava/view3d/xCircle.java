package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

/**
 * xCircle creates an filled circle, specified by the parameters.<br>
 */
public class xCircle {

	/**
	 * weight of the radial component in the normal vectors.
	 * 0 -- is the a flat surface. <br> 
	 * glanz is used in the normal vectors.
	 */
	 float glanz = .3f;
	 
	/** 
	 * Vertices 
	 */
	float verts[];

	/**
	 * Normal vectors for each node.
	 */
	float normals[];

	/** the geometry */
	TriangleArray tria = null;

	/** the shape*/
	Shape3D shape;

	
	/**
	 * Constructor for xCircle.
	 * @param org is the origin of the circle in space.
	 * @param dir is a vector in the normal direction of the circle.
	 * @param rad is the outside radius of the circle.
	 * @param space is the number of segments to approximate the circle.
	 * @param app is the appearance of the circle.
	 */
	public xCircle(
		Vector3f org,
		Vector3f dir,
		float rad,
		int space,
		Appearance app) {

		// dir is negated, so the face normal points against dir; this constructor is used to cap
		// an arrow whose dir points from the tip back to the base.
		Vector3f nrm = new Vector3f(dir);
		nrm.negate();
		nrm.normalize();
		// prp, nrm and qrp form the local frame: the circle lies in the prp-qrp plane with nrm
		// across it.
		Vector3f prp = xCircle.perpVec(nrm);

		Vector3f qrp = new Vector3f();
		qrp.cross(prp, nrm);
		// Fewer than three segments cannot enclose an area, so space is raised to 3.
		if (space < 3){
			space = 3;
		}
		// Each segment is one triangle of three vertices with three floats each, so 9 floats per
		// segment.
		verts = new float[space * 9];
		normals = new float[space * 9];
		double twoPiSpace = 2.0 * Math.PI / space;
		float x0;
		float y0;
		float z0;
		float x1;
		float z1;
		// The last segment uses angle space*twoPiSpace, equal to 2π, so the ring closes onto the
		// first point up to rounding.
		for (int i = 0; i < space; i++){
			x0 = rad * (float) Math.cos(i * twoPiSpace);
			y0 = 0f;
			z0 = rad * (float) Math.sin(i * twoPiSpace);
			x1 = rad * (float) Math.cos((i + 1) * twoPiSpace);
			z1 = rad * (float) Math.sin((i + 1) * twoPiSpace);

			verts[9*i+0] = prp.x * x0 + nrm.x * y0 + qrp.x * z0 + org.x;
			verts[9*i+1] = prp.y * x0 + nrm.y * y0 + qrp.y * z0 + org.y;
			verts[9*i+2] = prp.z * x0 + nrm.z * y0 + qrp.z * z0 + org.z;

			verts[9*i+3] = prp.x * x1 + nrm.x * y0 + qrp.x * z1 + org.x;
			verts[9*i+4] = prp.y * x1 + nrm.y * y0 + qrp.y * z1 + org.y;
			verts[9*i+5] = prp.z * x1 + nrm.z * y0 + qrp.z * z1 + org.z;

			// the reference point (center of the disk)
			verts[9*i+6] =  nrm.x * y0 + org.x;
			verts[9*i+7] = nrm.y * y0 + org.y;
			verts[9*i+8] = nrm.z * y0 + org.z;

			// make a normal vector
			x0 = glanz * (float) Math.cos(i * twoPiSpace);
			y0 = 1 - glanz;
			z0 = glanz * (float) Math.sin(i * twoPiSpace);
			x1 = glanz * (float) Math.cos((i + 1) * twoPiSpace);
			z1 = glanz * (float) Math.sin((i + 1) * twoPiSpace);

			normals[9*i+0] = prp.x * x0 - nrm.x * y0 + qrp.x * z0;
			normals[9*i+1] = prp.y * x0 - nrm.y * y0 + qrp.y * z0;
			normals[9*i+2] = prp.z * x0 - nrm.z * y0 + qrp.z * z0;

			normals[9*i+3] = prp.x * x1 - nrm.x * y0 + qrp.x * z1;
			normals[9*i+4] = prp.y * x1 - nrm.y * y0 + qrp.y * z1;
			normals[9*i+5] = prp.z * x1 - nrm.z * y0 + qrp.z * z1;

			// normal of the center point
			normals[9*i+6] =  -nrm.x;
			normals[9*i+7] = -nrm.y;
			normals[9*i+8] = -nrm.z;
		}
		
		// construct object
		tria = new TriangleArray(space * 3, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		tria.setCoordinates(0, verts);
		tria.setNormals(0, normals);
		shape = new Shape3D(tria, app);
	}
	
	
	/**
	 * Variant that keeps dir as the face direction and turns the local frame by angle aa about it,
	 * which shifts where the segment points fall on the rim.
	 */
	public xCircle(
			Vector3f org,
			Vector3f dir,
			float rad,
			int space,
			Appearance app,
			float aa) {

			Vector3f nrm = new Vector3f(dir);
			nrm.normalize();
			Vector3f prp = xCircle.perpVec(nrm);

			Vector3f qrp = new Vector3f();
			qrp.cross(prp, nrm);

			// rotate tmp coord sys around dir...
			if (aa != 0.0f) {
			    Matrix3f ll = new Matrix3f();
			    ll.set(new AxisAngle4f(nrm, aa));
			    ll.transform(prp);
			    ll.transform(qrp);
			}
			
			// generate points
			if (space < 3){
				space = 3;
			}
			Vector3f points[] = new Vector3f[space];
			Vector3f pointNormals[] = new Vector3f[space];
			double twoPiSpace = 2.0 * Math.PI / space;
			// generate normal surface vectors
			float x0;
			float y0;
			float z0;
			for (int i = 0; i < space; i++){
				x0 = rad * (float) Math.cos(i * twoPiSpace);
				y0 = 0f;
				z0 = rad * (float) Math.sin(i * twoPiSpace);
				points[i] = new Vector3f(x0, y0, z0);
				// surface normal vektors
				x0 = +glanz * (float) Math.cos(i * twoPiSpace);
				y0 = 1 - glanz;
				z0 = +glanz * (float) Math.sin(i * twoPiSpace);
				pointNormals[i] = new Vector3f(x0, y0, z0);
			}

			// rotate points to tmp coord sys. and translate to origin
	        Matrix3f m = new Matrix3f();            
            // Columns prp, nrm, qrp map the local x, y, z axes into space, so the local y=0 plane
            // becomes the disk plane.
            m.setColumn(0, prp);
            m.setColumn(1, nrm);
            m.setColumn(2, qrp);
			for (int i = 0; i < points.length; i++) {
				m.transform(points[i]);
				points[i].add(org);
			}
			for (int i = 0; i < pointNormals.length; i++) {
				// Unlike the first constructor, rim normals here are normalized after the
				// transform.
				m.transform(pointNormals[i]);
				pointNormals[i].normalize();
			}

			Vector3f dnn = new Vector3f(nrm);
			
			verts = new float[space * 9];
			normals = new float[space * 9];
			// construct shape
			for (int i = 0; i < space; i++) {
				int s = i*9;
				// The modulo makes the last triangle reuse point 0, so the ring closes exactly.
				int j = (i + 1) % space;

				// the vertices
				verts[s + 0] = points[i].x;
				verts[s + 1] = points[i].y;
				verts[s + 2] = points[i].z;

				verts[s + 3] = org.x;
				verts[s + 4] = org.y;
				verts[s + 5] = org.z;

				verts[s + 6] = points[j].x;
				verts[s + 7] = points[j].y;
				verts[s + 8] = points[j].z;
				// the normals
				normals[s + 0] = pointNormals[i].x;
				normals[s + 1] = pointNormals[i].y;
				normals[s + 2] = pointNormals[i].z;

				normals[s + 3] = dnn.x;
				normals[s + 4] = dnn.y;
				normals[s + 5] = dnn.z;

				normals[s + 6] = pointNormals[j].x;
				normals[s + 7] = pointNormals[j].y;
				normals[s + 8] = pointNormals[j].z;
			}
			// construct Geometry object
			tria = new TriangleArray(space * 3, GeometryArray.COORDINATES | GeometryArray.NORMALS);
			tria.setCoordinates(0, verts);
			tria.setNormals(0, normals);
			shape = new Shape3D(tria, app);
		}


	/**
	 * construct a unit vector that is perpendicular to norm.
	 */
	static public Vector3f perpVec(Vector3f norm) {
		Vector3f tv;

		// Branches pick two components to swap and negate, giving a vector whose dot product with
		// norm is zero; the ordering compares signed values, not magnitudes.
		if (norm.x > norm.y) {
			if (norm.x > norm.z) {
				if (norm.y > norm.z) {
					// x>y>z
					tv = new Vector3f(-norm.z, 0, norm.x);
				} else {
					//x>z>y
					tv = new Vector3f(-norm.y, norm.x, 0);
				}
			} else {
				//z>x>y
				tv = new Vector3f(0, -norm.z, norm.y);
			}
		} else {
			if (norm.y > norm.z) {
				if (norm.x > norm.z) {
					// y>x>z
					tv = new Vector3f(0, -norm.z, norm.y);
				} else {
					// y>z>x
					tv = new Vector3f(-norm.y, norm.x, 0);
				}
			} else {
				// z>y>x
				tv = new Vector3f(-norm.z, 0, norm.x);
			}
		}
		// A zero-length norm yields a zero tv, and normalizing it gives NaN components.
		tv.normalize();
		return tv;
	}

	/**
	 * returns the shape
	 * @return Shape (Shape3D)
	 */
	public Shape3D getShape() {
		return shape;
	}

}
