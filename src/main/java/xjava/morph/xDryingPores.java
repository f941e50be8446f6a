package xjava.morph;

import java.awt.Color;

import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xPrintMask;

/**
 * Method for calculating the drying process for porous media from 3D pore geometries.
 *
 **/

public class xDryingPores {
  public int lthres, hthres;
  /** file name of pore image volume */
  public String filnam;
  /** size of pore volume */
  public int mx, my, mz;
  /** voxel size of pore volume */
  public double dx, dy, dz;
  /** porous medium map: false: porous medium, true: outside */
  public boolean[] msk;
  /** relative humidities */
  public double[] relhums;
  /** temperature in degrees Celsius*/
  public double temp;
  /** Kelvin radii corresponding to the relative humidities*/
  public double[] kelrads;
  /** number of voxels with distance value >= Kelvin radius calculated below */
  public int[] anzvox;
  /** pore size distibution volume [nm^3]
      element 0: total pore volume
      element 1 ... n: pore volume for humidities[0] ... humidities[n-1] */
  public double[] psd;
  /** residual (amount of water left) */
  public double[] resWat;
  /** mask of porous medium:
      -1: outside the pore volume, 0: air filled pores,
       >0: index+1 in relhums[] at which the respective pore is filled with water  */
  public int[] imsk;
  /** capillary tensions [N/m^2] corresponding to relhums[] values */
  public double[] capiTens;
  /** shrink factors corresponding to relhums[] values */
  public double[] shrinkFakt;
  /** Young's modulus of porous material [GN/m^2] */
  public double eMaterial = 25.0;
  /** Young's modulus of solid framework [GN/m^2] */
  public double eSolid = 40.0;
  /** total assumed pore fraction [Vol-%] 
      given the pore fraction, we calculate the shrink factor with reference to the volume 
      of solid (non-porous) volume in the porous material */
  public double totPoreFrac;

  public static void main(String argv[]) {
    // Einlesen der Parameter

    boolean debug = false;
    String par = xInputArgs.getParam(argv, "-d");
    if (par != null) debug = true;

    if (argv.length == 0) {
      argv = new String[1];
      argv[0] = "-u";
    }
    xDryingPores memo = null;
    boolean displ;
    double tempc = 0., relh[] = null, kelrad[] = null;
    int fo, yo;
    String filnam = null, outnam = null;
    double dy = 1, dx = 1, dz = 1;

    //++++++++++ Internal input
    String env = xEnv.getEnv("HOME");
    String filnamdef = env + "xjava/morph/Develop/Test/Images/";
    String outnamdef = filnamdef + "../";
    
    
    if (debug) {
      displ = true;
      int No = 0;
      String filname0 = env + "xjava/morph/Develop/";
      String[] filname = {"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt", "xMsk05.txt", "xMsk06.txt", "xMsk07.txt", "xMsk08.txt",
        "xMskAA.txt", "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt", "xMskSa.txt", "xMskSb.txt", "xMskLa.txt", "xMskLb.txt", "xMskKa.txt", "xMskFa.txt",
        "xMskRa.txt", "xMskVa.txt", "xMskVb.txt", "xMskS1.txt", "xMskS2.txt", "xMskS3.txt", "xMskSs.txt",};
      outnam = env + "xjava/morph/Develop/Test/";
      par = xInputArgs.getParam(argv, "-w");
      if (par != null) No = Integer.parseInt(par);
      if (No >= filname.length) System.exit(0);
      filnam = filname0 + filname[No];

      int nThreads = 0;
      par = xInputArgs.getParam(argv, "-p");
      if (par != null) nThreads = Integer.parseInt(par);

      Object[] obar = xTextFileReader.readMask(filnam);
      int mx = (Integer)obar[0], my = (Integer)obar[1], mz = (Integer)obar[2];
      dx = 10.0; dy = 10.0; dz = 10.0;
      boolean[] msk = (boolean[])obar[3];
      boolean[] outmsk = msk.clone();
      xImageVolIO.writeVol(outnam, "xMsk", msk, new int[] {mx,my,mz}, new double[]{dx,dy,dz});

      relh = new double[]{.97,.98,.99};
      tempc = 20.0;
      memo = new xDryingPores(mx, my, mz, dx, dy, dz, msk);
      if (nThreads <= 1) memo.calcDryingHum(relh, tempc, displ); else memo.calcDryingHum(relh, tempc, displ, nThreads);


      int[] bwpix = new int[memo.imsk.length];
      // imsk has exactly mx*my*mz entries, so the whole array is copied.
      System.arraycopy(memo.imsk, 0, bwpix, 0, mx*my*mz);
      for (int i=0; i<bwpix.length; i++) {
        // Voxels outside the pore volume get a fixed printable value, because printMsk expects
        // values of 0 or more.
        if (bwpix[i] < 0) bwpix[i] = 61; 
      }      

      xPrintMask.printMsk(mx, my, mz, bwpix);

      memo.menisRGBimag(env + "xjava/morph/Develop/Test/", "xBWmenisci", "xRGBmenisci");
    } else {
      displ = true;
      tempc = 20.;
      fo = 0; yo = 128;

      relh = new double[] {0.95, 0.955, 0.96, 0.962, 0.965, 0.967, 0.970, 0.972, 0.974, 0.976, 0.978, 0.980, 0.981, 0.982, 0.983, 0.984, 0.985, 0.986, 0.987, 0.988, 0.989, 0.990};
      kelrad = null;
      int nThreads = Runtime.getRuntime().availableProcessors();
      double youngAxis = -1.0;
      double youngCross = -1.0;
      double porefrac = -1.0;
      Object[] oar = xArgs.getArgs(argv, "xjava.morph.xDryingPores", "Calculates drying process for 3D pore structures",
      new xArgs()
      .put("-d", 'b', "Debug mode")
      .put("-w <volumeNo>", 'i', "Choose volume number in debug mode")
      .put("-f < file>", 's', "Image file or image directory containing pore images for 3D evaluation")
      .put("-o < file>", 's', "Directory for output")
      .put("-v", 'b', "Display information")
      .put("-c <degrees>", 'd', "Temperature in degrees Celsius")
      .put("-t <lthres hthres>", 'i', "Lower and upper threshold for pores", 2)
      .put("-h <relative humidities>", 'd', "A set of relative humidities in the range of [0, 1]", 0)
      .put("-r <pore radii>", 'd', "A set of pore radii", 0)
      .put("-p <#process>", 'i', "Number of parallel processes used")
      .put("-ee <modulus>", 'd', "Young's modulus of porous material [GN/m^2]")
      .put("-es <modulus>", 'd', "Young's modulus of solid framework [GN/m^2]")
      .put("-k <porefract>", 'd', "Overall pore fraction assumed [%]")
      );
      // The positions of oar follow the order of the put calls above. Index 0 is -d and index 1 is
      // -w, both read separately.
      if (oar[2] != null) filnamdef = (String)oar[2];
      if (oar[3] != null) outnamdef = (String)oar[3];
      if (oar[4] != null) displ = (Boolean)oar[4];
      if (oar[5] != null) tempc = (Double)oar[5];
      if (oar[6] != null) {
        int[] ie = (int[])oar[6];
        fo = ie[0]; yo = ie[1];
      }
      if (oar[7] != null) relh = (double[])oar[7];
      if (oar[8] != null) kelrad = (double[])oar[8];
      if (oar[9] != null) nThreads = (Integer)oar[9];
      if (oar[10] != null) youngAxis = (Double)oar[10];
      if (oar[11] != null) youngCross = (Double)oar[11];
      if (oar[12] != null) porefrac = (Double)oar[12];

      if (displ) System.out.println("Read image volume");
      // fo and yo are passed on as the lower and upper pore thresholds.
      memo = new xDryingPores(filnamdef, fo, yo);
      filnam = filnamdef;
      outnam = outnamdef;
      if (youngAxis > 0.0) memo.eMaterial = youngAxis;
           if (youngCross > 0.0) memo.eSolid = youngCross;
      if (porefrac > 0.0) memo.totPoreFrac = porefrac;
      
      if (displ) {
        System.out.println("Image volume: " + filnam);
        System.out.println("mx, my, mz: (" + memo.mx + ", " + memo.my + ", " + memo.mz + ")");
        System.out.println("dx, dy, dz: (" + memo.dx + ", " + memo.dy + ", " + memo.dz + ")");
        System.out.println("Pore thresholds: " + fo + ", " + yo);
        System.out.println("Bulk moduli: " + youngAxis + ", " + youngCross);
        System.out.println("Assumed overall pore fraction [%]: " + porefrac);
        System.out.println("Temperature in degrees Celsius: " + tempc);
        if (kelrad == null) {
          for (int i=0; i<relh.length; i++) {
            System.out.println("Rel. humidity [" + i + "]: " + relh[i]);
          }
        } else {
          for (int i=0; i<kelrad.length; i++) {
            System.out.println("Pore radius [" + i + "]: " + kelrad[i]);
          }
        }
      }      
      // mst starts as a negative value, so adding the end time gives the elapsed milliseconds.
      long mst = - System.currentTimeMillis();
      if (kelrad == null) {
           if (nThreads <= 1) {
          if (displ) System.out.println ("Calculate drying from relative humidities");
          memo.calcDryingHum(relh, tempc, displ);
        } else {
          if (displ) System.out.println ("Calculate drying from relative humidities, " + nThreads + " threads");
          memo.calcDryingHum(relh, tempc, displ, nThreads);
        }
      } else {
        if (nThreads <= 1) {
          if (displ) System.out.println ("Calculate drying from pore radii");
          memo.calcDryingRad(kelrad, tempc, displ);
        } else {
          if (displ) System.out.println ("Calculate drying from pore radii, " + nThreads + " threads");
          memo.calcDryingRad(kelrad, tempc, displ, nThreads);
        }
      }
      mst += System.currentTimeMillis();
      System.out.println ("total processing time: " + calcDHMS(mst));
      if (displ) System.out.println ("Create meniscus files");
      memo.menisRGBimag(outnam, "/xBWmenisci", "/xRGBmenisci");
    }
        if (displ) {
          System.out.println();
          System.out.println("Temperature in degrees Celsius: " + memo.temp);
          // Total volume of the box, in the same units as the voxel sizes, nm^3 as labelled.
          double vol = memo.mx*memo.my*memo.mz*memo.dx*memo.dy*memo.dz;
          System.out.println("Total volume [nm^3]:            " + vol);
          System.out.println("Total pore volume [nm^3]:       " + memo.psd[0]);
          System.out.println();
          for (int i=0; i<memo.kelrads.length; i++) {
            if (memo.relhums != null) System.out.println("Relative humidity [" + i + "]:            " + memo.relhums[i]);
            System.out.println("    Kelvin radius [nm]:                          " + memo.kelrads[i]);
            System.out.println("    # voxels of distance >= Kelvin radius:       " + memo.anzvox[i]);
            System.out.println("    Pore size volume at specific radius [nm^3]:  " + memo.psd[i+1]);
            System.out.println("    Residual water volume at specific radius:    " + memo.resWat[i+1]);
            // This is relative to the total volume, while the file column below is relative to the
            // pore volume psd[0].
            System.out.println("    Relative residual water content [%]:         " + 100.0*memo.resWat[i+1]/vol);
            System.out.println("    Capillary tension [N/m^2]:                   " + -memo.capiTens[i]);
            System.out.println("    Skrinkage factor []:                         " + -memo.shrinkFakt[i]);
            System.out.println();
          }
        }
        xFile file = new xFile();
        file.open("W", outnam + "/xDryingPores.txt");
        file.write("# Image volume: " + memo.filnam);
        file.write("# mx, my, mz: (" + memo.mx + ", " + memo.my + ", " + memo.mz + ")");
        file.write("# dx, dy, dz: (" + memo.dx + ", " + memo.dy + ", " + memo.dz + ")");
        file.write("# Pore thresholds: " + memo.lthres + ", " + memo.hthres);                
        file.write("# Bulk moduli: " + memo.eMaterial + ", " + memo.eSolid);
        file.write("# Assumed overall pore fraction [%]: " + memo.totPoreFrac);
        file.write("# Temperature in \u00b0C: " + memo.temp);
        double vol = memo.mx*memo.my*memo.mz*memo.dx*memo.dy*memo.dz;
        file.write("# Total volume [nm^3]:            " + vol);
        file.write("# Total pore volume [nm^3]:       " + memo.psd[0]);
        file.write("# Total pore fraction [%]:       " + 100.0*memo.psd[0]/vol);
        file.write("#");
        file.write("# Rel. humidity     Kelvin radius     #vox >= radius    Pore volume       Residual water    rel. res. water      Cap. tension      Skrinkage factor");
        file.write("#       []             [nm]               []               [nm^3]            [nm^3]              [%]               [N/m^2]               []");
        file.write("# --------------------------------------------------------------------------------------------------------------------------------------------------");
        String fmt = " %12.6f      %12f      %12f    %16f    %16f      %12.8f      %12.6f      %16f";
        for (int i=0; i<memo.kelrads.length; i++) {
          // With -r radii, relhums is never set, and the humidity column reads 0.
          file.write(xFormat.sprintf(fmt, new xParam().put(memo.relhums != null ? memo.relhums[i] : 0.)
                                                      .put(memo.kelrads[i])
                                                      .put(memo.anzvox[i])
                                                      .put(memo.psd[i+1])
                                                      .put(memo.resWat[i+1])
                                                      .put(100.0*memo.resWat[i+1]/memo.psd[0])
                                                      .put(-memo.capiTens[i])
                                                      .put(-memo.shrinkFakt[i])));
        }
        file.close();
  }

/*****************************************************************************/
  /**
   Read the pore mask from an image volume.

   @param filnam image file name
   */

  public xDryingPores(String filnam) {
    this.filnam = filnam;
    this.dx = 1.0;
    this.dy = 1.0;
    this.dz = 1.0;
    Object[] obar = xImageVolIO.readMskVol(filnam, 0, 128);
    mx = (Integer)obar[0]; my = (Integer)obar[1]; mz = (Integer)obar[2];
    msk = (boolean[])obar[3];
    for (int i=0; i<msk.length; i++) msk[i] = ! msk[i];
    // Voxel sizes are used only when the reader returns them. Otherwise they stay at 1.
    if (obar.length > 6) {
      dx = (Double)obar[6];
      dy = (Double)obar[7];
      dz = (Double)obar[8];
    }
  }

/*****************************************************************************/
  /**
   Read the pore mask from an image volume using the given pore thresholds.
   
   @param filnam image file name
   @param lthres lower threshold for pores
   @param hthres upper threshold for pores
   */
  
  public xDryingPores(String filnam, int lthres, int hthres) {
    
    this.filnam = filnam;
    this.lthres = lthres;
    this.hthres = hthres;
    this.dx = 1.0;
    this.dy = 1.0;
    this.dz = 1.0;
    Object[] obar = xImageVolIO.readMskVol(filnam, lthres, hthres);
    mx = (Integer)obar[0]; my = (Integer)obar[1]; mz = (Integer)obar[2];
    msk = (boolean[])obar[3];
    // After reading, the mask is inverted so that true means outside the pore volume, which is
    // what the class expects. The one-argument constructor inverts the mask in the same way.
    for (int i=0; i<msk.length; i++) msk[i] = ! msk[i];
    if (obar.length > 6) {
      dx = (Double)obar[6];
      dy = (Double)obar[7];
      dz = (Double)obar[8];
    }
  }

/*****************************************************************************/
  /**
   Create from a given image mask.

   @param msk mask of original image volume (.true.: outside image volume)
   @param mx size of mask in x direction
   @param my size of mask in y direction
   @param mz size of mask in z direction
   @param dx voxel size in x direction
   @param dy voxel size in y direction
   @param dz voxel size in z direction
   */

  public xDryingPores(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk) {
    this.mx = mx; this.my = my; this.mz = mz;
    this.dx = dx; this.dy = dy; this.dz = dz;
    this.msk = msk;
  }

/*****************************************************************************/
  /**
   Calculate pore size distrubution from image mask and euclidian distace map of pore mask.

   @param relhums relative humidities for drying process
   @param temp temperature in degrees Celsius
   @param verbose if true: write some information on the console
   */

  public void calcDryingHum(double[] relhums, double temp, boolean verbose) {
    this.relhums = relhums;
    kelrads = new double[relhums.length];
    for (int i=0; i<relhums.length; i++) kelrads[i] = kelradHumid(relhums[i], temp);
    // capiTens and shrinkFakt are both set inside calcDryingRad from the Kelvin radii.
    calcDryingRad(kelrads, temp, verbose);
  }

/*****************************************************************************/
  /**
   Calculate pore size distrubution from image mask and euclidian distace map of pore mask.

   @param relhums relative humidities for drying process
   @param temp temperature in degrees Celsius
   @param verbose if true: write some information on the console
   @param nThreads number of threads
   */

  public void calcDryingHum(double[] relhums, double temp, boolean verbose, int nThreads) {
    this.relhums = relhums;
    kelrads = new double[relhums.length];
    for (int i=0; i<kelrads.length; i++) kelrads[i] = kelradHumid(relhums[i], temp);
    calcDryingRad(kelrads, temp, verbose, nThreads);
    // This overwrites the capillary tensions that calcDryingRad just computed from the Kelvin
    // radii, replacing them with values taken directly from the humidities. shrinkFakt is still
    // based on the Kelvin-radius values.
    capiTens = new double[this.relhums.length];
    for (int i=0; i<capiTens.length; i++) capiTens[i] = capitensHumid(relhums[i], temp);
  }

/*****************************************************************************/
  /**
   Calculate pore size distrubution from image mask and euclidian distace map of pore mask.

   @param kelrads list of Kelvin radii for drying process
   @param temp temperature in degrees Celsius
   @param verbose if true: write some information on the console
   */

  public void calcDryingRad(double[] kelrads, double temp, boolean verbose) {
    this.kelrads = kelrads;
    this.temp = temp;
    
    if (verbose) System.out.println("Calculate euclidian distance map");
    double[] euc = null;
    int mxyz = mx * my * mz;
    double dxyz = dx * dy * dz;
    boolean[] outmsk = new boolean[mxyz];
    // The distance map measures each voxel's distance to the nearest true voxel of outmsk, which
    // marks the non-pore voxels.
    for (int w=0; w<mxyz; w++) if (! msk[w]) outmsk[w] = true;
    euc = xEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, outmsk);

    double rkap;
    boolean[] ball = null;
    xMorphOps memo = null;
    int[] dil = null;
    double pv, wv;
    int cnt;

    imsk = new int[mxyz];
    anzvox = new int[kelrads.length];
    psd = new double[kelrads.length+1];
    resWat = new double[kelrads.length+1];
    for (int w=0; w<mxyz; w++) {
      if (msk[w]) {
        imsk[w] = -1;
      } else {
        // psd[0] counts pore voxels and is then turned into a volume. Entries 1..n hold the
        // per-radius results, so psd and resWat are one longer than kelrads.
        psd[0]++;
      }
    }
    psd[0] *= dxyz;
    resWat[0] = 0;
    for (int r=0; r<kelrads.length; r++) {
      cnt = 0;
      pv = wv = 0;
      rkap = kelrads[r];
      if (verbose) System.out.println ("Process Kelvin radius " + rkap);
      ball = new boolean[mxyz];
      // Voxels whose distance to the medium is at least the Kelvin radius are centres of balls of
      // that radius that fit wholly in the pore space.
      for (int w=0; w<mxyz; w++) if (euc[w] >= rkap) {ball[w] = true; cnt++;}
      anzvox[r] = cnt;
      memo = new xMorphOps(mx, my, mz, dx, dy, dz, ball);
      // Dilating the centres with a ball of radius rkap gives the union of all fitting balls.
      // That union is the air-filled space at this radius. Pore voxels outside it still hold
      // water.
      memo.strelBa(rkap);
      dil = memo.dilate();
      // Dilation can reach into the solid, so only pore voxels (msk false) are added to the air
      // set. pv therefore counts pore voxels only.
      for (int w=0; w<dil.length; w++) if (! msk[dil[w]]) {
        ball[dil[w]] = true;
      }
      for (int w=0; w<mxyz; w++) {
        if (ball[w]) {
          pv++;
        } else {
          if (! msk[w]) {
            wv++;
            // A voxel keeps the index of the smallest radius at which it still holds water,
            // stored as index+1 so that 0 can mean no water. This comparison keeps the result
            // right even if the radii are not sorted.
            if ((imsk[w] == 0) || (kelrads[imsk[w]-1] > rkap)) imsk[w] = r+1;
          }
        }
      }
      psd[r+1] = pv*dxyz;
      resWat[r+1] = wv*dxyz;
    }
    capiTens = new double[kelrads.length];
    for (int r=0; r<kelrads.length; r++) capiTens[r] = capitensKelrad(kelrads[r], temp);
    shrinkFakt = new double[kelrads.length];
    double wr;
    for (int r=0; r<kelrads.length; r++) {
      wr = resWat[r+1];
      // If an overall pore fraction is given, pores too small to resolve in the image are treated
      // as always wet. Their volume (fraction times total volume, minus the imaged pore volume) is
      // added to the residual water.
      if (totPoreFrac > 0.0) wr = wr + (totPoreFrac/100.0)*mxyz*dxyz - psd[0];
      // Here frac is the residual water volume divided by the total volume.
      shrinkFakt[r] = shrinkTension(capiTens[r], wr/(mxyz*dxyz), eMaterial, eSolid);
    }
  }

/*****************************************************************************/
  /**
   Calculate pore size distrubution from image mask and euclidian distace map of pore mask.
   Using multithreading
   
   @param kelrads list of Kelvin radii for drying process
   @param temp temperature in degrees Celsius
   @param verbose if true: write some information on the console
   @param nThreads number of threads
   */
  
  public void calcDryingRad(double[] kelrads, double temp, boolean verbose, int nThreads) {
    this.kelrads = kelrads;
    this.temp = temp;

    double[] euc = null;
    int mxyz = mx * my * mz;
    double dxyz = dx * dy * dz;
    WaterLocationThread[] wlthreads;
    
    if (verbose) System.out.println("Calculate euclidian distance map");
    boolean[] outmsk = new boolean[mxyz];
    for (int w=0; w<mxyz; w++) if (! msk[w]) outmsk[w] = true;
    xEucDistTransDxyz euclid = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, outmsk);
    // Only the distance map is multithreaded here. The voxel loops that follow are shared among
    // the worker threads.
    if (nThreads <= 1) euclid.calcDist(); else euclid.calcDist(nThreads);
    euc = euclid.result;

    imsk = new int[mxyz];
    anzvox = new int[kelrads.length];
    psd = new double[kelrads.length+1];
    resWat = new double[kelrads.length+1];
    for (int w=0; w<mxyz; w++) {
      if (msk[w]) {
        imsk[w] = -1;
      } else {
        psd[0]++;
      }
    }
    psd[0] *= dxyz;
    resWat[0] = 0;
    
    boolean[] iiCalc = new boolean[kelrads.length];
    wlthreads = new WaterLocationThread[nThreads];
    for (int w=0; w<nThreads; w++) {
      // The thread count decides how many radii can be worked on at once. A value of 0 or less
      // starts no workers, and all results stay at their zero defaults.
      wlthreads[w] = new WaterLocationThread(mx, my, mz, dx, dy, dz, msk, kelrads, euc, anzvox, psd, resWat, imsk, iiCalc, verbose);
      wlthreads[w].start();
    }
    try {
      for (int w=0; w<nThreads; w++) {
        wlthreads[w].join();
      }
    } catch (InterruptedException e) {}
    
    capiTens = new double[kelrads.length];
    for (int r=0; r<kelrads.length; r++) capiTens[r] = capitensKelrad(kelrads[r], temp);
    shrinkFakt = new double[kelrads.length];
    double wr;
    for (int r=0; r<kelrads.length; r++) {
      wr = resWat[r+1];
      if (totPoreFrac > 0.0) wr = wr + (totPoreFrac/100.0)*mxyz*dxyz - psd[0];
      shrinkFakt[r] = shrinkTension(capiTens[r], wr/(mxyz*dxyz), eMaterial, eSolid);
    }
  }

  private static class WaterLocationThread extends Thread {
    private int mx, my, mz;
    private double dx, dy, dz;
    private boolean[] msk;
    private double[] kelrads;
    private double[] euc;
    private int[] anzvox;
    private double[] psd;
    private double[] resWat;
    private int[] imsk;
    private boolean doDisp;
    private int mxyz;
    private boolean[] iiCalc;
    
    public WaterLocationThread(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, double[] kelrads, double[] euc, int[] anzvox, 
    double[] psd, double[] resWat, int[] imsk, boolean[] iiCalc, boolean doDisp) {
      this.doDisp = false;
      this.mx = mx; this.my = my; this.mz = mz; this.dx = dx; this.dy = dy; this.dz = dz; this.msk = msk; this.kelrads = kelrads; this.euc = euc;
      this.anzvox = anzvox; this.psd = psd; this.resWat = resWat; this.imsk = imsk; this.iiCalc = iiCalc; this.doDisp = doDisp;
      mxyz = mx * my * mz;
    }

    public void run() {
      double rkap;
      boolean[] ball = null;
      xMorphOps memo = null;
      int[] dil = null;
      double pv, wv;
      int cnt;
      int r;
      int finished = 0;
      double dxyz = dx * dy * dz;
      while (finished == 0) {
      //++++++++++ search for free kelradius value
        for (r=0; r<iiCalc.length; r++) if (! iiCalc[r]) break;
        if (r >= iiCalc.length) {
          finished = 1;
        } else {
          iiCalc[r] = true;
        }
        if (finished == 0) {
          cnt = 0;
          pv = wv = 0;
          rkap = kelrads[r];
          if (doDisp) System.out.println ("Process Kelvin radius " + rkap);
          ball = new boolean[mxyz];
          for (int w=0; w<mxyz; w++) if (euc[w] >= rkap) {ball[w] = true; cnt++;}
          anzvox[r] = cnt;
          memo = new xMorphOps(mx, my, mz, dx, dy, dz, ball);
          memo.strelBa(rkap);
          dil = memo.dilate();
          for (int w=0; w<dil.length; w++) if (! msk[dil[w]]) {
            ball[dil[w]] = true;
          }
          for (int w=0; w<mxyz; w++) {
            if (ball[w]) {
              pv++;
            } else {
              if (! msk[w]) {
                wv++;
                // A voxel records the index of the smallest Kelvin radius at which it still
                // holds water. Radii may be processed in any order, so an entry is only replaced
                // by a smaller radius. For example, with kelrads {30, 20, 10}, a voxel wet at 30
                // and at 20 ends with imsk 2.
                synchronized (imsk) { if ((imsk[w] == 0) || (kelrads[imsk[w]-1] > rkap)) imsk[w] = r+1; }
              }
            }
          }
          psd[r+1] = pv*dxyz;
          resWat[r+1] = wv*dxyz;
        }          
      }
    }
  }
/*****************************************************************************/
  /**
   Evaluate shrink tension.

   @param capi capillary tension
   @param frac fraction of residual water volume in total volume
   @param eMat Young's modulus of porous material [GPa]
   @param eSol Young's modulus of solid framework [GPa]
   */

  public static double shrinkTension(double capi, double frac, double eMat, double eSol) {
    // The moduli are given in GN/m^2, so they are scaled by 1e9 to match the tension in N/m^2.
    // Dividing by 3 turns a volumetric value into a linear one.
    return frac*capi*(1.0/(1e9*eMat) + 1.0/(1e9*eSol))/3.0;
  }

/*****************************************************************************/
  /**
   Capillary tension for given Kelvin radius.

   @param kr Kelvin radius [nm]
   @param temp temperature in degrees Celsius
   */

  public static double capitensKelrad(double kr, double temp) {
    // Young-Laplace relation with sigma in mN/m and the radius in nm. 2*sigma*1e-3/(kr*1e-9) gives
    // the factor 2e6, and the result is negative, which means tension. For example, at 20 °C and
    // kr = 10 nm the result is about -1.456e7 N/m^2.
    return - 2e6*xSigmaTemp(temp)/kr;
  }

/*****************************************************************************/
  /**
   Capillary tension for given relative humidity.
   
   @param relhum relative humidity in the range [0, 1]
   @param temp temperature in degrees Celsius
   */
  
  public static double capitensHumid(double relhum, double temp) {
    // Kelvin relation Rv*T*rho*ln(RH) with Rv = 461.5 J/(kg K) and rho = 1000 kg/m^3. Since RH is
    // below 1, the result is negative. For example, RH 0.99 at 20 °C gives about -1.36e6 N/m^2.
    return 461.5*(273.15 + temp)*1000.0*Math.log(relhum);
  }

/*****************************************************************************/
  /**
   Kelvin radius for given relative humidity.

   @param relhum relative humidity in the range [0, 1]
   @param temp temperature in degrees Celsius
   */

  public static double kelradHumid(double relhum, double temp) {
    // Setting the Young-Laplace tension equal to the Kelvin tension gives the radius in nm. For
    // example, RH 0.99 at 20 °C gives about 107 nm. RH 1 divides by zero and returns an infinite
    // value.
    return -2e6*xSigmaTemp(temp)/(461.5*(273.15 + temp)*1000.0*Math.log(relhum));
  }

/*****************************************************************************/
  /**
   Evaluate temperature dependent surface tension of water.

   @param t temperature in °C
   @return surface tension in mN/m, -1e308 outside [0, 100] °C
   */

  private static double xSigmaTemp(double t) {
    double[] sig = {75.6, 74.9, 74.2, 73.5, 72.8, 72.0, 71.2, 67.9, 58.9};
    double[] temps = {0, 5, 10, 15, 20, 25, 30, 50, 100};
    // Outside the table range, the huge negative sentinel value passes through to the Kelvin
    // radius and the tensions unchecked.
    if ((t < temps[0]) || (t > temps[temps.length-1])) return -1e308;
    int k;
    for (k=0; k<temps.length; k++) {
      if (temps[k] > t) break;
    }
    // k ends up at the last table temperature that is at most t. At exactly 100 °C, k is the last
    // index and no interpolation is done.
    k--;

    double s = sig[k];
    // Linear interpolation between table points. For example, 22 °C gives 72.8 + 2/5*(72.0 - 72.8)
    // = 72.48 mN/m.
    if (k < sig.length - 1) s = sig[k] + (t - temps[k])/(temps[k+1] - temps[k])*(sig[k+1] - sig[k]);
    return s;
  }

/*****************************************************************************/
  /**
   Print pore image volumes with meniscus pores for visualization.

   @param str path where the images should be stored
   @param namBW base image name for grey value images
   @param namRGB base image name for colored in-air spaces
   */

  public void menisRGBimag(String str, String namBW, String namRGB) {
    int[][] lut = null;
    int lo, nRH, Icol;
    int[] pix = new int[imsk.length];
    lut = new int[1024][3];

    for(int i=0;i<256;i++) {
      lut[i][0] = 0; lut[i][1] = (int)(255.0*Math.pow(i/256., .7)); lut[i][2] = 255;
      lut[256+i][0] = 0; lut[256+i][1] = 255; lut[256+i][2] = (int)(255.0*Math.pow(1.-i/256.,.7));
      lut[512+i][0] = (int)(255.0*Math.pow(i/256., .7)); lut[512+i][1] = 255; lut[512+i][2] = 0;
      lut[768+i][0] = 255; lut[768+i][1] = (int)(255.0*Math.pow(1.-i/256., .7)); lut[768+i][2]=0;
    } 
       
    for (int i=0; i<imsk.length; i++) {
      pix[i] = 0;
      if (imsk[i] > 0) {
        pix[i] = imsk[i];
      } else if (imsk[i] < 0) {
        // In the grey image, voxels outside the pores are 255, air is 0, and wet voxels hold their
        // index+1 value.
        pix[i] = 255;
      }
    }
    if (namBW != null) xImageVolIO.writeVol(str, namBW, pix, new int[]{mx,my,mz}, null);

    lo = 1; nRH = kelrads.length;
    for (int i=0; i<imsk.length; i++) {
      pix[i] = 0;
      if (imsk[i] > 0) {
        // Maps index 1..nRH onto lut entries 0..1023. This divides by zero when there is only one
        // humidity.
        Icol = (int)Math.round(1023.0*(imsk[i] - lo)/(nRH - lo));
        pix[i] = new Color(lut[Icol][0], lut[Icol][1], lut[Icol][2]).getRGB();
      } else if (imsk[i] < 0) {
        pix[i] = new Color(255, 255, 255).getRGB();
      } else if (imsk[i] == 0) {
        pix[i] = new Color(0, 0, 0).getRGB();
      }
    }
    if (namRGB != null) xImageVolIO.writeVolRGB(str, namRGB, pix, new int[]{mx,my,mz}, null);

    xImageVolIO.writeVoxSiz(str, new double[]{dx,dy,dz}, new double[]{lo,nRH});
  }

/*****************************************************************************/
  /**
   Format a duration in milliseconds as days, hours:minutes:seconds.milliseconds.

   @param mst duration in milliseconds
   */
  static public String calcDHMS(long mst) {
    long d, h, m, s, ms;
    // The duration is split from the largest unit down, so each remainder is below the next unit.
    // For example, 3723004 ms gives "1:2:3.4".
    d = mst/(24*60*60*1000);
    mst = mst - d*24*60*60*1000;
    h = mst/(60*60*1000);
    mst = mst - h*60*60*1000;
    m = mst/(60*1000);
    mst = mst - m*60*1000;
    s = mst/1000;
    ms = mst - s*1000;
    // Fields are not zero-padded, so 5 seconds prints as "5", not "05".
    if (d > 0) return d + "days " + h + ":" + m + ":" + s + "." + ms;
    return h + ":" + m + ":" + s + "." + ms;
  }
}
