package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;

/**
 * Build Java 3D groups from a triangle mesh (points, normal vectors per point
 * and triangles as triples of point indices), e.g. from xMarching.
 * <p>The mesh is moved such that the centre of its bounding box lies at the
 * origin; the groups are the axis (if displayed) and the mesh.
 */
public class xTriangles2Group extends xGroups {
   /** whether to display axis */
   public boolean displayAxis= true;

   /** appearance of axis and triangles */
   public Appearance appears;

   /** points {x, y, z} */
   public float[][] pnts= null;
   /** normal vector of each point */
   public float[][] norm= null;
   /** triangles, three point indices each */
   public int[][] tris= null;

   /** bounding box corners {x, y, z}; taken from the points if null */
   public float[] minxyz= null, maxxyz= null;

   /** axis polar radius relative to maximum dimension */
   public float polerad= 0.01f;

   /** constructor
    * @param init whether to build and show the demo data
    * @param appears appearance of axis and triangles
    */
   public xTriangles2Group(boolean init, Appearance appears) {
      // Without init, calcGroups is not called and no groups are built.
      this.appears= appears;
      if (init) {
         init();
         calcGroups();
      }
   }

   /** constructor
    * @param pnts points {x, y, z}
    * @param norm normal vector of each point
    * @param tris triangles, three point indices each
    * @param displayAxis whether to display axis
    * @param appears appearance of axis and triangles
    * @param minxyz bounding box minimum, null: from the points
    * @param maxxyz bounding box maximum, null: from the points
    */
   public xTriangles2Group(float[][] pnts, float[][] norm, int[][] tris
      , boolean displayAxis, Appearance appears, float[] minxyz, float[] maxxyz) {
      // The arrays are kept as given; calcGroups works on shifted copies.
      this.pnts= pnts;
      this.norm= norm;
      this.tris= tris;
      this.displayAxis= displayAxis;
      this.appears= appears;
      this.minxyz= minxyz;
      this.maxxyz= maxxyz;
      calcGroups();
   }

   /** build demo data if none is set: an octahedron of size 20 */
   public void init() {
      // Data already set is kept; only missing points bring in the octahedron.
      if (pnts == null) {
         pnts= new float[][] { {10,0,0}, {-10,0,0}, {0,10,0}, {0,-10,0}, {0,0,10}, {0,0,-10} };
         norm= new float[][] { {1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1} };
         tris= new int[][] { {0,2,4}, {2,1,4}, {1,3,4}, {3,0,4}
                           , {2,0,5}, {1,2,5}, {3,1,5}, {0,3,5} };
      }
   }

   /** calculate centered coordinates and the groups */
   public void calcGroups() {
      // pnts, norm and tris must be set before this runs. Also, norm needs one row per point.
      float[] mi= minxyz, ma= maxxyz;
      // If only one corner is given, the other one comes from the points. With no points that
      // corner stays at ±Float.MAX_VALUE.
      if (mi == null || ma == null) {
         float[] pmi= { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
         float[] pma= { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
         for (int i= 0; i < pnts.length; i++) {
            for (int k= 0; k < 3; k++) {
               pmi[k]= Math.min(pmi[k], pnts[i][k]);
               pma[k]= Math.max(pma[k], pnts[i][k]);
            }
         }
         if (mi == null) mi= pmi;
         if (ma == null) ma= pma;
      }
      float[] cen= new float[3];
      for (int k= 0; k < 3; k++)
         cen[k]= (mi[k] + ma[k]) / 2f;
      // The box is shifted by the same centre as the points. For x from 2 to 10: cen 6, minx -4,
      // maxx 4.
      minx= mi[0] - cen[0]; maxx= ma[0] - cen[0];
      miny= mi[1] - cen[1]; maxy= ma[1] - cen[1];
      minz= mi[2] - cen[2]; maxz= ma[2] - cen[2];
      // dimmax sets the axis radius: 20 × polerad .01 gives .2.
      dimmax= Math.max(maxx - minx, Math.max(maxy - miny, maxz - minz));

      if (appears == null) {
         appears= new xAppearance().newAppearance();
      }

      int size= 0;
      // The axis, if shown, is groups[0]; the mesh is always the last entry.
      if (displayAxis) {
         groups= new Group[2];
         xAxis3D axis= new xAxis3D(minx, maxx, miny, maxy, minz, maxz
            , dimmax * polerad, appears, 10);
         groups[size++]= axis.getChild();
      } else {
         groups= new Group[1];
      }

      Group mesh= new Group();
      // The mesh group is added even when empty, so groups always has its full length.
      if (pnts.length > 0 && tris.length > 0) {
         float[] coords= new float[3 * pnts.length];
         float[] normals= new float[3 * pnts.length];
         for (int i= 0; i < pnts.length; i++) {
            for (int k= 0; k < 3; k++) {
               // Only positions are shifted; normals are directions and stay as given.
               coords[3 * i + k]= pnts[i][k] - cen[k];
               normals[3 * i + k]= norm[i][k];
            }
         }
         int[] inds= new int[3 * tris.length];
         for (int i= 0; i < tris.length; i++) {
            inds[3 * i]= tris[i][0];
            inds[3 * i + 1]= tris[i][1];
            inds[3 * i + 2]= tris[i][2];
         }
         // One vertex per point and three indices per triangle; every index must be below
         // pnts.length.
         IndexedTriangleArray ita= new IndexedTriangleArray(pnts.length
            , GeometryArray.COORDINATES | GeometryArray.NORMALS, inds.length);
         ita.setCoordinates(0, coords);
         ita.setNormals(0, normals);
         ita.setCoordinateIndices(0, inds);
         // Each point carries its own normal, so one index list serves both.
         ita.setNormalIndices(0, inds);
         mesh.addChild(new Shape3D(ita, appears));
      }
      groups[size++]= mesh;
   }
}
