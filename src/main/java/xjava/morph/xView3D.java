/*
 * Shows a triangle mesh in a Java 3D viewer. The constructor stores points, normals and triangles
 * and opens a MainFrame around this applet, which then runs init. init builds the appearance,
 * measures the points' bounding box, wraps everything in an xTriangles2Group and hands its groups
 * and the viewer settings to the inherited viewer before calling initialize. The public fields are
 * read by init, so they must be set before it runs.
 */
package xjava.morph;

import com.sun.j3d.utils.applet.MainFrame;

import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;

import xjava.view3d.x3Dviewer;
import xjava.view3d.xAppearance;
import xjava.view3d.xGroups;
import xjava.view3d.xTriangles2Group;

class xView3D extends x3Dviewer {
  public Appearance appears ;
  public int appearType = 8 ;
  public int [] vsize = null ;
  public double [] appearColor = { 0.13, 0.1, 0.0 } ;
  public double [] bgColor     = { 0.4, 0.5, 0.8 } ;
  public double [][] lightsAmb = { {1.0,1.0,1.0} } ;
  public double [][] lightsDir = { {-1.0,0.0,-1.0}, {0.0,-1.0,-1.0} } ;
  public boolean displayAxis = false ;
  public String readTransformFil = null ;
  public String transformFilnam  = null ;
  float [][] pnts   = null ;
  float [][] norm   = null ;
  int [][]   tris   = null ;
  
  public static void main( String [] args ) {
  }
  
  public xView3D( float [][] pnts, float [][] norm, int [][] tris ) {
    this.pnts = pnts ;
    this.norm = norm ;
    this.tris = tris ;

    // The frame is sized from the applet's current width and height plus ten pixels; vsize resizes
    // only later, inside init.
    new MainFrame( this, getWidth()+10, getHeight()+10 ) ;
  }
  
  public void init() {
    // create appearance  -----------------------------------------------------------
    xAppearance appear_ = new xAppearance() ;
    appear_.idx = appearType ;
    if( appearColor != null ) appear_.objColor = new Color3f( (float)appearColor[0], (float)appearColor[1], (float)appearColor[2] ) ;
    appears = appear_.newAppearance() ;

    // create visualizable geometry -----------------------------------------------------------
    float [] minboudingBox = {0f,0f,0f} ;
    float [] maxboudingBox = {0f,0f,0f} ;
    // The first point seeds both corners, so the zero start values never enter a non-empty box;
    // points (1,2,3) and (-1,5,0) give min (-1,2,0) and max (1,5,3). With no points both corners
    // stay zero.
    for( int p=0; p<pnts.length ; p++ ) {
      if( p==0 || pnts[p][0] > maxboudingBox[0] ) maxboudingBox[0] = pnts[p][0];
      if( p==0 || pnts[p][1] > maxboudingBox[1] ) maxboudingBox[1] = pnts[p][1];
      if( p==0 || pnts[p][2] > maxboudingBox[2] ) maxboudingBox[2] = pnts[p][2];
      if( p==0 || pnts[p][0] < minboudingBox[0] ) minboudingBox[0] = pnts[p][0];
      if( p==0 || pnts[p][1] < minboudingBox[1] ) minboudingBox[1] = pnts[p][1];
      if( p==0 || pnts[p][2] < minboudingBox[2] ) minboudingBox[2] = pnts[p][2];
    }
    xGroups groups_ = new xTriangles2Group( pnts, norm, tris, displayAxis, appears, minboudingBox, maxboudingBox ) ;

    setGroups( groups_.getGroups() ) ;
    setDimMax( groups_.getDimMax() ) ;
    setBGcolor( bgColor ) ;
    setDirLights( lightsAmb, lightsDir ) ;

    setAntialiasing( true );
    setPerspective( false );
    setTransformFile(transformFilnam) ;

    initialize( ) ;

    // Size and saved transform are applied only after initialize has built the scene.
    if( vsize != null ) setSize( vsize[0], vsize[1] ) ;
    if( readTransformFil != null ) readTransform(readTransformFil ) ;
  }

}
