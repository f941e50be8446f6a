package xjava.matrix;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;

//###########################################################################
//#  class xMatrix                                                          #
//###########################################################################
/**
 *  xMatrix: class implements a matrix.
 */
public class xMatrix
{
    /** Message level flag.  */
    public  static final boolean DEBUG        = false;

    /** Threshold for small numbers.  */
    protected static final double  MAXERR     = 1.0e-9;

    /** Number of columns (horizontal, x).  */
    protected                    int nh      = 0;
    /** Number of rows (vertical, y).  */
    protected                    int nv      = 0;
    /**<pre>
     *  Matrix:
     *  The index scales with the number n of columns, whereas the column
     *  value c and the row value r scale as:
     *   c:  0 ... n-1  n   n+1  .... 2n-1  2n  2n+1  .... 3n-1  3n 3n+1 ...
     *   r:  0 ...  0   1    1   ....    1   2    2   ....    2   3    3  ...
     *</pre>  */
    protected                 double[] matrix    = null;


    //**********************************************************************//
    //   static test routines                                               //
    //**********************************************************************//
    /**
     *  Main method for stand alone test.
     *
     *  @param args  argument list
     */
    public static void main( String[] args )
    {
        //--- defaults
        String   operation =                            null     ;
        double[] center    =                            null     ;
        boolean  inverse   =                            false    ;
        boolean  printOneL =                            false    ;
        boolean  verbose   =                            false    ;

        //--- procedure
        if ( args.length == 0 )  args =  new String[] { "-u" } ;

        //--- initialize command line scanner
        Object[] parsed =  xArgs.getArgs( args, "xjava.matrix.xMatrix", "Convert translation, rotation and scaling to matrix operation.",
                                                   new xArgs()
                                                       .put( "-x  <operations...>",  's',
                                                             "Operations: string containing translation ('t'), rotation ('r') and / or scaling ('s') operations.  "                 +
                                                             "The center point (for rotations and scaling) might be changed at any time by the option 'p'.  Each operation is followed by its comma separated translation, rotation or scaling values.  Thus, "
                                                             + "an operation\n\n"                                                                                                                                                                            +
                                                             "\"t10,-20r30\"\n\n"                                                                                                                                                                           +
                                                             "defines a translation by (10, -20) followed by a rotation by 30 in degrees in 2D around the original center point.  Or\n\n"                                                                                            +
                                                             "\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n\n"                                                                                                                                                 +
                                                             "defines a scaling by (0.5, 0.8, 1.5) followed by a rotation by (-10, 20, 30) in degrees around (0, 0, 0), followd by a translation by (11, -22, 33) in 3D.  (Default: " + operation + ")" )
                                                       .put( "-z",  'd',  "Initial center point (if not (0, 0, 0)).  (Default: '" + center    + "')", 0 )
                                                       .put( "-b",  'b',  "Inverse?  (Default: '"                                 + inverse   + "')"        )
                                                       .put( "-l",  'b',  "Print matrix in one single line?  (Default: '"         + printOneL + "')"        )
                                                       .put( "-v",  'b',  "Verbose?  (Default: '"                                 + verbose   + "')"        ) );

        //-- parse arguments
        int _n = 0;
        if  (parsed[ _n++ ] != null )  operation =  ((String)parsed[ _n-1 ]).toLowerCase();
        // Missing centre components stay zero, so a two-value centre gives (x, y, 0).
        if  (parsed[ _n++ ] != null )
        {
            double[] _center =  (double[])parsed[ _n-1 ];
                     center    =  new double[] { 0.0, 0.0, 0.0 };
            if(_center.length>0) center[0] = _center[0];
            if(_center.length>1) center[1] = _center[1];
            if(_center.length>2) center[2] = _center[2];
        }
        // The boolean options only flip their defaults; they take no value.
        if  (parsed[ _n++ ] != null )  inverse =  !inverse;
        if  (parsed[ _n++ ] != null )  printOneL =  !printOneL;
        if  (parsed[ _n++ ] != null )  verbose =  !verbose;

        //--- the matrix operator
        xMatrix matrix =  calcMatOp( operation, center, inverse, verbose );

        //--- print matrix
        if  (printOneL)
        {
            String  out = "";
            for  (int row = 0;  row < matrix.nv;  ++row)
            {
                for  (int col = 0;  col < matrix.nh;  ++col)  out +=  xFormat.sprintf( "%f ", new xParam().put( matrix.matrix[ col + row*matrix.nh ] ) );
                // This substring keeps the whole string.
                out = out.substring( 0, out.length() );
            }
            // The last character is dropped to remove the trailing space of the final value.
            String s =  out.substring( 0, out.length() -1 );
            System.out.println( s );
        }
        else
        {
            System.out.println( matrix.toString( "%f " ) );
        }
    }

    //**********************************************************************//
    //   constructors                                                       //
    //**********************************************************************//
    /**
     *  Constructor of xMatrix:  create nh * nv matrix.
     *
     *  @param  nh  no. columns (length x axis).
     *  @param  nv  no. rows (length y axis).
     *
     *  @exception IllegalArgumentException  if a dimension is zero.
     */
    public xMatrix( int nh, int nv )
    {
        // Only zero is rejected; a negative size fails in the array allocation instead.
        if ((nh == 0) || (nv == 0))  throw new IllegalArgumentException( "void matrix" );
        this.nh     = nh;
        this.nv     = nv;
        this.matrix = new double[ this.nh * this.nv ];
    }

    /**
     *  Constructor of xMatrix.
     *
     *  @param  nh       no. columns (length x axis).
     *  @param  nv       no. rows (length y axis).
     *  @param  diagVal  diagonal value.
     */
    public xMatrix( int nh, int nv, double diagVal )
    {
        if ((nh == 0) || (nv == 0))  throw new IllegalArgumentException( "void matrix" );
        this.nh         = nh;
        this.nv         = nv;
        this.matrix     = new double[ this.nh * this.nv ];
        int  n          = (nh < nv) ? nh : nv;
        // Only the first min(nh, nv) diagonal entries get diagVal; every other entry stays zero.
        for  (int col = 0;  col < n;  ++col)  matrix[ col + col*nh ] =  diagVal;
    }

    /**
     *  Constructor of xMatrix.
     *
     *  @param  nh        no. columns (length x axis).
     *  @param  nv        no. rows (length y axis).
     *  @param  matrix_f  one_dimensional, row major array holding the elements of the matrix
     */
    public xMatrix( int nh, int nv, float[] matrix_f )
    {
        setmatrix( nh, nv, matrix_f );
    }


    /**
     *  Constructor of xMatrix.
     *
     *  @param  nh        no. columns (length x axis).
     *  @param  nv        no. rows (length y axis).
     *  @param  matrix_d  one_dimensional, row major array holding the elements of the matrix
     */
    public xMatrix( int nh, int nv, double[] matrix_d )
    {
        setmatrix( nh, nv, matrix_d );
    }

    /**
     *  Constructor of xMatrix_d accepting 2_dim array.
     *
     *  @param matrix  matrix elements.
     */
    public xMatrix( double[][] matrix )
    {
        setmatrix( matrix );
    }

    /**
     *  Constructor of xMatrix.
     *
     *  @param  scale_x             scale factor x.
     *  @param  scale_y             scale factor y.
     *  @param  phi                 rotation value.
     *  @param  move_x              transformation distance x.
     *  @param  move_y              transformation distance y.
     *  @param  forward0_backward_1 direction: (+1) forward;  (-1) backward.
     */
    public xMatrix( double scale_x, double scale_y, double phi, double move_x, double move_y, int forward0_backward_1 )
    {
        double[][] m  = new double[ 3 ][ 3 ];
        for  (int i = 0;  i < 3;  ++i) for  (int j = 0;  j < 3;  ++j)  m[ i ][ j ] =  0.0;

        // Only +1 and -1 pick a transform; any other value leaves the 3x3 identity.
        if  (forward0_backward_1 == 1)
        {
            double t_x =  move_x;
            double t_y =  move_y;
            double r_z =  phi;
            double s_x =  scale_x;
            double s_y =  scale_y;

            // Columns of the rotation are scaled by s_x and s_y, so this forward form applies the
            // scaling first, then the rotation, then the translation.
            m[ 0 ][ 0 ] =  s_x * Math.cos( r_z );
            m[ 0 ][ 1 ] =  s_y * (  -Math.sin( r_z ) );
            m[ 0 ][ 2 ] =  t_x;
            m[ 1 ][ 0 ] =  s_x * Math.sin( r_z );
            m[ 1 ][ 1 ] =  s_y * Math.cos( r_z );
            m[ 1 ][ 2 ] =  t_y;
            m[ 2 ][ 2 ] =  1.0;
        }
        else
        if  (forward0_backward_1 == -1)
        {
            //--- inverse transformation
            double t_x =  -move_x;
            double t_y =  -move_y;
            double r_z =  -phi;
            double s_x =  1.0 / scale_x;
            double s_y =  1.0 / scale_y;

            //--- inverse scaling + rotation + translation
            m[ 0 ][ 0 ] =  s_x * Math.cos( r_z );
            // The inverse form puts 1/s on rows, not columns, and its translation column is the
            // inverted 2x2 block applied to -t, so the inverse transform undoes the forward one.
            m[ 0 ][ 1 ] =  (  -s_x * Math.sin( r_z ) );
            m[ 0 ][ 2 ] =  t_x*m[ 0 ][ 0 ] + t_y*m[ 0 ][ 1 ];
            m[ 1 ][ 0 ] =  s_y * Math.sin( r_z );
            m[ 1 ][ 1 ] =  s_y * Math.cos( r_z );
            m[ 1 ][ 2 ] =  t_x*m[ 1 ][ 0 ] + t_y*m[ 1 ][ 1 ];
            m[ 2 ][ 2 ] =  1.0;
            // This line reads row 2, which is still zero, and the next line resets the corner to
            // 1.0.
            m[ 2 ][ 2 ] =  t_x*m[ 2 ][ 0 ] + t_y*m[ 2 ][ 1 ];
            m[ 2 ][ 2 ] =  1.0;
        }
        else
        {
            //--- identiy matrix
            m[ 0 ][ 0 ]  =  1.0;
            m[ 1 ][ 1 ]  =  1.0;
            m[ 2 ][ 2 ]  =  1.0;
        }

        setmatrix( m );
    }

    /**
     *  Constructor of xMatrix.
     *
     *  @param  scale_x             scale factor x.
     *  @param  scale_y             scale factor y.
     *  @param  scale_z             scale factor z.
     *  @param  phi_x               rotation value x.
     *  @param  phi_y               rotation value y.
     *  @param  phi_z               rotation value z.
     *  @param  move_x              transformation distance x.
     *  @param  move_y              transformation distance y.
     *  @param  move_z              transformation distance z.
     *  @param  forward0_backward_1 direction: (+1) forward;  (-1) backward.
     */
    public xMatrix( double scale_x, double scale_y, double scale_z,
                    double phi_x,   double phi_y,   double phi_z,
                    double move_x,  double move_y,  double move_z,
                    int forward0_backward_1 )
    {
        double[][]  m  = new double[ 4 ][ 4 ];
        for  (int i = 0;  i < 4;  ++i) for  (int j = 0;  j < 4;  ++j)  m[ i ][ j ] =  0.0;

        if  (forward0_backward_1 == 1)
        {
            double  t_x =  move_x;
            double  t_y =  move_y;
            double  t_z =  move_z;
            double  r_x =  phi_x;
            double  r_y =  phi_y;
            double  r_z =  phi_z;
            double  s_x =  scale_x;
            double  s_y =  scale_y;
            double  s_z =  scale_z;

            //--- scaling + rotation + translation
            //- adapted Euler angles
            //-    Rz =  ( cz -sz  0 )     Ry =  ( cy  0  sy )      Rx =  ( 1   0   0  )
            //-          ( sz  cz  0 )           ( 0   1   0  )           ( 0  cx -sx  )
            //-          ( 0   0   1 )           (-sy  0  cy  )           ( 0  sx  cx  )
            //-    R =  Rz *Ry *Rx, columns scaled by s_x, s_y, s_z

            m[ 0 ][ 0 ]  =  s_x * (  Math.cos( r_z )*Math.cos( r_y ) );
            m[ 0 ][ 1 ]  =  s_y * (  -Math.sin( r_z )* Math.cos( r_x )  +  Math.cos( r_z )* Math.sin( r_y )* Math.sin( r_x ) );
            m[ 0 ][ 2 ]  =  s_z * (   Math.sin( r_z )* Math.sin( r_x )  +   Math.cos( r_z )* Math.sin( r_y )* Math.cos( r_x ) );
            m[ 0 ][ 3 ]  =  t_x;
            m[ 1 ][ 0 ]  =  s_x * (  Math.sin( r_z )* Math.cos( r_y ) );
            m[ 1 ][ 1 ]  =  s_y * (  Math.cos( r_z )* Math.cos( r_x )  +  Math.sin( r_z )* Math.sin( r_y )* Math.sin( r_x ) );
            m[ 1 ][ 2 ]  =  s_z * (  -Math.cos( r_z )* Math.sin( r_x )  +  Math.sin( r_z )* Math.sin( r_y )* Math.cos( r_x ) );
            m[ 1 ][ 3 ]  =  t_y;
            m[ 2 ][ 0 ]  =  -s_x * (  Math.sin( r_y ) );
            m[ 2 ][ 1 ]  =  s_y * (  Math.cos( r_y )* Math.sin( r_x ) );
            m[ 2 ][ 2 ]  =  s_z * (  Math.cos( r_y )* Math.cos( r_x ) );
            m[ 2 ][ 3 ]  =  t_z;
            m[ 3 ][ 3 ]  =  1.0;
        }
        else
        if  (forward0_backward_1 == -1)
        {
            //--- inverse transformation
            double t_x =  -move_x;
            double t_y =  -move_y;
            double t_z =  -move_z;
            double r_x =  -phi_x;
            double r_y =  -phi_y;
            double r_z =  -phi_z;
            double s_x =  1.0/scale_x;
            double s_y =  1.0/scale_y;
            double s_z =  1.0/scale_z;

            //--- inverse scaling + rotation + translation
            m[ 0 ][ 0 ]  =  s_x * (  Math.cos( r_y )* Math.cos( r_z ) );
            m[ 0 ][ 1 ]  =  -s_x * (  Math.cos( r_y )* Math.sin( r_z ) );
            m[ 0 ][ 2 ]  =  s_x * (  Math.sin( r_y ) );
            // The translation entries use the rotation rows already written above, so those rows
            // must be filled first.
            m[ 0 ][ 3 ]  =  t_x*m[ 0 ][ 0 ] + t_y*m[ 0 ][ 1 ] + t_z*m[ 0 ][ 2 ];
            m[ 1 ][ 0 ]  =  s_y * (  Math.cos( r_x )* Math.sin( r_z )  +  Math.sin( r_x )* Math.sin( r_y )* Math.cos( r_z ) );
            m[ 1 ][ 1 ]  =  s_y * (  Math.cos( r_x )* Math.cos( r_z )  -  Math.sin( r_x )* Math.sin( r_y )* Math.sin( r_z ) );
            m[ 1 ][ 2 ]  =  -s_y * (  Math.sin( r_x )* Math.cos( r_y ) );
            m[ 1 ][ 3 ]  =  t_x*m[ 1 ][ 0 ] + t_y*m[ 1 ][ 1 ] + t_z*m[ 1 ][ 2 ];
            m[ 2 ][ 0 ]  =  s_z * (  Math.sin( r_x )* Math.sin( r_z )  -  Math.cos( r_x )* Math.sin( r_y )* Math.cos( r_z ) );
            m[ 2 ][ 1 ]  =  s_z * (  Math.sin( r_x )* Math.cos( r_z )  +  Math.cos( r_x )* Math.sin( r_y )* Math.sin( r_z ) );
            m[ 2 ][ 2 ]  =  s_z * (  Math.cos( r_x )* Math.cos( r_y ) );
            m[ 2 ][ 3 ]  =  t_x*m[ 2 ][ 0 ] + t_y*m[ 2 ][ 1 ] + t_z*m[ 2 ][ 2 ];
            m[ 3 ][ 3 ]  =  1.0;
        }
        else
        {
            //--- identiy matrix
            m[ 0 ][ 0 ]  =  1.0;
            m[ 1 ][ 1 ]  =  1.0;
            m[ 2 ][ 2 ]  =  1.0;
            m[ 3 ][ 3 ]  =  1.0;
        }

        setmatrix( m );
    }


    //**********************************************************************//
    //   get/set methods                                                    //
    //**********************************************************************//
    /**
     *  Get number of columns (x axis).
     *
     *  @return no. columns.
     */
    public int getnh()
    {
        return  this.nh;
    }


    /**
     *  Gets number of rows (y axis).
     *
     *  @return no. rows.
     */
        public int getnv()
    {
        return  this.nv;
    }


    /**
     *  Get element.
     *
     *  @param  col  horizontal index (column).
     *  @param  row  vertical index (row).
     *
     *  @return  element value.
     */
    public double get( int col, int row )
    {
        return  this.matrix[ col + row*this.nh ];
    }


    /**
     *  Get array of vector elements.
     *
     *  @return  array of elements.
     */
    public double[] getmatrix()
    {
        // This is the internal array itself, so writes to it change the matrix.
        return  this.matrix;
    }


    /**
     *  Get specific row.
     *
     *  @param row  vertical index (row).
     *
     *  @return row as vector.
     */
    public xVector getrow( int row )
    {
        xVector vector =  new xVector( this.nh );
        for  (int col = 0;  col < this.nh;  ++col)
        {
            vector.matrix[ col ] =  this.matrix[ col + row*this.nh ];
        }
        return  vector;
    }


    /**
     *  Get specific column.
     *
     *  @param col  horizontal index (column).
     *
     *  @return column as vector.
     */
    public xVector getcol( int col )
    {
        xVector vector =  new xVector( this.nv );
        for  (int row = 0;  row < this.nv;  ++row)
        {
            vector.matrix[ row ] =  this.matrix[ col + row*this.nh ];
        }
        return  vector;
    }


    /**
     *  Sets the value of a single element.
     *
     *  @param  col  horizontal index (column).
     *  @param  row  vertical index (row).
     *  @param  val  element value.
     */
    public void set( int col, int row, double val )
    {
        this.matrix[ col + row*this.nh ]  =  val;
    }


    /**
     *  Set number of columns (x axis).
     *
     *  @param  nh  no. columns.
     */
    public void setnh( int nh )
    {
        // Only the count changes, not the array; nh*nv must still match the array length for
        // indexing to work.
        this.nh = nh;
    }


    /**
     *  Set number of rows (y axis).
     *
     *  @param nv  no. rows.
     */
    public void setnv( int nv )
    {
        this.nv = nv;
    }


    /**
     *  Sets the array of matrix elements.
     *
     *  @param  matrix  new matrix with matching dimensions
     */
    public void setmatrix
    (
        double[]  matrix
    )
    {
        // The source may be longer than nh*nv; extra elements are ignored, and the size is kept
        // from the current nh and nv.
        if  (matrix == null  || matrix.length < (this.nh * this.nv))
        {
            throw  new IllegalArgumentException( "void matrix" );
        }

        //--- initialize new matrix
        this.matrix =  new double[ this.nh * this.nv ];

        //--- copy elements from one_dimensional matrix (row major)
        for  (int k = 0;  k < this.nv * this.nh;  ++k)
        {
            if  (k < matrix.length)  this.matrix[ k ] =  matrix[ k ];
        }
    }


    /**
     *  Sets the array of matrix elements.
     *
     *  @param nh       number of columns.
     *  @param nv       number of rows.
     *  @param matrix_f array of elements.
     */
    public void  setmatrix
    (
        int      nh,
        int      nv,
        float[]  matrix_f
    )
    {
        // A shorter source array is accepted; the missing tail stays zero.
        if  ((nh == 0) || (nv == 0) || (matrix_f == null) || (matrix_f.length == 0))
        {
            throw  new IllegalArgumentException( "void matrix" );
        }

        this.nh     =  nh;
        this.nv     =  nv;
        this.matrix =  new double[ this.nh * this.nv ];
        for  (int k = 0;  k < this.nv * this.nh;  ++k)
        {
            if  (k < matrix_f.length)  this.matrix[ k ] =  matrix_f[ k ];
        }
    }


    /**
     *  Sets the array of matrix elements.
     *
     *  @param nh       number of columns.
     *  @param nv       number of rows.
     *  @param matrix_d array of elements.
     */
    public void  setmatrix
    (
        int       nh,
        int       nv,
        double[]  matrix_d
    )
    {
        if  ((nh == 0) || (nv == 0) || (matrix_d == null) || (matrix_d.length == 0))
        {
            throw  new IllegalArgumentException( "void matrix" );
        }

        this.nh     =  nh;
        this.nv     =  nv;
        this.matrix =  new double[ this.nh * this.nv ];
        for  (int k = 0;  k < this.nv * this.nh;  ++k)
        {
            if  (k < matrix_d.length)  this.matrix[ k ] =  matrix_d[ k ];
        }
    }


    /**
     *  Sets the array of matrix elements.
     *
     *  @param matrix_2d_d array of elements.
     */
    public void  setmatrix
    (
        double[][]  matrix_2d_d
    )
    {
        if  ((matrix_2d_d == null) || (matrix_2d_d.length == 0)
             ||  (matrix_2d_d[ 0 ].length == 0))
        {
            throw  new IllegalArgumentException( "void matrix" );
        }

        // The column count comes from row 0 only; longer later rows are cut and shorter ones are
        // zero-filled.
        this.nh     =  matrix_2d_d[ 0 ].length;
        this.nv     =  matrix_2d_d.length;
        this.matrix =  new double[ this.nh * this.nv ];
        for  (int r = 0;  r < this.nv;  ++r)
        {
            for  (int c = 0;  c < this.nh;  ++c)
            {
                if  ((r < matrix_2d_d.length) && (matrix_2d_d[ r ].length > c))
                {
                    this.matrix[ c + r * this.nh ] =  matrix_2d_d[ r ][ c ];
                }
            }
        }
    }


    //**********************************************************************//
    //   user methods                                                       //
    //**********************************************************************//
    /**
     *    Prints the matrix row by row.  Values are separated by a comma,
     *    rows by a line break.  The final line_break is suppressed.
     *
     *    @return return string containing object.
     */
    @Override public String  toString()
    {
        String out = "";
        for  (int row = 0;  row < this.nv;  ++row)
        {
            for  (int col = 0;  col < this.nh;  ++col)
            {
                out +=  this.matrix[ col + row*this.nh ] + ", ";
            }
            // The trailing ", " of each row is cut off before the line break.
            out =  out.substring( 0, out.length()-2 ) + "\n";
        }
        out =  out.substring( 0, out.length()-1 );
        return  out;
    }


    /**
     *  Print matrix in a generalized form.
     *
     *  @param  format  definition of the output format.
     *  @return generalized form.
     *  @see xFormat
     */
    public String  toString( String format )
    {
        String out = "";
        // The separator is the format's text after its conversion letter, as the blank of "%f ".
        int sep =  format.length()-1 - Math.max( format.toLowerCase().lastIndexOf( 'f' ), format.toLowerCase().lastIndexOf( 'e' ) );
        for  (int row = 0;  row < this.nv;  ++row)
        {
            for  (int col = 0;  col < this.nh;  ++col)
            {
                out +=  xFormat.sprintf( format, new xParam().put( this.matrix[ col + row*this.nh ] ) );
            }
            // The separator after the last value of each row is cut off before the line break.
            out =  out.substring( 0, out.length()-sep ) + "\n";
        }
        out =  out.substring( 0, out.length()-1 );
        return  out;
    }


    /**
     *  Create an exact copy of the current object.
     *
     *  @return exact copy of current object.
     */
    public Object clone()
    {
        // The copy constructor allocates a new array, so changes to the copy do not reach this
        // matrix.
        return
            (Object)( new xMatrix( this.nh, this.nv, this.matrix ) );
    }


    /**
     *  Get a subset of the current matrix.
     *
     *  @param  from_col  start column.
     *  @param  to_col    end column.
     *  @param  from_row  start row.
     *  @param  to_row    end row.
     *
     *  @return submatrix.
     */
    public xMatrix subset
    (
        int from_col,
        int to_col,
        int from_row,
        int to_row
    )
    {
        double[]  this_matrix =  this.getmatrix();
        int       new_nh      =  to_col-from_col+1;
        int       new_nv      =  to_row-from_row+1;
        double[]  new_matrix  =  new double[ new_nh * new_nv ];

        for  (int  y = from_row, y_old = 0;  y <= to_row;  ++y, ++y_old)
        {
            for  (int  x = from_col, x_old = 0;  x <= to_col;  ++x, ++x_old)
            {
                // Both bounds are inclusive, so a range of 1 to 2 gives two columns or rows.
                new_matrix[ x_old + y_old * new_nh ] =  this_matrix[ x + y * this.nh ];
            }
        }

        return  new xMatrix( new_nh, /*nv:*/ new_nv, new_matrix );
    }


    /**
     *  Get a subset of each row of the current matrix (all rows,
     *  columns from_col ... to_col).
     *
     *  @param from_col  start column.
     *  @param to_col    end column.
     *
     *  @return submatrix.
     */
    public xMatrix subsetRow
    (
        int from_col,
        int to_col
    )
    {
        double[]  this_matrix =  this.getmatrix();
        int       new_nh      =  to_col-from_col+1;
        int       new_nv      =  this.nv;
        double[]  new_matrix  =  new double[ new_nh * new_nv ];

        for  (int y = 0;  y < new_nv;  ++y)
        {
            for  (int x = from_col, x_new = 0;  x <= to_col;  ++x, ++x_new)
            {
                new_matrix[ x_new + y * new_nh ] =  this_matrix[ x + y * this.nh ];
            }
        }

        return  new xMatrix( new_nh, /*nv:*/ new_nv, new_matrix );
    }


    /**
     *  Get a subset of each column of the current matrix (all columns,
     *  rows from_row ... to_row).
     *
     *  @param from_row  start row.
     *  @param to_row    end row.
     *
     *  @return submatrix.
     */
    public xMatrix subsetCol
    (
        int from_row,
        int to_row
    )
    {
        double[]  this_matrix =  this.getmatrix();
        int       new_nh      =  this.nh;
        int       new_nv      =  to_row-from_row+1;
        double[]  new_matrix    =  new double[ new_nh * new_nv ];

        for  (int y = from_row, y_old = 0;  y <= to_row;  ++y, ++y_old)
        {
            for  (int x = 0;  x < this.nh;  ++x)
            {
                new_matrix[ x + y_old * this.nh ] =  this_matrix[ x + y * this.nh ];
            }
        }

        return  new xMatrix( /*nh:*/ this.nh, /*nv:*/ new_nv, new_matrix );
    }


    /**
     *  Identifies if the two matrices have the same elements.
     *
     *  @param  other  other matrix.
     *
     *  @return  true, if the other matrix has the same elements.
     */
    public boolean  equals( xMatrix  other )
    {
        // Elements are compared with !=, so any rounding difference or a NaN makes the matrices
        // unequal.
        if  (this.nh == other.nh  &&  this.nv == other.nv)
        {
            for  (int i = 0;  i < (this.nh * this.nv);  ++i)
            {
                 if  (this.matrix[ i ] != other.matrix[ i ])
                 {
                     return  false;
                 }
            }
            return  true;
        }
        else
        {
            return  false;
        }
    }


    //**********************************************************************//
    //   mathematical operations                                            //
    //**********************************************************************//
    /**
     *  Algebraic negation.
     *
     *  @return  algebraic negation.
     */
    public xMatrix  neg()
    {
        //--- algebraic negation to new matrix
        xMatrix matrix =  new xMatrix( this.nh, this.nv );
        for  (int i = 0;  i < (this.nh * this.nv);  ++i)
        {
            matrix.matrix[ i ] =  -this.matrix[ i ];
        }

        return  matrix;
    }


    /**
     *  Mathematical addition: matrix = this + other.
     *
     *  @param  other  other matrix.
     *
     *  @return  result matrix.
     */
    public xMatrix  add
    (
        xMatrix other
    )
    {
        //--- create
        if  ( other == null  ||
             this.nh ==  0    || this.nv ==  0  ||
             this.nh != other.nh || this.nv != other.nv )
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        //--- clone
        xMatrix matrix =  (xMatrix)this.clone();

        //--- addition to new matrix
        for  (int i = 0;  i < (this.nh * this.nv);  ++i)
        {
            matrix.matrix[ i ] +=  other.matrix[ i ];
        }

        return  matrix;
    }


    /**
     *  Mathematical subtraction: matrix = this - other.
     *
     *  @param  other  other matrix.
     *
     *  @return  result matrix.
     */
    public xMatrix  sub( xMatrix other )
    {
        //--- create
        if  ( other == null  ||
             this.nh ==  0    || this.nv ==  0  ||
             this.nh != other.nh || this.nv != other.nv )
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        //--- clone
        xMatrix matrix =  (xMatrix)this.clone();

        //--- subtraction to current matrix
        for  (int i = 0;  i < (this.nh * this.nv);  ++i)
        {
            matrix.matrix[ i ] -=  other.matrix[ i ];
        }

        return  matrix;
    }


    /**
     *  Element wise multiplication: matrix[ ij ] = this[ ij ] * other[ ij ].
     *
     *  @param  other  other matrix.
     *
     *  @return  result matrix.
     */
    public xMatrix  emul( xMatrix other )
    {
        //--- create
        if  ( other == null                         ||
             this.nh ==  0                           ||
             this.nv ==  0                           ||
            ((this.nh  != other.nh  || this.nv  != other.nv)  &&
             (other.nh != 1)                                 &&
             (other.nv != 1))
        )
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        //--- clone
        xMatrix matrix =  (xMatrix)this.clone();

        //--- other is a column: scale each row by one value
        if  ( !(this.nh  == other.nh  &&  this.nv  == other.nv)  &&
              (other.nh ==  1) )
        {
            for  (int row = 0;  row < this.nv;  ++row)
            {
                for  (int col = 0;  col < this.nh;  ++col)
                {
                    matrix.matrix[ col + row*this.nh ] *=  other.matrix[ row ];
                }
            }
        }
        //--- other is a row: scale each column by one value
        else
        if  (!(this.nh  == other.nh  && this.nv  == other.nv)  &&
              (other.nv == 1)
        )
        {
            for  (int row = 0;  row < this.nv;  ++row)
            {
                for  (int col = 0;  col < this.nh;  ++col)
                {
                    matrix.matrix[ col + row*this.nh ] *=  other.matrix[ col ];
                }
            }
        }
        //--- same dimensions
        else
        {
            for  (int i = 0;  i < (this.nh * this.nv);  ++i)
            {
                matrix.matrix[ i ] *=  other.matrix[ i ];
            }
        }

        return  matrix;
    }


    /**
     *  Element wise division: matrix[ ij ] = this[ ij ] / other[ ij ].
     *
     *  @param  other  other matrix.
     *
     *  @return  result matrix.
     */
    public xMatrix  ediv( xMatrix other )
    {
        //--- create
        if  ( other == null                         ||
             this.nh ==  0                           ||
             this.nv ==  0                           ||
            ((this.nh  != other.nh  || this.nv  != other.nv)  &&
             (other.nh != 1)                                 &&
             (other.nv != 1))
        )
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        //--- clone
        xMatrix matrix =  (xMatrix)this.clone();

        //--- other is a column: divide each row by one value
        if  ( !(this.nh  == other.nh  &&  this.nv  == other.nv)  &&
              (other.nh ==  1) )
        {
            for  (int row = 0;  row < this.nv;  ++row)
            {
                for  (int col = 0;  col < this.nh;  ++col)
                {
                    matrix.matrix[ col + row*this.nh ] /=  other.matrix[ row ];
                }
            }
        }
        //--- other is a row: divide each column by one value
        else
        if  (!(this.nh  == other.nh  && this.nv  == other.nv)  &&
              (other.nv == 1)
        )
        {
            for  (int row = 0;  row < this.nv;  ++row)
            {
                for  (int col = 0;  col < this.nh;  ++col)
                {
                    matrix.matrix[ col + row*this.nh ] /=  other.matrix[ col ];
                }
            }
        }
        //--- same dimensions
        else
        {
            for  (int i = 0;  i < (this.nh * this.nv);  ++i)
            {
                matrix.matrix[ i ] /=  other.matrix[ i ];
            }
        }

        return  matrix;
    }


    /**
     *  Multiplication with a scalar: matrix = factor * this.
     *
     *  @param  factor  multiplication factor.
     *
     *  @return  result matrix.
     */
    public xMatrix  mul( double factor )
    {
        //--- multiplication to new matrix
        xMatrix matrix =  new xMatrix( this.nh, this.nv );
        for  (int i = 0;  i < (this.nh * this.nv);  ++i)
        {
            matrix.matrix[ i ] =  factor * this.matrix[ i ];
        }

        return  matrix;
    }


    /**
     *  Normalize elements (row-wise).  All elements of the current
     *  matrix are scaled so that the sum of all elements in a row is
     *  normalized to 1.0.
     *
     *  @return  normalized matrix.
     */
    public xMatrix  normSumRow()
    {
        xMatrix  matrix =  new xMatrix( this.nh, this.nv );
        for  (int r = 0;  r < this.nv;  ++r)
        {
            // A row summing to zero gives infinite or NaN results; no check is made.
            double  sum =  0.0;
            for  (int c = 0;  c < this.nh;  ++c)
            {
                sum += this.matrix[ c + r*this.nh ];
            }

            for  (int c = 0;  c < this.nh;  ++c)
            {
                matrix.matrix[ c + r*this.nh ] =  this.matrix[ c + r*this.nh ] / sum;
            }
        }

        return  matrix;
    }


    /**
     *  Normalize elements (col-wise).  All elements of the current
     *  matrix are scaled so that the sum of all elements in a column is
     *  normalized to 1.0.
     *
     *  @return  normalized matrix.
     */
    public xMatrix  normSumCol()
    {
        xMatrix  matrix =  new xMatrix( this.nh, this.nv );
        for  (int c = 0;  c < this.nh;  ++c)
        {
            double  sum =  0.0;
            for  (int r = 0;  r < this.nv;  ++r)
            {
                sum += this.matrix[ c + r*this.nh ];
            }

            for  (int r = 0;  r < this.nv;  ++r)
            {
                matrix.matrix[ c + r*this.nh ] =  this.matrix[ c + r*this.nh ] / sum;
            }
        }

        return  matrix;
    }


    /**
     *  Mathematical multiplication: vector = this * other.
     *
     *  @param  other  other vector.
     *
     *  @return  result vector.
     */
    public xVector  mul( xVector other )
    {
        int nh1 =  this.nh;
        int nv1 =  this.nv;
        int len =  other.length();

        if  (nh1 != len)
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        xVector vector =  new xVector( nv1 );
        for  (int row = 0;  row < nv1;  ++row)
        {
            double  sum =  0.0;
            for  (int i = 0;  i < len;  ++i)
            {
                sum += this.matrix[ i + row*nh1 ] * other.matrix[ i ];
            }
            vector.matrix[ row ] =  sum;
        }

        return  vector;
    }


    /**
     *  Mathematical multiplication: matrix = this * other.
     *
     *  @param  other  other matrix.
     *
     *  @return  result matrix.
     */
    public xMatrix  mul( xMatrix other )
    {
        int nh1  =  this.nh;
        int nv1  =  this.nv;
        int nh2  =  other.nh;
        int nv2  =  other.nv;
        int nh_  =  nh2;
        int nv_  =  nv1;

        // Only the inner sizes must match; the result has this.nv rows and other.nh columns.
        if  (nh1 != nv2)
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" );
        }

        xMatrix matrix =  new xMatrix( nh_, nv_ );
        for  (int r = 0;  r < nv1;  ++r)
        {
            for  (int c = 0;  c < nh2;  ++c)
            {
                double  sum =  0.0;
                for  (int i = 0;  i < nh1;  ++i)
                {
                    sum += this.matrix[ i + r*nh1 ] * other.matrix[ c + i*nh2 ];
                }
                matrix.matrix[ c + r*nh_ ] =  sum;
            }
        }

        return  matrix;
    }


    /**
     *  Transpose matrix.
     *
     *  @return the transpose of this matrix.
     */
    public xMatrix trn()
    {
        xMatrix  matrix =  new xMatrix( this.nv, this.nh );

        for  (int r = 0;  r < this.nv;  ++r)
        {
            for  (int c = 0;  c < this.nh;  ++c)
            {
                // The transposed matrix has nv columns, so element (c, r) lands at r + c*nv.
                matrix.matrix[ r + c * this.nv ] =  this.matrix[ c + r * this.nh ];
            }
        }

        return  matrix;
    }


    //**********************************************************************//
    //   other mathematical operations                                      //
    //**********************************************************************//
    /**
     *  Calculates the determinate of the current matrix.
     *
     *  @return the determinate of this matrix.
     *
     * @exception IllegalArgumentException  for illegal matrix dimensions.
     */
    public double  det()
    {
        //--- check consistency
        if  (this.nh != this.nv)
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" +
                                                     " (" + this.nh + ", " + this.nv + ")" );
        }

        //--- trivial case
        double  ret =  0.0;
        // A 1x1 matrix ends the recursion; nh == nv is already known, so both tests are the same.
        if  ((this.nh == 1) && (this.nv == 1))
        {
            return  this.get( 0, 0 );
        }

        //--- recursion to get any sub_matrix
        else
        {
            int  sign =  1;
            for  (int col = 0;  col < this.nv;  ++col)
            {
                // getSubmatrix drops the first column and row col, so this is a cofactor expansion
                // along column 0 with alternating sign; the cost grows factorially with the size.
                xMatrix mat  =  getSubmatrix( this, col );
                // get(0, col) reads column 0, row col, which matches the row removed in
                // getSubmatrix.
                ret         +=  sign * this.get( 0, col ) * mat.det();
                sign        *=  -1;
            }
        }

        return  ret;
    }


    /**
     *  Get sub_matrices for recursion: drops the first column and the given row.
     *
     *  @param matrix  current matrix.
     *  @param skip    row to be skipped in sub_matrix.
     *
     *  @return sub_matrix.
     */
    private static  xMatrix getSubmatrix
    (
        xMatrix  matrix,
        int      skip
    )
    {
        //--- current matrix dimensions
        int nh = matrix.getnh();
        int nv = matrix.getnv();

        //--- matrix for results
        xMatrix submatrix = new xMatrix( nh-1, nv-1 );

        //--- copy into smaller matrix
        for  (int row = 0;  row < skip;  ++row)
        {
            for  (int col = 0;  col < nh-1;  ++col)
            {
                // Rows above skip keep their index; every column index is shifted by one because
                // column 0 is dropped.
                submatrix.set( col, row, matrix.get( col+1, row ) );
            }
        }
        for  (int row = skip;  row < nv-1;  ++row)
        {
            for  (int col = 0;  col < nh-1;  ++col)
            {
                // Rows below skip move up by one, so source row is row+1.
                submatrix.set( col, row, matrix.get( col+1, row + 1 ) );
            }
        }

        return  submatrix;
    }


    /**
     *  Calculates the inverse of the current matrix into a new matrix.
     *
     *  @return the inverse of this matrix.
     *
     *  @exception IllegalArgumentException  for illegal matrix dimensions
     *                                  or if the matrix is not invertable.
     */
    public xMatrix inv()
    {
        //--- inversion to new matrix
        if  (this.nh != this.nv)
        {
            throw  new IllegalArgumentException( "illegal matrix dimensions" +
                                                     " (" + this.nh + ", " + this.nv + ")" );
        }
        xMatrix matrix =  new xMatrix( this.nh, this.nv );
        int        n      =  ( this.nh < this.nv ) ? this.nh : this.nv;

        int  r, c;

        //--- temporaries
        for  (int i = 0;  i < (this.nh * this.nv);  ++i)  matrix.matrix[ i ] =  this.matrix[ i ];
        int[]  ipiv =  new int[ n ];
        int[]  jpiv =  new int[ n ];

        for  (int i = 0;  i < n;  ++i)
        {
            ipiv[ i ] =  0;
            jpiv[ i ] =  0;
        }

        //--- main loop
        for  (int j = 0;  j < n;  ++j)
        {
            int i = 0;
            int l = 0;
            int m = j;

            //--- search for next pivot
            for  (l = 0;  l < this.nh;  ++l)
            {
                if  (ipiv[ l ] !=  0         )  continue;
                // The search runs over columns l of pivot row m = j; a column is skipped if it
                // already holds a pivot or its entry is below MAXERR, so near-singular rows end
                // the loop with l equal to nh.
                if  (Math.abs( matrix.matrix[ l + m*this.nh ] ) < MAXERR)  continue;
                break;
            }
            // Reaching n means no usable pivot was found in row j; with nh == nv this is the
            // not-invertible case.
            if  (l == n)
            {
                throw  new IllegalArgumentException( "matrix is not invertable" );
            }

            //--- perform_pivoting
            ipiv[ l ] =  j + 1;
            m         =  j;
            jpiv[ j ] =  l;
            // The pivot is replaced by its reciprocal in place; every following step of this round
            // reads this reciprocal, so it must be written before the downdate.
            matrix.matrix[ l + m*this.nh ] =  1.0 / matrix.matrix[ l + m*this.nh ];

            //--- downdate
            for  (int k = 0;  k < this.nh;  ++k)
            {
                // Row m, except the pivot, is scaled by minus the reciprocal pivot; the
                // elimination below uses these scaled values.
                if  (k != l)  matrix.matrix[ k + m*this.nh ] =  -matrix.matrix[ k + m*this.nh ] * matrix.matrix[ l + m*this.nh ];
            }
            for  (i = 0;  i < this.nv;  ++i)
            {
                for  (int k = 0;  k < this.nh;  ++k)
                {
                    // The pivot row and pivot column are left out here because they are rewritten
                    // in the separate steps around this loop.
                    if  ( (k == l)  ||  (i == m) )  continue;
                    matrix.matrix[ k + i*this.nh ] =  matrix.matrix[ k + i*this.nh ] + matrix.matrix[ k + m*this.nh ] * matrix.matrix[ l + i*this.nh ];
                }
            }

            //--- update
            for  (i = 0;  i < this.nv;  ++i)
            {
                // The pivot column is scaled last, after all other entries have used its old
                // values in the downdate.
                if  (i != m)  matrix.matrix[ l + i*this.nh ] =  matrix.matrix[ l + i*this.nh ] * matrix.matrix[ l + m*this.nh ];
            }
        }

        //--- adjust pivots
        for  (r = 0;  r < this.nh;  ++r)  ipiv[ r ] --;

        // Rows are swapped back by ipiv; after each swap the two ipiv entries are exchanged too,
        // so later passes see where each row now sits.
        for  (r = 0;  r < this.nv;  ++r)
        {
            if  (ipiv[ r ] == r)  continue;
            // This inner loop relies on a later slot holding r; it has no bound of its own.
            for  (c = r+1;  ipiv[ c ] != r;  ++c)  ;

            for  (int i = 0;  i < this.nh;  ++i)
            {
                double  t_d =  matrix.matrix[ i + r*this.nh ];
                matrix.matrix[ i + r*this.nh ] =  matrix.matrix[ i + ipiv[ r ]*this.nh ];
                matrix.matrix[ i + ipiv[ r ]*this.nh ] =  t_d;
            }

            int t =  ipiv[ r ];
            ipiv[ r ] =  ipiv[ c ];
            ipiv[ c ] =  t;
        }

        // Columns are restored by jpiv in the same way, with entries swapped in place.
        for  (r = 0;  r < this.nh;  ++r)
        {
            if  (jpiv[ r ] == r)  continue;
            for  (c = r+1;  jpiv[ c ] != r;  ++c)  ;

            for  (int i = 0;  i < this.nv;  ++i)
            {
                double  t_d =  matrix.matrix[ r + i*this.nh ];
                matrix.matrix[ r + i*this.nh ] =  matrix.matrix[ jpiv[ r ] + i*this.nh ];
                matrix.matrix[ jpiv[ r ] + i*this.nh ] =  t_d;
            }

            int t =  jpiv[ r ];
            jpiv[ r ] =  jpiv[ c ];
            jpiv[ c ] =  t;
        }

        return  matrix;
    }


    /**
     *  Calculate transformation matrix.
     *
     *  @param  operations          definition of possible operations
     *  @param  center              center point of all operations
     *  @param  backward0_forward1  inverse operation, if true
     *  @param  verbose             noise flag
     *
     *  @return matrix.
     */
    public static xMatrix calcMatOp
    (
    //--- parameter
                  String   operations,
                  double[] center,
                  boolean  backward0_forward1,
                  boolean  verbose
    )
    {
        return  calcMatOp( operations,
                                //dimension:
                                -1,
                                center,
                                backward0_forward1,
                                verbose );
    }


    /**
     *  Calculate transformation matrix.
     *
     *  @param operations           definition of possible operations
     *  @param dimension            dimension:  2, 3 or evaluated from given parameters
     *  @param center               center
     *  @param backward0_forward1   inverse operation, if true
     *  @param verbose              noise flag
     *
     *  @return matrix.
     */
    public static xMatrix calcMatOp
    (
    //--- parameter
                  String   operations,
                  int      dimension,
                  double[] center,
                  boolean  backward0_forward1,
                  boolean  verbose
    )
    {
        //--- parse operations
        if  (verbose)  System.out.println( "Operations string: \"" + operations + "\"" );
        double[] pt     =  new double[] { 0.0, 0.0, 0.0 };
        if  (center != null)  System.arraycopy( center, 0, pt, 0, Math.min( center.length, 3 ) );
        String   ops    =  "";

        //--- resolve operations and parameters
        for  (int i = 0;  i < operations.length();  ++i)
        {
            if  (    (operations.charAt(   i ) == 't')
                  || (operations.charAt(   i ) == 'r')
                  || (operations.charAt(   i ) == 's')
                  || (operations.charAt(   i ) == 'p')
            )  ops += operations.charAt( i );
        }

        int      nops    =  ops.length();
        // An explicit centre adds one leading 'p' operation, so nops is one more than the letters
        // in the string.
        if  (center != null)  ++nops;
        char[]   ops_t   =  new char[   nops ];
        double[][] ops_arg =  new double[ nops ][];

        //--- pad operations and parameters
        int      arg_dim = 0;
        // A dimension of zero or less means it is taken from the longest argument list, then held
        // to 2 or 3 below.
        if  (dimension <= 0)
        {
            dimension       = 0;
            arg_dim         = 1;
        }
        int      n       = 0;
        if  (center != null)
        {
            ops_arg[ n ]    =  center;
            ops_t[   n++ ]  =  'p';
        }

        for  (int i = 0;  i < operations.length();  ++i)
        {
            if  (    (operations.charAt(   i ) == 't')
                  || (operations.charAt(   i ) == 'r')
                  || (operations.charAt(   i ) == 's')
                  || (operations.charAt(   i ) == 'p')
            )
            {
                //--- initialize
                ops_t[    n ] =  operations.charAt( i );
                String   arg_str = operations.substring( i + 1 );
                int      k       = 0;

                //--- extract argument
                while
                ((
                       (k   == arg_str.length())
                    || (arg_str.charAt( k ) == 't')
                    || (arg_str.charAt( k ) == 'r')
                    || (arg_str.charAt( k ) == 's')
                    || (arg_str.charAt( k ) == 'p')
                 ) == false)  ++k;
                i     += k;
                String arg_list = arg_str.substring( 0, k );
                String arg_str_ =  arg_list.trim();

                //--- isolate parameter values, extract degree mark, if any
                if  (    (Character.isDigit( arg_str_.charAt(  0 ) ) == false)
                      && (        arg_str_.charAt(  0 ) != '-')
                      && (        arg_str_.charAt(  0 ) != '.')
                )
                {
                    arg_str_ =  arg_str_.substring( 1 ).trim();
                }

                //--- parse argument list
                ops_arg[ n ] =  xInputArgs.parseNvariables( arg_str_ );
                if  (arg_dim > 0)
                {
                    dimension =  (ops_arg[ n ].length > dimension  ?  ops_arg[ n ].length  :dimension);
                }

                //--- prepare next brackets
                ++n;
            }
        }

        if  (dimension < 2)  dimension = 2;
        if  (dimension > 3)  dimension = 3;

        //--- zero padding of operation parameters
        for  (int i = 0;  i < nops;  ++i)
        {
            // Each argument list is cut or zero-padded to the dimension, so "t10" in 3D becomes
            // (10, 0, 0).
            double[]  t =  new double[ dimension ];

            int len = dimension < ops_arg[ i ].length
                    ? dimension : ops_arg[ i ].length;

            System.arraycopy( ops_arg[ i ], 0, t, 0, len );
            ops_arg[ i ] =  t;
        }

        //--- print operations list
        if  (verbose)
        {
            if  (nops > 0)  System.out.println();
            for  (int i = 0;  i < nops;  ++i)
            {
                //--- print command
                switch  (ops_t[ i ])
                {
                    case 'p':         System.out.print( "center:     " );     break;
                    case 'r':         System.out.print( "rotate:    "  );     break;
                    case 's':         System.out.print( "scale:     " );     break;
                    case 't':         System.out.print( "translate: " );     break;
                }

                //--- print parameters
                for  (int k = 0;  k < ops_arg[ i ].length;  ++k)
                {
                    System.out.print( "  " + ops_arg[ i ][ k ] );
                }
                System.out.println();
            }
            if  (nops > 0)  System.out.println();
        }

        //--- use direction as sign
        int      sign_lut[] =  new int[] { -1, 1 };
        // backward0_forward1 false gives sign +1 (forward matrices), true gives -1 (inverse
        // matrices with the operation order reversed below).
        int      sign       =  sign_lut[ (backward0_forward1 == false  ?  1  :0) ];
        xMatrix  mat        =  new xMatrix( (dimension+1), (dimension+1), 1.0 );

        //--- init transition reference
        for  (int i = 0;  i < nops;  ++i)
        {
            //--- invert transition if necessary
            int      which;
            // For the inverse the operations are walked from last to first, since the inverse of a
            // product is the product of the inverses in reverse order.
            if  (backward0_forward1 == false)  which =  i;
            else                               which =  (nops-1)-i;

            //--- step_wise transformation
            switch  (ops_t[ which ])
            {
                //--- apply new center values to transition reference
                case 'p':
                {
                    double[]  l =  ops_arg[  which ];
                    if  (dimension == 2)
                    {
                        // A centre change is always applied as a forward translation by the
                        // difference to the previous centre pt, whatever the direction; pt starts
                        // at the given centre, or at the origin without one.
                        mat = mat.mul( new xMatrix( 1.0, 1.0, 0.0, l[ 0 ] -  pt[ 0 ], l[ 1 ] -  pt[ 1 ],                          1 ) );
                    }
                    else
                    {
                        mat = mat.mul( new xMatrix( 1.0, 1.0, 1.0, 0.0,              0.0,              0.0,              l[ 0 ] -  pt[ 0 ], l[ 1 ] -  pt[ 1 ], l[ 2 ] -  pt[ 2 ], 1 ) );
                    }

                    // pt takes the new centre only after the matrix is built, because the
                    // difference above needs the old value.
                    for  (int j = 0;  j < l.length;  ++j)
                    {
                        pt[ j ] =  l[ j ];
                    }
                    break;
                }

                //--- apply rotation to transition reference
                case 'r':
                {
                    double[]  l =  ops_arg[ which ];

                    //--- create matrices
                    if  (dimension == 2)
                    {
                        // Angles are given in degrees and converted to radians here, so 30 becomes
                        // about 0.5236.
                        mat = mat.mul( new xMatrix( 1.0, 1.0, l[ 0 ] * Math.PI/180.0, 0.0,              0.0,               sign ) );
                    }
                    else
                    {
                        mat = mat.mul( new xMatrix( 1.0, 1.0, 1.0,   l[ 0 ] * Math.PI/180.0,  l[ 1 ] * Math.PI/180.0,  l[ 2 ] * Math.PI/180.0,  0.0,    0.0,        0.0,       sign ) );
                    }
                    break;
                }

                //--- apply scaling to transition reference
                case 's':
                {
                    double[]  l =  ops_arg[ which ];
                    if  (dimension == 2)
                    {
                        // Scaling passes reciprocal factors, so an 's' value of 0.5 gives a matrix
                        // factor of 2; a zero factor gives an infinite entry.
                        mat = mat.mul( new xMatrix( 1.0/l[ 0 ], 1.0/l[ 1 ],                              0.0,      0.0,               0.0,               sign ) );
                    }
                    else
                    {
                        mat = mat.mul( new xMatrix( 1.0/l[ 0 ], 1.0/l[ 1 ],  1.0/l[ 2 ],   0.0,     0.0,               0.0,             0.0, 0.0,     0.0,         sign ) );
                    }
                    break;
                }

                //--- apply translation to transition reference
                case 't':
                {
                    double[]  l =  ops_arg[ which ];
                    //--- add translation to existing translation
                    if  (dimension == 2)
                    {
                        mat = mat.mul( new xMatrix( 1.0, 1.0, 0.0, l[ 0 ], l[ 1 ],  sign ) );
                    }
                    else
                    {
                        mat = mat.mul( new xMatrix( 1.0, 1.0, 1.0, 0.0,    0.0,     0.0,   l[ 0 ], l[ 1 ], l[ 2 ],     sign ) );
                    }
                    break;
                }
            }
        }

        //--- restore center value
        xMatrix  mat_rst   =  mat;
        // At the end the matrix is translated back from the last centre pt to the starting centre,
        // or to the origin when no centre was given.
        if  (center != null)
        {
            if  (dimension == 2)
            {
                mat_rst = mat.mul( new xMatrix( 1.0, 1.0, 0.0, center[ 0 ] -  pt[ 0 ], center[ 1 ] -  pt[ 1 ], 1 ) );
            }
            else
            {
                mat_rst = mat.mul( new xMatrix( 1.0, 1.0, 1.0, 0.0,            0.0,            0.0,            center[ 0 ] -  pt[ 0 ], center[ 1 ] -  pt[ 1 ], center[ 2 ] -  pt[ 2 ], 1 ) );
            }
        }
        else
        {
            if  (dimension == 2)
            {
                mat_rst = mat.mul( new xMatrix( 1.0, 1.0, 0.0, -pt[ 0 ], -pt[ 1 ], 1 ) );
            }
            else
            {
                mat_rst = mat.mul( new xMatrix( 1.0, 1.0, 1.0, 0.0,       0.0,       0.0,       -pt[ 0 ], -pt[ 1 ], -pt[ 2 ], 1 ) );
            }
        }

        //--- return
        return  mat_rst;
    }
}


//############################## class end ###############################
