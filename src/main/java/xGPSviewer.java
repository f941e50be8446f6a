/*
 * Shows the G7T track in x3DcurveViewer. init loads the file, scales positions into a 100-unit
 * cube with times as millisecond offsets, and splits the 4-vectors into the inherited point and
 * time arrays before initialize runs. main runs it as a window through MainFrame.
 */
import com.sun.j3d.utils.applet.MainFrame;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class xGPSviewer extends x3DcurveViewer {
   
   public static void main(String[] args) {
      appletFlag = false;
      xGPSviewer g7tV = new xGPSviewer();
      MainFrame main = new MainFrame(g7tV, g7tV.width+10,g7tV.height+10);
   }
   
   public void init() {
      Vector4f[] pnts = getPoints();
      point = new Vector3f[pnts.length];
      time  = new long[pnts.length];
      for (int i = 0; i < point.length; i++) {
           point[i] = new Vector3f(pnts[i].x, pnts[i].y, pnts[i].z);
           // The time comes back from the float w of getPntsMillisAll, already as an offset from
           // the earliest point.
           time[i]  = (long)pnts[i].w;
      }
      this.initialize();
   }
   
   public static Vector4f[] getPoints() {
      String dir = "";
      // In applet mode the directory is empty, so the file name is used as a relative path.
      if (appletFlag == false) dir = "E:/Data/Muster/Diverses/xGarminDaten/Touren/G7/";
      String file =  dir + "20030926_FlugStockberg.g7t";
      xG7T3D g7t = new xG7T3D(file);
      g7t.normalize(100, 100, -1);
      
      return g7t.getPntsMillisAll();
   }
}
