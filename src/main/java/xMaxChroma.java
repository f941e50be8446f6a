import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import xjava.colorimetry.xColorimetry;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.matrix.xVector;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.tracking.xTrack3D;
import xjava.utilities.xUtil;

/*
 * Reads color points, builds a 3D surface from them, slices it into
 * planes and prints the chroma per hue angle for every plane.
 * */
 

public class xMaxChroma {

  /**
   * Reference white for the XYZ to L*a*b* conversion.
   */
  private static final xColorimetry LICHTART=new xColorimetry(96.42,100.00,82.49,"XYZ");
  private static final boolean XYZTOLAB=false; // XYZ to L*a*b* if true, CIE XYZ if false
  private static final int INTZ=5; // interval of sample lightness planes L*
  private static final int INTY=5; // interval of sample lightness planes L*
  private static final int INTX=5; // interval of sample lightness planes L*
  private static final int INTH=10; // interval of sample hue angle planes
  private static final String PLANES="yz"; // planes to sample colorspace
  private static final int DEBUG=1; // print tracking info if > 0
  private static final double RADIUS=Double.POSITIVE_INFINITY; // inner sphere radius
  private double[][]pnts; // input points
  private int[][]tr3Tris; // surface triangles
  private double[][]tr3Pnts; // surface points
  private xShape sh3; // 3D shape
  private xShape[]sh2; // 2D shapes
  private double[]sh2loc; // where along the lightness axis the 2D shapes were cut
  private double[][]lch; // LCh table
  private xTrack3D tr3;

  public static void main(String[] args) throws IOException
  {
    xMaxChroma cl=new xMaxChroma();
    cl.pnts=cl.readAllPkte("Quellen");
    cl.nowTrackThatShit();
    cl.slice();
    cl.calcLch();
    cl.printLch();
    cl.display();
  }

  public void XYZ2Lab()
  {
    xColorimetry c;
    for (int i=0;i<tr3Pnts.length;i++)
    {
      // store under lab color class
      c=new xColorimetry(tr3Pnts[i][0],tr3Pnts[i][1],tr3Pnts[i][2],"XYZ");
      c=c.XYZ2Lab(LICHTART);
      for (int j=0;j<3;j++)
        tr3Pnts[i][j]=c.get(j);
     }
  }

  public void printLch()
  {
    String s=" h / L  |";
    for(int i=0;i<lch.length;i++)
      s+=xFormat.sprintf("%8.1f",new xParam().put(sh2loc[i]));
    System.out.println(s);
    s="---------";
    for(int i=0;i<lch.length;i++)
      s+=xFormat.sprintf("--------");
    System.out.println(s);
    int h=0;
    for(int j=0;j<lch[0].length;j++)
    {
      s=xFormat.sprintf("%6.1f  |",new xParam().put(h));
      for(int i=0;i<lch.length;i++)
      {
        if(lch[i][j]>=0.0)
          s+=xFormat.sprintf("%8.1f",new xParam().put(lch[i][j]));
        else
          s+="        ";
      }
      // Must match the 10 degree step of calcLch.
      h+=INTH;
      System.out.println(s);
    }
  }

  public void calcLch()
  {
    double x,y;
    double arc;
    // One column per 10 degree step, 36 in all, indexed by h/10.
    lch=new double[sh2.length][36];
    xVector orig=new xVector(new double[]{0,0});
    for(int h=0;h<360;h+=INTH)
    {
      arc=Math.PI/180*h; // to arcus
      x=Math.cos(arc);
      y=Math.sin(arc);
      xVector dir=new xVector(new double[]{x,y});
      for(int li=0;li<sh2.length;li++)
        if(sh2[li]!=null)
        {
          // Ray from the plane origin at angle h; the distance of the hit ahead (the last one along
          // dir) from the origin is the chroma.
          xVector[] v2=sh2[li].schnitt(orig, dir);
          if(v2.length>0)
          {
            double d=Math.sqrt(Math.pow(v2[v2.length-1].get(0),2)+Math.pow(v2[v2.length-1].get(1),2));
            lch[li][h/INTH]=d;
          }
          else
          {
            System.out.println("----> intersection out of range");
            // -1 marks a missing hit; printLch prints such cells blank.
            lch[li][h/INTH]=-1;
          }
        }
      }
    }

  public void slice()
  {
    xVector orig=new xVector(new double[]{1,0,0});
    xVector dir=new xVector(new double[]{0,1,0});
    xVector dir2=new xVector(new double[]{0,0,1});

    sh3=new xShape(tr3Pnts,tr3Tris); // 3D shape of the tracked surface

    // -------------------------------sample
    // supposing lightness along x axis...
    int start=5*((int)tr3.getMinX()/5);
    if(tr3.getMinX()>0.0)
      start+=5;
    int end=5*((int)tr3.getMaxX()/5);
    // Negative max like -7.3 truncates to -5, lowered to -10 to stay inside.
    if(tr3.getMaxX()<0.0)
      end-=5;
    // Number of cuts from start to end inclusive in steps of 5, e.g. 10..95 gives 18.
    sh2=new xShape[(end-start)/5+1];
    sh2loc=new double[(end-start)/5+1];
    for(int i=0;i<sh2.length;i++)
    {
      orig=new xVector(new double[]{start+i*5,0,0});
      // Cut plane x = start+i*5 spanned by the y and z axes; a null result is skipped later.
      sh2[i]=sh3.schnitt(orig,dir,dir2);
      sh2loc[i]=start+i*5;
    }
  }

public void display()
{
  xGeomView gv=new xGeomView("xMaxChroma");
  sh3=new xShape(tr3Pnts,tr3Tris); // 3D shape of the tracked surface
  gv.setColor(Color.red);
  gv.setThick(1);
  for(int i=0;i<sh2.length;i++)
    if(sh2[i]!=null)
      gv.addShape(sh2[i]);
  xVector[] pt=new xVector[tr3Pnts.length];
  for(int i=0;i<tr3Pnts.length;i++)
    pt[i]=new xVector(new double[]{tr3Pnts[i][1],tr3Pnts[i][2]});
  gv.setColor(Color.blue);
  gv.setThick(1);
  gv.addPoints(pt);
  gv.setColor(Color.green);
  gv.setThick(5);
  gv.addPoint(new xVector(new double[]{0,0})); // origin
}

private void nowTrackThatShit()
{
  // ------------------generate 3D surface
  tr3=new xTrack3D();
  tr3.setMinDist(0.02);
  tr3.setMaxErr(0.0000001);
  tr3.setRad(RADIUS);
  tr3.setPnts(pnts);
  if(DEBUG>0) // print some info
  {
    tr3.setPrintfMode();
    tr3.setFormat("%6.2f");
    System.out.println("anzPnt:              "+tr3.getAnzPnt());
    System.out.println("thrown away:         "+(tr3.getAnzInitPnt()-tr3.getAnzPnt()));
  }
  if(DEBUG>0)
    System.out.println("start tracking 3D...");
  tr3.track();
  if(DEBUG>0)
    System.out.println("...end tracking 3D");
  System.out.println("double edges:        "+tr3.getDoubleEdgeNum());
  System.out.println("is closed:           "+tr3.isClosed());
  tr3Pnts=tr3.getPnts();
  tr3Tris=tr3.getTri();
  System.out.println("# surface points:    "+tr3Pnts.length);
  System.out.println("# surface triangles: "+tr3Tris.length);

}

private double[][] readAllPkte(String path)
{
  double[][]pnts=null;
  double[][]tmp;
  double[][]merge;

  int pnti=0;
  int k=0;
  // A directory is read file by file and all points appended; a single file is read directly.
  if(!new File(path).isFile())
  {
    String[]names=xUtil.listFiles(path, new xMaxChroma.xMatfileFilter());
    // loop over valid filenames
    for(k=0;k<names.length;k++)
    {
      System.out.println(names[k]);
      tmp=readPkte(names[k]);
      // append tmp to pnts
      merge=new double[pnti+tmp.length][3];
      if(pnts!=null)
        System.arraycopy(pnts,0,merge,0,pnti);
      System.arraycopy(tmp,0,merge,pnti,tmp.length);
      pnti+=tmp.length;
      pnts=merge;
    }
  }
  else
  {
    System.out.println(path);
    pnts=readPkte(path);
  }
  return pnts;
}

private double[][] readPkte(String fn)
{
  double[][]pts=null;
  xFile f=new xFile();
  double[] nums;
  int pos;
  String s,help;
  int cnt;
  int pnti=0;
  int maxSize=16;
  nums=new double[maxSize]; // numbers of one line
  if(!f.open("R",fn))
  {
    System.out.println("file "+fn+" not found");
    return pts;
  }
  cnt=0;
  // Rows are sized by f.length(), then trimmed to the points actually parsed.
  pts=new double[f.length()][3];
  while((s=f.read())!=null)
  {
    s=s.trim();
    // split the line at tabs, spaces and commas
    cnt=0;
    // Finds a separator after index 0; the blocks below pick the earliest of tab, space and comma.
    while((pos=s.indexOf('\t'))>0||(pos=s.indexOf(' '))>0||(pos=s.indexOf(','))>0)
    {
      if(s.indexOf(' ')>0&&(pos<0||s.indexOf(' ')<pos))
      {
        pos=s.indexOf(' ');
      }
      if(s.indexOf(',')>0&&(pos<0||s.indexOf(',')<pos))
      {
        pos=s.indexOf(',');
      }
      help=s.substring(0,pos);
      s=s.substring(pos+1).trim();
      // keep numeric tokens only
      try
      {
        nums[cnt++]=Double.parseDouble(help);
      }
      catch(NumberFormatException e)
      {
        // Non-numeric tokens are dropped by undoing the index step.
        cnt--;
      }

    }
    // last token; columns 1 to 3 form the point
    try
    {
      // Columns 1 to 3 are used, so column 0 is skipped; lines whose last token is not a number
      // give no point.
      nums[cnt]=Double.parseDouble(s);
      pts[pnti][0]=nums[1];
      pts[pnti][1]=nums[2];
      pts[pnti][2]=nums[3];
      pnti++;
    }
    catch(NumberFormatException e)
    {
    }
  }
  f.close();
  // shrink to final size
  if(pnti<pts.length)
  {
    double[][]tmp=new double[pnti][3];
    System.arraycopy(pts,0,tmp,0,pnti);
    pts=tmp;
  }
  return pts;
}


    private class xMatfileFilter implements FileFilter
{

  public boolean accept(File file)
  {
    // get the filename
    String s=file.getAbsolutePath();
    String fn=s.substring(s.lastIndexOf("\\")+1);
    // Accepts folders and .txt files, except names starting with "z".
    return file.isDirectory()||(fn.toLowerCase().endsWith(".txt")&&!fn.toLowerCase().startsWith("z"));
  }

}

}
