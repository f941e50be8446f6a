/*
 * Builds a triangle set spanning two sets of closed 2D contours, k1 and k2, each given as contours
 * of x/y points. verbind pools every point into one numbered list and Delaunay-triangulates it. It
 * then marks points where a k1 edge and a k2 edge hit each other, drops triangles by how their
 * edge midpoints classify against both contour sets, and adds three triangles per paired point.
 * Finally it greedily collects the remaining triangles that have no point marked 1, tracking which
 * edges stay open against the contour boundary. The dispKontur methods open views at several
 * stages to draw triangles or open edges over the contours, and xTri and xEdg hold triangles and
 * edges as indices into the pooled list.
 */
package xjava.qhull;

import java.awt.Color;
import java.util.Vector;

import xjava.contour.xContour2D;
import xjava.display.xGeomView;
import xjava.geometry.xGeom;
import xjava.matrix.xVector;

/**
 * Generiert eine Menge von Dreiecken deren Vereinigung zwei nicht verschränkte
 * und evtl. untereinander nicht verschränkte oder sogar sich berührende
 * nur anatomisch zusammenhängende Konturen überspannt.
 */
public class xVerbindUmitO {
  
  /**
   * Gates only the per-edge-pair prints in verbind; the other console output there is printed
   * regardless.
   */
  private static boolean DEBUG = true;
  
  /**
   * Runs verbind on a fixed sample: k1 has contours of 13 and 7 points and k2 one of 14, so 34
   * points are pooled and k2's points take indices 20 to 33.
   */
  public static void main (String args[]) {
    
    double k1[][][] = {
      {
        {8,0},{8,3},{6,5},{4,5},{0,8},{-4,7},{-6,4},{-7,0},{-6,-2},{-4,-4},
        {-1,-5},{2,-4},{6,-2}
      },
      {{1,0},{0,-1},{-2,-1},{-3,0},{-2,2},{0,3},{1,2}}
    };
    
    double k2[][][] = {
      {
        {10,0},{10,2},{9,5},{7,6},{4,5},{2,4},{0,3},{-1,2},{-1,1},
        {0,0},{2,-2},{5,-4},{8,-5},{10,-3}
      }
    };
    verbind(k1,k2);    
  }
  

  
  /**
   * Takes two contour sets indexed [contour][point][x or y], each contour closed by wrapping from
   * its last point to its first, and returns the triangles gathered in the final fill step, with
   * indices counting k1's points in order followed by k2's. It opens four views and prints to the
   * console along the way, and an empty k2 fails in dispKontour, which reads k2[0][0].
   */
  public static xTri[] verbind (double k1[][][], double k2[][][]) {
    // do the delaunay triangulation
    //--------------------------------------------------------------------------
    int k1c = 0; for (int i=0; i<k1.length; i++) k1c += k1[i].length;
    int k2c = 0; for (int i=0; i<k2.length; i++) k2c += k2[i].length;
    // p holds every point in pooled order and l records its origin as {set 1 or 2, contour index,
    // point index}; in the sample, l[15] is {1,1,2} for k1's inner point (-2,-1).
    double p[][] = new double[k1c+k2c][2];
    int    l[][] = new int   [k1c+k2c][3];
    int cc = 0;
    for (int i1=0; i1<k1.length; i1++) for (int j1=0; j1<k1[i1].length; j1++) {
      p[cc][0] = k1[i1][j1][0];
      p[cc][1] = k1[i1][j1][1];
      l[cc][0] = 1;
      l[cc][1] = i1;
      l[cc++][2] = j1;
    }
    for (int i2=0; i2<k2.length; i2++) for (int j2=0; j2<k2[i2].length; j2++) {
      p[cc][0] = k2[i2][j2][0];
      p[cc][1] = k2[i2][j2][1];
      l[cc][0] = 2;
      l[cc][1] = i2;
      l[cc++][2] = j2;
    }
    xDelaunay d = new xDelaunay(p);
    d.calculate();
    // Only columns 1 to 3 of each row are read below as point indices; column 0 is later set to -1
    // to mark a removed triangle.
    int t[][] = d.getTria();
    
    
    // find and mark how "paired" contour points are connected
    //--------------------------------------------------------------------------
    int pm[] = new int[p.length];
    // pm marks each pooled point (0 untouched, 1 paired start point, -1 and -2 the starts and ends
    // of an edge pair hit without bit 8) and pp names its partner in the other set; a k2 point
    // sits at k1c plus its offset, and a later edge pair overwrites marks from an earlier one.
    int pp[] = new int[p.length];
    double eps = 0.00001;
    double  xs[] = new double[2];
    int i_off1 = 0;
    for (int i1=0; i1<k1.length; i1++) {
      for (int j1=0; j1<k1[i1].length; j1++) {
        double as[] = new double[2];
        as[0] = k1[i1][j1][0];
        as[1] = k1[i1][j1][1];
        double ae[] = new double[2];
        // The modulus makes the last point's edge run back to point 0, so a contour of n points
        // yields n edges.
        int j1e = (j1+1) % k1[i1].length;
        ae[0] = k1[i1][j1e][0];
        ae[1] = k1[i1][j1e][1];
        int i_off2 = 0;
        for (int i2=0; i2<k2.length; i2++) {
          for (int j2=0; j2<k2[i2].length; j2++) {
            double bs[] = new double[2];
            bs[0] = k2[i2][j2][0];
            bs[1] = k2[i2][j2][1];
            double be[] = new double[2];
            int j2e = (j2+1) % k2[i2].length;
            be[0] = k2[i2][j2e][0];
            be[1] = k2[i2][j2e][1];

            // Only the result bits are used: bit 1 selects a pair to mark and bit 8 picks the kind
            // of mark; xs is not read afterwards.
            int res = xGeom.schneidenZweiKanten(as,ae,bs,be,eps,xs);
            if ((res&1)>0) {
              if ((res&8)>0) {
                // With bit 8 set, points are paired only when both edges start at the same
                // location within eps.
                if ((Math.abs(as[0]-bs[0]) < eps) && (Math.abs(as[1]-bs[1])<eps)) {
                  pm[i_off1+j1] = 1;
                  pm[k1c+i_off2+j2] = 1;
                  pp[i_off1+j1] = k1c+i_off2+j2;
                  pp[k1c+i_off2+j2] = i_off1+j1;
                  if (DEBUG) System.out.println("common "+res+", "+as[0]+", "+as[1]+", "+ae[0]+", "+ae[1]+",      "+bs[0]+", "+bs[1]+", "+be[0]+", "+be[1]);
                }
              }
              else {
                // Without bit 8 both starts get -1 and both ends -2, starts are paired with starts
                // and ends with ends; the ends use the wrapped j1e and j2e, so a contour's last
                // edge marks its point 0.
                pm[i_off1+j1] = -1;
                pm[k1c+i_off2+j2] = -1;
                pp[i_off1+j1] = k1c+i_off2+j2;
                pp[k1c+i_off2+j2] = i_off1+j1;
                pm[i_off1+j1e] = -2;
                pm[k1c+i_off2+j2e] = -2;
                pp[i_off1+j1e] = k1c+i_off2+j2e;
                pp[k1c+i_off2+j2e] = i_off1+j1e;
                if (DEBUG) System.out.println("inter  "+res+", "+as[0]+", "+as[1]+", "+ae[0]+", "+ae[1]+",      "+bs[0]+", "+bs[1]+", "+be[0]+", "+be[1]);
              }
            }
          }
          i_off2 += k2[i2].length;
        }
      }
      // Offsets advance by whole contour lengths so i_off1+j1 and k1c+i_off2+j2 follow the pooled
      // order of p.
      i_off1 += k1[i1].length;
    }
    
    // Shows the raw triangulation before any triangle is removed.
    dispKonturDel(k1,k2,t,p);
    
    
    // classify the midpoint of every triangle edge as inside, on or outside the contours
    //--------------------------------------------------------------------------
    double eps2 = 0.00001;
    double mid[] = new double[2];
    // isi keeps one code per edge, in the slot of the opposite vertex minus one: edge p1-p2 in
    // slot 2, p2-p3 in slot 0, p3-p1 in slot 1. Code 1 means exactly one inout result is 3, code 2
    // that otherwise either is 2, code 3 covers the rest.
    int isi[][] = new int[t.length][3]; 
    for (int i=0; i<t.length; i++) {
      int p1 = t[i][1];
      int p2 = t[i][2];
      int p3 = t[i][3];
      // from p1 to p2
      mid[0] = (p[p1][0] + p[p2][0])/2.0;
      mid[1] = (p[p1][1] + p[p2][1])/2.0;
      int c1 = xContour2D.inout(mid,k1,eps2);
      int c2 = xContour2D.inout(mid,k2,eps2);
      if ((c1==3 && c2!=3) || (c1!=3 && c2==3)) isi[i][2] = 1;
      else if (c1==2 || c2==2) isi[i][2] = 2;
      else isi[i][2] = 3;
      // from p2 to p3
      mid[0] = (p[p2][0] + p[p3][0])/2.0;
      mid[1] = (p[p2][1] + p[p3][1])/2.0;
      c1 = xContour2D.inout(mid,k1,eps2);
      c2 = xContour2D.inout(mid,k2,eps2);
      if ((c1==3 && c2!=3) || (c1!=3 && c2==3)) isi[i][0] = 1;
      else if (c1==2 || c2==2) isi[i][0] = 2;
      else isi[i][0] = 3;
      // from p3 to p1
      mid[0] = (p[p3][0] + p[p1][0])/2.0;
      mid[1] = (p[p3][1] + p[p1][1])/2.0;
      c1 = xContour2D.inout(mid,k1,eps2);
      c2 = xContour2D.inout(mid,k2,eps2);
      if ((c1==3 && c2!=3) || (c1!=3 && c2==3)) isi[i][1] = 1;
      else if (c1==2 || c2==2) isi[i][1] = 2;
      else isi[i][1] = 3;
    }
    
    
    // remove every triangle that is outside the shape
    //--------------------------------------------------------------------------
    int kept_t = t.length;
    // A triangle is dropped when two or three edges have code 3, or when exactly one does and none
    // of its vertices has a negative pm mark; with no code-3 edge it stays. kept_t counts
    // survivors to size the joined list.
    for (int i=0; i<t.length; i++) {
      int cnt = 0;
      for (int j=0; j<3; j++) if (isi[i][j]==3) cnt++;
      if (cnt<1) continue;
      int p1 = t[i][1];
      int p2 = t[i][2];
      int p3 = t[i][3];
      if (cnt>1 || (pm[p1]>=0 && pm[p2]>=0 && pm[p3]>=0)) {
        t[i][0] = -1;
        kept_t--;
      }
    }
    // Only reports, on the console, kept triangle edges joining a -1 point to a -2 point of the
    // same set; the triangles are left unchanged.
    for (int i=0; i<t.length; i++) {
      if (t[i][0] == -1) continue;
      for (int j = 1; j<=3; j++) {
        // j3 is the next vertex slot cyclically: 1 to 2, 2 to 3, 3 to 1.
        int j3 = (j % 3) + 1;
        if ( // equal pair connection. check if both belong to same curve (k1,k2).
            ((pm[t[i][j]]==-1 && pm[t[i][j3]]==-2) ||
             (pm[t[i][j]]==-2 && pm[t[i][j3]]==-1)) && // there are only this four point markers at this point
             (l[t[i][j]][0] == l[t[i][j3]][0])) {
          System.out.println("---------> "+p[t[i][j]][0]+", "+p[t[i][j]][1]+", "+p[t[i][j3]][0]+", "+p[t[i][j3]][1]+", "+l[t[i][j]][0]+", "+t[i][j]+", "+t[i][j3]);
        }
      }
    }
    
    
    // add adminatory triangles (intermediat points) if there are intermediat points
    //--------------------------------------------------------------------------
    int cnt_at = 0;
    // Counts one per paired vertex per kept triangle, so a point shared by several triangles
    // counts for each; three rows of at are reserved per count.
    for (int i=0; i<t.length; i++) {
      if (t[i][0] == -1) continue;
      // every paired point of a triangle adds three triangles
      if (pm[t[i][1]] == 1) cnt_at++;
      if (pm[t[i][2]] == 1) cnt_at++;
      if (pm[t[i][3]] == 1) cnt_at++;
    }
    int kept_at = 0;
    int at[][] = new int[3*cnt_at][4];
    // Column 0 starts at -1 so the join can skip unfilled rows; a filled row gets 3 there and
    // point indices in columns 1 to 3, matching the layout of t.
    for (int i=0; i<at.length; i++) at[i][0] = -1;
    for (int i=0; i<t.length; i++) {
      if (t[i][0] == -1) continue;
      int p1 = t[i][1];
      int p2 = t[i][2];
      int p3 = t[i][3];
      // For paired vertex p1 with partner q = pp[p1], the triangles are (p2,p3,q), (p1,q,p2) and
      // (p1,q,p3), tying the triangle to the partner in the other set; p2 and p3 repeat this with
      // vertices rotated.
      if (pm[p1]==1) {
        at[kept_at][0] = 3; at[kept_at][1] = p2; at[kept_at][2] = p3; at[kept_at++][3] = pp[p1];
        at[kept_at][0] = 3; at[kept_at][1] = p1; at[kept_at][2] = pp[p1]; at[kept_at++][3] = p2;
        at[kept_at][0] = 3; at[kept_at][1] = p1; at[kept_at][2] = pp[p1]; at[kept_at++][3] = p3;
      }
      if (pm[p2]==1) {
        at[kept_at][0] = 3; at[kept_at][1] = p3; at[kept_at][2] = p1; at[kept_at++][3] = pp[p2];
        at[kept_at][0] = 3; at[kept_at][1] = p2; at[kept_at][2] = pp[p2]; at[kept_at++][3] = p3;
        at[kept_at][0] = 3; at[kept_at][1] = p2; at[kept_at][2] = pp[p2]; at[kept_at++][3] = p1;
      }
      if (pm[p3]==1) {
        at[kept_at][0] = 3; at[kept_at][1] = p1; at[kept_at][2] = p2; at[kept_at++][3] = pp[p3];
        at[kept_at][0] = 3; at[kept_at][1] = p3; at[kept_at][2] = pp[p3]; at[kept_at++][3] = p1;
        at[kept_at][0] = 3; at[kept_at][1] = p3; at[kept_at][2] = pp[p3]; at[kept_at++][3] = p2;
      }
    }
    
    
    // join the two triangle lists
    //--------------------------------------------------------------------------
    int tt[][] = new int[kept_t+kept_at][];
    // The joined list holds surviving rows of t followed by rows of at, sharing the row arrays
    // rather than copying them, and replaces t for all later steps.
    int cc_tt = 0;
    for (int i=0; i<t.length ; i++) if (t[i][0] != -1) tt[cc_tt++] = t[i];
    for (int i=0; i<at.length; i++) if (at[i][0] != -1) tt[cc_tt++] = at[i];
    t = tt;
    

    // Shows the kept and added triangles together.
    dispKonturDel(k1,k2,t,p);
    
    
    // fill the new holes with triangles, until the hole is closed
    //--------------------------------------------------------------------------
    Vector ke = new Vector();
    // ke starts as every contour edge of both sets in pooled numbering; in the sample k1's first
    // contour gives (0,1) up to (12,0) and its inner one (13,14) up to (19,13).
    int i_off = 0;
    for (int i1=0; i1<k1.length; i1++) {
      for (int j1=0; j1<k1[i1].length; j1++) {
        ke.add(new xEdg(i_off+j1, i_off+ (j1+1) % k1[i1].length));
      }
      i_off+= k1[i1].length;
    }
    for (int i2=0; i2<k2.length; i2++) {
      for (int j2=0; j2<k2[i2].length; j2++) {
        ke.add(new xEdg(i_off+j2, i_off+ (j2+1) % k2[i2].length));
      }
      i_off += k2[i2].length;
    }
    
    Vector tri = new Vector();
    boolean free = true;
    // Each pass restarts at row 0 and takes the first row not marked -1 whose vertices have no pm
    // of 1, so triangles touching a point marked 1 are never taken; marking the taken row -1 ends
    // the loop after at most t.length passes.
    while (free) {
      boolean found = false;
      int j = 0;
      while (!found && j<t.length) {
        if ((t[j][0] != -1) && (pm[t[j][1]]!=1) && (pm[t[j][2]]!=1) && (pm[t[j][3]]!=1)) found = true;
        else j++;
      }
      if (found) {
        xTri a = new xTri(t[j][1],t[j][2],t[j][3]);
        tri.add(a);
        t[j][0] = -1;
        // Toggling each triangle edge against ke removes edges already there and adds the rest, so
        // ke ends as the edges occurring an odd number of times among the contour edges and the
        // taken triangles' edges, such as an edge shared by two taken triangles cancelling out.
        for (int i=0; i<3; i++) {
          xEdg edg = new xEdg(a.p[i],a.p[(i+1)%3]);
          edg.checkEdgeComplement(ke);
        }
      }
      else free = false;
    }
    
    dispKonturTri(k1,k2,tri,p);
    
    // Lists each remaining edge with its coordinates and indices, then draws them over the
    // contours.
    for (int i=0; i<ke.size(); i++) 
      System.out.println(i+": ("+p[((xEdg) ke.get(i)).p[0]][0]+", "+p[((xEdg) ke.get(i)).p[0]][1]+") --> ("+p[((xEdg) ke.get(i)).p[1]][0]+", "+p[((xEdg) ke.get(i)).p[1]][1]+"), "+ (xEdg) ke.get(i));
    dispKonturCon(k1,k2,ke,p);
    
    // Copies the collected triangles into an array in the order they were taken.
    xTri ret_tri[] = new xTri[tri.size()];
    for (int i=0; i<tri.size(); i++) {
      ret_tri[i] = (xTri) tri.get(i);
    }
    return ret_tri;
  }
  
  
  /**
   * Draws each triangle as three orange lines from vertex j to vertex j+1, wrapping, then overlays
   * the contours in a new view.
   */
  public static void dispKonturTri(double k1[][][], double k2[][][], Vector tri, double p[][]) {
    xGeomView gv = new xGeomView("");
    
    gv.setColor(Color.orange);
    gv.setThick(1);
    for (int i=0; i<tri.size(); i++) {
      for (int j=0; j<3; j++) {
        xTri t = (xTri) tri.get(i);
        int j2 = (j+1) % 3;
        
        gv.addLine(new xVector[]{
          new xVector(new double[]{p[t.p[j]][0],p[t.p[j]][1]}),
          new xVector(new double[]{p[t.p[j2]][0],p[t.p[j2]][1]})
        });
      }
    }

    dispKontour(gv,k1,k2);
  }
  
  /**
   * Draws each edge of the list as one orange line over the contours; verbind passes the edges
   * left in ke.
   */
  public static void dispKonturCon(double k1[][][], double k2[][][], Vector edg, double p[][]) {
    xGeomView gv = new xGeomView("");
    
    gv.setColor(Color.orange);
    gv.setThick(1);
    for (int i=0; i<edg.size(); i++) {
      xEdg e = (xEdg) edg.get(i);
      gv.addLine(new xVector[]{
        new xVector(new double[]{p[e.p[0]][0],p[e.p[0]][1]}),
        new xVector(new double[]{p[e.p[1]][0],p[e.p[1]][1]})
      });
    }
    dispKontour(gv,k1,k2);
  }
  
  /**
   * Reads columns 1 to 3 of every row, including rows marked -1, so the first call shows the full
   * triangulation and the later one only the joined list.
   */
  public static void dispKonturDel(double k1[][][], double k2[][][], int t[][], double p[][]) {
    xGeomView gv = new xGeomView("");
    gv.setColor(Color.orange);
    gv.setThick(1);
    for (int i=0; i<t.length; i++) {
      int p1 = t[i][1];
      int p2 = t[i][2];
      int p3 = t[i][3];
      gv.addLine(new xVector[]{
        new xVector(new double[]{p[p1][0],p[p1][1]}),
        new xVector(new double[]{p[p2][0],p[p2][1]})
      });
      gv.addLine(new xVector[]{
        new xVector(new double[]{p[p2][0],p[p2][1]}),
        new xVector(new double[]{p[p3][0],p[p3][1]})
      });
      gv.addLine(new xVector[]{
        new xVector(new double[]{p[p3][0],p[p3][1]}),
        new xVector(new double[]{p[p1][0],p[p1][1]})
      });
    }
    dispKontour(gv,k1,k2);
  }
  
  /**
   * Adds axes, unit ticks and both contour sets to gv; bounds start from k2[0][0], so k2 needs at
   * least one point. In the sample x runs from -7 to 10 and y from -5 to 8, so the x axis spans -8
   * to 11 with ticks at -6 through 9.
   */
  public static void dispKontour(xGeomView gv, double k1[][][], double k2[][][]) {
    gv.setTitle("Contour set triangulation");
    gv.setRel(true);
    gv.setSize(700,700);
    gv.setBorder(0.01,0.01);
    Color c = Color.black;
    // Axes and ticks use black at alpha 31; k1 is drawn red and k2 green, both at alpha 63.
    gv.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 31));
    gv.setThick(3);
    double x_min = k2[0][0][0];
    double x_max = k2[0][0][0];
    double y_min = k2[0][0][1];
    double y_max = k2[0][0][1];
    for (int i1 = 0; i1<k1.length; i1++) {
      for (int j1 = 0; j1<k1[i1].length; j1++) {
        x_min = k1[i1][j1][0] < x_min ? k1[i1][j1][0] : x_min;
        x_max = k1[i1][j1][0] > x_max ? k1[i1][j1][0] : x_max;
        y_min = k1[i1][j1][1] < y_min ? k1[i1][j1][1] : y_min;
        y_max = k1[i1][j1][1] > y_max ? k1[i1][j1][1] : y_max;
      }
    }
    for (int i2 = 0; i2<k2.length; i2++) {
      for (int j2 = 0; j2<k2[i2].length; j2++) {
        x_min = k2[i2][j2][0] < x_min ? k2[i2][j2][0] : x_min;
        x_max = k2[i2][j2][0] > x_max ? k2[i2][j2][0] : x_max;
        y_min = k2[i2][j2][1] < y_min ? k2[i2][j2][1] : y_min;
        y_max = k2[i2][j2][1] > y_max ? k2[i2][j2][1] : y_max;
      }
    }
    gv.addLine(new xVector[]{
      new xVector(new double[]{x_min-1.0,0}),
      new xVector(new double[]{x_max+1.0,0})
    });
    gv.addLine(new xVector[]{
      new xVector(new double[]{0,y_min-1.0}),
      new xVector(new double[]{0,y_max+1.0})
    });
    // Ticks start one unit above the minimum and stop before the maximum, each 0.2 long across its
    // axis.
    for (double x=x_min+1; x<x_max; x+=1.0) gv.addLine(new xVector[]{
      new xVector(new double[]{x,-0.1}), new xVector(new double[]{x,0.1})
    });
    for (double y=y_min+1; y<y_max; y+=1.0) gv.addLine(new xVector[]{
      new xVector(new double[]{-0.1,y}), new xVector(new double[]{0.1,y})
    });
    
    Color c1 = Color.red;
    gv.setColor(new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 63));
    for (int i1 = 0; i1<k1.length; i1++) {
      gv.setThick(8); for (int j1 = 0; j1<k1[i1].length; j1++) {
        gv.addPoint(new xVector(new double[]{k1[i1][j1][0],k1[i1][j1][1]}));
      }
      gv.setThick(3);
      // The closing edge from the last point back to the first is added before the n-1 consecutive
      // edges.
      gv.addLine(new xVector[]{
        new xVector(new double[]{k1[i1][k1[i1].length-1][0],k1[i1][k1[i1].length-1][1]}),
        new xVector(new double[]{k1[i1][0][0],k1[i1][0][1]})
      });
      for (int j1 = 0; j1<k1[i1].length-1; j1++) {
        gv.addLine(new xVector[]{
          new xVector(new double[]{k1[i1][j1][0],k1[i1][j1][1]}),
          new xVector(new double[]{k1[i1][j1+1][0],k1[i1][j1+1][1]})
        });
      }
    }
    
    
    Color c2 = Color.green;
    gv.setColor(new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), 63));
    for (int i2 = 0; i2<k2.length; i2++) {
      gv.setThick(8); for (int j2 = 0; j2<k2[i2].length; j2++) {
        gv.addPoint(new xVector(new double[]{k2[i2][j2][0],k2[i2][j2][1]}));
      }
      gv.setThick(3);
      gv.addLine(new xVector[]{
        new xVector(new double[]{k2[i2][k2[i2].length-1][0],k2[i2][k2[i2].length-1][1]}),
        new xVector(new double[]{k2[i2][0][0],k2[i2][0][1]})
      });
      for (int j2 = 0; j2<k2[i2].length-1; j2++) {
        gv.addLine(new xVector[]{
          new xVector(new double[]{k2[i2][j2][0],k2[i2][j2][1]}),
          new xVector(new double[]{k2[i2][j2+1][0],k2[i2][j2+1][1]})
        });
      }
    }
  }
    
  /**
   * Triangle as three indices into the pooled point list; toString(xy) prints their coordinates
   * from a matching coordinate array.
   */
  private static class xTri {
    int p[] = null;
    public xTri(int p1, int p2, int p3) {
      p = new int[3];
      p[0] = p1;
      p[1] = p2;
      p[2] = p3;
    }
    public String toString() {
       return "("+p[0]+", "+p[1]+", "+p[2]+")";
    }
    public String toString(double xy[][]) {
       return "("+xy[p[0]][0]+", "+xy[p[0]][1]+") --> ("+xy[p[1]][0]+", "+xy[p[1]][1]+") --> ("+xy[p[2]][0]+", "+xy[p[2]][1]+")";
    }
  }
  
  /**
   * Edge between two pooled point indices; the stored direction is kept but matching in
   * checkEdgeComplement ignores it.
   */
  private static class xEdg {
    int p[] = null;
    public xEdg(int p1, int p2) {
      p = new int[2];
      p[0] = p1;
      p[1] = p2;
    }
    /**
     * Removes the first edge in ke with the same endpoints in either order and returns true; with
     * no match it appends this edge and returns false, so one duplicate at most is removed per
     * call.
     */
    public boolean checkEdgeComplement(Vector ke) {
      boolean complement_edge_found = false;
      for (int i = 0; i<ke.size() && !complement_edge_found; i++) {
        xEdg e = (xEdg) ke.get(i);
        if ((e.p[0] == p[0] && e.p[1] == p[1]) || (e.p[0] == p[1] && e.p[1] == p[0])) {
          complement_edge_found = true;
          ke.remove(i);
        }
      }
      if (!complement_edge_found) ke.add(this);
      return complement_edge_found;
    }
    public String toString() {
       return "("+p[0]+", "+p[1]+")";
    }
    public String toString(double xy[][]) {
       return "("+xy[p[0]][0]+", "+xy[p[0]][1]+") --> ("+xy[p[1]][0]+", "+xy[p[1]][1]+")";
    }
  }
}
