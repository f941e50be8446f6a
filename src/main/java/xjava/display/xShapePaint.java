package xjava.display;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;

import javax.swing.JFrame;

import xjava.geometry.xShape;
import xjava.matrix.xVector;

public class xShapePaint extends JFrame
{
  public static final double MAXERR=10e-8;

  public static void main(final String[] args)
    throws Exception
  {
    final xShapePaint frame=new xShapePaint();
    frame.setTitle("xShapePaint");
    frame.setSize(250,320);
    frame.setVisible(true);
    frame.addWindowListener(
      new WindowAdapter()
      {
        public void windowClosing(final WindowEvent e)
        {
          System.exit(0);
        }
      }
    );
    frame.show();
  }


  public xShapePaint()
  {
  }

  public void paint(final Graphics g)
  {
    final Graphics2D g2d=(Graphics2D)g;

    triPaint(g2d,
             (double)170,(double)30,Color.pink,
             (double)110,(double)80,Color.yellow,
             (double)170,(double)90,Color.cyan);

    final int dx=50,dy=120;
    final xVector points[]={
      new xVector(new double[]{dx+150,dy+0  }),
      new xVector(new double[]{dx+130,dy+-6 }),
      new xVector(new double[]{dx+100,dy+-20}),
      new xVector(new double[]{dx+60, dy+30 }),
      new xVector(new double[]{dx+40, dy+30 }),
      new xVector(new double[]{dx+10, dy+-10}),
      new xVector(new double[]{dx+0,  dy+6  }),
      new xVector(new double[]{dx+70, dy+80 }),
      new xVector(new double[]{dx+130,dy+80 })
    };
    final int[] edges={0,1,2,3,4,5,6,7,8};
    final Color[] colors={
      Color.white,Color.orange,Color.red,Color.yellow,
      Color.green,Color.cyan,Color.blue,Color.magenta,
      Color.black
    };

    // using the point-array shapePaint-method:
    shapePaint(g2d,points,edges,colors);

    // using xShape-.. instance but external (explicitly supplied) colors:
    shapePaint(g2d,(new xShape(points,edges)).trans(-40,110),colors);

    // using xShape-instance including its own inner colors
    shapePaint(g2d,(new xShape(points,edges,colors)).trans(40,110));

    // draw line- and point-less shape
    final double[][] points2={{30,70},{70,70},{70,30},{30,30}};
    final int[] edges2={       0,     1,    2,    3       };
    final Color[] colors2={ Color.red,Color.green,Color.blue,Color.white};

    shapePaint(g2d,new xShape(points2,edges2,colors2));
  }


  public static void triPaint(final Graphics2D g2d,
                              final double x1,final double y1,final Color col1,
                              final double x2,final double y2,final Color col2,
                              final double x3,final double y3,final Color col3)
  {
    // draw tri in given color gradient according to points
    final GeneralPath tri=new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    tri.moveTo((int)x1,(int)y1);
    tri.lineTo((int)x2,(int)y2);
    tri.lineTo((int)x3,(int)y3);
    tri.closePath();
    g2d.setPaint(new xTriGradientPaint(x1,y1,col1,x2,y2,col2,x3,y3,col3));
    g2d.fill(tri);
    g2d.setPaint(Color.black);
  }


  public static void shapePaint(final Graphics2D g2d,final xShape shape)
  {
    // paint shape directly according to its contained colors;
    // nothing is painted if the shape has no colors
    if(shape.get2DColors()==null)
      return;
    if(shape.get2DEdges().length!=shape.get2DColors().length)
      throw new IllegalArgumentException(
        "number of edges in shape does not match number of colors");

    shapePaint(g2d,
               shape.getvPnts(),
               shape.get2DEdges(),
               shape.get2DColors());
  }


  public static void shapePaint(final Graphics2D g2d,final xShape shape,
                                final Color[] cols)
  {
    // paint shape, using given color-array
    if(shape.get2DEdges().length!=cols.length)
      throw new IllegalArgumentException(
        "number of edges in shape does not match number of colors");
    shapePaint(g2d,shape.getvPnts(),shape.get2DEdges(),cols);
  }


  public static void shapePaint(final Graphics2D g2d,
                                final xVector points[],
                                final int[] edges,
                                final Color[] cols)
  {
    // paint shape.. just color, nothing else
    // shape given by splitting into single triangles, triangle-list paint
    if(edges.length!=cols.length)
      throw new IllegalArgumentException(
        "the number of edges does not match the number of colors");

    // find out about umlaufsinn of given edges
    final boolean ccw=posUmlaufsinn(points,edges);

    // first copy data to local tempo fields
    int[] edges_act=new int[edges.length];
    // The copies are shrunk by one entry per triangle, so the caller's arrays are never changed.
    System.arraycopy(edges,0,edges_act,0,edges.length);
    Color[] cols_act=new Color[cols.length];
    System.arraycopy(cols,0,cols_act,0,cols.length);

    // main loop: paint one triangle per pass until fewer than 3 edges remain
    while(edges_act.length>=3)
    {
      // set next 3 valid points wrt edges
      int[] ep_in=next3Points(points,edges_act,ccw);

      // paint triangle wrt given col's, edges and points
      triPaint(g2d,
               points[edges_act[ep_in[0]]].get(0),
               points[edges_act[ep_in[0]]].get(1),
               cols_act[ep_in[0]],
               points[edges_act[ep_in[1]]].get(0),
               points[edges_act[ep_in[1]]].get(1),
               cols_act[ep_in[1]],
               points[edges_act[ep_in[2]]].get(0),
               points[edges_act[ep_in[2]]].get(1),
               cols_act[ep_in[2]]);

      // set up new tempo col-, edge-list without the middle color and point
      edges_act=removeEdg(edges_act,ep_in[1]);
      cols_act=removeCol(cols_act,ep_in[1]);
    }
  }


  private static boolean posUmlaufsinn (final xVector[] points,
                                        final int[]     edges)
  {
    // check whether shapes point list goes along a positive umlaufsinn
    // by summing the signed angles seen from the center of the points

    // at first set any vP to the inner of the edge-geometry
    double z1_sum=0;
    double z2_sum=0;
    // The centroid of the listed vertices serves as the reference point; an empty edge list
    // divides by zero.
    for(int i=0;i<edges.length;i++)
    {
      z1_sum+=points[edges[i]].get(0);
      z2_sum+=points[edges[i]].get(1);
    }
    final double z1_m=z1_sum/edges.length;
    final double z2_m=z2_sum/edges.length;
    final xVector vO=new xVector(new double[]{z1_m,z2_m});

    // loop over complete shape, summing up the signed angles
    double res=0;
    for(int i=0;i<edges.length;i++)
    {
      final xVector vA=((points[edges[i]].sub(vO)).norm());
      // The modulo closes the polygon by pairing the last vertex with the first.
      final xVector vB=((points[edges[(i+1)%edges.length]].
                         sub(vO)).norm());
      double eps=vA.vecProd2D(vB);
      // Both values are clamped to just inside [-1,1] so that rounding on unit vectors cannot push
      // asin out of range.
      if(eps<-1+MAXERR)
        eps=-1+MAXERR;
      if(eps>1-MAXERR)
        eps=1-MAXERR;
      double cos=vA.scalProd(vB);
      if(cos<-1+MAXERR)
        cos=-1+MAXERR;
      if(cos>1-MAXERR)
        cos=1-MAXERR;
      double ang=Math.asin(eps);
      // asin covers only -90..90 degrees, so a negative cosine moves the angle into the obtuse
      // half with the sign of the sine kept; a 135 degree step gives asin 45, then PI-45.
      if(cos<0)
        if(eps>0)
          ang=Math.PI-ang;
        else
          ang=-(Math.PI)-ang;
      res+=ang;
    }
    // A full counterclockwise loop sums to about +2PI; clockwise gives about -2PI.
    if(res>0)
      return true;
    else
      return false;
  }


  private static int[] next3Points(final xVector[] points,
                                   final int[]     edges,
                                   final boolean   ccw)
  {
    // find 3 consecutive valid points of shape
    // wrt given points, edge_list and umlaufsinn
    if(edges.length<3)
      return null;
    int[] ep_out=new int[3];

    xVector vA_1=null;
    xVector vA_2=null;
    xVector vO=null;

    if(edges.length==3)
    {
      ep_out[0]=0;
      ep_out[1]=1;
      ep_out[2]=2;
    }
    else
    {
      boolean done=false;
      int edg0=0;
      // get 3 consecutive points wrt all other edges
      while(!done && edg0<edges.length)
      {
        int edg1=(edg0+1)%edges.length;
        int edg2=(edg0+2)%edges.length;
        done=true;
        for(int j=0;j<edges.length;j++)
        {
          // first subcheck: do edges intersect?
          if(schneidenZweiKanten(points[edges[edg0]],points[edges[edg2]],
             points[edges[j]],points[edges[(j+1)%edges.length]])==1)
            done=false;
          // second subcheck: do edges intersect wrt new center?
          final xVector newc=((points[edges[edg0]].add(points[edges[edg2]])));
          vO=new xVector(newc.mul(0.5));
          if(schneidenZweiKanten(points[edges[edg1]],vO,
            points[edges[j]],points[edges[(j+1)%edges.length]])==1)
            done=false;
        }
        // do edges create valid triangle wrt umlaufsinn?
        if(done)
        {
          vA_1=(points[edges[edg1]].sub(points[edges[edg0]]));
          vA_2=(points[edges[edg2]].sub(points[edges[edg0]]));
          if(ccw)
          {
            if(vA_1.vecProd2D(vA_2)<0)
              done=false;
          }
          else
          {
            if(vA_2.vecProd2D(vA_1)<0)
              done=false;
          }
        }
        edg0++;
      }
      // edg0 was advanced once after the last test, so it is stepped back; if no start passed, the
      // last index tried is used anyway.
      edg0--;
      ep_out[0]=edg0;
      ep_out[1]=(edg0+1)%edges.length;
      ep_out[2]=(edg0+2)%edges.length;
    }
    return ep_out;
  }


  private static int schneidenZweiKanten(final xVector vA_1,
                                         final xVector vA_2,
                                         final xVector vB_1,
                                         final xVector vB_2)
  {
    // intersection type of two edges, using their first two coordinates
    final double a1=vA_1.get(0);
    final double a2=vA_1.get(1);
    final double b1=vA_2.get(0);
    final double b2=vA_2.get(1);

    final double c1=vB_1.get(0);
    final double c2=vB_1.get(1);
    final double d1=vB_2.get(0);
    final double d2=vB_2.get(1);

    // quick check ...
    double pe1=punger2D(vA_1,vA_2,vB_1);
    double pe2=punger2D(vA_1,vA_2,vB_2);
    // If both endpoints of B lie within MAXERR of line A, the edges are collinear and code 2 is
    // returned before the determinant, which would be zero.
    if(Math.abs(pe1)<MAXERR && Math.abs(pe2)<MAXERR)
      return 2;

    // s1*(b1-a1)+a1==s2*(d1-c1)+c1
    // s1*(b2-a2)+a2==s2*(d2-c2)+c2

    double s1=(a2*(-c1+d1)+a1*(c2-d2)+c1*d2-c2*d1)/(a1*c2-a2*c1-b1*c2+b2*c1+a2*d1-a1*d2-b2*d1+b1*d2);
    double s2=(a2*(-c1+b1)+a1*(c2-b2)+b2*c1-b1*c2)/(a1*c2-a2*c1-b1*c2+b2*c1+a2*d1-a1*d2-b2*d1+b1*d2);
    double cp1=a1+s1*(b1-a1);
    double cp2=a2+s1*(b2-a2);

    // Both parameters in [0,1] mean the crossing point lies on both segments; only code 1 makes
    // next3Points reject a candidate.
    if(0<=s1&&s1<=1&&0<=s2&&s2<=1)
    {
      if( (Math.abs(s1)<MAXERR ||Math.abs(s1-1)<MAXERR ) &&
          (Math.abs(s2)<MAXERR ||Math.abs(s2-1)<MAXERR ))
      {
        return 4;  // sharing an endpoint
      }
      else
      {
      if(Math.abs(s1)>=MAXERR&&Math.abs(s1-1)>=MAXERR&&
         Math.abs(s2)>=MAXERR&&Math.abs(s2-1)>=MAXERR)
        return 1;  // gen. intersecting
      else
        return 3;  // touching at an endpoint of one edge
      }
    }
    else
      return 0;  // no intersection
  }


  private static int[] removeEdg(final int[] list,final int pos)
  {
    // return given list without position pos-elem
    int[] outl=new int[list.length-1];
    for(int i=0;i<pos;i++)
      outl[i]=list[i];
    for(int i=pos+1;i<list.length;i++)
      outl[i-1]=list[i];
    return outl;
  }


  private static Color[] removeCol(final Color[] list,final int pos)
  {
    // return given list without position pos-elem
    Color[] outl=new Color[list.length-1];
    for(int i=0;i<pos;i++)
      outl[i]=list[i];
    for(int i=pos+1;i<list.length;i++)
      outl[i-1]=list[i];
    return outl;
  }


  private static double punger2D(final xVector vA,
                                 final xVector vB,
                                 final xVector vC)
  {
    // needed for 2D intersection calculation
    return(  (vC.get(0)-vA.get(0))*(vB.get(1)-vA.get(1))
           + (vC.get(1)-vA.get(1))*(vA.get(0)-vB.get(0)))/
            Math.sqrt((  Math.pow(vB.get(0)-vA.get(0),2)
                       + Math.pow(vB.get(1)-vA.get(1),2)));
  }
}
