/*
 * Holds an array of Java 3D Group nodes together with the largest extent dimmax and an
 * axis-aligned bounding box, and merges several such holders into one. addGroups appends another
 * holder's groups and widens dimmax and every bound, while the array constructor concatenates the
 * groups of all holders at once. Subclasses fill the fields directly after building their scene
 * parts.
 */
package xjava.view3d;

import javax.media.j3d.Group;

public class xGroups {
	// Rueckgabewert, cooridnata propria
	public Group[] groups = null;
	public float dimmax;
	/**
	 * The bounds start inverted (min at MAX_VALUE, max at -MAX_VALUE), so in a min/max merge an
	 * empty holder never narrows the bounds of another.
	 */
	public float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE, minz = Float.MAX_VALUE, maxz = -Float.MAX_VALUE;

	public xGroups() {
		super();
	}

	/**
	 * Shares the other holder's array object rather than copying it; the bounds stay at their
	 * inverted defaults.
	 */
	public xGroups(xGroups xgroups) {
		this.groups = xgroups.groups;
		this.dimmax = xgroups.dimmax;
	}

	/**
	 * Needs at least one holder, each with a non-null groups array; groups are placed in input
	 * order and dimmax becomes the largest of all.
	 */
	public xGroups(xGroups[] xgroups) {
		int anzgroups = 0;
		dimmax = xgroups[0].dimmax;
		minx = xgroups[0].minx;
		maxx = xgroups[0].maxx;
		miny = xgroups[0].miny;
		maxy = xgroups[0].maxy;
		minz = xgroups[0].minz;
		maxz = xgroups[0].maxz;
		for (int i = 0; i < xgroups.length; i++) {
			anzgroups += xgroups[i].groups.length;
			if (dimmax < xgroups[i].dimmax) {
				dimmax = xgroups[i].dimmax;
			}
		}
		groups = new Group[anzgroups];
		int ianz = 0;
		for (int i = 0; i < xgroups.length; i++) {
			System.arraycopy(xgroups[i].groups, 0, groups, ianz, xgroups[i].groups.length);
			ianz += xgroups[i].groups.length;
		}
	}

	/*----------------------------------------------------------------------------------------------------------------
	 * Haengt die Gruppen des uebergebenen Objekts an und erweitert dimmax und die Koordinatengrenzen.
	 **/
	public void addGroups(xGroups xgroups) {
		// With nothing held yet, the other holder's array is adopted as the same object, not
		// copied.
		if (groups == null) {
			groups = xgroups.groups;
			dimmax = xgroups.dimmax;
			minx = xgroups.minx;
			maxx = xgroups.maxx;
			miny = xgroups.miny;
			maxy = xgroups.maxy;
			minz = xgroups.minz;
			maxz = xgroups.maxz;
		} else {
			// A fresh array is built each time, so arrays handed out earlier keep their length;
			// e.g. 2 held plus 3 added gives 5, the new ones at indices 2 to 4.
			Group[] cgroup = new Group[groups.length + xgroups.groups.length];
			System.arraycopy(groups, 0, cgroup, 0, groups.length);
			System.arraycopy(xgroups.groups, 0, cgroup, groups.length, xgroups.groups.length);
			groups = cgroup;
			if (xgroups.dimmax > dimmax) {
				dimmax = xgroups.dimmax;
			}
			if (xgroups.minx < minx) {
				minx = xgroups.minx;
			}
			if (xgroups.maxx > maxx) {
				maxx = xgroups.maxx;
			}
			if (xgroups.miny < miny) {
				miny = xgroups.miny;
			}
			if (xgroups.maxy > maxy) {
				maxy = xgroups.maxy;
			}
			if (xgroups.minz < minz) {
				minz = xgroups.minz;
			}
			if (xgroups.maxz > maxz) {
				maxz = xgroups.maxz;
			}
		}
	}

	public Group[] getGroups() {
		return groups;
	}

	public float getDimMax() {
		return dimmax;
	}

}
