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
 * Builds one sphere per position under a child-mask switch and hands it out through a plain group.
 */
public class xPositions {


	// --------------------------------
    // ------ Attributes
	// --------------------------------


	/** switch */
	private Switch posSwitch;

	/** Bitmaske */
	private BitSet posMask;

	/** Ergebnis */
	private Group group;

	/** Punkte */
	private Sphere posSphere[];




	// --------------------------------
    // ------ Constructor(s)
	// --------------------------------

	/** Konstruktor
	 */
    public xPositions(Vector3f[] pos, Appearance app, float posSize) {

		// Werte initialisieren
		posSwitch  = new Switch(Switch.CHILD_MASK);
		posMask    = new BitSet();

		// Einlesen
		this.posSphere = new Sphere[pos.length];

		// Positionspunkte mit Farben erzeugen
		for (int i = 0; i < pos.length; i++) {
			Transform3D t3d = new Transform3D();
			t3d.set(pos[i]);
			TransformGroup trfGrp = new TransformGroup(t3d);
			// Each sphere gets its own translation group so the switch can show or hide every
			// position individually.
			posSphere[i] = new Sphere(posSize, 65, 12, app);
			posSphere[i].getShape();
			trfGrp.addChild(posSphere[i]);
			posSwitch.addChild(trfGrp);
			// Bit i belongs to switch child i, which is why children are added in the same order
			// as the positions; all start visible.
			posMask.set(i);
		}
		posSwitch.setChildMask(posMask);
		group = new Group();
		group.addChild(posSwitch);
	}


	/** Konstruktor
	 */
	public xPositions(Vector3f[] pos, Appearance[] app, int[] ma, float posSize) {

		// Werte initialisieren
		posSwitch  = new Switch(Switch.CHILD_MASK);
		posMask    = new BitSet();

		// Einlesen
		this.posSphere = new Sphere[pos.length];

		// Positionspunkte mit Farben erzeugen
		for (int i = 0; i < pos.length; i++) {
			Transform3D t3d = new Transform3D();
			t3d.set(pos[i]);
			TransformGroup trfGrp = new TransformGroup(t3d);
			// ma gives per position an index into app, so ma must be at least as long as pos and
			// each entry a valid index into app.
			posSphere[i] = new Sphere(posSize, 65, 12, app[ma[i]]);
			posSphere[i].getShape();
			trfGrp.addChild(posSphere[i]);
			posSwitch.addChild(trfGrp);
			posMask.set(i);
		}
		posSwitch.setChildMask(posMask);
		group = new Group();
		group.addChild(posSwitch);
	}




	/** Konstruktor: eine Kugel am Punkt pos
	 */
	public xPositions(Vector3f pos, Appearance app, float posSize) {
		this(new Vector3f[] {pos}, app, posSize);
	}


	/** Konstruktor: Kugeln mit eigenem Radius je Punkt
	 */
	public xPositions(Vector3f[] pos, Appearance app, float[] posSize) {
		posSwitch  = new Switch(Switch.CHILD_MASK);
		posMask    = new BitSet();
		this.posSphere = new Sphere[pos.length];
		for (int i = 0; i < pos.length; i++)
			addSphere(i, pos[i], app, posSize[i]);
		posSwitch.setChildMask(posMask);
		group = new Group();
		group.addChild(posSwitch);
	}


	/** Konstruktor: Kugeln mit eigenem Radius und eigener Appearance app[ma[i]] je Punkt
	 */
	public xPositions(Vector3f[] pos, Appearance[] app, int[] ma, float[] posSize) {
		posSwitch  = new Switch(Switch.CHILD_MASK);
		posMask    = new BitSet();
		this.posSphere = new Sphere[pos.length];
		for (int i = 0; i < pos.length; i++)
			addSphere(i, pos[i], app[ma[i]], posSize[i]);
		posSwitch.setChildMask(posMask);
		group = new Group();
		group.addChild(posSwitch);
	}


	// Kugel i an pos unter einer eigenen Verschiebung in den Switch haengen
	private void addSphere(int i, Vector3f pos, Appearance app, float posSize) {
		Transform3D t3d = new Transform3D();
		t3d.set(pos);
		TransformGroup trfGrp = new TransformGroup(t3d);
		posSphere[i] = new Sphere(posSize, 65, 12, app);
		trfGrp.addChild(posSphere[i]);
		posSwitch.addChild(trfGrp);
		posMask.set(i);
	}



	// --------------------------------
    // ------ Public Methods
	// --------------------------------

	/** Liefert die Group zurück
	 * @return group Group
	 */
	public Group getChild() {
		return this.group;
	}



} // ========================== E O F ============================
