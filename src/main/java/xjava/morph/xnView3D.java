/*
 * Shows a triangle mesh, given as vertex points, per-vertex normals and triangle index lists, in a
 * 3D viewer window. The constructor stores the three arrays and opens a MainFrame, and the Java 3D
 * utility frame then calls init() as part of the applet lifecycle. init builds the surface
 * appearance and computes the bounding box of the points. It then wraps everything in an
 * xTriangles2Group, configures the viewer (background, lights, antialiasing, parallel projection,
 * transform file) and calls initialize. The public fields are read only when init runs, so values
 * set after that have no effect on the current view.
 */
package xjava.morph;

import com.sun.j3d.utils.applet.MainFrame;

import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;

import xjava.view3d.x3Dviewer;
import xjava.view3d.xAppearance;
import xjava.view3d.xGroups;
import xjava.view3d.xTriangles2Group;

@SuppressWarnings("serial")
class xnView3D extends x3Dviewer{
  
  public static void main(String ar[]) {
  }

  public Appearance appears;
  public int appearType = 8;
  public int[] vsize = null;
  public double[] appearColor = { 0.13, 0.1, 0 };
  public double[] bgColor = { 0.4, 0.5, 0.8 };
  public double lightsAmb[][] = { { 1, 1, 1 } };
  public double lightsDir[][] = { { -1, 0, -1,}, {0, -1, -1}};
  public boolean displayAxis = false;
  
  public String readTransformFil = null;
  public String transformFilnam= null;
  
  float [][]pnts = null;
  float [][]norm = null; 
  int [][]tris = null; 
  
  public xnView3D(float[][]pnts, float[][]norm, int[][]tris){
    this.pnts = pnts;
    this.norm = norm;
    this.tris = tris;

    // The frame is sized 10 pixels larger than the applet's current width and height in each
    // direction.
    new MainFrame(this, this.getWidth() + 10, this.getHeight() + 10);
  }
  
  public void init(){
    xAppearance xapp = new xAppearance();
    xapp.idx = appearType;
    // If appearColor is null, xAppearance keeps its own default object color.
    if(appearColor != null)
      xapp.objColor = new Color3f((float)appearColor[0], (float)appearColor[1], (float)appearColor[2]); 
    appears = xapp.newAppearance();
    
    
    // mins and maxs start at the origin, so the bounds handed to xTriangles2Group always
    // include it.
    float mins[] = {0,0,0};
    float maxs[] = {0,0,0};
    
    // lower and upper extents of the point cloud
    for(int q=0; q< pnts.length; q++){
      if(pnts[q][0] > maxs[0])
        maxs[0] = pnts[q][0];
      if(pnts[q][1] > maxs[1])
        maxs[1] = pnts[q][1];
      if(pnts[q][2] > maxs[2])
        maxs[2] = pnts[q][2];
      if(pnts[q][0] < mins[0])
        mins[0] = pnts[q][0];
      if(pnts[q][1] < mins[1])
        mins[1] = pnts[q][1];
      if(pnts[q][2] < mins[2])
        mins[2] = pnts[q][2];
    }

    // The group receives the extents computed above, not the raw point count, for its scene
    // scaling.
    xGroups xgroups = new xTriangles2Group(pnts,norm,tris, displayAxis, appears, mins, maxs);
        
    this.setGroups(xgroups.getGroups());
    this.setDimMax(xgroups.getDimMax());
    this.setBGcolor(bgColor);
    this.setDirLights(lightsAmb, lightsDir);
    this.setAntialiasing(true);
    this.setPerspective(false);
    this.setTransformFile(transformFilnam);
    this.initialize();
    
    // vsize is applied after initialize, overriding the size the viewer chose.
    if(vsize != null)
      this.setSize(vsize[0],vsize[1]);

    if(readTransformFil != null)
      this.readTransform(readTransformFil);
    
  }
  
}
