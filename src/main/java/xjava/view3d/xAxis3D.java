package xjava.view3d;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

/**
 * creates an Group with x,y,z Lines, having
 * an Arrow at the end. An Sphere is added at the origin.<br><br>
 * If one of Ranges is of lenth 0 the largest range of the other directions is
 * used.
 */
public class xAxis3D {
	private Group group;

	/**
	 * Constructor for xAxis3D
	 * @param xa is the minimal value of the x-axis.
	 * @param xe is the maximal value of the x-axis.
	 * @param ya is the minimal value of the y-axis.
	 * @param ye is the maximal value of the y-axis.
	 * @param za is the minimal value of the z-axis.
	 * @param ze is the maximal value of the z-axis.
	 * @param diam is the diameter of the Cylinder of the axis.
	 * @param app is an Appearance (material).
	 * @param space is the number of subdivisions in the round direction
	 * a higher number results in higher resolution but also in more 
	 * faces that need to be calculated and rendered.
	 */
	public xAxis3D(
		float xa,
		float xe,
		float ya,
		float ye,
		float za,
		float ze,
		float diam,
		Appearance app,
		int space) {
		Vector3f origin, endPoint, arrowPoint, addVector;
		
		// get a Range
		float xRange = xe - xa;
		float yRange = ye - ya;
		float zRange = ze - za;
		// Only positive ranges can win here; if every range is zero or negative, maxRange is not
		// positive and an empty axis stays empty or points backwards.
		float maxRange = Math.max(xRange,yRange);
		maxRange = Math.max(maxRange,zRange);
		// A zero-length axis borrows the largest range, e.g. x 0..0 with y 0..4 and z 0..2 gives x
		// 0..4, so the cylinder and arrow still have a direction.
		if (xe - xa == 0){ // take account of empty axis
			xe = xa + maxRange;
		}
		if (ye - ya == 0){
			ye = ya + maxRange;
		}
		if (ze - za == 0){
			ze = za + maxRange;
		}

		// make the group
		final float s = 1.5f;
		group = new Group();
		// Every coordinate is scaled by s, so the drawn origin sits at 1.5 times the minima, e.g.
		// xa=2 puts the sphere at x=3.
		origin = new Vector3f(s * xa, s * ya, s * za);

		// create a Sphere on the origin
		int cb = Sphere.GENERATE_NORMALS | Sphere.ENABLE_APPEARANCE_MODIFY;
		// The sphere hangs under a Switch whose mask shows child 0, so its visibility can later be
		// toggled by changing the mask.
		Switch sw00 = new Switch(Switch.CHILD_MASK);
		BitSet mask = new BitSet();
		Transform3D t3d = new Transform3D();
		t3d.set(origin);
		TransformGroup spTrg = new TransformGroup(t3d);
		Sphere sp = new Sphere(diam, cb, 12, app);
		sp.getShape();
		spTrg.addChild(sp);
		sw00.addChild(spTrg);
		mask.set(0);
		sw00.setChildMask(mask);

		// This replaces the Group made above, which never received children.
		group = new Group();
		group.addChild(sw00);

		//
		// create  x - axis
		//
		endPoint = new Vector3f(s * xe, s * ya, s * za);
		xCylinder cy = new xCylinder(origin, endPoint, diam, space, app);
		group.addChild(cy.getShape());

		// add a Cone+Circle end
		arrowPoint = new Vector3f((xe - xa) * s, 0f, 0f);
		arrowPoint.scale(.05f);
		arrowPoint.add(endPoint);
		// The cone has twice the shaft diameter at its base and tapers to 0 at arrowPoint.
		xCone co = new xCone(endPoint, arrowPoint, 2f * diam, 0f, space, app);
		group.addChild(co.getShape());

		addVector = new Vector3f();
		// addVector points from the tip back to the base; xCircle negates it, so the disk normal
		// faces backwards and the disk closes the open cone base.
		addVector.sub(endPoint, arrowPoint);
		xCircle ci = new xCircle(endPoint, addVector, 2f * diam, space, app);
		group.addChild(ci.getShape());

		//
		// create  y - axis
		//
		endPoint = new Vector3f(s * xa, s * ye, s * za);
		cy = new xCylinder(origin, endPoint, diam, space, app);
		group.addChild(cy.getShape());

		// add a Cone+Circle end
		arrowPoint = new Vector3f(0f, (ye - ya) * s, 0f);
		arrowPoint.scale(.05f);
		arrowPoint.add(endPoint);

		co = new xCone(endPoint, arrowPoint, 2f * diam, 0f, space, app);
		group.addChild(co.getShape());

		addVector = new Vector3f();
		addVector.sub(endPoint, arrowPoint);
		ci = new xCircle(endPoint, addVector, 2f * diam, space, app);
		group.addChild(ci.getShape());

		//
		// create  z - axis
		//
		endPoint = new Vector3f(s * xa, s * ya, s * ze);
		cy = new xCylinder(origin, endPoint, diam, space, app);
		group.addChild(cy.getShape());

		// add a Cone+Circle end
		arrowPoint = new Vector3f(0f, 0f, (ze - za) * s);
		arrowPoint.scale(.05f);
		arrowPoint.add(endPoint);

		co = new xCone(endPoint, arrowPoint, 2f * diam, 0f, space, app);
		group.addChild(co.getShape());

		addVector = new Vector3f();
		addVector.sub(endPoint, arrowPoint);
		ci = new xCircle(endPoint, addVector, 2f * diam, space, app);
		group.addChild(ci.getShape());
	}


	/**
	 * return the group of the axes.
	 * @return Group, consisting of the three axes and the origin Sphere.
	 */
	public Group getChild() {
		return group;
	}
}
