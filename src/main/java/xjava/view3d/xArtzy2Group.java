package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;

/**
 * Build Java 3D groups from integer point arrays.
 * <p>Contains facilities to access the required Java 3D data
 * to be displayed in the mouse pick node
 * <ul>
 * <li>a vector of Group objects that can be added: the squares
 * and, if displayed, the axis in front of them.
 * <li>a scaling float value to scale size dependent elements.
 * Using the maximum object dimension,
 * the size of the axis poles is calculated.
 * </ul>
 */
public class xArtzy2Group extends xGroups {
   /** whether to display axis */
   public boolean displayAxis= true;

   /** appearance of axis and squares */
   public Appearance appears;

   /** coordinates of nodes to display
    * vector of by integer rows:
    * <li>x position</li>
    * <li>y position</li>
    * <li>z position or type</li>
    */
   public int[][][] artzy= null;

   /** point polar radius relative to maximum dimension */
   public float polerad= 0.01f;

   /** scaling vector x,y,z for the viewer */
   public float[] dxyz= {1f, 1f, 1f};

   public xArtzy2Group() {
   }

   public xArtzy2Group(Appearance appears) {
      this.appears= appears;
   }

   /** constructor 2
    * @param init whether to build and show the demo data
    */
   public xArtzy2Group(boolean init) {
      if (init) {
         init();
         calcGroups();
      }
   }

   /** constructor 2
    * @param init whether to build and show the demo data
    */
   public xArtzy2Group(boolean init, Appearance appears) {
      this.appears= appears;
      if (init) {
         init();
         calcGroups();
      }
   }
   /** constructor 3
    * @param artzy initializes the object
    * default squares
    */
   public xArtzy2Group(int[][] artzy) {
      // A single point array is wrapped as a set holding one array.
      this.artzy = new int[][][] { artzy };
      calcGroups();
   }
   /** constructor 4
    * @param artzy initializes the object
    * default squares
    */
   public xArtzy2Group(int[][] artzy, Appearance appears) {
      this.artzy = new int[][][] { artzy };
      this.appears= appears;
      calcGroups();
   }
   /** constructor 4
    * @param artzy initializes the object
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][] artzy, boolean displayAxis) {
      this.artzy = new int[][][] { artzy };
      this.displayAxis= displayAxis;
      calcGroups();
   }
   /** constructor 4
    * @param artzy initializes the object
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][] artzy, boolean displayAxis, Appearance appears) {
      this.artzy = new int[][][] { artzy };
      this.displayAxis= displayAxis;
      this.appears= appears;
      calcGroups();
   }
   /** constructor 5
    * @param artzy initializes the object
    * @param scale scaling vector x,y,z for the viewer
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][] artzy, double[] scale, boolean displayAxis
      , Appearance appears) {
      this.artzy = new int[][][] { artzy };
      // scale must hold at least three values, for x, y and z.
      this.dxyz= new float[] { (float)scale[0], (float)scale[1], (float)scale[2] };
      this.displayAxis= displayAxis;
      this.appears= appears;
      calcGroups();
   }
   /** constructor 6
    * @param artzy initializes the object<ul>
    * <li>int[][][] artzy set of arrays of points:
    * vector of by integer rows:
    * <li>x position</li>
    * <li>y position</li>
    * <li>z position or type</li>
    */
   public xArtzy2Group(int[][][] artzy) {
      this.artzy = artzy;
      calcGroups();
   }
   /** constructor 7
    * @param artzy initializes the object<ul>
    * <li>int[][][] artzy set of arrays of points:
    * vector of by integer rows:
    * <li>x position</li>
    * <li>y position</li>
    * <li>z position or type</li>
    */
   public xArtzy2Group(int[][][] artzy, Appearance appears) {
      this.artzy = artzy;
      this.appears= appears;
      calcGroups();
   }
   /** constructor 7
    * @param artzy initializes the object
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][][] artzy, boolean displayAxis) {
      this.artzy = artzy;
      this.displayAxis= displayAxis;
      calcGroups();
   }
   /** constructor 7
    * @param artzy initializes the object
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][][] artzy, boolean displayAxis, Appearance appears) {
      this.artzy = artzy;
      this.displayAxis= displayAxis;
      this.appears= appears;
      calcGroups();
   }
   /** constructor 8
    * @param artzy initializes the object
    * @param scale scaling vector x,y,z for the viewer
    * @param displayAxis whether to display axis
    */
   public xArtzy2Group(int[][][] artzy, double[] scale
      , boolean displayAxis, Appearance appears) {
      this.artzy = artzy;
      this.dxyz= new float[] { (float)scale[0], (float)scale[1], (float)scale[2] };
      this.displayAxis= displayAxis;
      this.appears= appears;
      calcGroups();
   }

   /** return collection of node Group objects
    * containing a vector of nodes of the class
    * javax.media.j3d.Node
    * @return vector of nodes
    * */
   public Group[] getGroups() { return groups; }

    /** return maximum object dimension */
    public float getDimMax() { return dimmax; }

   /** return minimum object coordinate float[3] */
   public float[] getMinCoord() {
      return new float[] { minx, miny, minz};
   }
   /** return maximum object coordinate float[3] */
   public float[] getMaxCoord() {
      return new float[] { maxx, maxy, maxz};
   }

   /** build demo data if none is set: 6 points at the origin,
    * each with its index in the 4th column
    */
   public void init() {
      // Demo data is six rows of four zeros, so all points sit at the origin, with the row index
      // in column 3.
      if (artzy == null) {
         artzy= new int[1][6][4];
         for (int i= 0; i < 6; i++) {
            artzy[0][i][3] = i;
         }
      }
   }

   /** calculate centered coordinates
    * artzy */
   public void calcGroups() {

        // calculate overall ranges
        for (int i= 0; i < artzy.length; i++) {
           for (int j= 0; j < artzy[i].length; j++) {
              minx= artzy[i][j][0] < minx ? artzy[i][j][0] : minx;
              maxx= artzy[i][j][0] > maxx ? artzy[i][j][0] : maxx;
              miny= artzy[i][j][1] < miny ? artzy[i][j][1] : miny;
              maxy= artzy[i][j][1] > maxy ? artzy[i][j][1] : maxy;
              minz= artzy[i][j][2] < minz ? artzy[i][j][2] : minz;
              maxz= artzy[i][j][2] > maxz ? artzy[i][j][2] : maxz;
           }
        }
        // Extents count integer cells inclusively: x from 2 to 7 gives Xdim = 6.
        float Xdim= maxx - minx + 1;
        float Ydim= maxy - miny + 1;
        float Zdim= maxz - minz + 1;

        // move all surfaces to centered coordinates
        for (int i= 0; i < artzy.length; i++) {
           for (int j= 0; j < artzy[i].length; j++) {
              // Coordinates are shifted in place by min + floor(dim/2). For x from 2 to 7 the
              // offset is 2 + 3 = 5, giving -3..2. The caller's array is changed.
              artzy[i][j][0]= (int)((
                 artzy[i][j][0] - (minx + Math.floor((Xdim)/ 2f))));
              artzy[i][j][1]= (int)((
                 artzy[i][j][1] - (miny + Math.floor((Ydim)/ 2f))));
              artzy[i][j][2]= (int)((
                 artzy[i][j][2] - (minz + Math.floor((Zdim)/ 2f))));
           }
        }

        // change min and max
        minx= - (float)Math.floor( Xdim / 2f);
        maxx=  (float)(Xdim - 1 - Math.floor( Xdim / 2f));
        miny= - (float)Math.floor( Ydim / 2f);
        maxy=  (float)(Ydim - 1 - Math.floor( Ydim / 2f));
        minz= - (float)Math.floor( Zdim / 2f);
        maxz=  (float)(Zdim - 1 - Math.floor( Zdim / 2f));

        // multiply sizes with factors for x, y, z
        minx= minx * dxyz[0];
        maxx= maxx * dxyz[0];
        Xdim= Xdim * dxyz[0];
        miny= miny * dxyz[1];
        maxy= maxy * dxyz[1];
        Ydim= Ydim * dxyz[1];
        minz= minz * dxyz[2];
        maxz= maxz * dxyz[2];
        Zdim= Zdim * dxyz[2];

        // calculate maximum dimension
        float max= Xdim;
        max= Ydim > max ? Ydim : max;
        max= Zdim > max ? Zdim : max;
        this.dimmax= max;

        // With no appearance given, the idx 0 style is built once and shared by the axis and the
        // squares.
        if (appears == null) {
           xAppearance ap= new xAppearance( );
           appears= ap.newAppearance();
        }
        // When the axis is shown it comes first in groups. The squares are always the last entry.
        int size= 0; // index of the next group to set
        if (displayAxis) {
           xAxis3D axis= new xAxis3D( minx, maxx, miny, maxy, minz, maxz
              , this.dimmax * polerad
              , appears
              , 10);
           this.groups= new Group[2];
           this.groups[size++]= axis.getChild();
        } else {
      	   this.groups= new Group[1];
        }
        xSquare square= new xSquare( artzy, this.dxyz
           , appears, 0.3f);
        this.groups[size++]= square.getChild();
   }

}
