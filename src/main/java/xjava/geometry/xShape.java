package xjava.geometry;

import java.awt.Color;
import java.util.Arrays;
import java.util.Vector;

import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;
import xjava.qhull.xQuickHull2D;
import xjava.tracking.xTrack3D;

/**
**  Class to describe arbitrary non-empty and <em>non</em>-self-intersecting
**  2D and 3D polygons. In the 3D case, all elements must be triangles.
**  Provides means to manipulate the shapes and to
**  intersect them with lines and planes resp.
*/
public class xShape {

	/** maximum allowed error */
	private static double maxErr = 0.0000001;

	/** dimension of the shape (2 or 3) */
	private int dim;

	/**
	** Array of points of the shape's vertices. <br>
	** point number <tt>i</tt> can be accessed with <tt>vpnts[i]</tt>
	*/
	private xVector vpnts[] = null;

	/**
	** Indices of the 2D shape's edges. <br> each element is the index to a
	** point in <tt>vpnts</tt> <br> the points must be in the order of their
	** appearance along the outline
	*/
	private int edg2D[] = null;

	/**
	** Indices of the 3D shape's triangular edges. <br> each element is a
	** triplet denoting the indices to points in <tt>vpnts</tt>
	*/
	private int[][] edg3D = null;

	/** Colors of the 2D shape. */
	private Color[] col2D = null;

	/** Colors of the 3D shape's triangles. */
	private Color[][] col3D = null;

	/**
	** the shape's volume or area <br> both values are mutually exclusive.
	** Therefore only one variable is used
	*/
	private double volArea = -1;

	/**
	** Test main function for the shape class
	*/
	public static void main( String s[] ) {
		double pxyz[][][] = { { {0,0,0},{1,0,0},{0,1,0},{0,0,1} },
							  { {0,0,0},{1,1,0},{1,0,0},{0,1,0},{0,0,1},{1,1,1},{1,0,1},{0,1,1} }
							};
		double org[] = {0,0,0.5};
		double el1[] = {1,0,0};
		double el2[] = {0,1,0};
		int[][] dreiecke = null;
		xTrack3D trackkl = null;
		xVector[] vekt = null;
		int[] elems = null;

		trackkl = new xTrack3D( pxyz[0] );
		trackkl.track();
		dreiecke = trackkl.getTri();

		// The triangles come from tracking the four tetrahedron points; the cut at z = 0.5 then
		// yields a 2D section in plane coordinates.
		xShape sh1 = new xShape( pxyz[0], dreiecke );
		xShape sh12D = sh1.schnitt( new xVector(org), new xVector(el1), new xVector(el2) );

		vekt = sh12D.getvPnts();
		elems = sh12D.get2DEdges();
		System.out.println( "Points:" );
		for ( int i = 0; i < vekt.length; i++ ) {
			System.out.println( i + ", " + vekt[ i ] );
		}
		System.out.println( "Edges:");
		for ( int i = 0; i < elems.length; i++ ) {
			System.out.println( elems[ i ] );
		}

		// This triangle is reused to show each inout result: 3 at a vertex, 2 on an edge, 1 inside
		// and 0 outside.
		xShape sh22D = new xShape( new double[][] { {0,1}, {0,0}, {1,0} },
								   new int[] { 0, 1, 2 }
							);
		System.out.println( "on point: "+sh22D.inout( new double[] {0,0} ) );
		System.out.println( "on edge:  "+sh22D.inout( new double[] {.5,.5} ) );
		System.out.println( "inside:   "+sh22D.inout( new double[] {.01,.01} ) );
		System.out.println( "inside:   "+sh22D.inout( new double[] {.01,.98} ) );
		System.out.println( "inside:   "+sh22D.inout( new double[] {.49,.49} ) );
		System.out.println( "outside:  "+sh22D.inout( new double[] {-.01,-.01} ) );
		System.out.println( "outside:  "+sh22D.inout( new double[] {.01,1.01} ) );
		System.out.println( "outside:  "+sh22D.inout( new double[] {.51,.51} ) );

		double viereckpunkte[][] = { {0,0}, {1,0}, {1,1}, {0,1} };
		int viereckkanten[] = { 0, 1, 2, 3 };
		xShape sh3 = new xShape( viereckpunkte, viereckkanten );
		xVector[] vektor = sh3.schnitt( new xVector(new double[] {0,0.5}),
										new xVector(new double[] {1,0}) );
		System.out.println( "intersection points: "
							+ vektor[ 0 ] + "        " + vektor[ 1 ] );


		xShape fab1 = new xShape( pxyz[ 0 ], dreiecke );
		System.out.println(fab1);
		fab1=fab1.doubleResolution();
		System.out.println(fab1);

	}


	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------

	/**
	** construct an empty shape with no data
	*/
	public xShape() {
		this.dim  = 0;

		vpnts     = null;
		edg2D     = null;
		edg3D     = null;

		col2D     = null;
		col3D     = null;
	}

	/**
	** constructor, that provides only an information about the shape's
	** dimension
	*/
	public xShape( int dim ) {
		this.dim  = dim;

		vpnts     = null;
		edg2D     = null;
		edg3D     = null;

		col2D     = null;
		col3D     = null;
	}

	/** constructor, that provides a 2D shape */
	public xShape( xVector[] vpnts, int[] edg2D ) {
		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 3D shape */
	public xShape( xVector[] vpnts, int[][] edg3D ) {
		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 2D shape */
	public xShape( double[][] vpnts, int[] edg2D ) {
		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 3D shape */
	public xShape( double[][] vpnts, int[][] edg3D ) {
		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 2D shape */
	public xShape( xPoint2D[] vpnts, int[] edg2D ) {
		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 3D shape */
	public xShape( xPoint3D[] vpnts, int[][] edg3D ) {
		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );

		col2D = null;
		col3D = null;
	}

	/** constructor, that provides a 2D shape in a color */
	public xShape( xVector[] vpnts, int[] edg2D, Color[] col ) {
		if ( col != null ) {
			if ( edg2D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );
		setColors( col );
	}

	/** constructor, that provides a 3D shape in a color */
	public xShape( xVector[] vpnts, int[][] edg3D, Color[][] col ) {
		if ( col != null ) {
			if ( edg3D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );
		setColors( col );
	}

	/** constructor, that provides a 2D shape in a color */
	public xShape( xPoint2D[] vpnts, int[] edg2D, Color[] col ) {
		if ( col != null ) {
			if ( edg2D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );
		setColors( col );
	}

	/** constructor, that provides a 3D shape in a color */
	public xShape( xPoint3D[] vpnts, int[][] edg3D, Color[][] col ) {
		if ( col != null ) {
			if ( edg3D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );
		setColors( col );
	}

	/** constructor, that provides a 2D shape in a color */
	public xShape( double[][] vpnts, int[] edg2D, Color[] col ) {
		if ( col != null ) {
			if ( edg2D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 2;

		setPnts( vpnts );
		setEdges( edg2D );
		setColors( col );
	}

	/** constructor, that provides a 3D shape in a color */
	public xShape( double[][] vpnts, int[][] edg3D, Color[][] col ) {
		if ( col != null ) {
			if ( edg3D.length != col.length &&
				 col.length   != 1
			   ) throw new IllegalArgumentException
								   ( "the number of edges does not match "
									 +"the number of colors" );
		}

		this.dim  = 3;

		setPnts( vpnts );
		setEdges( edg3D );
		setColors( col );
	}

	/**
	** copies the shape's data into a new xShape <br>
	** the points are rebuilt, the edge and color arrays are shared
	*/
	public Object clone() {
		// The copy starts with only the dimension so setEdges accepts the matching edge type.
		xShape s = new xShape( dim );

		s.setPnts( this.vpnts );

		if ( dim == 2 ) s.setEdges( edg2D );
		else if ( dim == 3 ) s.setEdges( edg3D );

		// Each setColors resets the other kind, so only the kind this shape holds is set.
		if ( col2D != null ) s.setColors( col2D );
		else s.setColors( col3D );

		s.volArea = volArea;

		return s;
	}

	/** get method for information about the shapes's dimension */
	public int getDim() {
		return dim;
	}

	/** get method for the area of the shape, calculated on first use */
	public double getVolArea() {
		// volArea starts at -1 as a not-yet-computed marker; a computed area of 0 stays cached.
		if ( volArea < 0 ) {
			volArea = calcArea();
		}

		return volArea;
	}

	//-------------------------------------------------------------------------
	// Get tools
	//-------------------------------------------------------------------------

	/** get method for the shape's vertices as 2D points */
	public xPoint2D[] getp2Pnts () {
		xPoint2D[] p2vpnts = new xPoint2D[vpnts.length];

		for ( int i = 0; i < vpnts.length; i++ ) {
			p2vpnts[i] = new xPoint2D( vpnts[ i ].get( 0 ), vpnts[ i ].get( 1 ) );
		}

		return p2vpnts;
	}

	/** get method for the shape's vertices as 3D points */
	public xPoint3D[] getp3Pnts () {
		xPoint3D[] p3vpnts = new xPoint3D[vpnts.length];

		for ( int i = 0; i < vpnts.length; i++ ) {
			p3vpnts[i] = new xPoint3D( vpnts[ i ].get( 0 ),
									   vpnts[ i ].get( 1 ),
									   vpnts[ i ].get( 2 )
								);
		}

		return p3vpnts;
	}

	/** get method for the shape's vertices */
	public xVector[] getvPnts () {
		return vpnts;
	}

	/** get method for the shape's vertices as <tt>double[n][]</tt> */
	public double[][] getPnts () {
		double [][] pnts = new double[vpnts.length][];

		for( int i=0; i<vpnts.length; i++) {
			pnts[i] = new double[vpnts[i].getvect().length];
			for( int j=0; j<vpnts[i].getvect().length; j++) {
				pnts[i][j] = vpnts[i].get(j);
			}
		}

		return pnts;
	}

	/** get method for the shape's indices of the vertices of all edges */
	public int[] get2DEdges() {
		return edg2D;
	}

	/** get method for the shape's indices of the vertices of all edges */
	public int[][] get3DEdges() {
		return edg3D;
	}

	/** get method for the shape's colors of all edges */
	public Color[] get2DColors() {
		return col2D;
	}

	/** get method for the shape's colors of all edges */
	public Color[][] get3DColors() {
		return col3D;
	}

	//-------------------------------------------------------------------------
	// Set tools
	//-------------------------------------------------------------------------

	/** set method for the shape's vertices from 2D points */
	public void setPnts( xPoint2D vpnts[] ) {
		this.vpnts = new xVector[vpnts.length];
		for ( int i = 0; i < vpnts.length; i++ ) {
			this.vpnts[ i ] = new xVector( vpnts[ i ].getvect() );
		}
	}

	/** set method for the shape's vertices from 3D points */
	public void setPnts( xPoint3D vpnts[] ) {
		this.vpnts = new xVector[vpnts.length];
		for ( int i = 0; i < vpnts.length; i++ ) {
		  this.vpnts[ i ] = new xVector( vpnts[ i ].getvect() );
		}
	}

	/** set method for the shape's vertices */
	public void setPnts( xVector vpnts[] ) {
		this.vpnts = new xVector[vpnts.length];
		for ( int i = 0; i < vpnts.length; i++ ) {
			this.vpnts[ i ] = new xVector( vpnts[ i ].getvect() );
		}
	}

	/** set method for the shape's vertices */
	public void setPnts( double pnts[][] ) {
		this.vpnts = new xVector[pnts.length];

		for ( int i = 0; i < pnts.length; i++ ) {
			this.vpnts[i] = new xVector(pnts[i]);
		}
	}

	/**
	** set method for the shape's edges,
	** only valid for an already 2D shape
	*/
	public void setEdges( int ed[] ) {
		if ( dim != 2 ) throw new IllegalArgumentException
									  ( "must be a 2D shape" );

		edg2D = ed;
		edg3D = null;
	}

	/**
	** set method for the shape's edges,
	** only valid for an already 3D shape
	*/
	public void setEdges( int ed[][] ) {
		if ( dim != 3 ) throw new IllegalArgumentException
									  ( "must be a 3D shape" );

		edg2D = null;
		edg3D = ed;
	}

	/**
	** set method for the shape's 2D colors <br>
	** the 3D colors are reset
	*/
	public void setColors( Color col[] ) {
		col2D = col;
		col3D = null;
	}

	/**
	** set method for the shape's 3D colors <br>
	** the 2D colors are reset
	*/
	public void setColors( Color col[][] ) {
		col2D = null;
		col3D = col;
	}

	//-------------------------------------------------------------------------
	// Special tools
	//-------------------------------------------------------------------------

	/** set method for the <em>maximal</em> allowed error  */
	public void setMaxErr( double me ) {
		maxErr = me;
	}

	/**
	** Calculates the area of the 2D shape by cutting off triangles.
	*/
	public double calcArea() {
		// Reference point: sum of the shape's vertices
		xVector centr = vpnts[ edg2D[ 0 ] ];
		for ( int i=1; i < edg2D.length; i++ ) {
			centr=( centr.add( vpnts[ edg2D[ i ] ] ) );
		}

		// Signed area relative to the reference point
		double sumVec = 0;
		for ( int i = 0; i < edg2D.length; i++ ) {
			sumVec+=vpnts[ edg2D[ i ] ].sub( centr ).vecProd2D(
			vpnts[ edg2D[ ( i + 1 ) % edg2D.length ] ].sub( centr ) )/2;
		}

		// Find out the global rotation of the shapepoints
		int rotDir = 1;
		// A positive sum means counter-clockwise order; rotDir makes convex corners test positive
		// in both orientations.
		if ( sumVec < 0 ) rotDir = -1;

		// Intermediate list of point indices
		Vector spcoll = new Vector( edg2D.length );

		for ( int i = 0; i < edg2D.length; i++ ) {
			spcoll.add( new Integer( edg2D [ i ] ) );
		}

		int cnt = 0;
		double a = 0;

		// Go through vertices in rotation orientation
		// Decrease list until last 2 elems remained
		while ( spcoll.size() > 2 ) {
			// Take a test step between the next 2 vectors
			xVector v1 = vpnts[ ( (Integer)spcoll
								.get( ( cnt+1 ) % spcoll.size() ) ).intValue()
						   ].sub
					 ( vpnts[ ( (Integer)spcoll.get( cnt ) ).intValue() ] );

			xVector v2 = vpnts[ ( (Integer)spcoll
         				    .get( ( cnt+2 ) % spcoll.size() ) ).intValue()
         			   ].sub
         		 ( vpnts[ ( (Integer)spcoll
         				    .get( ( cnt+1 ) % spcoll.size() ) ).intValue() ] );

			// Checks if the test step is a convex corner
			boolean ear = rotDir * v1.vecProd2D( v2 ) >= 0;
			// and an ear: its triangle holds none of the other remaining points
			xVector p0 = vpnts[ ( (Integer)spcoll.get( cnt ) ).intValue() ];
			for ( int k = 3; ear && k < spcoll.size(); k++ ) {
				xVector d = vpnts[ ( (Integer)spcoll
								   .get( ( cnt+k ) % spcoll.size() ) ).intValue() ].sub( p0 );
				ear = !( rotDir * v1.vecProd2D( d ) > 0 &&
						 rotDir * ( v2.vecProd2D( d ) + v1.vecProd2D( v2 ) ) > 0 &&
						 rotDir * d.vecProd2D( v1.add( v2 ) ) > 0 );
			}
			if ( ear ) {
				// Adds the triangle's area
				a+=rotDir * v1.vecProd2D( v2 ) / 2;
				// Removes the middle point of the corner
				spcoll.remove ( ( cnt + 1 ) % spcoll.size() );
			}

			// Step forward to the next corner
			cnt = ( cnt + 1 ) % spcoll.size();
		}

		return a;
	}

	/**
	** translates the shape
	*/
	public xShape trans( double s, double t ) {
		return trans( s, t, 0 );
	}

	/**
	** translates the shape
	*/
	public xShape trans( double s, double t, double u ) {
		if ( vpnts == null || vpnts.length == 0 )
			 return this;

		xVector[] vp;
		xVector[] shiftpoints = getvPnts();
		vp = new xVector[shiftpoints.length];

		// The first point decides the dimension for all points; points of mixed length are not
		// supported.
		if ( shiftpoints[0].length() == 3 ) {
			for ( int i = 0; i < shiftpoints.length; i++ ) {
				vp[i] = new xVector(
						new double[] { s+shiftpoints[i].get(0),
									   t+shiftpoints[i].get(1),
									   u+shiftpoints[i].get(2)
									 }
				);
			}		
		}
		else {
			for ( int i = 0; i < shiftpoints.length; i++ ) {
				vp[i] = new xVector(
						new double[] { s+shiftpoints[i].get(0),
									   t+shiftpoints[i].get(1)
									 }
				);
			}
		}

		xShape shifted = null;
		if ( edg3D != null ) {
			shifted = new xShape( vp, get3DEdges(),
								  get3DColors()
							);
		}
		else {
			shifted = new xShape( vp, get2DEdges(),
								  get2DColors()
							);
		}

		return shifted;
	}

	/**
	** scales the shape
	*/
	public xShape scale( double s ) {
		return scale( s, s, s );
	}
	
	/**
	** scales the shape
	*/
	public xShape scale( double s, double t ) {
		// z keeps its value (factor 1) for 3-component points.
		return scale( s, t, 1 );
	}

	/**
	** scales the shape
	*/
	public xShape scale( double s, double t, double u ) {
		if ( vpnts == null || vpnts.length == 0 )
			 return this;

		xVector[] vp;
		xVector[] scalepoints = getvPnts();
		vp = new xVector[scalepoints.length];

		if ( scalepoints[0].length() == 3 ) {
			for ( int i = 0; i < scalepoints.length; i++ ) {
				vp[i] = new xVector(
						new double[] { s*scalepoints[i].get(0),
									   t*scalepoints[i].get(1),
									   u*scalepoints[i].get(2)
									 }
				);
			}		
		}
		else {
			for ( int i = 0; i < scalepoints.length; i++ ) {
				vp[i] = new xVector(
						new double[] { s*scalepoints[i].get(0),
									   t*scalepoints[i].get(1)
									 }
				);
			}
		}

		xShape scaled = null;
		if ( edg3D != null ) {
			scaled = new xShape( vp, get3DEdges(),
								 get3DColors()
						   );
		}
		else {
			scaled = new xShape( vp, get2DEdges(),
								 get2DColors()
						   );
		}

		return scaled;
	}

	/**
	** rotates the shape around z axis
	*/
	public xShape rot( double phi ) {
		if ( vpnts == null || vpnts.length == 0 ) {
			return this;
		}

		xVector[] vp;
		xVector[] rotatepoints = getvPnts();
		vp = new xVector[rotatepoints.length];

		// The 3D case rotates counter-clockwise by phi, while the 2D case uses the opposite sign
		// and rotates clockwise.
		if ( rotatepoints[0].length() == 3 ) {
			for ( int i = 0; i < rotatepoints.length; i++ ) {
				vp[i] = new xVector ( new double[] {
											Math.cos( phi )
											*rotatepoints[i].get(0)
										   -Math.sin( phi )
											*rotatepoints[i].get(1),
											Math.cos( phi )
											*rotatepoints[i].get(1)
										   +Math.sin( phi )
											*rotatepoints[i].get(0),
										rotatepoints[i].get(2)
						  } );
			}
		}
		else {
			for ( int i = 0; i < rotatepoints.length; i++ ) {
				vp[i] = new xVector ( new double[] {
											Math.cos( phi )
											*rotatepoints[i].get(0)
										   +Math.sin( phi )
											*rotatepoints[i].get(1),
											Math.cos( phi )
											*rotatepoints[i].get(1)
										   -Math.sin( phi )
											*rotatepoints[i].get(0)
						  } );
			}
		}

		xShape rotated = null;
		if ( edg3D != null ) {
			rotated = new xShape( vp, get3DEdges(),
								  get3DColors()
							);
		}
		else {
			rotated = new xShape( vp, get2DEdges(),
								  get2DColors()
							);
		}

		return rotated;
	}

	/**
	** multiplies the shape's points with the matrix built from the
	** given parameters
	*/
	public xShape scaRotTra( double s11, double s12, double s13,
						   double s21, double s22, double s23,
						   double s31, double s32, double s33,
						   int erslih )
	{
		if ( vpnts == null || vpnts.length == 0 ) {
			return this;
		}

		xVector[] vp;
		xVector[] scalepoints = getvPnts();
		vp = new xVector[scalepoints.length];

		xMatrix mat = null;
		xVector vec = null;
		xVector ges = null;

		for (int i = 0; i < scalepoints.length; i++) {

			// The matrix does not depend on the point, so the result is the same if it is built
			// once before the loop.
			mat = new xMatrix( s11, s12, s13, s21, s22, s23, s31, s32, s33, erslih );
			// Points get a fourth component 1, so the 4x4 matrix also applies its translation;
			// only the first three result components are kept.
			vec = new xVector( new double[] { scalepoints[i].get(0),
											  scalepoints[i].get(1),
											  scalepoints[i].get(2),
											  1
										} );
			ges = null;
			ges = new xVector( mat.mul( vec.trn() ) );
			vp[i] = new xVector( new double[] { ges.get(0),
												ges.get(1),
												ges.get(2)
											} );
		}

		xShape sca = null;
		// Always builds a 3D shape; a 2D shape has no third coordinate and fails at get(2).
		sca = new xShape( vp, get3DEdges(),
						  get3DColors()
					);

		return sca;
	}

	/**
	** flips the shape on the x or y axis
	*/
	public xShape negate( boolean xachse, boolean yachse ) {
		return negate( xachse, yachse, false );
	}

	/**
	** flips the shape on the x, y or z axis
	*/
	public xShape negate( boolean xachse, boolean yachse, boolean zachse ) {
		if ( vpnts == null || vpnts.length == 0 ){
			return this;
		}

		double fx = 1;
		double fy = 1;
		double fz = 1;

		if ( xachse ) fx = -1;
		if ( yachse ) fy = -1;
		if ( zachse ) fz = -1;

		xVector[] vp;
		xVector[] negatepoints = getvPnts();
		vp = new xVector[negatepoints.length];

		if ( negatepoints[0].length() == 3 ) {
			for ( int i = 0; i < negatepoints.length; i++ ) {
				vp[i] = new xVector
						( new double[] { fx*negatepoints[i].get(0),
										 fy*negatepoints[i].get(1),
										 fz*negatepoints[i].get(2)
									   }
				);
			}
		}
		else {
			for ( int i = 0; i < negatepoints.length; i++ ) {
				vp[i] = new xVector
						( new double[] { fx*negatepoints[i].get(0),
										 fy*negatepoints[i].get(1)
									   }
				);
			}
		}

		xShape negated = null;
		if ( edg3D != null ) {
			negated = new xShape( vp, get3DEdges(),
				                  get3DColors()
				        );
		}
		else {
			negated = new xShape( vp, get2DEdges(),
				                  get2DColors()
				        );
		}

		return negated;
	}

	/** exchanges x and y axis */
	public xShape switchXY() {
		// switchXY accepts 2D and 3D shapes; switchXZ and switchYZ require triangle data.
		if ( vpnts == null ||
			 ( edg2D == null && edg3D == null )
		   ) 
		throw new IllegalArgumentException( "shape does not contain data yet" );

		xVector[] vp;
		xVector[] switchpoints = getvPnts();
		vp = new xVector[switchpoints.length];

		if ( switchpoints[0].length() == 3 ) {
			for ( int i = 0; i < switchpoints.length; i++ ) {
				vp[i] = new xVector
						( new double[] { switchpoints[i].get(1),
										 switchpoints[i].get(0),
										 switchpoints[i].get(2)
									   }
				);
			}
		}
		else {
			for ( int i = 0; i < switchpoints.length; i++ ) {
				vp[i] = new xVector
						( new double[] { switchpoints[i].get(1),
										 switchpoints[i].get(0)
									   }
				);
			}
		}

		xShape switched = null;
		if ( edg3D != null ) {
			switched = new xShape( vp, get3DEdges(),
								   get3DColors()
						   );
		}
		else {
			switched = new xShape( vp, get2DEdges(),
								   get2DColors()
						   );
		}

		return switched;
	}

	/**
	** exchanges x and z axis
	*/
	public xShape switchXZ() {
		if ( vpnts == null ||
			 edg3D == null
		   )
		throw new IllegalArgumentException( "shape does not contain data yet" );

		xVector[] vp;
		xVector[] switchpoints = getvPnts();
		vp = new xVector[switchpoints.length];

		for (int i = 0; i < switchpoints.length; i++) {
			vp[i] = new xVector
					( new double[] { switchpoints[i].get(2),
									 switchpoints[i].get(1),
									 switchpoints[i].get(0)
								   }
			);
		}

		return new xShape( vp, get3DEdges(),
						   get3DColors()
					);
	}

	/**
	** exchanges y and z axis
	*/
	public xShape switchYZ() {
		if ( vpnts == null ||
			 edg3D == null
		   )
		throw new IllegalArgumentException( "shape does not contain data yet" );

		xVector[] vp;
		xVector[] switchpoints = getvPnts();
		vp = new xVector[switchpoints.length];

		for (int i = 0; i < switchpoints.length; i++) {
			vp[i] = new xVector
					( new double[] { switchpoints[i].get(0),
									 switchpoints[i].get(2),
									 switchpoints[i].get(1)
								   }
			);
		}

		return new xShape( vp, get3DEdges(),
						   get3DColors()
					);
	}

	/**
	** doubles the resolution of the shape's triangle array
	** in other words: divide every triangle into four child triangles
	*/
	public xShape doubleResolution() {

		int[][] dreiecke;
		xVector[] ezverteiler ;
		int dreiecke_count,ezverteiler_count,drcnt=0,m01=0,m12=0,m20=0,h;
		xVector v;

		if ( edg3D != null ) {
			dreiecke_count = edg3D.length;
			dreiecke = new int[dreiecke_count*4][3];

			ezverteiler_count = vpnts.length;
			// The growth bound of 20 times the point count assumes each triangle adds few new
			// midpoints; three new points per triangle can exceed it when there are more triangles
			// than about six times the points.
			ezverteiler = new xVector[ezverteiler_count*20];
			System.arraycopy(vpnts,0,ezverteiler,0,ezverteiler_count);

			for ( int i = 0; i < edg3D.length; i++ ) {

				v = new xVector( new double[] {
						        (ezverteiler[edg3D[i][0]].get(0)+ezverteiler[edg3D[i][1]].get(0))/2,
						        (ezverteiler[edg3D[i][0]].get(1)+ezverteiler[edg3D[i][1]].get(1))/2,
						        (ezverteiler[edg3D[i][0]].get(2)+ezverteiler[edg3D[i][1]].get(2))/2
				             } );
				h = 0;
				// Exact equality finds midpoints already created by a neighbouring triangle, so
				// shared edges reuse one vertex and the mesh stays connected.
				for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
					if ( v.get(0) == ezverteiler[j].get(0) &&
						 v.get(1) == ezverteiler[j].get(1) &&
						 v.get(2) == ezverteiler[j].get(2)
					   ) {
						h = 1;
						m01 = j;
					}
				}
				if ( h == 0 ) {
					m01 = ezverteiler_count;
					ezverteiler[ezverteiler_count++] = v;
				}

				v = new xVector( new double[] {
						        (ezverteiler[edg3D[i][1]].get(0)+ezverteiler[edg3D[i][2]].get(0))/2,
						        (ezverteiler[edg3D[i][1]].get(1)+ezverteiler[edg3D[i][2]].get(1))/2,
						        (ezverteiler[edg3D[i][1]].get(2)+ezverteiler[edg3D[i][2]].get(2))/2
				             } );
				h = 0;
				for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
					if ( v.get(0) == ezverteiler[j].get(0) &&
						 v.get(1) == ezverteiler[j].get(1) &&
						 v.get(2) == ezverteiler[j].get(2)
					   ) {
						h = 1;
						m12 = j;
					}
				}
				if ( h == 0 ) {
					m12 = ezverteiler_count;
	    		    ezverteiler[ezverteiler_count++] = v;
				}

				v = new xVector( new double[] {
						        (ezverteiler[edg3D[i][2]].get(0)+ezverteiler[edg3D[i][0]].get(0))/2,
						        (ezverteiler[edg3D[i][2]].get(1)+ezverteiler[edg3D[i][0]].get(1))/2,
						        (ezverteiler[edg3D[i][2]].get(2)+ezverteiler[edg3D[i][0]].get(2))/2
				             } );
				h = 0;
				for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
					if ( v.get(0) == ezverteiler[j].get(0) &&
						 v.get(1) == ezverteiler[j].get(1) &&
						 v.get(2) == ezverteiler[j].get(2)
					   ) {
						h = 1;
						m20 = j;
					}
				}
				if ( h == 0 ) {
					m20 = ezverteiler_count;
					ezverteiler[ezverteiler_count++] = v;
				}

				// The centre triangle joins the three midpoints; the other three each keep one
				// original corner.
				dreiecke[drcnt][0] = m12;
				dreiecke[drcnt][1] = m20;
				dreiecke[drcnt][2] = m01;
				drcnt++;

				dreiecke[drcnt][0] = edg3D[i][0];
				dreiecke[drcnt][1] = m20;
				dreiecke[drcnt][2] = m01;
				drcnt++;

				dreiecke[drcnt][0] = m12;
				dreiecke[drcnt][1] = edg3D[i][1];
				dreiecke[drcnt][2] = m01;
				drcnt++;

				dreiecke[drcnt][0] = m12;
				dreiecke[drcnt][1] = m20;
				dreiecke[drcnt][2] = edg3D[i][2];
				drcnt++;
			}
			xVector[] ezverteiler_new = new xVector[ezverteiler_count];
			System.arraycopy(ezverteiler,0,ezverteiler_new,0,ezverteiler_count);
			return new xShape( ezverteiler_new, dreiecke );
		}
		else {
			// Only triangle meshes are refined; a 2D shape gives null.
			return null;
		}
	}

	/**
	** remove points that no triangle uses and renumber the rest
	*/
	public xShape cleanPoints() {
		int[] points = new int[vpnts.length];
		// -1 marks points that no triangle uses; they are dropped below.
		for ( int i = 0; i < points.length; i++ ) points[i] = -1;

		// new index for every point used by a triangle
		int cnt = 0;
		for ( int i = 0; i < edg3D.length; i++ ) {
			for ( int j = 0; j < 3; j++ ) {
				// New indices follow first use in the triangle list, so the point order can
				// change.
				if ( points[edg3D[i][j]] < 0 ) points[edg3D[i][j]] = cnt++;
			}
		}

		xVector[] pvct = new xVector[cnt];
		for ( int i = 0; i < vpnts.length; i++ ) {
			if ( points[i] >= 0 ) pvct[points[i]] = vpnts[i];
		}
		int[][] ed3D = new int[edg3D.length][3];
		for ( int i = 0; i < edg3D.length; i++ ) {
			for ( int j = 0; j < 3; j++ )
			ed3D[i][j] = points[edg3D[i][j]];
		}

		return new xShape( pvct, ed3D );
	}

	/**
	** refines the shape's triangle array: every triangle with an edge
	** longer than <tt>distance</tt> is divided into four child triangles,
	** repeated until no edge is longer than <tt>distance</tt>
	*/
	public xShape doubleResolution( double distance ) {

		int[][] dreiecke;
		xVector[] ezverteiler ;
		int dreiecke_count,ezverteiler_count,drcnt,m01=0,m12=0,m20=0,h;
		xVector v;
		double dx, dy, dz;
		double len1, len2, len3;

		// cleanPoints removes unused points first, so the loop's midpoint search starts with no
		// stray vertices.
		xShape clone = ( new xShape( this.vpnts, this.edg3D ) ).cleanPoints();
		xVector[] pnts = clone.getvPnts();
		int[][] old_edges = clone.get3DEdges();
		int[][] new_edges;

		boolean fertig = false;
		if ( old_edges != null ) {
			while ( !fertig ) {
				fertig = true;

				dreiecke_count = old_edges.length;
				dreiecke = new int[dreiecke_count*4][3];

				ezverteiler_count = pnts.length;
				// Each pass allocates 20 times the current point count; the same growth bound as
				// above applies per pass.
				ezverteiler = new xVector[ezverteiler_count*20];
				System.arraycopy(pnts,0,ezverteiler,0,ezverteiler_count);

				drcnt = 0;
				for( int i = 0; i < old_edges.length; i++ ) {
					dx = ezverteiler[old_edges[i][0]].get(0)-ezverteiler[old_edges[i][1]].get(0);
					dy = ezverteiler[old_edges[i][0]].get(1)-ezverteiler[old_edges[i][1]].get(1);
					dz = ezverteiler[old_edges[i][0]].get(2)-ezverteiler[old_edges[i][1]].get(2);
					len1 = Math.sqrt( dx*dx+dy*dy+dz*dz );
					dx = ezverteiler[old_edges[i][1]].get(0)-ezverteiler[old_edges[i][2]].get(0);
					dy = ezverteiler[old_edges[i][1]].get(1)-ezverteiler[old_edges[i][2]].get(1);
					dz = ezverteiler[old_edges[i][1]].get(2)-ezverteiler[old_edges[i][2]].get(2);
					len2 = Math.sqrt( dx*dx+dy*dy+dz*dz );
					dx = ezverteiler[old_edges[i][2]].get(0)-ezverteiler[old_edges[i][0]].get(0);
					dy = ezverteiler[old_edges[i][2]].get(1)-ezverteiler[old_edges[i][0]].get(1);
					dz = ezverteiler[old_edges[i][2]].get(2)-ezverteiler[old_edges[i][0]].get(2);
					len3 = Math.sqrt( dx*dx+dy*dy+dz*dz );
					// Triangles whose edges are all within distance are copied unchanged;
					// splitting is repeated until one full pass changes nothing.
					if ( len1 > distance || len2 > distance || len3 > distance ) {
						fertig = false;
					}
					else {
						// The kept triangle shares its index array with old_edges, not a copy.
						dreiecke[drcnt++] = old_edges[i];
						continue;
					}
					v = new xVector( new double[] {
									(ezverteiler[old_edges[i][0]].get(0)+ezverteiler[old_edges[i][1]].get(0))/2,
									(ezverteiler[old_edges[i][0]].get(1)+ezverteiler[old_edges[i][1]].get(1))/2,
									(ezverteiler[old_edges[i][0]].get(2)+ezverteiler[old_edges[i][1]].get(2))/2
					             } );
					h = 0;
					for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
						// Uses a fixed tolerance of 1e-7, unlike the exact match of the
						// no-argument version, so midpoints that differ by rounding are merged.
						if ( Math.abs(v.get(0)-ezverteiler[j].get(0)) < 0.0000001 &&
							 Math.abs(v.get(1)-ezverteiler[j].get(1)) < 0.0000001 &&
							 Math.abs(v.get(2)-ezverteiler[j].get(2)) < 0.0000001
						   ) {
							h = 1;
							m01 = j;
						}
					}
					if ( h == 0 ) {
						m01 = ezverteiler_count;
						ezverteiler[ezverteiler_count++] = v;
					}

					v = new xVector( new double[] {
									(ezverteiler[old_edges[i][1]].get(0)+ezverteiler[old_edges[i][2]].get(0))/2,
									(ezverteiler[old_edges[i][1]].get(1)+ezverteiler[old_edges[i][2]].get(1))/2,
									(ezverteiler[old_edges[i][1]].get(2)+ezverteiler[old_edges[i][2]].get(2))/2
								 } );
					h = 0;
					for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
						if ( Math.abs(v.get(0)-ezverteiler[j].get(0)) < 0.0000001 &&
							 Math.abs(v.get(1)-ezverteiler[j].get(1)) < 0.0000001 &&
							 Math.abs(v.get(2)-ezverteiler[j].get(2)) < 0.0000001
						   ) {
							h = 1;
							m12 = j;
						}
					}
					if ( h == 0 ) {
						m12 = ezverteiler_count;
						ezverteiler[ezverteiler_count++] = v;
					}

					v = new xVector( new double[] {
									(ezverteiler[old_edges[i][2]].get(0)+ezverteiler[old_edges[i][0]].get(0))/2,
									(ezverteiler[old_edges[i][2]].get(1)+ezverteiler[old_edges[i][0]].get(1))/2,
									(ezverteiler[old_edges[i][2]].get(2)+ezverteiler[old_edges[i][0]].get(2))/2
								 } );
					h = 0;
					for( int j = 0; h == 0 && j < ezverteiler_count; j++ ) {
						if ( Math.abs(v.get(0)-ezverteiler[j].get(0)) < 0.0000001 &&
							 Math.abs(v.get(1)-ezverteiler[j].get(1)) < 0.0000001 &&
							 Math.abs(v.get(2)-ezverteiler[j].get(2)) < 0.0000001
						   ) {
							h = 1;
							m20 = j;
						}
					}
					if ( h == 0 ) {
						m20 = ezverteiler_count;
						ezverteiler[ezverteiler_count++] = v;
					}

					dreiecke[drcnt][0] = m12;
					dreiecke[drcnt][1] = m20;
					dreiecke[drcnt][2] = m01;
					drcnt++;

					dreiecke[drcnt][0] = old_edges[i][0];
					dreiecke[drcnt][1] = m20;
					dreiecke[drcnt][2] = m01;
					drcnt++;

					dreiecke[drcnt][0] = m12;
					dreiecke[drcnt][1] = old_edges[i][1];
					dreiecke[drcnt][2] = m01;
					drcnt++;

					dreiecke[drcnt][0] = m12;
					dreiecke[drcnt][1] = m20;
					dreiecke[drcnt][2] = old_edges[i][2];
					drcnt++;

				}

				pnts = new xVector[ezverteiler_count];
				System.arraycopy(ezverteiler,0,pnts,0,ezverteiler_count);

				new_edges = new int[drcnt][];
				System.arraycopy(dreiecke,0,new_edges,0,drcnt);
				old_edges = new_edges;
			}

			return new xShape( pnts, old_edges );
		}
		else {
			return null;
		}
	}

	//-------------------------------------------------------------------------
	// Special 2D tools
	//-------------------------------------------------------------------------

	/**
	** Intersects the shape with the line <tt>eps0 + t*eps1</tt>.
	**
	** @param eps0
	**		a point of the line
	**
	** @param eps1
	**		the direction of the line
	**
	** @return
	**		two elements: the intersection points, ordered along
	**		<tt>eps1</tt>; missing points are <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xPoint2D[] schnitt( xPoint2D eps0, xPoint2D eps1 ) {
		xPoint2D[] sp2 = new xPoint2D[2];
		xVector[] vekk = schnitt( new xVector( new double[]{ eps0.getX(), eps0.getY() } ),
								  new xVector( new double[]{ eps1.getX(), eps1.getY() } )
						   );

		// Lengths 0 and 1 leave the missing points null, so callers always get an array of two.
		if ( vekk.length > 0 ) {
			sp2[0] = new xPoint2D( vekk[0].get(0), vekk[0].get(1) );
		}
		else {
			sp2[0] = null;
		}
		if ( vekk.length > 1 ) {
			sp2[1] = new xPoint2D( vekk[1].get(0), vekk[1].get(1) );
		}
		else {
			sp2[1] = null;
		}

		return sp2;
	}

	/**
	** Intersects the shape with the line <tt>eps0 + t*eps1</tt>.
	** <br> if more than two points are found, the two with the
	** greatest distance are returned
	**
	** @param eps0
	**		a point of the line
	**
	** @param eps1
	**		the direction of the line
	**
	** @return
	**		at most two intersection points, ordered along <tt>eps1</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xVector[] schnitt( xVector eps0, xVector eps1 ) {
		if ( edg2D == null ) throw new IllegalArgumentException
									   ( "'this' must be a 2D shape" );
		if ( eps0.length() != 2 ||
			 eps1.length() != 2
		   ) throw new IllegalArgumentException
							   ( "'eps0', 'eps1' must form the parameter "
								 +"representation of a 2D line" );

		xVector[] sp = null;

		xVector linz, struk;

		// At most 256 intersection points are collected; the loop stops adding once the array is
		// full.
		xVector[] schnpunkte = new xVector[256];
		xVector[] psei = getvPnts();
		int[] strucs = get2DEdges();

		xVector eps2 = eps0.add(eps1);
		double sp0x = eps0.get(0);
		double sp0y = eps0.get(1);
		double sp1x = eps2.get(0);
		double sp1y = eps2.get(1);
		double sp2x, sp2y, sp3x, sp3y;
		double nenner, zaehler;
		double multfakt = 0;
		int anzpunkte=0;

		// Schnittpunkte berechnen
		for ( int i=0; i < strucs.length && anzpunkte < 256; i++ ) {
			linz=psei[ strucs[i] ];
			struk=psei[ strucs[ (i+1) % strucs.length ] ];

			sp2x=linz.get(0);
			sp2y=linz.get(1);
			sp3x=struk.get(0);
			sp3y=struk.get(1);

			// Both expressions come from solving eps0 + t*eps1 = linz + multfakt*(struk - linz) by
			// Cramer's rule; sp1 is eps0 + eps1, a second point of the line.
			zaehler=sp0y*(-sp2x+sp1x)+sp0x*(sp2y-sp1y)+sp2x*sp1y-sp2y*sp1x;

			nenner = sp0x*sp2y-sp0y*sp2x
					 -sp2y*sp1x+sp2x*sp1y
					 +sp0y*sp3x-sp1y*sp3x
					 -sp0x*sp3y+sp1x*sp3y;

			// position of the intersection on the edge (0..1)
			multfakt = zaehler/nenner;

			// maxErr widens the range so a cut exactly at a vertex is kept; that vertex is then
			// found from both adjacent edges and counted twice.
			if ( -maxErr <= multfakt &&
				 multfakt <= 1+maxErr
			   ) {
				schnpunkte[anzpunkte++]
						   = new xVector( new double[] {
											  linz.get(0)
											  +(struk.get(0)-linz.get(0))*multfakt,
											  linz.get(1)
											  +(struk.get(1)-linz.get(1))*multfakt
										  }
				);
			}
		}

		// >>> Punkte mit maximaler Entfernung finden
		// es wird davon ausgegangen, dass die Punkte auf der Gerade liegen
		// zeitkomplexitaet: o( n^2 )
		// finde zwei Punkte mit der groessten Entfernung, und tausche sie
		// an die ersten beiden Stellen des Arrays
		if ( anzpunkte > 2 ) {
			int ii=0;
			int hh=0;
			// Any real distance beats this start value, so the first pair always sets ii and hh.
			double maxDist = -1E38;
			for ( int i=0; i<anzpunkte; i++ ) {
				for ( int j=i+1; j<anzpunkte; j++ ) {
					if ( maxDist < ( (schnpunkte[i].sub( schnpunkte[j] ) )
									  .abs()
								   )
					   ) {
						maxDist = (schnpunkte[i].sub( schnpunkte[j] ) ).abs();
						ii = j;
						hh = i;
					}
				}
			}
			xVector hv=schnpunkte[hh];
			// The two points farthest apart are moved to the front; for points on one line they
			// span all the others. The old entries at 0 and 1 are overwritten, not swapped.
			schnpunkte[0] = schnpunkte[ii];
			schnpunkte[1] = hv;
		}
		// <<<

		// order the first two points along eps1
		if ( anzpunkte>=2 &&
			 schnpunkte[1].sub( schnpunkte[0] )
			 .norm().scalProd
						( eps1.norm() )
			 < 0
		   ) {
			xVector hh=schnpunkte[0];
			schnpunkte[0] = schnpunkte[1];
			schnpunkte[1] = hh;
		}

		// Empty slots of schnpunkte are null, so the count of leading non-null entries gives 0, 1
		// or 2 results.
		if ( schnpunkte[0] == null ) {
			sp = new xVector[0];
		}
		else if ( schnpunkte[1] == null ) {
			sp = new xVector[1];
			sp[0] = schnpunkte[0];
		}
		else {
			sp = new xVector[2];
			sp[0] = schnpunkte[0];
			sp[1] = schnpunkte[1];
		}

		return sp;
	}

	//-------------------------------------------------------------------------
	// Special 3D tools
	//-------------------------------------------------------------------------

	/**
	** Intersects the shape with the plane through <tt>p</tt> with the
	** normal <tt>n</tt>.
	**
	** @param p
	**		a point of the plane
	**
	** @param n
	**		the normal of the plane
	**
	** @return
	**		the intersection area in the plane's coordinates,
	**		or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape schnitt( xPoint3D p, xPoint3D n ) {
		n = n.norm();
		xPoint3D n1;
		xPoint3D eps1, eps2;

		// n1 is built perpendicular to n: its dot product with n is zero in every branch, e.g. n =
		// (0,0,1) gives n1 = (1,0,0). The branch avoids a zero n1 when components vanish.
		if ( n.get(2) != 0 ) {
			n1 = (new xPoint3D( n.get(2), 0, -n.get(0) ));
		}
		else if ( n.get(1) != 0 ) {
			n1 = (new xPoint3D( n.get(1), -n.get(0), 0 ));
		}
		else {
			n1 = (new xPoint3D( 0, n.get(0), -n.get(1) ));
		}

		eps1 = n1.norm();
		// n x eps1 is perpendicular to both, so eps1, eps2 and n form an orthonormal frame for the
		// plane.
		eps2 = (n.vecPr( eps1 )).norm();

		return schnitt( new xVector( new double[] { p.x, p.y, p.z } ),
						new xVector( new double[] { eps1.x, eps1.y, eps1.z } ),
						new xVector( new double[] { eps2.x, eps2.y, eps2.z } )
					);
	}

	/**
	** Intersects the shape with the plane <tt>eps0 + t*eps1 + s*eps2</tt>.
	** <br> the result is the convex hull of the intersection points in
	** the coordinates of the plane; its area is stored in the result
	**
	** @param eps0
	**		a point of the plane
	**
	** @param eps1
	**		the first direction of the plane
	**
	** @param eps2
	**		the second direction of the plane
	**
	** @return
	**		the intersection area, or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape schnitt( xVector eps0, xVector eps1, xVector eps2 ) {
		if ( edg3D == null ) throw new IllegalArgumentException
									   ( "'this' must be a 3D shape" );
		if ( eps0.length() != 3 ||
			 eps1.length() != 3 ||
			 eps2.length() != 3
		   ) throw new IllegalArgumentException
							   ( "'eps0', 'eps1', 'eps2' must form the parameter "
								 +"representation of a 3D plane" );

		xShape section = null;

		xVector[] dreiecke = getvPnts();
		int[][] strucs = get3DEdges();

		xVector dreieck0, dreieck1, rechts, er;

		// collects all points of intersection
		xVector[] temppunkte = new xVector[strucs.length*4];
		int anzpunkte = 0;

		xMatrix euv, interlinksrechts, R;
		xVector interloes;

		// all Edges of all Triangles are intersected with the given plane
		for ( int i = 0; i < strucs.length; i++ ) {
			for ( int j = 0; j < strucs[i].length; j++ ) {
				dreieck0 = dreiecke[ strucs[i][j] ];
				dreieck1 = dreiecke[ strucs[i][ (j + 1) % strucs[i].length ] ];

				// Columns eps1, eps2 and edge vector; solving gives plane parameters t, s and the
				// edge parameter in the third component.
				euv = new xMatrix( new double[][] {eps1.getvect(),eps2.getvect(),
									   dreieck0.sub( dreieck1 ).getvect()
									 } ).trn();

				try {
					// inv throws IllegalArgumentException for a singular matrix, which happens
					// when the edge lies parallel to the plane; such edges are skipped.
					interlinksrechts = euv.inv();
					rechts = dreieck0.sub( eps0 );
					interloes= new xVector( interlinksrechts.mul( rechts.trn() ) );
					er = interloes;

					// if this is a point of intersection, it is added to the
					// column of found intersection points
					if ( 0 <= er.get(2) && er.get(2) <= 1 ) {
						temppunkte[anzpunkte++] = new xVector( dreieck1.sub
										  ( dreieck0 ).mul( er.get(2) )
									  ).add( dreieck0 );
					}
				}
				// singular: edge is parallel to the plane
				catch ( IllegalArgumentException ia ) {}
			}
		}

		// plane coordinates: eps1, eps2 and their normal
		R = new xMatrix( new double[][] {eps1.getvect(),eps2.getvect(),
								   eps1.vecProd3D( eps2 ).getvect()
								 } ).trn();
		// R has orthonormal columns when eps1 and eps2 are orthonormal, so its inverse maps points
		// into plane coordinates with the plane normal as third coordinate.
		xMatrix Rinv = R.inv();

		// no intersection
		if ( anzpunkte == 0 ) {
			return null;
		}

		// transform the points into the plane's coordinates
		for ( int i = 0; i < anzpunkte; i++ ) {
			temppunkte[i] = new xVector( Rinv.mul( temppunkte[i].trn() ).trn() );
		}

		// All cut points lie in the plane, so their third coordinate is the same; the first
		// point's value is taken for all.
		double cutplaneHeight = temppunkte[0].get(2);

		// fill the convexhull with the projected points
		xQuickHull2D hull = new xQuickHull2D( temppunkte, anzpunkte );

		hull.calculate();

		double area = hull.getArea();

		// lift the 2D hull points to the height of the cut plane and
		// build the new shape from them
		if ( hull.getvPnts() == null ||
			 hull.getHull() == null
		   ) {
			section = null;
		}
		else {
			xVector[] hullvecs = hull.getvPnts();
			// This loops over anzpunkte, assuming the hull returns at least as many points as were
			// passed in.
			for ( int i = 0; i < anzpunkte; i++ ) {
				hullvecs[i] = new xVector( new double[] {
				 hullvecs[i].get(0),
				 hullvecs[i].get(1),
				 cutplaneHeight
			 } );
			}
			section = new xShape( hullvecs, hull.getHull() );
			// The hull area is stored directly so getVolArea returns it without running calcArea.
			section.volArea = area;
		}

		return section;
	}

	/**
	** Intersects the shape with the plane through <tt>p</tt> with the
	** normal <tt>n</tt>.
	**
	** @param p
	**		a point of the plane
	**
	** @param n
	**		the normal of the plane
	**
	** @return
	**		the intersection area in the original coordinates,
	**		or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape schnitt3D( xPoint3D p, xPoint3D n ) {
		n = n.norm();
		xPoint3D n1;
		xPoint3D eps1, eps2;

		if (n.get(2) != 0) {
			n1 = ( new xPoint3D( n.get(2),0,-n.get(0) ) );
		}
		else if (n.get(1) != 0) {
			n1 = ( new xPoint3D( n.get(1),-n.get(0),0 ) );
		}
		else {
			n1 = ( new xPoint3D( 0,n.get(0),-n.get(1) ) );
		}

		eps1 = n1.norm();
		eps2 = (n.vecPr( eps1 )).norm();

		return schnitt3D( new xVector( new double[]{ p.x, p.y, p.z } ),
						  new xVector( new double[]{ eps1.x, eps1.y, eps1.z } ),
						  new xVector( new double[]{ eps2.x, eps2.y, eps2.z } )
					);
	}

	/**
	** Intersects the shape with the plane <tt>eps0 + t*eps1 + s*eps2</tt>.
	** <br> the result is the convex hull of the intersection points in
	** the original coordinates; its area is stored in this shape
	**
	** @param eps0
	**		a point of the plane
	**
	** @param eps1
	**		the first direction of the plane
	**
	** @param eps2
	**		the second direction of the plane
	**
	** @return
	**		the intersection area, or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape schnitt3D( xVector eps0, xVector eps1, xVector eps2 ) {
		if ( edg3D == null )
			 throw new IllegalArgumentException( "'this' must be a 3D shape" );
		if ( eps0.length() != 3 ||
			 eps1.length() != 3 ||
			 eps2.length() != 3
		   )
			 throw new IllegalArgumentException
					( "'eps0', 'eps1', 'eps2' must form the parameter "
					  +"representation of a 3D plane" );


		xShape section = null;

		xVector[] dreiecke = getvPnts();
		int[][] strucs = get3DEdges();

		xVector dreieck0, dreieck1, rechts, er;

		// collects all points of intersection
		xVector[] temppunkte = new xVector[strucs.length*4];
		int anzpunkte = 0;

		xMatrix euv, interlinksrechts, R;
		xVector interloes;

		// all Edges of all Triangles are intersected with the given plane
		for ( int i = 0; i < strucs.length; i++ ) {
			for ( int j = 0; j < strucs[i].length; j++ ) {
				dreieck0 = dreiecke[ strucs[i][j] ];
				dreieck1 = dreiecke[ strucs[i][ (j + 1) % strucs[i].length ] ];

				euv = new xMatrix( new double[][] {eps1.getvect(),eps2.getvect(),
												   dreieck0.sub( dreieck1 ).getvect()
												 } ).trn();

				try {
					interlinksrechts = euv.inv();
					rechts = dreieck0.sub( eps0 );
					interloes= new xVector( interlinksrechts.mul( rechts.trn() ) );
					er = interloes;

					// if this is a point of intersection, it is added to the
					// column of found intersection points
					if ( 0 <= er.get(2) && er.get(2) <= 1 ) {
						temppunkte[anzpunkte++] = new xVector( dreieck1.sub
														 ( dreieck0 ).mul( er.get(2) )
									  ).add( dreieck0 );
					}
				}
				// singular: edge is parallel to the plane
				catch ( IllegalArgumentException ia ) {}
			}
		}

		// no intersection
		if ( anzpunkte == 0 ) {
			return null;
		}

		// plane coordinates: eps1, eps2 and their normal
		R = new xMatrix( new double[][]
				   { eps1.getvect(), eps2.getvect(), eps1.vecProd3D( eps2 ).getvect() } ).trn();
		xMatrix Rinv = R.inv();

		// transform the points into the plane's coordinates
		for ( int i = 0; i < anzpunkte; i++ ) {
			temppunkte[i] = new xVector( Rinv.mul( temppunkte[i].trn() ).trn() );
		}

		double cutplaneHeight = temppunkte[0].get(2);

		// fill the convexhull with the projected points
		xQuickHull2D hull = new xQuickHull2D( temppunkte, anzpunkte );

		hull.calculate();

		// The area is stored in this shape, not in the returned section.
		volArea = hull.getArea();

		// lift the 2D hull points to the height of the cut plane, rotate
		// them back into the original coordinates and build the new shape
		if ( hull.getvPnts() == null ||
			 hull.getHull() == null
		   ) {
			section = null;
		}
		else {
			xVector[] hullvecs = hull.getvPnts();
			for ( int i = 0; i < anzpunkte; i++ ) {
				hullvecs[i] = new xVector( new double[] {
				 hullvecs[i].get(0),
				 hullvecs[i].get(1),
				 cutplaneHeight
			 } );
			 // R maps plane coordinates back to the original space, reversing Rinv.
			 hullvecs[i] = new xVector( R.mul( hullvecs[i].trn() ).trn() );
			}
			section = new xShape( hullvecs, hull.getHull() );
		}

		return section;
	}

	/**
	** Intersects the shape with the plane through <tt>p</tt> with the
	** normal <tt>n</tt>, following the intersected triangles.
	**
	** @param p
	**		a point of the plane
	**
	** @param n
	**		the normal of the plane
	**
	** @return
	**		the intersection polygon in the plane's coordinates,
	**		or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape nschnitt( xPoint3D p, xPoint3D n ) {
		n = n.norm();
		xPoint3D n1;
		xPoint3D eps1, eps2;

		if (n.get(2) != 0) {
			n1 = ( new xPoint3D( n.get(2),0,-n.get(0) ) );
		}
		else if (n.get(1) != 0) {
			n1 = ( new xPoint3D( n.get(1),-n.get(0),0 ) );
		}
		else {
			n1 = ( new xPoint3D( 0,n.get(0),-n.get(1) ) );
		}

		eps1 = n1.norm();
		eps2 = (n.vecPr( eps1 )).norm();

		return nschnitt( new xVector( new double[]{ p.x, p.y, p.z } ),
						 new xVector( new double[]{ eps1.x, eps1.y, eps1.z } ),
						 new xVector( new double[]{ eps2.x, eps2.y, eps2.z } )
					);
	}

	/**
	** Intersects the shape with the plane <tt>eps0 + t*eps1 + s*eps2</tt>.
	** <br> the intersection points are connected by walking from
	** triangle to triangle, so the result need not be convex
	**
	** @param eps0
	**		a point of the plane
	**
	** @param eps1
	**		the first direction of the plane
	**
	** @param eps2
	**		the second direction of the plane
	**
	** @return
	**		the intersection polygon in the plane's coordinates,
	**		or <tt>null</tt>
	**
	** @exception IllegalArgumentException
	**		if the shape or the vectors are invalid
	*/
	public xShape nschnitt( xVector eps0, xVector eps1, xVector eps2 ) {
		if ( edg3D == null ) throw new IllegalArgumentException
									   ( "'this' must be a 3D shape" );
		if ( eps0.length() != 3 ||
			 eps1.length() != 3 ||
			 eps2.length() != 3
		   ) throw new IllegalArgumentException
							   ( "'eps0', 'eps1', 'eps2' must form the parameter "
								 +"representation of a 3D plane" );

		xVector[] dreiecke = getvPnts();
		int[][] strucs = get3DEdges();

		xVector dreieck0,dreieck1,rechts,er;

		// collects all points of intersection with their triangle index
		xSort1[] temppunkte = new xSort1[strucs.length*2];
		int anzpunkte = 0;

		xMatrix euv, interlinksrechts, R;
		xVector interloes;

		// all Edges of all Triangles are intersected with the given plane
		for ( int i = 0; i < strucs.length; i++ ) {
			for ( int j = 0; j < strucs[i].length; j++ ) {
				dreieck0 = dreiecke[ strucs[i][j] ];
				dreieck1 = dreiecke[ strucs[i][ (j + 1) % strucs[i].length ] ];

				euv = new xMatrix( new double[][]
						   { eps1.getvect(), eps2.getvect(),
							 dreieck0.sub( dreieck1 ).getvect()
						   } ).trn();

				try {
				  interlinksrechts = euv.inv();
				  rechts = dreieck0.sub( eps0 );
				  interloes = new xVector( interlinksrechts.mul( rechts.trn() ) );
				  er = interloes;

				  // if this is a point of intersection, it is added to the
				  // column of found intersection points
				  if ( 0 <= er.get(2) && er.get(2) <= 1 ) {
					temppunkte[anzpunkte++] = new xSort1( i, new xVector(dreieck1.sub
									  ( dreieck0 ).mul( er.get(2) )
								  ).add( dreieck0 ), maxErr );
				  }
				}
				// singular: edge is parallel to the plane
				catch ( IllegalArgumentException ia ) {}
			}
		}

		// no intersection
		if ( anzpunkte == 0 ) {
			return null;
		}

		// plane coordinates: eps1, eps2 and their normal
		R = new xMatrix( new double[][]
				   { eps1.getvect(), eps2.getvect(), eps1.vecProd3D( eps2 ).getvect() } ).trn();
		xMatrix Rinv = R.inv();

		// transform the points into the plane's coordinates
		for ( int i = 0; i < anzpunkte; i++ ) {
			temppunkte[i].pp = new xVector( Rinv.mul( temppunkte[i].pp.trn() ).trn() );
		}

		// equal points become neighbours
		Arrays.sort( temppunkte, 0, anzpunkte );

		// point indices sorted by triangle index
		xSort2[] dra = new xSort2[ anzpunkte ];
		for ( int i = 0; i < anzpunkte; i++ ) {
			dra[i] = new xSort2( i, temppunkte[i].ii );
		}
		Arrays.sort( dra );

		int[] bb = new int[anzpunkte];
		int[] aa = new int[anzpunkte];
		for ( int i = 0; i < anzpunkte; i++ ) {
			if ( i % 2 == 0 ) {
				// Every cut triangle is expected to give exactly two points; an odd count or a
				// triangle with one or three points breaks the pairing and the walk below.
				if ( dra[ i ].tind != dra[ (i+1) % anzpunkte ].tind ) {
					System.out.println( "desaster happened at xShape!" );
				}
			}

			bb[ i ] = dra[ i ].tind;
			aa[ i ] = dra[ i ].ii;
		}

		// Each location appears twice in temppunkte, once per adjacent triangle, so the closed
		// path holds at most half as many distinct points.
		xVector[] endList = new xVector[anzpunkte/2];

		int sTStart = temppunkte[ 0 ].ii;
		int sTNext = temppunkte[ 1 ].ii;
		int sIndNow = 0;
		int sEndlPnts = 0;

		// find a point whose partner lies in another triangle as start of path
		while ( sTNext == sTStart ) {
			sIndNow += 2;
			sTStart = temppunkte[ sIndNow ].ii;
			sTNext = temppunkte[ sIndNow + 1 ].ii;
		}

		// walk from triangle to triangle until the start triangle is reached
		while ( sTNext != sTStart ) {
			// After sorting, each point and its partner at the other even/odd slot are the same
			// location seen from two adjacent triangles, so stepping to the partner crosses into
			// the neighbouring triangle.
			endList[ sEndlPnts++ ] = temppunkte[ sIndNow ].pp;

			if ( sIndNow % 2 == 0 ) {
				sTNext = temppunkte[ sIndNow + 1 ].ii;
				sIndNow += 1;
			} else {
				sTNext = temppunkte[ sIndNow - 1 ].ii;
				sIndNow -= 1;
			}

			// take the other intersection point of triangle sTNext
			int sIndFind = Arrays.binarySearch( bb, sTNext );
			// If sIndFind is the last entry, sIndFind + 1 is out of range; the pair rule (two
			// points per triangle) keeps the first of a pair before the last slot only when the
			// search lands on it.
			if ( bb[ sIndFind ] == bb[ sIndFind + 1 ] ) {
				if ( aa[ sIndFind ] == sIndNow ) {
					sIndNow = aa[ sIndFind + 1 ];
				}
				else sIndNow = aa[ sIndFind ];
			}
			else {
				if ( aa[ sIndFind ] == sIndNow ) {
					sIndNow = aa[ sIndFind - 1 ];
				}
				else sIndNow = aa[ sIndFind ];
			}
		}

		xVector[] endPnts = new xVector[ sEndlPnts ];
		int[] endEdgs = new int[ sEndlPnts ];
		for ( int i = 0; i < sEndlPnts; i++ ) {
			endPnts[ i ] = endList[ i ];
			endEdgs[ i ] = i;
		}

		return new xShape( endPnts, endEdgs );
	}

	/**
	** orthogonal projection of shape into a plane described by a normal
	*/
	public xShape proj( xPoint3D n ) {
		n = n.norm();
		xPoint3D n1;
		xPoint3D eps1, eps2;

		if (n.get(2) != 0) {
			n1 = ( new xPoint3D( n.get(2),0,-n.get(0) ) );
		}
		else if (n.get(1) != 0) {
			n1 = ( new xPoint3D( n.get(1),-n.get(0),0 ) );
		}
		else {
			n1 = ( new xPoint3D( 0,n.get(0),-n.get(1) ) );
		}

		eps1 = n1.norm();
		eps2 = (n.vecPr( eps1 )).norm();

		return proj( new xVector(new double[] { eps1.x, eps1.y, eps1.z } ),
					 new xVector(new double[] { eps2.x, eps2.y, eps2.z } )
					);
	}

	/**
	** transforms the shape's points into the coordinates of the plane
	** spanned by <tt>eps0</tt> and <tt>eps1</tt>
	*/
	public xShape proj( xVector eps0, xVector eps1 ) {
		xMatrix R;

		// plane coordinates: eps0, eps1 and their normal
		R =
			new xMatrix(
					new double[][] { eps0.getvect(), eps1.getvect(),
									 (eps0.vecProd3D( eps1 )).getvect()
								   } ).trn();
		xMatrix Rinv = R.inv();

		xVector[] ezverteiler = new xVector[vpnts.length];

		for ( int i = 0; i < vpnts.length; i++ ) {
			// Points keep their third coordinate, the distance along the normal, so the result
			// stays three-dimensional.
			ezverteiler[i] = new xVector( Rinv.mul( vpnts[i].trn() ).trn() );
		}

		// The new shape keeps the edges of this shape: triangles for a 3D shape, the outline for a 2D one.
		xShape son = edg3D != null ? new xShape( ezverteiler, edg3D ) : new xShape( ezverteiler, edg2D );

		return son;
	}

	//-------------------------------------------------------------------------
	// Internal Structures
	//-------------------------------------------------------------------------

	/**
	** intersection point with the index of its triangle,
	** ordered by x, then y
	*/
	private static class xSort1 implements Comparable {
		 /**
		  * maxErr is static, so setMaxErr on any shape changes the tolerance for all shapes,
		  * including this default.
		  */
		 public double maxerr = maxErr;
		 public int ii;
		 public xVector pp;

		 public xSort1( int i, xVector p ) {
			 ii = i; pp = p;
		 }

		 public xSort1( int i, xVector p,double maxerr ) {
			 ii = i;pp = p; this.maxerr = maxerr;
		 }

		 public String toString() {
			 return pp.get(0) + ", " + pp.get(1) + ", " + ii;
		 }

		 public int compareTo( Object obj ) {
			 xSort1 s = (xSort1) obj;

			 // The ordering uses the tolerance, so it is not transitive for chains of close
			 // points; sorting relies on cut points being either equal within maxErr or well
			 // apart.
			 if ( pp.get(0)-s.pp.get(0) > maxerr ) return 1;
			 if ( Math.abs( pp.get(0)-s.pp.get(0)) <= maxerr &&
			 	  ( pp.get(1)-s.pp.get(1) > maxerr )
			 	) return 1;
			 if ( Math.abs( pp.get(0)-s.pp.get(0) ) <= maxerr &&
			 	  Math.abs( pp.get(1)-s.pp.get(1) ) <= maxerr
			 	) return 0;
			 return -1;
		 }
	 }

	/**
	** point index with the index of its triangle,
	** ordered by the triangle index
	*/
	private static class xSort2 implements Comparable {
		public int ii;
		public int tind;

		public xSort2( int i, int t ) {
			ii = i;
			tind = t;
		}

		public String toString() {
			return tind + ", " + ii;
		}

		public int compareTo( Object obj ) {
			xSort2 s = (xSort2) obj;

			if ( tind > s.tind ) return 1;
			// Equal triangle indices compare as 0, so the sorted order of the two points of one
			// triangle is whatever the sort leaves, which the binarySearch step handles by
			// checking both neighbours.
			if ( tind == s.tind ) return 0;
			return -1;
		}
	}


	//-------------------------------------------------------------------------
	// Output
	//-------------------------------------------------------------------------

	/**
	** Determines whether the 2D point <tt>x</tt> lies inside or
	** outside of 'this'. <br>
	** <pre>
	** inout(x) = -1, if 'this' is not a 2D shape
	**            0,   if x is outside of 'this'
	**            1,   if x is inside of 'this'
	**            2,   if x is on an edge of 'this'
	**            3,   if x is on a vertex of 'this'
	** </pre>
	**
	** @param x
	**		the 2D point to test
	**
	** @return
	**		the result of the calculation
	*/
	public int inout( double[] x ) {
		return inout( new xVector(x) );
	}

	/**
	** Determines whether the 2D point <tt>x</tt> lies inside or
	** outside of 'this'. <br>
	** <pre>
	** inout(x) = -1, if 'this' is not a 2D shape
	**            0,   if x is outside of 'this'
	**            1,   if x is inside of 'this'
	**            2,   if x is on an edge of 'this'
	**            3,   if x is on a vertex of 'this'
	** </pre>
	**
	** @param x
	**		the 2D point to test
	**
	** @return
	**		the result of the calculation
	*/
	public int inout( xVector x ) {
		if ( edg2D == null ) return -1;

		// sums up the angles under which the edges are seen from x

		xVector mp1, mp2, flap1, flap2;
		double phi = 0;
		double sinus, osinus, cosinus;

	    for( int j=0; j < edg2D.length; j++ ) {
			mp1 = new xVector( new double[]{ vpnts[ edg2D[ j ] ].get(0),
											 vpnts[ edg2D[ j ] ].get(1)
										   } );

			mp2 = new xVector( new double[]{ vpnts[ edg2D[ ( j+1 )
															% edg2D.length ]
													   ].get(0),
											 vpnts[ edg2D[ ( j+1 )
															% edg2D.length ]
													  ].get(1)
										   } );

			flap1 = mp1.sub( x ).norm();
			flap2 = mp2.sub( x ).norm();

			// direct sinus
			sinus =  flap1.vecProd2D( flap2 );
			// Clamping keeps asin inside its domain when rounding gives a value slightly beyond
			// ±1.
			sinus = ( sinus < maxErr - 1 ? maxErr - 1 : sinus );
			sinus = ( sinus > 1 - maxErr ? 1 - maxErr : sinus );

			cosinus = flap1.scalProd( flap2 );
			cosinus = ( cosinus < maxErr - 1 ? maxErr - 1 : cosinus );
			cosinus = ( cosinus > 1 - maxErr ? 1 - maxErr : cosinus );

			osinus = Math.asin( sinus );

			// angles beyond 90 degrees
			if ( cosinus < 0 ) {
				// asin alone covers only ±90 degrees; a negative cosine moves the angle into the
				// back half, e.g. sinus 0.5 with cosinus < 0 gives 150 degrees.
				if ( sinus > 0 ) osinus = Math.PI - osinus;
				else osinus = -Math.PI - osinus;
			}

			phi += osinus;

			// Vertex and edge checks run inside the loop, so the first edge that touches x
			// decides; the angle sum is then not used.
			if (
					( mp1.get(0) == x.get(0) &&
					  mp1.get(1) == x.get(1) ) ||
					( mp2.get(0) == x.get(0) &&
					  mp2.get(1) == x.get(1)
					)
			   ) return 3;

			// Sine near zero with the two directions differing in sign means x lies between the
			// edge ends; same signs would mean x is on the line beyond the edge.
			if ( Math.abs( sinus ) < maxErr &&
					( sign( flap1.get(0) ) != sign( flap2.get(0) ) ||
					  sign( flap1.get(1) ) != sign( flap2.get(1) )
					)
			   ) return 2;
	    }

		// A point inside sums to about ±2π, outside to about 0; π is the threshold between the
		// two.
		if ( Math.abs( phi ) > Math.PI ) return 1;

		return 0;
	}

	/**
	** get a String as representation for this object
	*/
	public String toString() {
		String h = "";
		if (edg2D != null){

		h = "Points:\n";
		for ( int i = 0; i < vpnts.length; i++ ) {
			h = h + "" + (i) + ":  "+vpnts[i]+"\n";
			}
		h = h + "Edges:\n";
		for ( int i = 0; i < edg2D.length; i++ ) {
			h = h + "" + (i) + ":  "+edg2D[i]+"\n";
			}
		}

		else
			if (edg3D != null){
			h = "Points:\n";
			for ( int i = 0; i < vpnts.length; i++ ) {
				h = h + "" + (i) + ":  "+vpnts[i]+ "\n";
				}
			h = h + "Edges:\n";
			for ( int i = 0; i < edg3D.length; i++ ) {
				h = h + "" + (i) + ":  " + edg3D[i][0] + ", " +
					    edg3D[i][1] + ", " + edg3D[i][2] + "\n";
				}
			}
		if ( h.length() == 0 ) return h;
		// Drops the trailing newline; an empty shape gives an empty string.
		return h.substring(0, h.length()-1);
	}

	/**
	** get the value's sign by determining the integer 1, 0 or -1
	*/
	private static int sign( double x ) {
		if ( x > 0 ) return 1;
		if ( x < 0 ) return -1;

		return 0;
	}
}
