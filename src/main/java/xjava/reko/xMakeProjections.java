/*
 * Builds a sinogram from one image file and writes it as a 16-bit image. main parses the options,
 * reads the image, optionally pads and offsets it, then calls projekt, which masks the image to
 * its inscribed circle and asks projekt1 for one row per angle. projekt1 turns each detector
 * column into a rotated line segment and sums pixel values along it through projsum. projsum gets
 * segment lengths and pixel cells from projgewichte, which takes the line's crossings with the
 * integer grid from schnittnetz; schnittnetz computes each crossing with schnittgerade.
 */
package xjava.reko;

import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

/**
* <p><b>Usage:</b> <i>java xjava.reko.xMakeProjections -i  &lt;string&gt; -o  &lt;string&gt; -p  &lt;string&gt; -n  &lt;int&gt; -s  &lt;double&gt; -m -a  &lt;double&gt; -f  &lt;double&gt; -t  &lt;double double&gt; -l -d -v</i><br><br>
* <b>-i</b> specifies the path to the original image.<br>
* <b>-o</b> specifies the path to the directory for the projections.<br>
* <b>-p</b> specifies the preamble for new image.  (Default: <i>'x'</i>)<br>
* <b>-n</b> specifies the number of projections.  (Default: <i>257</i>)<br>
* <b>-s</b> specifies the angle offset in degrees.  (Default: <i>0.</i>)<br>
* <b>-m</b> specifies angles to proceed backwards.<br>
* <b>-a</b> specifies the range of angles.  (Default: <i>180.</i>)<br>
* <b>-f</b> specifies the factor for multiplication of projection values.  (Default: <i>1.</i>)<br>
* <b>-t</b> specifies the shift in x and y prior to projection.  (Default: <i>0.,0.</i>)<br>
* <b>-l</b> specifies whether the last projection is turned by 'angleRange'.<br>
* <b>-d</b> specifies display operation mode.<br>
* <b>-v</b> specifies verbose operation mode.<br></i>
*/

public class xMakeProjections{

  public final static boolean DEBUG = false;


  public static void main(String argv[]){

    String   inputimage     = null;
    String   outputdirectory= null;
    String   preamble       = "x";
    int      npro           = 257;
    double   offset         =  0.;
    boolean  reverse        = false;
    double   range          = 180.;
    double   factor         = 1.;
    double[] shift          = {0.,0.};
    boolean  lastprojection = true;
    boolean  display        = false;
    boolean  verbose        = false;



    // With no arguments the single flag -u is passed instead, so xArgs is handed only that flag.
    if(argv.length==0){argv=new String[]{"-u"};}
    Object[] arguments = xArgs.getArgs(argv,"xjava.reko.xMakeProjections","Calculate projection set (i.e. sinogram) from an image.  The projection values are calculated by placing rays at different angles through the original image and by carefully accumulating the geometrically weighted amounts of the attenuations of each traversed pixel.",new xArgs()
      .put("-i  <inImage>"    ,'s',"Input image.  (Default: "+inputimage+")")
      .put("-o  <outPath>"    ,'s',"Output path for image.  Default: "+outputdirectory+")")
      .put("-p  <preamble>"   ,'s',"Preamble for new image.  (Default: "+preamble+")")
      .put("-n  <npro>"       ,'i',"Number of projections.  (Default: "+npro+")")
      .put("-s  <off>"        ,'d',"Angle offset in degrees.  (Default: "+offset+")")
      .put("-m"               ,'b',"Proceed angles backwards?  (Default: '"+reverse+"')")
      .put("-a  <angleRange>" ,'d',"Range of angles.  (Default: "+range+")")
      .put("-f  <fkt>"        ,'d',"Factor for multiplication of projection values.  (Default: "+factor+")")
      .put("-t  <shiftx shifty>",'d',"Shift in x and y prior to projection.  (Default: "+shift[0]+", "+shift[1]+")",2)
      .put("-l"               ,'b',"Last projection is turned by 'angleRange'?  (Default: '"+lastprojection+"')")
      .put("-d"               ,'b',"Display images?  (Default: '"+display+"')")
      .put("-v"               ,'b',"Verbose?  (Default: '"+verbose+"')")
    );
    // The arguments come back in the order the options were put, so index must advance in exactly
    // that sequence. Flags of type 'b' toggle their default rather than set it; for example -l
    // turns lastprojection from true to false.
    int index = 0;
    if(arguments[index++]!=null){inputimage = ((String)arguments[index-1]).replace('\\','/');}
      // Without an input image there is nothing to project, so the program exits with status 0.
      if(inputimage==null){System.exit(0);}
    if(arguments[index++]!=null){outputdirectory = ((String)arguments[index-1]).replace('\\','/');}
    if(arguments[index++]!=null){preamble = (String)arguments[index-1];}
    if(arguments[index++]!=null){npro = ((Integer)arguments[index-1]).intValue();}
    if(arguments[index++]!=null){offset = ((Double)arguments[index-1]).doubleValue();}
    if(arguments[index++]!=null){reverse= !reverse;}
    if(arguments[index++]!=null){range = ((Double)arguments[index-1]).doubleValue();}
    if(arguments[index++]!=null){factor = ((Double)arguments[index-1]).doubleValue();}
    if(arguments[index++]!=null){shift = ((double[])arguments[index-1]);}
    if(arguments[index++]!=null){lastprojection=!lastprojection;}
    if(arguments[index++]!=null){display = !display;}
    if(arguments[index++]!=null){verbose = !verbose;}

    if(verbose){System.out.println("read input image");}

      Object[] image_obj = xImageVolIO.readImaF(inputimage);
      int nx        = ((int[])image_obj[1])[0];
      int ny        = ((int[])image_obj[1])[1];
      int nxver     = ((int[])image_obj[2])[0];
      int nyver     = ((int[])image_obj[2])[1];
      float[]image  = (float[])image_obj[0];
      if(display){xDisplay.DispIma(nx,ny,image,"original image",false,2);}

    // Padding is done only for a nonzero shift; otherwise the image keeps its original size.
    if(shift[0]!=0.||shift[1]!=0.){
      // replace background pixels (value of the first pixel) by the mean of the remaining pixels
      double dty1 = image[0]; double dty4 = 0.; int dty5 = 0;
      for(int i=0;i<image.length;i++){
        if(image[i]!=dty1){
          dty4 += image[i];
          dty5 += 1;
        }
      }
      double dty3 = dty4 / dty5;
      for(int i=0;i<image.length;i++){
        if(image[i]==dty1){
          image[i] = (float)dty3;
        }
      }

      // The padding width is the rounded-up absolute shift, while the placement offset uses only
      // negative shifts, rounded. For shift (-2.4, 1.0): sx=3, sy=1, sx1=2, sy1=0.
      int sx = (int)Math.ceil(Math.abs(shift[0]));
      int sy = (int)Math.ceil(Math.abs(shift[1]));
      int sx1 = (shift[0]<0.) ? (int)Math.round(Math.abs(shift[0])) : 0;
      int sy1 = (shift[1]<0.) ? (int)Math.round(Math.abs(shift[1])) : 0;
      // Both dimensions grow by the larger of sx and sy, so a square input stays square, as
      // projekt requires.
      int sx2 = nx + ((sx>sy) ? sx : sy);
      int sy2 = ny + ((sx>sy) ? sx : sy);

      // The padded area is filled with the same mean that replaced the background pixels.
      double[] imagea = new double[sx2*sy2];
      java.util.Arrays.fill(imagea, dty3);
      int i2 = 0;
      for(int j=0;j<ny;j++){
        for(int i=0;i<nx;i++){
          imagea[(i+sx1)+(j+sy1)*sx2] = image[i2++];
        }
      }
      nx = sx2;
      ny = sy2;

      image = new float[imagea.length];
      for(int i=0;i<image.length;i++){image[i] = (float)imagea[i];}

      if(display){xDisplay.DispIma(nx,ny,image,"translated image",false,2);}
    }


    if(verbose){System.out.println("make projections");}

      // Each projection gets one column range: start 0 (the default of a new int array) and end at
      // the smaller image side.
      int[][] xanf = new int[npro][1];
      int[][] yanf = new int[npro][1];
      int n1 = (nx<ny) ? nx : ny;
      for(int i=0;i<xanf.length;i++){yanf[i][0]=n1;}

      float[] nproj = projekt(nx,ny,image,npro,xanf,yanf,offset,reverse,range,lastprojection,verbose);
      // projekt returns null for a non-square image; the message is printed and nothing is
      // written.
      if(nproj==null){System.out.println("only square images can be projected");return;}

      // The output width is the larger side, which equals the projection width because projekt
      // only proceeds when nx equals ny.
      n1 = (nx>ny) ? nx : ny;

      if(outputdirectory!=null){
        String filename = inputimage;
        // The output name is the directory, the preamble and the input's base name; input
        // "a/b/img.tif" with preamble "x" gives "<outPath>/ximg.tif".
        if(filename.indexOf('/')>=0){filename=filename.substring(filename.lastIndexOf('/')+1);}
        filename = outputdirectory+"/"+preamble+filename;
        if(verbose){System.out.println("write projection file to "+filename);}
        int[] minmax = writeProjs(n1,npro,nproj,filename,factor);
        if(verbose){System.out.println("minimum: "+minmax[0]+", maximum: "+minmax[1]);}
      }
      if(display){xDisplay.DispIma(n1,npro,nproj,"projections",true,2);}

  }



  /**
  * Takes projections, scales and rounds them and writes them as a single 16 bit image file to a given location.
  * @return Minimum and maximum of the written values.
  */

  public static int[] writeProjs(int nx, int ny, float[] f, String filename, double factor){
    // The values are multiplied by factor and rounded to the nearest int, so 12.6 with factor 10
    // becomes 126.
    int[] nphot = new int[nx*ny];
    for(int i=0;i<nphot.length;i++){nphot[i] = (int)Math.round(f[i]*factor);}
    // The minimum and maximum are computed only for the caller's report; they are not used to clip
    // the values written.
    int minphot = nphot[0]; int maxphot = nphot[0];
    for(int i=0;i<nphot.length;i++){
      if(nphot[i]<minphot){minphot=nphot[i];}
      if(nphot[i]>maxphot){maxphot=nphot[i];}
    }
    xImageVolIO.writeIma16(filename,nphot,nx,ny);
    return new int[]{minphot,maxphot};
  }



  public static float[] projekt(int nx, int ny, float[] image, int npro, int[][] xanf, int[][] yanf, boolean last, boolean verbose){
    return projekt(nx,ny,image,npro,xanf,yanf,0.,false,180.,last,verbose);
  }



  public static float[] projekt(int nx, int ny, float[] image, int npro, int[][] xanf, int[][] yanf, double offset, boolean reverse, double range, boolean last, boolean verbose){

    float[] nproj = null;

      int nd = nx > ny ? nx : ny;
      // The mask is applied to a clone, so the caller's image array is left unchanged.
      float[] bild = image.clone();
      // zero all pixels outside the circle inscribed in the image
      double rc = Math.pow((double)nd / 2., 2.0);
      int ind = 0;
      for(int jc = 0; jc < ny; ++jc)
        for (int jd = 0; jd < nx; ++jd) {
          // The circle is centred at (nx/2, ny/2) with radius nd/2, compared as squared distances.
          if (!(Math.pow(jd - (double)nx/2.0,2.0) + Math.pow(jc - (double)ny/2.0,2.0) <= rc))
            bild[ind] = 0.0F;
          ++ind;
        }

      int n = nx;
      // The mask runs before this check, but a non-square image still gets null and no
      // projections.
      if ((nx != ny))
        return null;
      nproj = new float[n*npro];

      double angle1 = range * Math.PI / 180.0;
      // If the last projection should reach the full range, the range is divided into npro-1
      // steps, otherwise npro. For range 180 and npro 257 this gives 0.703125 degrees per step
      // with last, and about 0.7004 degrees without.
      if(last){angle1/=npro-1;} else {angle1/=npro;}
      if(reverse){angle1=-angle1;}

      for (int k = 0; k < npro; ++k) {
        // A tiny constant 1.0E-07 is added to every angle, and 1.5*pi (270 degrees) is added as
        // well. Projection k is offset by -k steps, or +k steps when reverse is set.
        double angle2 =  offset*Math.PI/180. + 1.0E-07 - k * angle1 + Math.PI*1.5D;

        if(verbose){System.out.println("Projection "+k+" at angle "+180.*angle2/Math.PI);}

        // Each result row has length n and is copied into row k of the npro-by-n sinogram.
        float[] projv = projekt1(xanf[k], yanf[k], angle2, npro, n, n, bild);
        System.arraycopy(projv, 0, nproj, k*n, n);
      }
      return nproj;
  }



  public static float[] projekt1(int[] xanf, int[] yanf, double angle2, int npro, int nx, int ny, float[] image) {
    // Columns outside the range from xanf to yanf, or outside 0..nx-1, stay 0.
    float[] dproj = new float[nx > ny ? nx : ny];

    for (int jb = 0; jb < xanf.length; ++jb) {
      for (int ia = xanf[jb]; ia < yanf[jb] && 0<=ia && ia<nx; ++ia) {
        // vertical ray through column ia, rotated by angle2 around the image centre
        double xanf1 = ia+0.5D;
        double yanf1 = -0.5D;
        double xend1 = ia+0.5D;
        double yend1 = ny+0.5D;
        // The centre uses integer division nx/2 and ny/2, so for odd sizes it is rounded down to a
        // whole pixel.
        double xanf2 = Math.cos(angle2)*(xanf1-nx/2) - Math.sin(angle2)*(yanf1-ny/2) + nx/2;
        double yanf2 = Math.sin(angle2)*(xanf1-nx/2) + Math.cos(angle2)*(yanf1-ny/2) + ny/2;
        double xanf3 = xanf2;
        double yanf3 = yanf2;
        double xend2 = Math.cos(angle2)*(xend1-nx/2) - Math.sin(angle2)*(yend1-ny/2) + nx/2;
        double yend2 = Math.sin(angle2)*(xend1-nx/2) + Math.cos(angle2)*(yend1-ny/2) + ny/2;

        // The line sum is scaled by 2/pi and divided by the number of projections.
        dproj[ia] = (float)(2./Math.PI*projsum(new double[]{xanf3,yanf3},new double[]{xend2,yend2},nx,ny,image)/npro);
      }
    }
    return dproj;
  }



  public static double projsum(double[] p1, double[] p2, int nx, int ny, float[] image) {
    double proj = 0.0;

    // A null result means no segment inside the line passed the length test, so the sum stays 0.
    double[][] gew = projgewichte(p1,p2);

    if(gew!=null){
      double[] faktor = gew[0];
      double[] stellx = gew[1];
      double[] stelly = gew[2];

      for (int ia = 0; ia < faktor.length; ++ia) {
        // Segments whose cell lies outside the image contribute nothing; the rest add length times
        // pixel value.
        if ((0.0 <= stellx[ia]) && (stellx[ia] < nx) && (0.0 <= stelly[ia]) && (stelly[ia] < ny)) {
          // The pixels are read in row-major order, x plus y times nx.
          int ind = (int)stellx[ia] + (int)stelly[ia]*nx;
          proj += faktor[ia]*image[ind];
        }
      }
    }
    return proj;
  }



  public static double[][] projgewichte(double[] p1, double[] p2) {
    // The crossings come back ordered along the line in both coordinates, so consecutive pairs
    // bound one segment.
    double[][] netz = schnittnetz(p1,p2);

    double[] schnittx = netz[0];
    double[] schnitty = netz[1];

    int nu = schnittx.length;
    int nfak = 0;
    // The first pass only counts qualifying segments so the arrays can be sized exactly; the
    // second pass repeats the same test to fill them.
    for (int i = 0; i < nu-1; ++i) {
      double d = Math.sqrt(Math.pow(schnittx[i+1]-schnittx[i],2.0)+Math.pow(schnitty[i+1]-schnitty[i],2.0));
      if ((d>1.0E-7)&&(d<100.))
        ++nfak;
    }
    if(nfak==0){return (double[][])null;}

    double[] faktor = new double[nfak];
    double[] stellx = new double[nfak];
    double[] stelly = new double[nfak];
    nfak = 0;
    for (int i = 0; i < nu-1; ++i) {
      double d = Math.sqrt(Math.pow(schnittx[i+1]-schnittx[i],2.0)+Math.pow(schnitty[i+1]-schnitty[i],2.0));
      if ((d>1.0E-7) && (d<100.)) {
        faktor[nfak] = d;
        // The floor of a segment's midpoint picks the grid cell it lies in; the segment from (1,1)
        // to (2,1.5) gives cell (1,1) with length about 1.118.
        stellx[nfak] = Math.floor((schnittx[i+1]+schnittx[i])/2.0);
        stelly[nfak] = Math.floor((schnitty[i+1]+schnitty[i])/2.0);
        ++nfak;
      }
    }
    return new double[][]{faktor,stellx,stelly};
  }



  public static double[][] schnittnetz(double[] xp1, double[] xp2) {
    boolean yes = false;
    double[] px0  = {0., 0.};
    double[] pdx1 = {1., 0.};
    double[] py0  = {0., 0.};
    double[] pdy1 = {0., 1.};

    double[] sx1 = schnittgerade(xp1,xp2,px0,pdx1);
    if((sx1!=null)){yes=true;}
    double[] sy1  = schnittgerade(xp1,xp2,py0,pdy1);
    if((sy1!=null)){yes=true;}

    // The integer parts of the endpoints bound which grid lines x=i and y=i are intersected.
    int ix1 = (int)xp1[0];
    int ix2 = (int)xp2[0];
    int iy1 = (int)xp1[1];
    int iy2 = (int)xp2[1];
    boolean xplus  = true;
    boolean yplus  = true;
    // These swaps keep ix1 at most ix2 and iy1 at most iy2, while xplus and yplus remember the
    // segment's direction.
    if(xp2[0]<xp1[0]){xplus = false;ix1=(int)xp2[0];ix2 = (int)xp1[0];}
    if(xp2[1]<xp1[1]){yplus = false;iy1=(int)xp2[1];iy2 = (int)xp1[1];}

    // One slot is reserved per vertical and per horizontal grid line; slots with no crossing stay
    // 0.
    int nmax = (ix2-ix1+1)+(iy2-iy1+1);
    double[] sx = new double[nmax];
    double[] sy = new double[nmax];
    int n = 0;
    double[] dpx1 = {0., 0.};
    double[] dpx2 = {0., 1.};
    // The line through the two points is intersected with each vertical grid line x=i.
    for(int i=ix1;i<=ix2;i++){
      dpx1[0]=i;
      dpx2[0]=i;
      double[] sg = schnittgerade(xp1,xp2,dpx1,dpx2);
      if(sg!=null){
        sx[n] = sg[0];
        sy[n] = sg[1];
        n=n+1;
      }
    }
    double[] dpy1 = {0., 0.};
    double[] dpy2 = {1., 0.};
    // The line through the two points is intersected with each horizontal grid line y=i.
    for(int i=iy1;i<=iy2;i++){
      dpy1[1]=i;
      dpy2[1]=i;
      double[] sg = schnittgerade(xp1,xp2,dpy1,dpy2);
      if(sg!=null){
        sx[n] = sg[0];
        sy[n] = sg[1];
        n=n+1;
      }
    }

    double[] si1=null,si2=null;

    // x and y are sorted separately. Along a straight line each coordinate is monotonic, so
    // ordering both from the p2 end keeps each x paired with its y.
    Arrays.sort(sx);
    // After the ascending sort, a rising direction is reversed to descending, so both lists start
    // at the end nearer p2.
    if(xplus){
      si1 = new double[nmax];
      for(int i=0;i<nmax;i++){
        si1[i]=sx[nmax-1-i];
      }
    } else {
      si1 = sx;
    }

    Arrays.sort(sy);
    if(yplus){
      si2 = new double[nmax];
      for(int i=0;i<nmax;i++){
        si2[i]=sy[nmax-1-i];
      }
    } else {
      si2 = sy;
    }

    return new double[][]{si1,si2};
  }



  /**
   * Intersects the infinite line through xp1 and xp2 with the infinite line through xp3 and xp4 by
   * the determinant formula. For (0,0)-(2,2) and (1,0)-(1,1), nenner is -2, and both numerators
   * are -2, giving the point (1,1).
   */
  public static double[] schnittgerade(double[] xp1, double[] xp2, double[] xp3, double[] xp4) {
    double x1 = xp1[0];
    double y1 = xp1[1];
    double x2 = xp2[0];
    double y2 = xp2[1];
    double x3 = xp3[0];
    double y3 = xp3[1];
    double x4 = xp4[0];
    double y4 = xp4[1];

    double nenner = (y1*x3-y2*x3-x1*y3+x2*y3-y1*x4+y2*x4+x1*y4-x2*y4);
    // A zero denominator means the lines are parallel or the same, so there is no single point and
    // null is returned.
    if(nenner==0.){return (double[])null;}
    double a = (y1*x2*x3-x1*y2*x3-y1*x2*x4+x1*y2*x4-x1*y3*x4+x2*y3*x4+x1*x3*y4-x2*x3*y4)/nenner;
    double b = (y1*x2*y3-x1*y2*y3-(y1*y3*x4)+y2*y3*x4-(y1*x2*y4)+x1*y2*y4+y1*x3*y4-y2*x3*y4)/nenner;
    return new double[]{a,b};
  }

}
