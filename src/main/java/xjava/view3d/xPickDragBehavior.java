package xjava.view3d;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Vector3f;

/**
 * Mouse control: shift-drag zooms, button 1 rotates, button 3 pans, button 2 moves along z. Each
 * step is saved to a file and read back, so the view survives restarts.
 */
public class xPickDragBehavior extends Behavior {

	WakeupCriterion[] mouseEvents;
	WakeupOr mouseCriterion;
	double xx, yy, mx, my, x_last, y_last;
	double x_angle, y_angle, z_angle;
	double x_factor, y_factor, z_factor;
	Transform3D modelTrans;
	Transform3D transformX;
	Transform3D transformY;
	Transform3D transformZ;
	Transform3D transformScale;
	Transform3D transformT;
	TransformGroup transformGroup;
	Canvas3D canvas3D;
	double scale;
	SceneGraphPath[] sceneGraphPath;
	boolean parallel;
	float dimmax = 0;
	String transformFilnam = null;
	int butt = 0;
	boolean shift = false, cntrl = false, altdn = false;
	// Factors to convert movement over canvas to rotation

	//	Transform about X axis
	//	(This is usually up and down but can be side to side if the
	//	Viewing platform is rotated.)

	//	Transform about Y axis
	//	(This is always side to side.)

	//	Transform about Z axis
	//	(This transform about the vector looking out of the
	//	screen.  It will always be perpendicular to the X and lookZ axis.)

	xPickDragBehavior(Canvas3D canvas3D, TransformGroup group, float dimmax, String transformFilnam) {

		this.canvas3D = canvas3D;
		transformGroup = group;
		this.dimmax = dimmax;

		this.transformFilnam = transformFilnam;
		modelTrans = new Transform3D();
		transformX = new Transform3D();
		transformY = new Transform3D();
		transformZ = new Transform3D();
		transformScale = new Transform3D();
		transformT = new Transform3D();
		parallel = true;
	}

	public void initialize() {

		scale = 1.0;

		xx = 0.0;
		yy = 0.0;
		x_last = 0.0;
		y_last = 0.0;
		x_angle=0.0;
		y_angle=0.0;
		z_angle=0.0;

		mouseEvents = new WakeupCriterion[2];

		mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
		mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);

		mouseCriterion = new WakeupOr(mouseEvents);

		wakeupOn(mouseCriterion); //initial wakeup
		// Called with null only to load the stored transform; it returns before any event
		// handling.
		processStimulus(null);

	}

	public void processStimulus(Enumeration criteria) {
		float dimmax = this.dimmax;

		// vorige Transformation
		double[] trans = readTransform(transformFilnam);
		modelTrans.set(trans);
		transformGroup.setTransform(modelTrans);
		mx = canvas3D.getWidth() / 2;
		my = canvas3D.getHeight() / 2;

		if (criteria == null)
			return;

		while (criteria.hasMoreElements()) {
			WakeupCriterion wakeUp = (WakeupCriterion)criteria.nextElement();
			if (wakeUp instanceof WakeupOnAWTEvent) {
				AWTEvent[] awtEvents = ((WakeupOnAWTEvent)wakeUp).getAWTEvent();
				for (int i = 0; i < awtEvents.length; i++) {
					int id = awtEvents[i].getID();
					if (id == MouseEvent.MOUSE_PRESSED) {
						butt = ((MouseEvent)awtEvents[i]).getButton();
						shift = ((MouseEvent)awtEvents[i]).isShiftDown();
						cntrl = ((MouseEvent)awtEvents[i]).isControlDown();
						altdn = ((MouseEvent)awtEvents[i]).isAltDown();
						// Mouse positions are normalised to about [-1, 1] around the canvas
						// centre.
						x_last = (((MouseEvent)awtEvents[i]).getX() - mx) / mx;
						y_last = (((MouseEvent)awtEvents[i]).getY() - my) / my;
					} else if (id == MouseEvent.MOUSE_DRAGGED) {

						xx = (((MouseEvent)awtEvents[i]).getX() - mx) / mx;
						yy = (((MouseEvent)awtEvents[i]).getY() - my) / my;

						double x_diff = xx - x_last;
						double y_diff = yy - y_last;

						if (shift) {

							if (x_diff > 0.0) {
								// Only the drag direction counts, so each event scales by a fixed
								// 3 percent.
								scale = 1.03;
							} else {
								scale = 0.97;
							}
							transformScale.set(scale);
							// Pre-multiplying applies the change in the already transformed frame,
							// after the existing transform.
							modelTrans.mul(transformScale, modelTrans);

						} else if (butt==MouseEvent.BUTTON1) {
							//	xx is a value in the range of 1 to -1 where zero is the
							//	center of the screen:
							//	cos(xx * PI/2) will be zero at each edge of the screen
							//	and 1 at the center of the screen
							//
							//	If you are looking down the X axis at the Y and Z axis
							//	Then
							//	A change in angle around the X axis is a rotation in the y&z plane
							//	The amount is the y_diff weighted by the x "location" of the mouse
							//
							//	A change in angle around the Y axis is a rotation in the x&z plane
							//	The amount is the x_diff weighted by the y "location" of the mouse
							//
							//	A change in angle around the Z axis is a rotation in the xy plane
							//	The amount is the y_diff weighted by the y "location" of the mouse
							//			  + the y_diff weighted by the x "location" of the mouse

							double x_factor = Math.cos(xx * Math.PI / 2.0);
							double y_factor = Math.cos(yy * Math.PI / 2.0);

							x_angle = x_factor * y_diff;
							y_angle = y_factor * x_diff;
							z_angle = yy * x_diff - xx * y_diff;

							// Compute the new Transform

							transformX.rotX(x_angle);
							transformY.rotY(y_angle);
							transformZ.rotZ(z_angle);

							modelTrans.mul(transformX, modelTrans);
							modelTrans.mul(transformY, modelTrans);
							modelTrans.mul(transformZ, modelTrans);
						} else if (butt==MouseEvent.BUTTON3) {

							// Pan distance scales with dimmax, so a drag across half the canvas
							// moves the scene by dimmax.
							transformT.set(new Vector3f(dimmax * (float)x_diff, -dimmax * (float)y_diff, 0f));
							modelTrans.mul(transformT, modelTrans);

						} else if (butt==MouseEvent.BUTTON2) {
							transformT.set(new Vector3f(0f, 0f, dimmax * (float)x_diff));
							modelTrans.mul(transformT, modelTrans);
						}

						transformGroup.setTransform(modelTrans);
						modelTrans.get(trans);
						writeTransform(transformFilnam, trans);
						x_last = xx;
						y_last = yy;
					}
				}
			}
		}
		// The wakeup must be re-armed, or the behaviour stops after one event.
		wakeupOn(mouseCriterion);
	}

	/**
	 * Reads up to four comma-separated rows into a row-major 4x4 matrix, starting from identity. A
	 * missing file leaves identity; a malformed number throws NumberFormatException, which is not
	 * caught.
	 */
	public static double[] readTransform(String filnam) {
		if (filnam == null) {
			filnam = "xTransform.txt";
		}
		double[] trans = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filnam));
			String read;
			int ix = 0, iy = 0;
			while ((read = reader.readLine()) != null) {
				ix = 0;
				while (read.indexOf(',') >= 0) {
					trans[ix + 4 * iy] = (new Double(read.substring(0, read.indexOf(','))).doubleValue());
					read = read.substring(read.indexOf(',') + 1);
					ix++;
				}
				trans[ix + 4 * iy] = (new Double(read).doubleValue());
				iy++;
			}
			reader.close();
		} catch (IOException e) {
		}
		return trans;
	}

	public static void writeTransform(String filnam, double[] trans) {
		if (filnam == null) {
			filnam = "xTransform.txt";
		}
		if (trans == null) {
			trans = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		}
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(filnam));
			for (int iy = 0; iy < trans.length; iy += 4) {
				for (int ix = 0; ix < 3; ix++) {
					// Right-aligns each number in a 24-character field; longer text is cut from
					// the left.
					String text = "                        " + trans[ix + iy] + ",  ";
					text = text.substring(text.length() - 24);
					writer.write(text, 0, text.length());
				}
				String text = "                        " + trans[3 + iy] + "";
				text = text.substring(text.length() - 24);
				writer.write(text, 0, text.length());
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
		}
	}

}
