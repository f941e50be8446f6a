/*
 * Tests which points of one or more point files lie outside a solid built from a gamut file, and
 * writes those outside points to a new file for each input. readGamut, called once with hull set,
 * passes the gamut points to CHull3D and fills the shared minp, maxp and hullp fields. Later calls
 * with hull cleared replace only indi, pnts and totAnzPnts. checkPoints then runs isInPoly on each
 * loaded point, testing it against tetrahedra fanned around the ring of hull points, so the gamut
 * must be read before any checkPoints call.
 */
import java.io.File;
import java.io.IOException;

import javax.vecmath.Point3d;

import xjava.file.xFile;
import xjava.geometry.xTetraeder;
import xjava.geometry.xVect;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xIsoTC3
{  private static final boolean DEBUG=true;
   private CHull3D ch;

   /**
    * Gamut points with the smallest and largest first coordinate; every tetrahedron built in
    * isInPoly has minp as a corner.
    */
   private Point3d minp, maxp;
   private int totHullPnts = 0;
   /**
    * The remaining gamut points in file order, the ring that isInPoly walks in alternating groups
    * of three and two.
    */
   private Point3d[] hullp;

   private int totAnzPnts = 0;
   /**
    * Index from column 0 and point from columns 1 to 3 of each accepted line of the current point
    * file; both are replaced on every checkPoints call.
    */
   private int[] indi;
   private Point3d[] pnts;

   public static void main(String[] args) throws IOException
   {  xIsoTC3 tc;
      String gamutFile, socsPath;

      tc= new xIsoTC3();

      gamutFile= "GamutMax4Daten42Eck.txt";
      socsPath = "SOCS";

      tc.readGamut( gamutFile, true );
      tc.ch.ConstructHull();

      System.out.println( "test points..." );

      // A path that is not a regular file is treated as a directory, and every file the filter
      // lists there is checked in turn.
      File f= new File( socsPath );
      if( !f.isFile() )
      {  xMatfileFilter filter;
         String[] socs;

         filter= new xMatfileFilter();
         socs= xUtil.listFiles( socsPath, filter );

         for( int i=0; i<socs.length; i++ )
         {  System.out.println( socs[ i ] );
            tc.checkPoints( socs[ i ] );
         }
      }
      else tc.checkPoints( socsPath );

      System.out.println( "...finished" );
   }

   public void checkPoints( String fileName )
   {  String output, line;
      int slash, bslash;
      double[] xyz= new double[ 3 ];
      xFile f; boolean r;
      xParam param;
      char amTest;

      f= new xFile();

      // Reloads indi and pnts from this file; the hull state set up in main stays as it is.
      this.readGamut( fileName, false );

      // Output goes beside the input, with "x" put before the name after the last slash or
      // backslash: "SOCS/a.txt" gives "SOCS/xa.txt", and a bare "a.txt" gives "xa.txt".
      output= fileName;
      slash=  output.lastIndexOf( '/' );
      bslash= output.lastIndexOf( '\\' );
      slash =  (slash>bslash? slash: bslash);
      if( slash>=0 ) output= output.substring( 0, slash+1 ) + "x" + output.substring( slash+1 );
      else
         output= "x" + output.substring( slash+1 );

      r= f.open( "W", output );
      if( !r )
      {  System.out.println( "can't create file " + output );
         return;
      }

      for( int i=0; i<totAnzPnts; i++ )
      {  pnts[ i ].get( xyz );
         amTest= this.isInPoly( xyz[ 0 ],xyz[ 1 ],xyz[ 2 ] );

         param= new xParam().put( indi[ i ] ).
                             put( xyz[ 0 ] ).put( xyz[ 1 ] ).put( xyz[ 2 ] );
         line= xFormat.sprintf( "%3d,\t%7.2f,\t%7.2f,\t%7.2f", param );

         // Only points reported as outside ('o') are written, each as its index and three
         // coordinates.
         if( amTest=='o' ) f.write( line );
      }

      f.close();
   }

   public xIsoTC3()
   {
      try
      {  ch= new CHull3D();
      }
      catch( Exception e )
      {  System.out.println( e );
         System.exit( 0 );
      }
   }

   /**
    * Splits each line at the earliest tab, space or comma. A token that is not a number is
    * dropped, and the next number takes its slot. The text left after the last separator is the
    * final value, and if it is not a number the whole line is skipped and not counted. Example:
    * "7, 10.5\t-2 30" gives data 7, 10.5, -2, 30, so index 7 and point (10.5, -2, 30).
    */
   private void readGamut( String fileName, boolean hull )
   {  double minx, maxx;
      double[] p, data;
      int pos, pos0, pos1, pos2, i, anzP;
      String line, s, s0;
      xFile f; boolean r;

      // Only first coordinates below 100 can lower minx and only ones above 0 can raise maxx; the
      // split into minp, maxp and ring below matches against these values.
      minx= 100;
      maxx= 0;
      p= null;

      data= new double[ 16 ];

      f= new xFile();
      r= f.open( "R", fileName );
      if( !r )
      {  System.out.println( "file " + fileName + " not found" );
         return;
      }

      // Arrays get f.length() slots, but i counts only lines that parse, and the totals are reset
      // to i after reading.
      if( hull )
      {  totHullPnts= f.length();
         p= new double[ 3*totHullPnts ];
      }
      else
      {  totAnzPnts= f.length();
         indi= new int[ totAnzPnts ];
         pnts= new Point3d[ totAnzPnts ];
      }

      i= 0;
      while( (line=f.read())!=null )
      {  pos= 0;
         s= line.trim();
         while( true )
         {  pos0=    s.indexOf( '\t' );
            pos1=    s.indexOf( ' ' );
            pos2=    s.indexOf( ',' );
            if( (pos2<=0)&&(pos0<=0)&&(pos1<=0) ) break;

            pos1= s.indexOf( ' ' );
            if( (pos1>0) && ((pos0<0)||(pos1<pos0)) ) pos0=pos1;
            pos2= s.indexOf( ',' );
            if( (pos2>0) && ((pos0<0)||(pos2<pos0)) ) pos0=pos2;

            s0=  s.substring( 0, pos0 );
            s=   s.substring( pos0+1 ).trim();

            try
            {  data[ pos++ ]= (Double.valueOf( s0 )).doubleValue();
            }
            catch( NumberFormatException e )
            {  pos--;
            }
         }
         try
         {  data[ pos ]= (Double.valueOf( s )).doubleValue();

            if( hull )
            {  ch.AddVertex( (int)data[1], (int)data[2], (int)data[3] );

               if( data[1]<minx ) minx= data[1];
               if( data[1]>maxx ) maxx= data[1];

               p[ 3*i+0 ]= data[ 1 ];
               p[ 3*i+1 ]= data[ 2 ];
               p[ 3*i+2 ]= data[ 3 ];
            }
            else
            {  indi[ i ]= (int)data[ 0 ];
               pnts[ i ]= new Point3d( data[ 1 ], data[ 2 ], data[ 3 ] );
            }

            i++;
         }
         catch( NumberFormatException fe )
         {
         }
      }

      f.close();

      if( hull )
      {  // the points with minimal and maximal first coordinate are kept apart from the hull ring,
         // which keeps all others; with 42 lines and one point at each end it keeps 40 points.
         totHullPnts= i-2;
         anzP= i;
         i=0;
         hullp= new Point3d[ totHullPnts ];
         for( int k=0; k<anzP; k++ )
         {  if( p[ 3*k+0 ]==minx )
               minp= new Point3d( p[ 3*k+0 ],p[ 3*k+1 ],p[ 3*k+2 ] );
            else
            if( p[ 3*k+0 ]==maxx )
               maxp= new Point3d( p[ 3*k+0 ],p[ 3*k+1 ],p[ 3*k+2 ] );
            else
               hullp[ i++ ]= new Point3d( p[ 3*k+0 ],p[ 3*k+1 ],p[ 3*k+2 ] );
         }
         totHullPnts= i;
      }
      else
      {  totAnzPnts= i;
      }
   }

   /**
    * Returns 'i' if the point lies in any tetrahedron, else prints it and returns 'o'. Each step
    * pairs a group of three ring points (v0 to v2) with the neighbouring group of two (v3, v4) and
    * builds four tetrahedra from minp; only t0 also uses maxp. With 40 ring points i runs 0, 3, 5,
    * 8 and so on up to 38. At i=0 it pairs 0–2 with 3–4, at i=3 it pairs 5–7 with 3–4, and at i=38
    * kk wraps to 0, pairing 0–2 with 38–39.
    */
   private char isInPoly( double x, double y, double z )
   {  int i, k, kk;
      double[] minv, maxv, v0, v1, v2, v3, v4;
      xTetraeder t0,t1,t2,t3;
      char result;
      boolean inside;
      int pInc= 3;

      inside= false;
      minv= new double[ 3 ];
      maxv= new double[ 3 ];
      v0=   new double[ 3 ];
      v1=   new double[ 3 ];
      v2=   new double[ 3 ];
      v3=   new double[ 3 ];
      v4=   new double[ 3 ];

      minp.get( minv );
      maxp.get( maxv );
      // hull points alternate in groups of 3 and 2; each pair of groups spans four tetrahedra
      pInc= (pInc==3?2:3);
      // Only kk wraps; i+1, i+2, kk+1 and kk+2 are used unreduced, so the ring length must keep
      // them in range, as a multiple of five such as 40 does.
      for( i=0; i<totHullPnts; i+=pInc )
      {  pInc= (pInc==3?2:3);
         kk= (i+pInc)%totHullPnts;

         if( pInc==3 )
         {  for( k=0; k<3; k++ )
               switch( k )
               {  case 0: hullp[ i+0 ].get( v0 ); break;
                  case 1: hullp[ i+1 ].get( v1 ); break;
                  case 2: hullp[ i+2 ].get( v2 ); break;
               }
            for( k=0; k<2; k++ )
               switch( k )
               {  case 0: hullp[ kk+0 ].get( v3 ); break;
                  case 1: hullp[ kk+1 ].get( v4 ); break;
               }
         }
         else
         {  for( k=0; k<3; k++ )
               switch( k )
               {  case 0: hullp[ kk+0 ].get( v0 ); break;
                  case 1: hullp[ kk+1 ].get( v1 ); break;
                  case 2: hullp[ kk+2 ].get( v2 ); break;
               }
            for( k=0; k<2; k++ )
               switch( k )
               {  case 0: hullp[ i+0 ].get( v3 ); break;
                  case 1: hullp[ i+1 ].get( v4 ); break;
               }
         }

         t0= new xTetraeder( new xVect( minv[0], minv[1], minv[2] ),
                             new xVect( maxv[0], maxv[1], maxv[2] ),
                             new xVect( v0[0], v0[1], v0[2] ),
                             new xVect( v3[0], v3[1], v3[2] ) );
         t1= new xTetraeder( new xVect( minv[0], minv[1], minv[2] ),
                             new xVect( v0[0], v0[1], v0[2] ),
                             new xVect( v3[0], v3[1], v3[2] ),
                             new xVect( v1[0], v1[1], v1[2] ) );
         t2= new xTetraeder( new xVect( minv[0], minv[1], minv[2] ),
                             new xVect( v1[0], v1[1], v1[2] ),
                             new xVect( v3[0], v3[1], v3[2] ),
                             new xVect( v4[0], v4[1], v4[2] ) );
         t3= new xTetraeder( new xVect( minv[0], minv[1], minv[2] ),
                             new xVect( v1[0], v1[1], v1[2] ),
                             new xVect( v4[0], v4[1], v4[2] ),
                             new xVect( v2[0], v2[1], v2[2] ) );

         // Once inside is true, short-circuiting skips the remaining tetrahedron tests for this
         // and every later step.
         inside= inside ||
                 t0.xisInside( new xVect(x,y,z) ) ||
                 t1.xisInside( new xVect(x,y,z) ) ||
                 t2.xisInside( new xVect(x,y,z) ) ||
                 t3.xisInside( new xVect(x,y,z) );
      }

      if( !inside )
         System.out.println( "outside: " + x + ", " + y + ", " + z );

      if( inside==true ) result= 'i';
      else
         result= 'o';

      return result;
   }
}
