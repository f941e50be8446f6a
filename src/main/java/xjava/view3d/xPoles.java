/*
 * Builds one Group holding a cylinder for each pair of consecutive points, n-1 cylinders for n
 * points. Every cylinder gets either one shared appearance or the table entry selected by index[i]
 * for the segment starting at point i.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Vector3f;

public class xPoles {
	private Group group = new Group();

	public xPoles(Vector3f[] point, Appearance appear, float polrad, int quali) {
		for (int i = 0; i < point.length - 1; i++) { // for points
			xCylinder pole = new xCylinder(point[i], point[i + 1], polrad, quali, appear);
			group.addChild(pole.getShape());
		}
	}

	public xPoles(Vector3f[] point, Appearance[] lutappear, int[] index, float polrad, int quali) {
		for (int i = 0; i < point.length - 1; i++) { // for points
			xCylinder pole = new xCylinder(point[i], point[i + 1], polrad, quali, lutappear[index[i]]);
			group.addChild(pole.getShape());
		}
	}

	public Group getChild() {
		return group;
	}

}
