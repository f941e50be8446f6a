/*
 * Turns a polyline of 3D points into Java 3D groups: an optional axis frame and a chain of
 * cylinders between consecutive points, coloured by speed when per-point values are given. Most
 * constructors set the input fields and call calcGroups, which passes them to groupsFromPoints.
 * That method shifts the points in place so their bounding box sits around the origin, sizes radii
 * from the largest extent, and stores groups, dimmax and the centred bounds in the inherited
 * fields. calcSpeedIndices maps smoothed speeds onto indices into the colour table built by
 * lutAppearances.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class xLines2Group extends xGroups {
	/* eingabe
	 */
	public Vector3f[] point = null;
	/**
	 * The difference between neighbouring values is the divisor of the speed, so its sign and
	 * spacing set the colours.
	 */
	public float[] value = null;
	/**
	 * Passed unchanged to the axis and cylinder builders.
	 */
	public int quali = 5;
	/**
	 * Fraction of dimmax used as the axis radius.
	 */
	public float axisrad = 0.01f;
	/**
	 * Fraction of dimmax used as the cylinder radius.
	 */
	public float polerad = 0.01f;
	public boolean displayAxis = true;
	/**
	 * Passed on as colorBullets to xCylinders.
	 */
	public boolean bullets = false;
	public int filtsiz = 11;	// wie viele punkte werden zur farbbestimmung/geschwindigkeit gemittelt
	public int appanz = 512;	// wie viele unterschiedliche komponenten in der farbtablle
	/**
	 * When null, groupsFromPoints creates a default appearance and keeps it here for later calls.
	 */
	public Appearance cylinAppear;

	/* ausgabe: groups, dimmax und Koordinatengrenzen
	 */
	public xLines2Group() {
		// Builds nothing; the caller sets point, and optionally value, then calls calcGroups.
		super();
	}

	public xLines2Group(Appearance cylinAppear) {
		super();
		this.cylinAppear = cylinAppear;
	}

	public xLines2Group(boolean workhard) {
		super();
		// With workhard, init supplies sample points if none are set before calcGroups runs.
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, Appearance cylinAppear) {
		super();
		this.cylinAppear = cylinAppear;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, int quali) {
		super();
		this.quali = quali;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, int quali, Appearance cylinAppear) {
		super();
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, boolean bullets) {
		super();
		this.bullets = bullets;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, boolean bullets, Appearance cylinAppear) {
		super();
		this.bullets = bullets;
		this.cylinAppear = cylinAppear;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, boolean bullets, int quali) {
		super();
		this.bullets = bullets;
		this.quali = quali;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	public xLines2Group(boolean workhard, boolean bullets, int quali, Appearance cylinAppear) {
		super();
		this.bullets = bullets;
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		if (workhard) {
			init();
		}
		calcGroups();
	}

	//------------- konstruktoren
	public xLines2Group(Vector3f[] point) {
		super();
		// The array is kept by reference, and calcGroups shifts its vectors in place, so the
		// caller sees centred coordinates afterwards.
		this.point = point;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, Appearance cylinAppear) {
		super();
		this.point = point;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, int quali) {
		super();
		this.point = point;
		this.quali = quali;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, int quali, Appearance cylinAppear) {
		super();
		this.point = point;
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, boolean bullets) {
		super();
		this.bullets = bullets;
		this.point = point;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, boolean bullets, Appearance cylinAppear) {
		super();
		this.point = point;
		this.bullets = bullets;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, boolean bullets, int quali) {
		super();
		this.point = point;
		this.bullets = bullets;
		this.quali = quali;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, boolean bullets, int quali, Appearance cylinAppear) {
		super();
		this.point = point;
		this.bullets = bullets;
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	//--------------
	public xLines2Group(Vector3f[] point, float[] value) {
		super();
		this.point = point;
		this.value = value;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, Appearance cylinAppear) {
		super();
		this.point = point;
		this.value = value;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, int quali) {
		super();
		this.point = point;
		this.value = value;
		this.quali = quali;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, int quali, Appearance cylinAppear) {
		super();
		this.point = point;
		this.value = value;
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets) {
		super();
		this.bullets = bullets;
		this.point = point;
		this.value = value;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets, Appearance cylinAppear) {
		super();
		this.bullets = bullets;
		this.point = point;
		this.value = value;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets, int quali) {
		super();
		this.point = point;
		this.value = value;
		this.bullets = bullets;
		this.quali = quali;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets, int quali, Appearance cylinAppear) {
		super();
		this.point = point;
		this.value = value;
		this.bullets = bullets;
		this.quali = quali;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets, int quali, float polerad) {
		super();
		this.point = point;
		this.value = value;
		this.bullets = bullets;
		this.quali = quali;
		this.polerad = polerad;
		calcGroups();
	}

	public xLines2Group(Vector3f[] point, float[] value, boolean bullets, int quali, float polerad, Appearance cylinAppear) {
		super();
		this.point = point;
		this.value = value;
		this.bullets = bullets;
		this.quali = quali;
		this.polerad = polerad;
		this.cylinAppear = cylinAppear;
		calcGroups();
	}

	//-------------------------------
	public Group[] getGroups() {
		return groups;
	}

	public float getDimMax() {
		return dimmax;
	}

	public float[] getMinCoord() {
		// Returns a new array on each call, holding the centred bounds from the last
		// groupsFromPoints.
		return new float[] { minx, miny, minz };
	}

	public float[] getMaxCoord() {
		return new float[] { maxx, maxy, maxz };
	}

	//------------------------------
	public void init() {
		// Leaves existing points alone; otherwise i runs -40, -20, 0, 20, 40, giving 5 points with
		// x = i, y = 300 cos(i°) and z = 50 sin(i°), and rising values i*100000.
		if (point == null) {
			int anz = 0;
			for (int i = -40; i <= 40; i = i + 20) {
				anz++;
			}
			Vector3f point[] = new Vector3f[anz];
			float value[] = new float[anz];
			int ianz = 0;
			for (int i = -40; i <= 40; i = i + 20) {
				point[ianz] = new Vector3f(i, (float)(300.0 * Math.cos(i * Math.PI / 180.0)), (float)(50.0 * Math.sin(i * Math.PI / 180.0)));
				value[ianz] = i * 100000;
				ianz++;
			}
			this.point = point;
			this.value = value;
		}
	}

	public void calcGroups() {
		// Uses the displayAxis and polerad fields as the axis switch and radius fraction.
		groups = groupsFromPoints(point, value, polerad, quali, displayAxis, bullets);
	}

	public Group[] groupsFromPoints(Vector3f[] point, float[] value, float polradr, int quali, boolean drawAxis, boolean colorBullets) {
		float xmi = Float.MAX_VALUE, xma = -Float.MAX_VALUE, ymi = Float.MAX_VALUE, yma = -Float.MAX_VALUE, zmi = Float.MAX_VALUE, zma = -Float.MAX_VALUE;
		for (int i = 0; i < point.length; i++) {
			xmi = point[i].x < xmi ? point[i].x : xmi;
			xma = point[i].x > xma ? point[i].x : xma;
			ymi = point[i].y < ymi ? point[i].y : ymi;
			yma = point[i].y > yma ? point[i].y : yma;
			zmi = point[i].z < zmi ? point[i].z : zmi;
			zma = point[i].z > zma ? point[i].z : zma;
		}

		// Adding 1 keeps a range from being zero when all points share a coordinate; dimmax is the
		// largest of the three ranges.
		float xran = xma - xmi + 1, yran = yma - ymi + 1, zran = zma - zmi + 1;
		float dimmax = xran > yran ? xran : yran;
		dimmax = zran > dimmax ? zran : dimmax;

		// center data around 0,0,0
		for (int i = 0; i < point.length; i++) {
			// Subtracts min + floor(range/2); e.g. x from 10 to 20 gives range 11, shift 15, new x
			// from -5 to 5.
			point[i].x = (float)(point[i].x - (xmi + Math.floor(xran / 2)));
			point[i].y = (float)(point[i].y - (ymi + Math.floor(yran / 2)));
			point[i].z = (float)(point[i].z - (zmi + Math.floor(zran / 2)));
		}
		// Recomputes the bounds in centred space; for range 11 this gives -5 and 11-1-5 = 5.
		xmi = (float)-Math.floor(xran / 2);
		xma = (float)(xran - 1 - Math.floor(xran / 2));
		ymi = (float)-Math.floor(yran / 2);
		yma = (float)(yran - 1 - Math.floor(yran / 2));
		zmi = (float)-Math.floor(zran / 2);
		zma = (float)(zran - 1 - Math.floor(zran / 2));

		// cylinder appearance
		if (cylinAppear == null) {
			// Stored in the field, so later calls reuse the same appearance.
			cylinAppear = new xAppearance().newAppearance();
		}

		// calc color indices
		int[] index = value == null ? null : calcSpeedIndices(appanz, point, value, filtsiz);

		// prepare colorBullets from index, if available
		Appearance colorBulletAppearance[] = lutAppearances(appanz);

		// add elements
		Group groups[];
		// One slot for the cylinder chain, plus one for the axis when it is drawn.
		if (drawAxis) {
			groups = new Group[2];
		} else {
			groups = new Group[1];
		}

		int ianz = 0;
		if (drawAxis) {
			// The axis radius scales with the data size, dimmax * axisrad.
			xAxis3D axis = new xAxis3D(xmi, xma, ymi, yma, zmi, zma, dimmax * axisrad, cylinAppear, quali);
			groups[ianz++] = axis.getChild();
		}
		// The index array is null when no values are given or all smoothed speeds are equal, so
		// every cylinder then uses the single appearance.
		if (index == null) {
			xCylinders poles = new xCylinders(point, cylinAppear, dimmax * polradr, quali, colorBullets);
			groups[ianz++] = poles.getChild();
		} else {
			xCylinders poles = new xCylinders(point, colorBulletAppearance, index, dimmax * polradr, quali, colorBullets);
			groups[ianz++] = poles.getChild();
		}

		// Writes the centred bounds and dimmax back to the inherited fields, so getMinCoord,
		// getMaxCoord and addGroups see this result.
		minx = xmi;
		maxx = xma;
		miny = ymi;
		maxy = yma;
		minz = zmi;
		maxz = zma;
		this.dimmax = dimmax;
		this.groups = groups;
		return groups;
	}

	/**
	 * Needs at least two points and a value for each. Segment speed is 1000 * distance /
	 * (value[i+1] - value[i]); equal values reuse the previous speed, or 0 for the first segment.
	 * The last point copies the speed of the one before it. Speeds are then averaged over
	 * filtsiz/2 neighbours on each side and scaled linearly to 0..appanz-1.
	 */
	public static int[] calcSpeedIndices(int appanz, Vector3f[] point, float[] value, int filtsiz) {

		// speed between points
		float[] speed = new float[point.length];
		for (int i = 0; i < point.length - 1; i++) {
			// The distance is measured between neighbouring points.
			float dx = point[i + 1].x - point[i].x, dy = point[i + 1].y - point[i].y, dz = point[i + 1].z - point[i].z;
			double dist = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (value[i + 1] == value[i]) {
				if (i > 0) {
					speed[i] = speed[i - 1];
				} else {
					speed[i] = 0;
				}
			} else {
				speed[i] = (float)(1000.0 * dist / (value[i + 1] - value[i]));
			}
		}
		// n points have only n-1 segments, so the final entry has no segment of its own.
		speed[point.length - 1] = speed[point.length - 2];

		// average neighbouring speeds
		float speedavg[] = new float[speed.length];
		for (int i = 0; i < speedavg.length; i++) {
			int ianz = 0;
			float sum = 0;
			// The window is clipped at the ends; with filtsiz 11, point 0 averages only indices 0
			// to 5, six values.
			for (int j = -filtsiz / 2; j <= filtsiz / 2; j++) {
				if (0 <= i + j && i + j < speedavg.length) {
					ianz++;
					sum += speed[i + j];
				}
			}
			speedavg[i] = sum / ianz;
		}
		speed = speedavg;

		// min max
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < speed.length; i++) {
			min = speed[i] < min ? speed[i] : min;
			max = speed[i] > max ? speed[i] : max;
		}

		// best scaling
		if (Math.abs(max - min) < 1e-38) {
			return null;
		}
		int[] index = new int[point.length];
		for (int i = 0; i < point.length; i++) {
			// For example, min 2, max 6, speed 4 and appanz 512 give 511 * 0.5 = 255.5, truncated
			// to 255.
			index[i] = (int)((appanz - 1) * (speed[i] - min) / (max - min));
		}
		return index;
	}

	/**
	 * The first half of the table is blue fading from full to dim, the second half is red rising
	 * from black. With 512 entries, entries 0..255 have blue 256/256 down to 1/256, and entries
	 * 256..511 have red 0/256 up to 255/256.
	 */
	public static Appearance[] lutAppearances(int appanz) {
		Appearance lutColor[] = new Appearance[appanz];
		int ianz = 0;
		xAppearance xAppear = new xAppearance();
		for (int i = appanz / 2; i > 0; i--) {
			// One xAppearance is reused, so objColor must be set before each newAppearance.
			xAppear.objColor = new Color3f(0, 0, i / (float)(appanz / 2));
			lutColor[ianz++] = xAppear.newAppearance();
		}
		for (int i = 0; i < appanz / 2; i++) {
			xAppear.objColor = new Color3f(i / (float)(appanz / 2), 0, 0);
			lutColor[ianz++] = xAppear.newAppearance();
		}
		return lutColor;
	}
}
