import javax.vecmath.Vector3f;

import xjava.view3d.x3Dviewer;
import xjava.view3d.xLines2Group;

/**
 * 3D viewer of a curve: the points are joined by poles whose colour follows the speed along the
 * curve, taken from the time of each point (see xLines2Group). A subclass sets point and time and
 * then calls initialize().
 */
public class x3DcurveViewer extends x3Dviewer {
   /** false when run as a program in a frame rather than as an applet */
   public static boolean appletFlag = true;
   /** size of the canvas */
   public int width = 400, height = 400;
   /** points of the curve */
   public Vector3f[] point = null;
   /** time of each point in ms */
   public long[] time = null;

   /**
    * time must be set before this call, or it throws NullPointerException; times are widened to
    * float, exact only up to 2^24 ms (about 4.7 hours).
    */
   public void initialize() {
      float[] value = new float[time.length];
      for (int i = 0; i < time.length; i++)
         value[i] = time[i];
      xLines2Group lines = new xLines2Group(point, value);
      setGroups(lines.getGroups());
      setDimMax(lines.getDimMax());
      super.initialize();
   }
}
