package xjava.particle;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;

/**
 * <p>Description: Creates stack of images containing spheres or truncated
 *    spheres.  Number of spheres and minimal / maximal rad can be predefined.
 *    Sphere equivalent rads of the created spheres are always printed out.
 *    Therefor the size of border particles is duplicated at each border
 *    plane. </p>
 *
 */

public class xKugeln
{

  /**
   * main
   *
   * @param args  command line options
   */

  public static void main
  (
    String []  args
  )
  {
    // set default values
    String  filePrefix    = "Spheres_";
    String  outputDir     = null;
    boolean colorImages   = false;
    long    seed          = (new Date()).getTime();
    int     anzBallen     = 0;
    int     anzFibres     = 0;
    boolean ballsKeepApart= false;
    double[] minMaxRad    = new double[] {1, 10};
    double  radFibre      = 0;
    double[] cubeFibre    = null;
    int     fibreLength   = 0;
    int     allowBorderParticles = 0;
    int[]   valsVall      = null;
    int[]   mxmymz        = new int[] {128, 128, 32};
    double[] dxdydz       = new double[] {1, 1, 1};
    boolean display       = false;
    boolean verbose       = false;

    // read command line arguments
    Object[] options = xArgs.getArgs
    (
      args, "xjava.particle.xKugeln",
      "Creates a stack of images containing spheres or truncated spheres.  " +
      "The number of spheres and the minimal / maximal sphere radii can be " +
      "predefined.  The sphere equivalent radii of the created spheres are " +
      "always printed out.  Therefor, the size of border particles is " +
      "duplicated at each border plane.\n" +
      "Example call:\n'java xjava.particle.xKugeln -n 100 -r 2 20 -k -c'\n" +
      "creates an image volume containing 100 coloured nonoverlapping " +
      "spheres with radii in the range of [2, 20].",
      // command line arguments: description, type, default values
      new xArgs()
      .put("-f  <filePrefix>", 's', "Prefix to image files (Default: " + filePrefix + ")")
      .put("-o  <outputDir>",  's', "Directory for image output (Default: " + outputDir + ")")
      .put("-c",               'b', "Color images for output?  (Default: " + colorImages + ")")
      .put("-s  <seed>",       'i', "Seed for random numbers.  (Default: " + seed + ")")
      .put("-n  <num>",        'i', "Number of spheres (Default: " + anzBallen + ")")
      .put("-p  <num>",        'i', "Number of fibres (Default: " + anzFibres + ")")
      .put("-k",               'b', "Place spheres such that they are not overlapping each other?  (Default: " + ballsKeepApart + ")")
      .put("-r  <minRad maxRad>",'d', "Minimal and maximal radius of spheres (Default: " + minMaxRad[0] + " " + minMaxRad[1] + ")", 2)
      .put("-t  <rad>",        'd', "Radius of fibres (if any).  (Default: " + radFibre + ")")
      .put("-a  <width heigth>",'d', "Width and height of fibres (if any) instead of radius.  (Default: " + cubeFibre + ")", 0)
      .put("-l  <rad>",        'i', "Length of fibres (if any).  (Default: " + fibreLength + ")")
      .put("-b  [<allow>]",    'i', "Allow particles to overlap cubic volume boundaries? 0: no, 1: yes, but adjust sphere sizes accordingly, 2: yes, don't adjust anything, (Default: " + allowBorderParticles + ")", 0)
      .put("-w  <valSphere valFibre>", 'i', "Image values for spheres and fibres (if not defined, image values are labels to object number).  (Default: " + valsVall + ")", 0)
      .put("-m  <mx my mz>",   'i', "Volume size in number of voxels in x, y, z (Default: " + mxmymz[0] + " " + mxmymz[1] + " " + mxmymz[2] + ")", 3)
      .put("-d  <dx dy dz>",   'd', "Voxel size in x, y, z (Default: " + dxdydz[0] + " " + dxdydz[1] + " " + dxdydz[2] + ")", 3)
      .put("-j",               'b', "Display images?  (Default: '" + display + "')")
      .put("-v",               'b', "Verbose?  (Default: '" + verbose + "')")
    );

    // extract command line arguments
    int cnt = 0;
    if (options[cnt++] != null)
      filePrefix = (String )options[cnt-1];
    if (options[cnt++] != null)
      outputDir = ((String )options[cnt-1]).replace('\\', '/');
    if (options[cnt++] != null)
      colorImages = !colorImages;
    // Backslashes are turned to slashes and a trailing slash is added so file names can be
    // appended directly.
    if (outputDir != null && !outputDir.endsWith("/"))
      outputDir += "/";
    if (options[cnt++] != null)
      seed = ((Integer)options[cnt-1]).intValue();
    if (options[cnt++] != null)
      anzBallen = ((Integer)options[cnt-1]).intValue();
    if (options[cnt++] != null)
      anzFibres = ((Integer)options[cnt-1]).intValue();
    if (options[cnt++] != null)
      ballsKeepApart = !ballsKeepApart;
    if (options[cnt++] != null)
      minMaxRad = (double[] )options[cnt-1];
    if (options[cnt++] != null)
      radFibre = ((Double)options[cnt-1]).doubleValue();
    if (options[cnt++] != null)
    {
      cubeFibre = new double[2];
      double[] sizes = (double[])options[cnt-1];
      if (sizes.length > 0)
        cubeFibre[0] = cubeFibre[1] = sizes[0];
      if (sizes.length > 1)
        cubeFibre[1] = sizes[1];

    }
    if (options[cnt++] != null)
      fibreLength = ((Integer)options[cnt-1]).intValue();
    double minRad = minMaxRad[0];
    double maxRad = minMaxRad[1];
    if (options[cnt++] != null)
    {
      allowBorderParticles = 1;
      try
      {
        // A bare -b gives 1; a given number replaces it, and a missing or unreadable value leaves
        // 1.
        allowBorderParticles = ((int[])options[cnt-1])[0];
      }
      catch (Exception exc) {}
    }
    if (options[cnt++] != null)
      valsVall = (int[] )options[cnt-1];
    int valBall = 127;
    int valFibre = 255;
    if (colorImages)
    {
      valBall  = 0xff65ff00;
      valFibre = 0xff6b0000;
    }
    if (valsVall != null)
    {
      if (valsVall.length > 0)
        valFibre = valBall = valsVall[0];
      if (valsVall.length > 1)
        valFibre = valsVall[1];
    }

    if (options[cnt++] != null)
      mxmymz = (int[] )options[cnt-1];
    int mx = mxmymz[0];
    int my = mxmymz[1];
    int mz = mxmymz[2];
    if (options[cnt++] != null)
      dxdydz = (double[] )options[cnt-1];
    double dx = dxdydz[0];
    double dy = dxdydz[1];
    double dz = dxdydz[2];
    if (options[cnt++] != null)
      display = !display;
    if (options[cnt++] != null)
      verbose = !verbose;

    if (verbose)
    {
      System.out.println("file prefix: " + filePrefix);
      System.out.println("directory for image output: " + outputDir);
      System.out.println("color images for output: " + colorImages);
      System.out.println("seed: " + seed);
      System.out.println("number of spheres: " + anzBallen);
      System.out.println("number of fibres: " + anzFibres);
      System.out.println("keep spheres round: " + ballsKeepApart);
      System.out.println("minimal and maximal radius: " + minRad + ", " + maxRad);
      if (radFibre > 0) System.out.println("fibre radii: " + radFibre);
      else if (cubeFibre != null)
        System.out.println("fibre size: " + cubeFibre[0] + cubeFibre[1]);
      System.out.println("fibre lengths: " + fibreLength);
      System.out.println("allow border spheres: " + allowBorderParticles);
      System.out.println("mx, my, mz: " + mx + ", " + my + ", " + mz);
      System.out.println("dx, dy, dz: " + dx + ", " + dy + ", " + dz);
      System.out.println("display images? " + display);
      System.out.println("verbose? " + verbose);
      System.out.println();
    }

    // create spheres
    int[] volBall = null;
    if (anzBallen > 0)
    {
      if (verbose) System.out.println("create stack of images containing spheres");

      // Modes 0 and 1 use region growing with a gap between balls; mode 2 uses the sorted-offset
      // placement that rejects any overlap.
      if (allowBorderParticles < 2)
        volBall = createSpheres(mx, my, mz,dx, dy, dz, anzBallen, seed,
                       minRad, maxRad, ballsKeepApart, allowBorderParticles, verbose);
      else
        volBall = createSpheres(mx, my, mz,dx, dy, dz, anzBallen, seed,
                       minRad, maxRad, allowBorderParticles, verbose);
    }

    // set sphere values
    if (volBall != null && valsVall != null)
    {
      // In colour mode the background becomes opaque black so it matches the 0xff alpha of the
      // object colours.
      int Null = 0;
      if (colorImages) Null = 0xff000000;
      // set sphere values
      for (int i = 0; i < volBall.length; i++)
        if (volBall[i] > 0) volBall[i] = valBall;
        else volBall[i] = Null;
    }

    // create fibres
    if (anzFibres > 0)
    {
      if (verbose) System.out.println("create stack of images containing fibres");

      int[] volFibre = createFibres(mx, my, mz,dx, dy, dz, anzFibres, seed,
                        radFibre, cubeFibre, fibreLength, verbose);
      if (volBall == null)
      {
        volBall = volFibre;
        if (valsVall != null)
          for (int i = 0; i < volBall.length; i++)
            volBall[i] = (volBall[i] > 0) ? valFibre : (colorImages ? 0xff000000 : 0);
      }
      else
      {
        if (valsVall != null)
        {
          for (int i = 0; i < volBall.length; i++)
            if (volFibre[i] > 0) volBall[i] = valFibre;
        }
        else
        {
          int maxBallsLabel = 0;
          for (int i = 0; i < volBall.length; i++)
            if (volBall[i] > maxBallsLabel) maxBallsLabel = volBall[i];

          for (int i = 0; i < volBall.length; i++)
            if (volFibre[i] > 0) volBall[i] = volFibre[i] + maxBallsLabel;
        }
      }
    }

    // write image volume to stack of tif files
    if (outputDir != null)
    {
      if (verbose) System.out.println("write images to tif files");

      {
        File fp = new File(outputDir);
        if (!fp.exists()) fp.mkdirs();
      }

      storeVol(mx, my, mz, dx, dy, dz, volBall, outputDir, filePrefix,
               colorImages, verbose);
    }

    if (display)
    {
      if (verbose) System.out.println("display");

      if (colorImages)
      {
        if (valsVall != null)
          xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, volBall,
                              "balls and fibres", true);
        else
          xDisplay.dispGrayRGBvol(mx, my, mz, volBall, 1024, 1024, 2,
                                  "balls and fibres", true, true);
      }
      else
        xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, volBall, "balls and fibres",
                         true, 2);
    }

  } // main


  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  private static int[] createFibres
  (
    int      mx
  , int      my
  , int      mz
  , double   dx
  , double   dy
  , double   dz
  , int      anzFibres
  , long     seed
  , double   radFibre
  , double[] cubeFibre
  , int      fibreLength
  , boolean  verbose
  )
  {
    if (verbose) System.out.println("create cylindrical fibre indices...");

    // set up ranges of cylindrical fibres
    double[] xOffsetsFibre = null;
    double[] yOffsetsFibre = null;
    double[] zOffsetsFibre = null;
    if (radFibre > 0)
    {
      // Search half-width is the radius plus 1 rounded up, e.g. radius 2.5 gives 4.
      int rad = (int )Math.ceil(radFibre+1);

      double[] xOffs = new double[mx*my];
      double[] yOffs = new double[mx*my];
      double[] zOffs = new double[mx*my];

      // fill offsets list for fibre center line
      int cnt = 0;

      // Half-voxel steps sample the cylinder densely enough that, after rotation and rounding, no
      // holes appear in the fibre.
      for (double k = -fibreLength/(2*dz); k < fibreLength/(2*dz); k = k + 0.5)
      {
        for (double i = -rad/dx; i < rad/dx; i = i + 0.5)
        {
          for (double j = -rad/dy; j < rad/dy; j = j + 0.5)
          {
            if (cnt >= xOffs.length)
            {
              double[] XOffs = new double[xOffs.length+mx*my];
              double[] YOffs = new double[yOffs.length+mx*my];
              double[] ZOffs = new double[zOffs.length+mx*my];

              System.arraycopy(xOffs, 0, XOffs, 0, xOffs.length);
              System.arraycopy(yOffs, 0, YOffs, 0, yOffs.length);
              System.arraycopy(zOffs, 0, ZOffs, 0, zOffs.length);

              xOffs = XOffs;
              yOffs = YOffs;
              zOffs = ZOffs;
            }
            // The cross-section test uses dx only, so the disk is round in voxel units only when
            // dx equals dy.
            if (Math.sqrt(i*i+j*j) <= radFibre/dx)
            {
              xOffs[cnt] = j;
              yOffs[cnt] = i;
              zOffs[cnt++] = k;
            }
          }
        }
      }
      if (cnt < xOffs.length)
      {
        double[] XOffs = new double[cnt];
        double[] YOffs = new double[cnt];
        double[] ZOffs = new double[cnt];

        System.arraycopy(xOffs, 0, XOffs, 0, cnt);
        System.arraycopy(yOffs, 0, YOffs, 0, cnt);
        System.arraycopy(zOffs, 0, ZOffs, 0, cnt);

        xOffs = XOffs;
        yOffs = YOffs;
        zOffs = ZOffs;

      }

      xOffsetsFibre = xOffs;
      yOffsetsFibre = yOffs;
      zOffsetsFibre = zOffs;
    }

    if (verbose) System.out.println("create rectangular fibre indices...");

    // set up ranges of rectangular fibres
    double[] xOffsetsFibre1 = null;
    double[] yOffsetsFibre1 = null;
    double[] zOffsetsFibre1 = null;
    if (cubeFibre != null)
    {
      // rad is not used for rectangular fibres; the section is set by cubeHeight and cubeWidth.
      int rad = (int )Math.ceil(radFibre+1);

      double[] xOffs = new double[mx*my];
      double[] yOffs = new double[mx*my];
      double[] zOffs = new double[mx*my];

      // Half extents in voxels, e.g. a width of 4 with dx 1 gives offsets from -2 up to below 2.
      double cubeHeight = cubeFibre[0]/(2*dx);
      double cubeWidth = cubeFibre[1]/(2*dy);

      // fill offsets list for fibre center line
      int cnt = 0;

      for (double k = -fibreLength/(2*dz); k < fibreLength/(2*dz); k = k + 0.5)
      {
        for (double i = -cubeHeight; i < cubeHeight; i = i + 0.5)
        {
          for (double j = -cubeWidth; j < cubeWidth; j = j + 0.5)
          {
            if (cnt >= xOffs.length)
            {
              double[] XOffs = new double[xOffs.length+mx*my];
              double[] YOffs = new double[yOffs.length+mx*my];
              double[] ZOffs = new double[zOffs.length+mx*my];

              System.arraycopy(xOffs, 0, XOffs, 0, xOffs.length);
              System.arraycopy(yOffs, 0, YOffs, 0, yOffs.length);
              System.arraycopy(zOffs, 0, ZOffs, 0, zOffs.length);

              xOffs = XOffs;
              yOffs = YOffs;
              zOffs = ZOffs;
            }
            xOffs[cnt] = j;
            yOffs[cnt] = i;
            zOffs[cnt++] = k;
          }
        }
      }
      if (cnt < xOffs.length)
      {
        double[] XOffs = new double[cnt];
        double[] YOffs = new double[cnt];
        double[] ZOffs = new double[cnt];

        System.arraycopy(xOffs, 0, XOffs, 0, cnt);
        System.arraycopy(yOffs, 0, YOffs, 0, cnt);
        System.arraycopy(zOffs, 0, ZOffs, 0, cnt);

        xOffs = XOffs;
        yOffs = YOffs;
        zOffs = ZOffs;
      }

      xOffsetsFibre1 = xOffs;
      yOffsetsFibre1 = yOffs;
      zOffsetsFibre1 = zOffs;
    }

    if (verbose) System.out.println("create volume...");

    // set up image volume
    int[] vol = new int[mx*my*mz];

    // create fibres
    Random rand = new Random(seed);

    // place fibres of cylinder shape into volume
    if (xOffsetsFibre != null)
    {
      if (verbose) System.out.println("cylindrical fibres...");

      for (int n = 0; n < anzFibres; n++)
      {
        // select a point on the fibre center line
        int[] p = new int[] {rand.nextInt(mx),
                             rand.nextInt(my),
                             rand.nextInt(mz)};

        // random direction n of the fibre center line
        double nx1 = 2*rand.nextDouble() - 1;
        double ny1 = 2*rand.nextDouble() - 1;
        double nz1 = 2*rand.nextDouble() - 1;

        double norm = Math.sqrt(nx1*nx1 + ny1*ny1 + nz1*nz1);
        nx1 = nx1/norm;
        ny1 = ny1/norm;
        nz1 = nz1/norm;

        // basis vectors u orthogonal to n and v = n x u
        norm = Math.sqrt(nx1*nx1 + ny1*ny1);
        double ux1 = ny1/norm;
        double uy1 = -nx1/norm;
        double uz1 = 0;

        double vx1 = ny1*uz1 - nz1*uy1;
        double vy1 = nz1*ux1 - nx1*uz1;
        double vz1 = nx1*uy1 - ny1*ux1;

        // fill fibre cylinder into image
        for (int j = 0; j < xOffsetsFibre.length; j++)
        {
          // transform offsets into the coordinate system spanned by v, u and n
          double xx = vx1*xOffsetsFibre[j] + ux1*yOffsetsFibre[j] + nx1*zOffsetsFibre[j];
          double yy = vy1*xOffsetsFibre[j] + uy1*yOffsetsFibre[j] + ny1*zOffsetsFibre[j];
          double zz = vz1*xOffsetsFibre[j] + uz1*yOffsetsFibre[j] + nz1*zOffsetsFibre[j];
          int ix = (int )Math.round(xx) + p[0];                                   // round to eliminate errors
          int iy = (int )Math.round(yy) + p[1];                                   // for axis-parallel direction
          int iz = (int )Math.round(zz) + p[2];
          if (0 <= ix && ix < mx && 0 <= iy && iy < my && 0 <= iz && iz < mz)
            vol[ix + mx*iy + mx*my*iz] = n+1;
        }
      }
    }

    // place fibres of cubic shape into volume
    if (xOffsetsFibre1 != null)
    {
      if (verbose) System.out.println("rectangular fibres...");

      for (int n = 0; n < anzFibres; n++)
      {
        // select a point on the fibre center line
        int[] p = new int[] {rand.nextInt(mx),
                             rand.nextInt(my),
                             rand.nextInt(mz)};

        // random direction n of the fibre center line
        double nx1 = 2*rand.nextDouble() - 1;
        double ny1 = 2*rand.nextDouble() - 1;
        double nz1 = 2*rand.nextDouble() - 1;

        double norm = Math.sqrt(nx1*nx1 + ny1*ny1 + nz1*nz1);
        nx1 = nx1/norm;
        ny1 = ny1/norm;
        nz1 = nz1/norm;

        // basis vectors u orthogonal to n and v = n x u
        norm = Math.sqrt(nx1*nx1 + ny1*ny1);
        double ux1 = ny1/norm;
        double uy1 = -nx1/norm;
        double uz1 = 0;

        double vx1 = ny1*uz1 - nz1*uy1;
        double vy1 = nz1*ux1 - nx1*uz1;
        double vz1 = nx1*uy1 - ny1*ux1;

        // random rotation in image plane
        double t = Math.PI*rand.nextDouble();

        for (int j = 0; j < xOffsetsFibre1.length; j++)
        {
          // rotate offsets around the fibre axis, then transform them into
          // the coordinate system spanned by v, u and n
          double xx = Math.cos(t)*xOffsetsFibre1[j] - Math.sin(t)*yOffsetsFibre1[j];
          double yy = Math.sin(t)*xOffsetsFibre1[j] + Math.cos(t)*yOffsetsFibre1[j];
          double zz = zOffsetsFibre1[j];

          double xx1 = vx1*xx + ux1*yy + nx1*zz;
          double yy1 = vy1*xx + uy1*yy + ny1*zz;
          double zz1 = vz1*xx + uz1*yy + nz1*zz;

          int ix = (int )Math.round(xx1) + p[0];
          int iy = (int )Math.round(yy1) + p[1];
          int iz = (int )Math.round(zz1) + p[2];

          if (0 <= ix && ix < mx && 0 <= iy && iy < my && 0 <= iz && iz < mz)
            vol[ix + mx*iy + mx*my*iz] = n+1;
        }
      }
    }
    return(vol);

  } // createFibres


  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  private static int[] createSpheres
  (
    int     mx
  , int     my
  , int     mz
  , double  dx
  , double  dy
  , double  dz
  , int     num
  , long    seed
  , double  minRad
  , double  maxRad
  , int     allowBorderParticles
  , boolean verbose
  )
  {

    if (verbose) System.out.println("create and sort indices...");

    // Search cube half-size is maxRad+1 rounded up, e.g. maxRad 10 gives 11, so offsets run from
    // -11 to 10 in each axis.
    int maxRadVol = (int )Math.ceil(maxRad+1);

    // add indices belonging to one sphere within input point set data,
    // sort indices according to orthogonal distances from search origin

    // set up list of relative search indices and fill list
    int cnt = 0;
    xSort[] indExt = new xSort[mx*my];
    for (int k = -maxRadVol; k < maxRadVol; k++)
    {
      for (int j = -maxRadVol; j < maxRadVol; j++)
      {
        for (int i = -maxRadVol; i < maxRadVol; i++)
        {
          if (cnt >= indExt.length)
          {
            xSort[] indE = new xSort[indExt.length+mx*my];
            System.arraycopy(indExt, 0, indE, 0, indExt.length);
            indExt = indE;
          }

          double dist = Math.sqrt(i*i*dx*dx + j*j*dy*dy + k*k*dz*dz);
          // Distances are physical (scaled by dx, dy, dz), so for anisotropic voxels the sorted
          // order forms a physically round ball, but the stored offset is in voxel strides.
          indExt[cnt++] = new xSort(dist, i + mx*j + mx*my*k);
        }
      }
    }

    xSort[] indS = new xSort[cnt];
    System.arraycopy(indExt, 0, indS, 0, cnt);
    // Sorting once here lets every sphere reuse the same nearest-first list relative to its own
    // centre.
    Arrays.sort(indS);

    if (verbose) System.out.println("create volume...");

    // set up image volume
    int[] vol = new int[mx*my*mz];

    // create balls
    Random rand = new Random(seed);

    double[] ballRad = new double[num];
    int[][] ballCenter = new int[num][3];
    int[] nbrBorders = new int[num];
    int lastBall = -1;
    for (int ball = 0; ball < num;)
    {
      // set radius of ball if last ball fitted into volume
      if (lastBall != ball)
        ballRad[ball] = Math.round(minRad + (maxRad-minRad)*rand.nextDouble());
      lastBall = ball;

      // select center position of ball
      ballCenter[ball][0] = rand.nextInt(mx);
      ballCenter[ball][1] = rand.nextInt(my);
      ballCenter[ball][2] = rand.nextInt(mz);

      // verbose
      if (verbose) System.out.println("propose ball: rad = " + ballRad[ball] + ", center = (" +
          ballCenter[ball][0] + ", " + ballCenter[ball][1] + ", " + ballCenter[ball][2] + ")");

      // does ball fit into interior of volume ?
      if (allowBorderParticles <= 0 && !((ballCenter[ball][0] - ballRad[ball] > 0) && (ballCenter[ball][0] + ballRad[ball] < mx-1) &&
          (ballCenter[ball][1] - ballRad[ball] > 0) && (ballCenter[ball][1] + ballRad[ball] < my-1) &&
          (ballCenter[ball][2] - ballRad[ball] > 0) && (ballCenter[ball][2] + ballRad[ball] < mz-1)))
              continue;

      // select inds inside ball
      int pt = ballCenter[ball][0] + ballCenter[ball][1]*mx + ballCenter[ball][2]*mx*my;

      // radius must be returned
      double[] Rad = new double[1];
      Rad[0] = ballRad[ball];

      // set do not adjust radius if allow border particle is not equal to 1
      boolean adjustRadius = (allowBorderParticles == 1);

      // border anzahl must be returned
      int[] nbrOutsideVolInds = new int[1];
      // borderAnz starts at 0 for each attempt because it is newly allocated here.
      int[] borderAnz = new int[1];
      // Rad, nbrOutsideVolInds and borderAnz are one-element arrays so sphereInds can hand back
      // the changed radius and the counts.
      int[] ballInds = sphereInds
        (mx, my, mz, dx*dy*dz, pt, Rad, vol, indS, adjustRadius, nbrOutsideVolInds, borderAnz);
      ballRad[ball] = Rad[0];
      nbrBorders[ball] = borderAnz[0];

      // any ball indices returned ?
      if (ballInds != null)
      {
        // verbose
        if (verbose) System.out.println("ball fits into volume, fill it in: rad = " + ballRad[ball] + ", center = (" +
            ballCenter[ball][0] + ", " + ballCenter[ball][1] + ", " + ballCenter[ball][2] + ")");

        // fill in ball
        for (int j = 0; j < ballInds.length; j++)
          vol[ballInds[j]] = ball+1;

        // count volume elements
        // if sphere radius is adjusted and sphere crosses n border planes,
        // its volume is multiplied by 2^n
        double absVol = (ballInds.length + nbrOutsideVolInds[0])*dx*dy*dz;
        if (allowBorderParticles == 1)
          absVol = ballInds.length*dx*dy*dz*Math.pow(2, nbrBorders[ball]);

        // calc and set radius
        ballRad[ball] = Math.pow(0.75*absVol/Math.PI, 1.0/3.0);

        // verbose
        if (ballRad[ball] > 0)
        {
          // Field widths are decimal digit counts, e.g. num 100 gives width 2 because
          // ceil(log10(100)) is 2.
          if (verbose) xFormat.printf("Sphere No.%" + (int )Math.ceil(Math.log(num)/Math.log(10)) + "d: \tborderAnz = %1d, \tradius = %" +
                                (int )(Math.ceil(Math.log(maxRad)/Math.log(10)) + 8) + "f, \tp0 = (%" +
                                (int )Math.ceil(Math.log(mx)/Math.log(10)) + "d, %" +
                                (int )Math.ceil(Math.log(my)/Math.log(10)) + "d, %" +
                                (int )Math.ceil(Math.log(mz)/Math.log(10)) + "d)\n",
                                new xParam().put(ball).put(nbrBorders[ball]).put(ballRad[ball]).put(ballCenter[ball][0]).put(ballCenter[ball][1]).put(ballCenter[ball][2]));

          ball++;
        }
      }
    }
    return(vol);

  } // createSpheres



  /**
   * Creates indices of a sphere.  Returns null if sphere voxels collide with
   * other voxel set in the volume.  Otherwise the radius is recalculated from
   * the number of found sphere voxels and returned (see attribute param).
   *
   *
   * @param mx          size in x-direction
   * @param my          size in y-direction
   * @param mz          size in z-direction
   * @param voxVol      voxel volume
   * @param centerInd   index of sphere center
   *                      voxel coordinate = (centerInd%mx, centerInd/mx%my, centerInd/(mx*my))
   * @param param       radius of sphere in voxels (before call), radius of
   *                    sphere can be changed if sphere cannot be fully
   *                    filled in (after call)
   * @param vol         volume within which sphere is placed
   * @param indS        list of sorted indices (according to their orthogonal
   *                    distance from sphere center) relative to sphere center
   * @param adjustRad   if true: do not fill in full sphere, adjust sphere size
   *                    to meet criterion that total number of sphere voxels
   *                    times 2 ^ number of border plane crossings equates the
   *                    normal sphere volume
   *                    Caution:  criterion does not account for particles
   *                    fitted into sphere near border planes.
   * @param outInds     number of indices outside volume (returned value)
   * @param anzBorders  number of crossed border planes (returned value)
   *
   * @return remaining indices of sphere, null if sphere did overlap other
   *         voxel set.
   */

  private static int[] sphereInds
  (
    int        mx
  , int        my
  , int        mz
  , double     voxVol
  , int        centerInd
  , double[]   param
  , int[]      vol
  , xSort[]    indS
  , boolean    adjustRad
  , int[]      outInds
  , int[]      anzBorders
  )
  {
    // indicator which border planes are crossed
    boolean xU = false;
    boolean xL = false;
    boolean yU = false;
    boolean yL = false;
    boolean zU = false;
    boolean zL = false;

    // target sphere volume (4/3*pi*r^3)
    double volS = 4.1887902047863905*Math.pow(param[0], 3);

    // counter for found sphere indices
    int cnt = 0;

    // buffer storage for indices
    int[] indTmp = new int[128];

    // counter for indices outside volume bounds
    outInds[0] = 0;

    // walk through sorted list of indices, add index in buffer
    for (int i = 0; i < indS.length;)
    {
      // sphere big enough as long as
      // volume equivalent radius is in allowed range
      if (adjustRad && cnt*voxVol*Math.pow(2, anzBorders[0]) >= volS)
        break;

      // sphere big enough as long as
      // "normal" volume is in allowed range
      if (!adjustRad && (cnt + outInds[0])*voxVol >= volS)
        break;

      // The relative index was built with the full mx and my strides, so adding it to the centre
      // index gives the absolute index; an offset that leaves the volume in x or y wraps into a
      // neighbouring row or slice instead of going negative.
      int ind = indS[i].ind + centerInd;                           // index

      int x = ind%mx;                                              // x-, y-,
      int y = ind/mx%my;                                           // z-coordinate
      int z = ind/(mx*my);

      // A wrapped index still decodes to in-range coordinates, so this check only catches offsets
      // that leave the volume in z (index below 0 or beyond mx*my*mz).
      if (0 <= x && x < mx && 0 <= y && y < my && 0 <= z && z < mz)
      {
        // count border plane crossings
        if (!xL && x == 0) { xL = true; anzBorders[0]++; }
        if (!xU && x == mx-1) { xU = true; anzBorders[0]++; }
        if (!yL && y == 0) { yL = true; anzBorders[0]++; }
        if (!yU && y == my-1) { yU = true; anzBorders[0]++; }
        if (!zL && z == 0) { zL = true; anzBorders[0]++; }
        if (!zU && z == mz-1) { zU = true; anzBorders[0]++; }

        // check if index is already set in target volume
        if (vol[ind] != 0) return(null);

        indTmp[cnt++] = ind;

        // Grows by 128 whenever full, so the next write at cnt always has room.
        if (cnt == indTmp.length)
        {
          // enlarge buffer
          int[] tmp = new int[indTmp.length+128];
          System.arraycopy(indTmp, 0, tmp, 0, cnt);
          indTmp = tmp;
        }

        i++;
        // Only reports that the whole sorted list was used up before the target volume was
        // reached; the loop still ends normally.
        if (i == indS.length) System.out.println("Error in sphereInds: buffer overflow");
      }
      else
      {
        outInds[0]++;
        i++;
      }
    }

    // fill sphere indices in return array
    int[] sphereInds = new int[cnt];
    System.arraycopy(indTmp, 0, sphereInds, 0, cnt);

    // calculate new radius from sphere volume
    param[0] = Math.pow(0.75*cnt*voxVol/Math.PI, 1.0/3.0);

    return(sphereInds);

  } // sphereInds


  /**
   * Creates a volume set containing spheres.
   * Spheres have radius in the range of [minRad, maxRad].
   * Spheres may not overlap.
   *
   * @param mx    size in x-direction
   * @param my    size in y-direction
   * @param mz    size in z-direction
   * @param dx    spacing in x-direction
   * @param dy    spacing in y-direction
   * @param dz    spacing in z-direction
   * @param anz   number of spheres
   * @param seed  seed for random number generator
   * @param minRad minimal rad of spheres
   * @param maxRad maximal rad of spheres
   * @param ballsKeepApart if spheres may be not adjacent to each other (at least 1 voxel distance)
   * @param allowBorderParticles if greater than 0, spheres may touch the volume borders
   *
   * @param verbose    verbose output? true / false
   *
   * @return int[] volume image containing labeled spheres
   */

  private static int[] createSpheres
  (
    int     mx
  , int     my
  , int     mz
  , double  dx
  , double  dy
  , double  dz
  , int     anz
  , long    seed
  , double  minRad
  , double  maxRad
  , boolean ballsKeepApart
  , int     allowBorderParticles
  , boolean verbose
  )
  {
    // set up list of relative search indices and fill list
    Object[] nbrPosInds = createNeighbours(mx, my, mz);
    int[] nbrPosIndsInt = (int[] )nbrPosInds[0];
    int[] nbrPosIndsX = (int[] )nbrPosInds[1];
    int[] nbrPosIndsY = (int[] )nbrPosInds[2];
    int[] nbrPosIndsZ = (int[] )nbrPosInds[3];

    if (verbose) System.out.println("create volume...");

    // set up image volume
    int[] vol = new int[mx*my*mz];

    // create balls
    Random rand = new Random(seed);

    double[] ballRad = new double[anz];
    int[][] ballCenter = new int[anz][3];
    int[] nbrBorders = new int[anz];
    for (int ball = 0; ball < anz;)
    {
      // set radius of ball
      ballRad[ball] = Math.round(minRad + (maxRad-minRad)*rand.nextDouble());

      // select center position of ball
      ballCenter[ball][0] = rand.nextInt(mx);
      ballCenter[ball][1] = rand.nextInt(my);
      ballCenter[ball][2] = rand.nextInt(mz);

      // create sphere indices relative to center position
      int maxRadVol = (int )(1.5*ballRad[ball]);

      // does ball fit into interior of volume ?
      if (allowBorderParticles <= 0 && !((ballCenter[ball][0] - ballRad[ball] > 0) && (ballCenter[ball][0] + ballRad[ball] < mx-1) &&
          (ballCenter[ball][1] - ballRad[ball] > 0) && (ballCenter[ball][1] + ballRad[ball] < my-1) &&
          (ballCenter[ball][2] - ballRad[ball] > 0) && (ballCenter[ball][2] + ballRad[ball] < mz-1)))
              continue;

      // set up list of relative search indices and fill list
      int cnt = 0;
      xSort[] indExt = new xSort[mx*my];
      for (int k = -maxRadVol; k < maxRadVol; k++)
      {
        for (int j = -maxRadVol; j < maxRadVol; j++)
          for (int i = -maxRadVol; i < maxRadVol; i++)
          {
            int iIndex = i + ballCenter[ball][0];
            int jIndex = j + ballCenter[ball][1];
            int kIndex = k + ballCenter[ball][2];
            double dist = Math.sqrt(i*i*dx*dx + j*j*dy*dy + k*k*dz*dz);

            // index inside volume (inside its interior if border particles
            // are not allowed) and within search radius ?
            if (!((0 <= iIndex && iIndex < mx && 0 <= jIndex && jIndex < my && 0 <= kIndex && kIndex < mz && allowBorderParticles > 0 ||
                   0 < iIndex && iIndex < mx-1 && 0 < jIndex && jIndex < my-1 && 0 < kIndex && kIndex < mz-1) &&
                  dist <= maxRadVol))
              continue;

            if (cnt >= indExt.length)
            {
              xSort[] indE = new xSort[2*indExt.length];
              System.arraycopy(indExt, 0, indE, 0, indExt.length);
              indExt = indE;
            }

            // Here indices are absolute, not relative, because the list is rebuilt for each ball
            // around its own centre.
            indExt[cnt++] = new xSort(dist, iIndex + jIndex*mx + mx*my*kIndex);
          }
      }

      xSort[] indS = new xSort[cnt];
      System.arraycopy(indExt, 0, indS, 0, cnt);
      Arrays.sort(indS);

      nbrBorders[ball] = 0;
      boolean xU = false;
      boolean xL = false;
      boolean yU = false;
      boolean yL = false;
      boolean zU = false;
      boolean zL = false;

      boolean someFixedVoxel = false;
      int freeVoxCount = 0;

      // walk through sorted list of indices, add index belonging to sphere within volume
      for (int i = 0; i < indS.length && freeVoxCount*dx*dy*dz*Math.pow(2, nbrBorders[ball]) < 4.1887902047863905*Math.pow(ballRad[ball], 3);)
      {
        boolean someFreeVoxelS = false;
        boolean someFixedVoxelS = false;
        int ind = indS[i++].ind;

        // position
        int posX = ind%mx;
        int posY = ind/mx%my;
        int posZ = ind/(mx*my);

        // check 26 neighbours if any belongs to sphere
        for (int n = 0; n < nbrPosIndsInt.length; n++)
        {
          // is neighbour inside volume ?
          if (0 <= posX+nbrPosIndsX[n] && posX+nbrPosIndsX[n] < mx && 0 <= posY+nbrPosIndsY[n] && posY+nbrPosIndsY[n] < my &&
              0 <= posZ+nbrPosIndsZ[n] && posZ+nbrPosIndsZ[n] < mz)
          {
            // check if neighbour belongs to sphere
            if (vol[ind+nbrPosIndsInt[n]] == 128)
            {
              someFreeVoxelS = true;
            }
            if (vol[ind+nbrPosIndsInt[n]] == 255)
            {
              someFixedVoxel = true;
              someFixedVoxelS = true;
            }
          }
        }
        // add sphere volume element
        if ((freeVoxCount == 0 || someFreeVoxelS) && !someFixedVoxelS)
        {
          vol[ind] = 128;
          freeVoxCount++;

          // check sphere counters if voxel lies on image border
          if (!xL && posX == 0) { xL = true;  nbrBorders[ball]++; }
          if (!xU && posX == mx-1) { xU = true;  nbrBorders[ball]++; }
          if (!yL && posY == 0) { yL = true;  nbrBorders[ball]++; }
          if (!yU && posY == my-1) { yU = true;  nbrBorders[ball]++; }
          if (!zL && posZ == 0) { zL = true;  nbrBorders[ball]++; }
          if (!zU && posZ == mz-1) { zU = true;  nbrBorders[ball]++; }
        }
      }

      // sphere does not fit into volume, un-tag sphere volume elements
      if (someFixedVoxel && ballsKeepApart)
      {
        for (int k = -maxRadVol; k < maxRadVol; k++)
          for (int i = -maxRadVol; i < maxRadVol; i++)
            for (int j = -maxRadVol; j < maxRadVol; j++)
            {
              // is index inside volume ?
              int iIndex = i + ballCenter[ball][0];
              int jIndex = j + ballCenter[ball][1];
              int kIndex = k + ballCenter[ball][2];

              if (0 <= iIndex && iIndex < mx && 0 <= jIndex && jIndex < my && 0 <= kIndex && kIndex < mz)
                if (vol[iIndex + jIndex*mx + mx*my*kIndex] == 128)
                  vol[iIndex + jIndex*mx + mx*my*kIndex] = 0;
            }
        // The ball counter is not advanced, so the same ball index is tried again with a new
        // radius and centre.
        continue;
      }
      // mark free sphere volume elements as fixed
      else
      {
        int cnt1 = 0;
        for (int k = -maxRadVol; k < maxRadVol; k++)
          for (int i = -maxRadVol; i < maxRadVol; i++)
            for (int j = -maxRadVol; j < maxRadVol; j++)
            {
              // is index inside volume ?
              int iIndex = i + ballCenter[ball][0];
              int jIndex = j + ballCenter[ball][1];
              int kIndex = k + ballCenter[ball][2];

              if (0 <= iIndex && iIndex < mx && 0 <= jIndex && jIndex < my && 0 <= kIndex && kIndex < mz)
                if (vol[iIndex + jIndex*mx + mx*my*kIndex] == 128)
                {
                  vol[iIndex + jIndex*mx + mx*my*kIndex] = 255;
                  cnt1++;
                }
            }

        // calculate radius of ball from new ball volume
        ballRad[ball] = Math.pow(0.75*(cnt1*dx*dy*dz*Math.pow(2, nbrBorders[ball]))/Math.PI, 1.0/3.0);

        // verbose
        if (ballRad[ball] > 0)
        {
          if (verbose) xFormat.printf("Sphere No.%" + (int )Math.ceil(Math.log(anz)/Math.log(10)) + "d: \tborderAnz = %1d, \tradius = %" +
                  (int )(Math.ceil(Math.log(maxRad)/Math.log(10)) + 8) + "f, \tp0 = (%" +
                  (int )Math.ceil(Math.log(mx)/Math.log(10)) + "d, %" +
                  (int )Math.ceil(Math.log(my)/Math.log(10)) + "d, %" +
                  (int )Math.ceil(Math.log(mz)/Math.log(10)) + "d)\n",
                  new xParam().put(ball).put(nbrBorders[ball]).put(ballRad[ball]).put(ballCenter[ball][0]).put(ballCenter[ball][1]).put(ballCenter[ball][2]));

          ball++;
        }
      }
    }

    // label balls
    if (verbose) System.out.println("bwLabeln...");
    // Balls are all stored as 255, so labelling the separate connected pieces gives each ball its
    // own number; touching balls would join into one label.
    vol = xnLabeln.labeln(mx, my, mz, vol, 0, false);
    return(vol);

  } // createSpheres


  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * Stores volume stack in tif files.
   *
   *
   * @param mx           volume size in x-direction
   * @param my           volume size in y-direction
   * @param mz           volume size in z-direction
   * @param dx           spacing in x-direction
   * @param dy           spacing in y-direction
   * @param dz           spacing in z-direction
   * @param vol          volume
   * @param dirPrefix    dir to tif files
   * @param outputDir    name prefix for tif files
   * @param colorImages  create color images?
   * @param verbose      verbose output?
   *
   */

  public static void storeVol
  (
    int      mx
  , int      my
  , int      mz
  , double   dx
  , double   dy
  , double   dz
  , int[]    vol
  , String   dirPrefix
  , String   outputDir
  , boolean  colorImages
  , boolean  verbose
  )
  {
    // storing gray valued or rgb valued image volumes
    if (colorImages)
    {
      long seed   = 0L;
      double sat  = 10.0;
      double dist = 0.0;

      if (verbose) System.out.println("colorize labels");

      // Labels are turned into random colours with a fixed seed, so the same labels always get the
      // same colours.
      vol = xRandomRGB.colorizeLabels(vol, seed, verbose, sat, dist);

      // In storeVol the name prefix is the parameter called outputDir; it falls back to a default
      // when null.
      if (outputDir == null) outputDir = "xRGB_";

      if (verbose) System.out.println("write images");

      xImageVolIO.writeVolRGB(dirPrefix, outputDir, vol, new int[] {mx, my, mz},
                              new double[] {dx, dy, dz});
    }
    else // gray values
    {
      if (outputDir == null) outputDir = "xBW_";

      if (verbose) System.out.println("write images");

      xImageVolIO.writeVol(dirPrefix, outputDir, vol, new int[] {mx, my, mz},
                              new double[] {dx, dy, dz});
    }

  } // storeVol


  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  private static Object[] createNeighbours
  (
    int  mx
  , int  my
  , int  mz
  )
  {
    // set up neighbours indices
    int[] dx = new int[26];
    int[] dy = new int[26];
    int[] dz = new int[26];

    int cnt = 0;
    for (int k1 = -1; k1 <= 1; k1++)
    {
      for (int j1 = -1; j1 <= 1; j1++)
      {
        for (int i1 = -1; i1 <= 1; i1++)
        {

          // Skips only the (0,0,0) offset, so exactly 26 neighbours remain and the arrays of
          // length 26 are filled completely.
          if (Math.abs(i1) + Math.abs(j1) + Math.abs(k1) < 1) continue;

          dx[cnt] = i1;
          dy[cnt] = j1;
          dz[cnt++] = k1;
        }
      }
    }

    // set up neighbours indices
    int[] inds = new int[dx.length];

    for (int n = 0; n < inds.length; n++)
      inds[n] = dx[n] + dy[n]*mx + dz[n]*mx*my;

    // Order is fixed: linear offsets first, then the x, y and z components; createSpheres unpacks
    // by this position.
    return(new Object[] {inds, dx, dy, dz});

  } // createNeighbours

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  private static class xSort implements Comparable
  {
    public double val;
    public int    ind;

    public xSort
    (
      double val
    , int    ind
    )
    {
      this.val = val;
      this.ind = ind;

    } // xSort


    /**
     * Equal distances compare as 0; Arrays.sort on objects is stable, so ties keep the k, j, i
     * generation order.
     */
    public int compareTo
    (
      Object tmp
    )
    {
      xSort t = (xSort )tmp;

      // Orders ascending by distance, so after sorting the nearest voxels come first and a sphere
      // grows outward from its centre.
      if (this.val > t.val)
        return(1);
      else if (this.val == t.val)
        return(0);
      else
        return(-1);

    } // compareTo

  } // class xSort

} // xKugeln
