package xjava.morph;

import java.util.Calendar;

import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.geometry.xVect;
import xjava.utilities.xArgs;

/** Simulate AFM on a pore volume and calculate the mean and RMS
 * depth of pores.  For this, the values of multiple equidistant
 * slices perpendicular to the x-, y- and z-axis are considered.  The
 * distance between these slices can be predefined in the directions
 * x, y and z separately.  Alternatively, the AFM image of a single
 * slice can be displayed in 3D using xView3D.
 */
public class xPoreDepthAfm {
    
    /** Volume content */
    public String ifilnam;
    public int mx, my, mz;
    public boolean[] msk;
    public int lthres, hthres;
    public int[] gwxyz;
    public double[] gsigma;
    
    public double dx=1.0, dy=1.0, dz=1.0;

    /** Steps in x, y, z for the calculation of AFM */
    public double[] stepxyz = null;
    
    /** Information is being written to 'stdout' upon verbose levels
	0, 1, and 2 */
    public int doVerb=0;
    
    public boolean mskinvert;



    public static void main(String[] args) {
	String osName = System.getProperty("os.name");
	String ifilnam = null;
	if ( osName.startsWith("Windows") ) {
	    ifilnam = "E:/Data/user/Bilder/Zement/sn70_28d_20kx_06070502_new/3normBg";
	}
	else if ( osName.startsWith("Linux") ) {
	    ifilnam = "/data/Images/Zement/sn70_28d_20kx_06070502_new/3normBg";
	}

	int doVerb = 1;
	int ise = -1, oris = -1;
	int lthres = 80, hthres = 255;
	double[] dxdydz = null;
	int[] gwxyz = null;
	double[] gsigma = null;
	boolean mskinvert = false;
	double[] steps = null;

	Object[] pargs = xArgs.getArgs(args, "xjava.morph.xPoreDepthAfm",
				       "Simulates AFM from a 3D volume by taking slices through the volume in x, y and z direction, and by subsequently scanning it for pore depths.  \nFor statistics, the mean and RMS of the pore depths can be determined.  Therefor, the values of multiple equidistant slices parallel to the xy-, xz- and yz-planes are being considered.  The distances between these slices can be separately predefined in the directions x, y and z.  \nInstead of calculating mean and RMS of multiple slices, the pore depths of a single can alternatively be displayed in 3D, if option '-w' is selected.  The location of this slice can be defined by two paramters, the slice index, and the slice orientation.",
				       new xArgs()
				       .put("-i  < file>", 's', "Image file or image directory containing pore images for 3D evaluation")
				       .put("-v  <verbose>", 'i', "Display progress while calculating (0 = none, 1 = part of, 2 = all)")
				       .put("-w  <sec, ori>", 'i',
					    "Display AFM image at section No.'sec' and orientation 'ori'.  The orientation codes are 0: xy-down, 1: xy-up, 2: xz-down, 3: xz-up, 4: yz-down, 5: yz-up.  Default for section number and orientation: 0, 1",
					    0)
				       .put("-t  <lthres hthres>", 'i', "Lower and upper threshold for matter", 2)
				       .put("-d  <dx dy dz>", 'd', "Set voxel size in x, y, z", 3)
				       .put("-g  <widx widy widz sigx sigy sigz>", 'd',
					    "Apply Gauss filter before thresholding. Specify width and sigma of Gauss filter in each dimension", 6)
				       .put("-r  < file>", 'b', "Invert mask after thresholding?")
				       .put("-q  <stepX,[stepY,stepZ]>", 'd',
					    "Steps in x, y, z for calculation of AFM.  If 'stepY' and 'stepZ' is omitted, the steps in x, y, z are all set to 'stepX'.  The unit for the calculation steps must be given in the same unit as the voxel size in the specific volume is defined, for instance in nm",
					    3));

	int ia = 0;
	if ( pargs[ia++] != null ) ifilnam = (String) pargs[ia-1];
	if ( pargs[ia++] != null ) doVerb = ((Integer) pargs[ia-1]).intValue();
	if ( pargs[ia++] != null ) {
	    ise = 0;
	    oris = 1;
	    int[] sec = (int[]) pargs[ia-1];
	    if ( sec.length > 0 ) ise = sec[0];
	    if ( sec.length > 1 ) oris = sec[1];
	}
	if ( pargs[ia++] != null ) {
	    int[] thres = (int[]) pargs[ia-1];
	    lthres = thres[0];
	    hthres = thres[1];
	}
	if ( pargs[ia++] != null ) dxdydz = (double[]) pargs[ia-1];
	if ( pargs[ia++] != null ) {
	    double[] gauss = (double[]) pargs[ia-1];
	    gwxyz = new int[3];
	    gsigma = new double[3];
	    for ( int i=0; i<3; i++ ) gwxyz[i] = (int) gauss[i];
	    for ( int i=0; i<3; i++ ) gsigma[i] = gauss[i+3];
	}
	if ( pargs[ia++] != null ) mskinvert = ((Boolean) pargs[ia-1]).booleanValue();
	if ( pargs[ia++] != null ) {
	    double[] q = (double[]) pargs[ia-1];
	    if ( q.length >= 3 ) {
		steps = q;
	    }
	    else {
		// A single step value is used for x, y and z alike.
		steps = new double[] { q[0], q[0], q[0] };
	    }
	}

	if ( doVerb >= 1 ) {
	    String call = "java xjava.morph.xPoreDepthAfm";
	    for ( int i=0; i<args.length; i++ ) call = call + " " + args[i];
	    System.out.println( "Call: " + call );
	    System.out.println( "Image volume: " + ifilnam );
	    System.out.println( "Thresholds for matter: " + lthres + ", " + hthres );
	    if ( ise >= 0 && oris >= 0 ) {
		System.out.println( "Single slice No., orientation: " + ise + ", " + oris );
	    }
	    if ( gwxyz != null && gsigma != null ) {
		System.out.println( "Gauss sigma: (" + gsigma[0] + ", " + gsigma[1] + ", " + gsigma[2] + "), width: (" + gwxyz[0] + ", " + gwxyz[1] + ", " + gwxyz[2] + ")" );
	    }
	    if ( mskinvert ) {
		System.out.println( "Invert mask after thresholding" );
	    }
	    if ( steps != null ) {
		System.out.println( "Step size: (" + steps[0] + ", " + steps[1] + ", " + steps[2] + ")" );
	    }
	}

	System.currentTimeMillis();
	if ( doVerb >= 1 ) {
	    System.out.println( "Calculate AFM from pore volume " + ifilnam + " at " + Calendar.getInstance().getTime() );
	}

	xPoreDepthAfm afm = new xPoreDepthAfm(ifilnam, dxdydz, gwxyz, gsigma, lthres, hthres, mskinvert);
	if ( doVerb >= 1 ) {
	    System.out.println( "mx, my, mz: (" + afm.mx + ", " + afm.my + ", " + afm.mz + ")" );
	    System.out.println( "dx, dy, dz: (" + afm.dx + ", " + afm.dy + ", " + afm.dz + ")" );
	}

	// Display a single slice only
	if ( ise >= 0 && oris >= 0 ) {
	    Object[] res = afm.dispAfm(ise, oris);
	    System.out.println( "Mean depth: " + ((Double) res[0]).doubleValue() + ", RMS: " + ((Double) res[1]).doubleValue() + ", max: " + ((Double) res[2]).doubleValue() + ", leaky: " + ((Boolean) res[3]).booleanValue() );
	    return;
	}

	if ( steps != null ) afm.stepxyz = steps;
	afm.doVerb = doVerb;
	double[] res = afm.calcAfmRms();
	System.out.println( "Mean depth: " + res[0] + ", RMS: " + res[1] + ", max: " + res[2] );
	System.out.println( "# successful planes in x, y, z: (" + res[3] + ", " + res[4] + ", " + res[5] + "), # leaky planes in x, y, z: (" + res[6] + ", " + res[7] + ", " + res[8] + ")" );
	System.out.println( "Process completed at " + Calendar.getInstance().getTime() );
	System.out.println();
    }



    // -----------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------

    /** Only constructor.
	@param _ifilnam Path and name of an image, vector quantization
	table, image directory (where an image-stack can be found) or
	image sequence (---&gt; xImageVolIO.readVol).
	@param dxdydz Voxel size in x, y, z (overrides the one read
	from the volume, if not null).
	@param gwxyz The 3D width for Gauss filtering in x,y,z.
	@param gsigma The 3D sigma for Gauss filtering in x,y,z.
	@param _lthres Lower threshold for matter (pores being
	background).
	@param _hthres Upper threshold for matter (pores being
	background).
	@param mskinvert Invert the mask after thresholding. */
    public xPoreDepthAfm(String _ifilnam,
			 double[] dxdydz,
			 int[] gwxyz,
			 double[] gsigma,
			 int _lthres,
			 int _hthres,
		         boolean mskinvert
			 ) {
	readVol(_ifilnam, dxdydz, gwxyz, gsigma, _lthres, _hthres, mskinvert );
    }
    
    




    /** Read a volume.
	@param _ifilnam Path and name of an image, vector quantization
	table, image directory (where an image-stack can be found) or
	image sequence (---&gt; xImageVolIO.readVol).
	@param dxdydz Voxel size in x, y, z (overrides the one read
	from the volume, if not null).
	@param _gwxyz The 3D width for Gauss filtering in x,y,z.
	@param _gsigma The 3D sigma for Gauss filtering in x,y,z.
	@param _lthres Lower threshold for matter (pores being
	background).
	@param _hthres Upper threshold for matter (pores being
	background).
	@param _mskinvert Invert the mask after thresholding.
	*/
    public void readVol(String _ifilnam, 
			double[] dxdydz, 
			int[] _gwxyz,
			double[] _gsigma, 
			int _lthres,
			int _hthres, 
		        boolean _mskinvert
			) {
	this.ifilnam = _ifilnam;
	this.gwxyz = _gwxyz;
	this.gsigma = _gsigma;
	this.lthres = _lthres;
	this.hthres = _hthres;
	this.mskinvert = _mskinvert;

	dx=1.0; dy=1.0; dz=1.0;

	Object[] volobj = xImageVolIO.readVol(this.ifilnam);
	mx    = ((Integer)volobj[0]).intValue();
	my    = ((Integer)volobj[1]).intValue();
	mz    = ((Integer)volobj[2]).intValue();
	int[] n = (int[]) volobj[3];

	// Take the voxel size from the volume, if given
	if ( volobj.length >= 7 ) {
	    dx = ( ( Double ) volobj[4] ).doubleValue();
	    dy = ( ( Double ) volobj[5] ).doubleValue();
	    dz = ( ( Double ) volobj[6] ).doubleValue();
	}

	// If dxdydz is set, DO overwrite dimension!!
	if ( dxdydz != null ) {
	    dx = dxdydz[0];
	    dy = dxdydz[1];
	    dz = dxdydz[2];
	}

	// Gauss Filter can be applied ONLY if Gauss dimension
	// 'gwxyz' and Gauss 'gsigma' are both passed
	int nxyz = mx * my * mz;
	if ( this.gwxyz != null && this.gsigma != null ) {
	    // The Gauss filter works on floats, so the levels are copied out and rounded back to
	    // integers before the thresholds are applied.
	    float[] density = new float[ n.length ];
	    for ( int i=0; i<nxyz; i++ ) density[i] = n[i];
	    // The half-widths are given as width/2 with integer division, so a width of 5 gives a
	    // half-width of 2.
	    density = xGauss.gauss3D( density, mx, my, mz, gsigma[0], gsigma[1], gsigma[2], this.gwxyz[0]/2, this.gwxyz[1]/2, this.gwxyz[2]/2);
	    for ( int i=0; i<nxyz; i++ ) n[i] = Math.round( density[i] );
	}

	// Apply lower and upper threshold
	msk = new boolean[nxyz];
	// Both bounds are inclusive; a level equal to lthres or hthres counts as matter.
	for ( int i=0; i<nxyz; i++ ) if ( this.lthres <= n[i] && n[i] <= this.hthres ) msk[i] = true;

	// Inverting swaps matter and pores, so depths are then measured into what the thresholds
	// called matter.
	if ( this.mskinvert ) for ( int i=0; i<msk.length; i++ ) msk[i] = !msk[i];

	System.gc();
    }
    

   

    // -----------------------------------------------------------------
    // FUNCTIONS RELATED TO "AFM" METHOD

    /** Method wrapper (to be used when a class instance variable of
	the current image is set).

	@return Overall mean and RMS depth, maximum depth, the number
	of good planes in x, y and z, and the number of leaky planes
	in x, y and z. */
    public double[] calcAfmRms() {    
	// If step for calculation of AFM was not set, take the
	// greatest voxel resolution as step
	if ( this.stepxyz == null ) {
	    // With no step set, the coarsest voxel size is used for all three axes, so each pass scans
	    // about one slice per coarsest voxel.
	    double dmax = Math.max( Math.max(dx,dy),dz );
	    this.stepxyz = new double[] { dmax, dmax, dmax };
	}
	
	if ( this.doVerb >= 1 ) System.out.println( "Step in x, y, z for calculation of AFM: ("+  this.stepxyz[0] +", "+  this.stepxyz[1] +", "+  this.stepxyz[2] +")" );

	return calcAfmRms( this.mx, this.my, this.mz, this.dx, this.dy, this.dz, this.msk, this.stepxyz, this.doVerb );

    }
    
    /** Calculate the AFM depths of equidistant slices in all six
	orientations.  Only planes without leaks are taken into
	account for mean and RMS.
       
	@param nx Image width.
	@param ny Image height.
	@param nz Image depth.
	@param dx Voxel sizes in X.
	@param dy Voxel sizes in Y.
	@param dz Voxel sizes in Z.
	@param x Mask of the volume (true for matter).
	@param stepxyz Calculation steps in X, Y and Z.
	@param doVerb Information is being written to 'stdout' upon
	verbose levels 0, 1, and 2 (default: 0 (none)).

	@return Overall mean and RMS depth, maximum depth, the number
	of good planes in x, y and z, and the number of leaky planes
	in x, y and z. */
    public static double[] calcAfmRms(int nx, 
				      int ny, 
				      int nz,
				      double dx,
				      double dy,
				      double dz,
				      boolean[] x,
				      double[] stepxyz,
				      int doVerb
				      ) {
	
	// Number of good and leaky planes in x, y and z
	int goodx=0, goody=0, goodz=0;
	int leakx=0, leaky=0, leakz=0;
	
	int[] mxyz = new int[3];
	boolean[] leakPlane=new boolean[]{false};
	double[] xRMSmean=new double[]{0.};
	double[] xRMSrms=new double[]{0.};
	double[] maxVal = new double[]{0.};
	double xRMSmax=0.;
	
	int k=0; // number of good planes collected so far
	
	long[] wghtRms = new long[nx + ny + nz];
	double[] meanRms = new double[nx + ny + nz];
	double[] rmsRms = new double[nx + ny + nz];
	
	
	// -------------------------------- //
	// xy-plane, down
	// -------------------------------- //
	
	if ( doVerb >= 1 ) System.out.println( "xy-plane, down" );
	
	double dk = stepxyz[2];
	int idk = 0; 
	int ngood = 0, nleak = 0;
	
	// The slice index is the step distance rounded to whole voxels, starting one step in, so index
	// 0 is never scanned; e.g. step 2.5 with dz 1.0 gives indices 3, 5, 8, 10, ... (Math.round
	// rounds halves up).
	while ( Math.round(dk/dz) < nz ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dz) ;
	    // A step smaller than the voxel size can round to the same index twice; such repeats are
	    // skipped so no slice is counted twice. E.g. step 0.4 with dz 1.0 gives 0, 1, 1, 2, 2, ...
	    // and each index is used once.
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 0, mxyz);
		
		// The depth voxel size here is dz because the cut looks along z; the xz passes pass dy and
		// the yz passes dx, so depths always come out in volume units.
		calcAfm(mxyz, dz, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		// A leaky plane has at least one pixel with no matter below it, so its depth is capped by
		// the volume edge; it is counted but left out of the mean and RMS.
		if ( !leakPlane[0] ) {
		    // The three arrays start at nx+ny+nz entries and double together when full, which
		    // keeps the same index k valid in all three.
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    // The weight is the pixel count of the cut face, so larger faces count more in the
		    // pooled mean and RMS.
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[2];
	}
	
	// The overall maximum is updated after every calcAfm call of this pass, so it covers every
	// slice scanned, leaky or not.
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goodz += ngood;
	leakz += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	// The good planes of this pass sit in the last ngood entries, from k - ngood to k, so the
	// statistics cover only this orientation.
	double[] wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );
	
	
	// -------------------------------- //
	// xy-plane, up
	// -------------------------------- //
	if ( doVerb >= 1 ) System.out.println( "xy-plane, up" );
	
	// Each pass restarts at one step with idk reset to 0, so the "up" pass covers the same slice
	// indices as the "down" pass, looking the other way.
	dk = stepxyz[2];
	idk = 0;
	ngood = 0;
	nleak = 0;
	
	while ( Math.round(dk/dz) < nz ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dz) ;
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 1, mxyz);
		
		calcAfm(mxyz, dz, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		if ( !leakPlane[0] ) {
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[2];
	}	
	
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goodz += ngood;
	leakz += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );



	// ---------------------------------- //
	// xz-plane, down
	// ---------------------------------- //
	
	if ( doVerb >= 1 ) System.out.println( "xz-plane, down" );
	
	dk = stepxyz[1];
	idk = 0; 
	ngood = 0;
	nleak = 0;
	
	while ( Math.round(dk/dy) < ny ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dy) ;
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 2, mxyz);
		
		calcAfm(mxyz, dy, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		if ( !leakPlane[0] ) {
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[1];
	}
	
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goody += ngood;
	leaky += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );
	
	
	// ---------------------------------- //
	// xz-plane, up
	// ---------------------------------- //
	if ( doVerb >= 1 ) System.out.println( "xz-plane, up" );
	
	dk = stepxyz[1];
	idk = 0;
	ngood = 0;
	nleak = 0;
	
	while ( Math.round(dk/dy) < ny ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dy) ;
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 3, mxyz);
		
		calcAfm(mxyz, dy, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		if ( !leakPlane[0] ) {
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[1];
	}
	
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goody += ngood;
	leaky += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );



	// ---------------------------------- //
	// yz-plane, down
	// ---------------------------------- //

	if ( doVerb >= 1 ) System.out.println( "yz-plane, down" );
	
	dk = stepxyz[0];
	idk = 0; 
	ngood = 0;
	nleak = 0;
	
	while ( Math.round(dk/dx) < nx ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dx) ;
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 4, mxyz);
		
		calcAfm(mxyz, dx, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		if ( !leakPlane[0] ) {
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[0];
	}
	
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goodx += ngood;
	leakx += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );
	
	
	// ---------------------------------- //
	// yz-plane, up
	// ---------------------------------- //
	if ( doVerb >= 1 ) System.out.println( "yz-plane, up" );
	
	dk = stepxyz[0];
	idk = 0;
	ngood = 0;
	nleak = 0;
	
	while ( Math.round(dk/dx) < nx ) {
	    int idkPrev = idk;
	    idk = (int) Math.round(dk/dx) ;
	    if ( idk != idkPrev ) {
		boolean[] xi = createCut(new int[] {nx, ny, nz}, x, idk, 5, mxyz);
		
		calcAfm(mxyz, dx, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
		xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
		if ( !leakPlane[0] ) {
		    if ( k >= wghtRms.length ) {
			long[] tmpLong = wghtRms;
			wghtRms = new long[2*wghtRms.length];
			System.arraycopy(tmpLong,0,wghtRms,0,tmpLong.length);
			tmpLong = null;
			
			double[] tmpDoub = meanRms;
			meanRms = new double[2*meanRms.length];
			System.arraycopy(tmpDoub,0,meanRms,0,tmpDoub.length);
			tmpDoub = null;
			
			tmpDoub = rmsRms;
			rmsRms = new double[2*rmsRms.length];
			System.arraycopy(tmpDoub,0,rmsRms,0,tmpDoub.length);
			tmpDoub = null;
		    }
		    wghtRms[k] = mxyz[0] * mxyz[1];
		    meanRms[k] = xRMSmean[0];
		    rmsRms[k++] = xRMSrms[0];
		    ngood++;
		    if ( doVerb >= 2 ) System.out.println( "another dk, mean, rms, maxval: " + dk + ", " + xRMSmean[0] + ", " + xRMSrms[0] + ", " + maxVal[0] );
		}
		else {
		    nleak++;
		}
	    }
	    dk += stepxyz[0];
	}
	
	xRMSmax = (maxVal[0] > xRMSmax ? maxVal[0] : xRMSmax);
	goodx += ngood;
	leakx += nleak;
	
	if ( doVerb >= 1 ) System.out.println( "# good sections: "+ ngood +", # leaky sections: "+ nleak );
	wghtReturn = meanRms( k - ngood, ngood, wghtRms, meanRms, rmsRms);
	
	if ( doVerb >= 1 ) System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );
	
	// Statistics over all good planes
	wghtReturn = meanRms( 0, k, wghtRms, meanRms, rmsRms );
	if ( doVerb >= 1 ) {
	    System.out.println( "Overall:" );
	    System.out.println( "# seeds, mean, rms, maxval: "+ wghtReturn[0] +", "+ wghtReturn[1] +", "+ wghtReturn[2] +", "+ xRMSmax );
	}
	
	// 0, 1: Overall mean and RMS
	// 2: max depth, 3-5: good planes in x, y, z, 6-8: leaky planes
	//    in x, y, z
	return new double[] { wghtReturn[1], wghtReturn[2], xRMSmax,
			      goodx, goody, goodz,
			      leakx, leaky, leakz };
    }
    
    /************************************************************************
     * Return statistics of a collection of planes: pixel count, and
     * the pixel-weighted mean of the plane means and quadratic mean
     * of the plane RMS values.  The collection starts by an offset
     * of 'wghtRmsLen' number of elements, and contains a length of
     * 'wghtRmsTot' number of elements.
     *
     * <br>Preconditions: 'wghtRms.length = meanRms.length = rmsRms.length'.
     *
     * @param wghtRmsLen Offset.
     * @param wghtRmsTot Length of collection
     * @param wghtRms Array of [# of pixels] (= 'dimx * dimy').
     * Required that it has same length as 'meanRms' and 'rmsRms'.
     * @param meanRms Array of [mean of one slice]. 
     * @param rmsRms  Array of [rms  of one slice].
     * 
     * @return The total number of pixels, plus the weighted mean and
     * the weighted RMS of the slices. */
    public static double[] meanRms( int wghtRmsLen,
				    int wghtRmsTot,
				    long[] wghtRms,
				    double[] meanRms,
				    double[] rmsRms ) {
	
	long wghtReturn=0;
	double wghtMeanNum=0., wghtRMSNu1=0.;
	
	// Entries from wghtRmsLen to wghtRmsLen + wghtRmsTot - 1 are used, so that range must lie
	// within all three arrays.
	for (int wghtk=wghtRmsLen; wghtk<wghtRmsLen+wghtRmsTot; wghtk++) {
	    wghtReturn += wghtRms[wghtk];
	    wghtMeanNum += meanRms[wghtk] * wghtRms[wghtk];
	    // Squares are pooled so the result is the root of the pixel-weighted mean square; e.g. two
	    // equal planes with RMS 1 and 3 give sqrt((1+9)/2) = about 2.24, not 2.
	    wghtRMSNu1  += rmsRms[wghtk] * rmsRms[wghtk] * wghtRms[wghtk];
	}
	// An empty range leaves the total at 0, so the mean and RMS come out NaN instead of throwing.
	wghtMeanNum /= wghtReturn;
	wghtRMSNu1  /= wghtReturn;
	return new double[] {wghtReturn, wghtMeanNum, Math.sqrt( wghtRMSNu1 )};
    }



    /** Cut a part of the volume off at slice 'sz' and arrange it so
	that the cut plane is on top, looking into the volume.

	@param dims The dimensions of the boolean map ('nx, ny, nz').
	@param volume The boolean map.
	@param sz Index of the slice at which the volume is cut.

	@param orientation
	<UL>
	
	<LI><T>0 -</T> in xy-plane, pointing in ---z
	<LI><T>1 -</T> in xy-plane, pointing in +++z
	<LI><T>2 -</T> in xz-plane, pointing in ---y
	<LI><T>3 -</T> in xz-plane, pointing in +++y
	<LI><T>4 -</T> in yz-plane, pointing in ---x
	<LI><T>5 -</T> in yz-plane, pointing in +++x

	</UL>

	@param nori Receives the dimensions of the cut, if not null
	and of length 3 or more.

	@return The cut, or null for an unknown orientation.
    */
    public static boolean[] createCut( int[] dims,
				       boolean[] volume,
				       int sz,
				       int orientation,
				       int[] nori ) {
	// -----------------------------------------------------------
	// CREATE CUT
	// -----------------------------------------------------------
	// This is done by iterating through the dimensions (with
	// the integers iw, iu, and iv) in a specific order, and
	// thus building up a cut/plane in an array that is made
	// just as big as it needs to be.
	// -----------------------------------------------------------

	int totPnt=-1;
	switch ( orientation ) {
	    
	case 0:
	    // --- 0:in xy-plane, pointing in -z
	    totPnt = dims[0]*dims[1]*(sz+1);
	    boolean[] xyPlane1 = new boolean[totPnt];
	    // Slice sz of the volume goes to layer 0 of the cut and slice 0 to layer sz, so the cut
	    // face is on top and depth grows away from it.
	    for ( int iw=0; iw<sz+1; iw++ )
		for ( int iu=0; iu<dims[1]; iu++ )
		    for ( int iv=0; iv<dims[0]; iv++ ) {
			// -- iu*nx row-by-row
			// -- iw*nx*ny planes
			// -- iv column-by-column
			xyPlane1[ iv + iu*dims[0] + (sz-iw)*dims[0]*dims[1] ] = volume[ iv + iu*dims[0] + iw*dims[0]*dims[1] ];
		    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[0];
		nori[1] = dims[1];
		nori[2] = sz+1;
	    }
	    return xyPlane1;
	    
	case 1:
	    // --- 1:in xy-plane, pointing in +z
	    totPnt = dims[0]*dims[1]*(dims[2]-sz);
	    boolean[] xyPlane2 = new boolean[totPnt];
	    for ( int iw=0; iw<dims[2]-sz; iw++ )
		for ( int iu=0; iu<dims[1]; iu++ )
		    for ( int iv=0; iv<dims[0]; iv++ ) {
			// -- iu*nx row-by-row
			// -- iw*nx*ny planes
			// -- iv column-by-column
			xyPlane2[ iv + iu*dims[0] + (dims[2]-sz -1-iw)*dims[0]*dims[1] ] = volume[ iv + iu*dims[0] + (dims[2] -1-iw)*dims[0]*dims[1] ];
		    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[0];
		nori[1] = dims[1];
		nori[2] = dims[2]-sz;
	    }
	    return xyPlane2;
	    
	case 2:
	    // --- 2:in xz-plane, pointing in -y
	    totPnt = dims[0]*(sz+1)*dims[2];
	    boolean[] xzPlane1 = new boolean[totPnt];
	    for ( int iw=0; iw<sz+1; iw++ )
		for ( int iu=0; iu<dims[2]; iu++ )
		    for ( int iv=0; iv<dims[0]; iv++ ) {
			// Cut layout is x across, z down the rows and y as depth, so a cut of this kind has
			// dimensions (nx, nz, sz+1).
			xzPlane1[ iv + iu*dims[0] + (sz-iw)*dims[0]*dims[2] ] = volume[ iv + iw*dims[0] + iu*dims[0]*dims[1] ];
		    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[0];
		nori[1] = dims[2];
		nori[2] = sz+1;
	    }
	    return xzPlane1;
	    
	case 3:
	    // --- 3:in xz-plane, pointing in +y
	    totPnt = dims[0]*(dims[1]-sz)*dims[2];
	    boolean[] xzPlane2 = new boolean[totPnt];
	    for ( int iw=0; iw<dims[1]-sz; iw++ )
		for ( int iu=0; iu<dims[2]; iu++ )
		    for ( int iv=0; iv<dims[0]; iv++ ) {
			xzPlane2[ iv + iu*dims[0] + (dims[1]-sz -1-iw)*dims[0]*dims[2] ] = volume[ iv + (dims[1] -1-iw)*dims[0] + iu*dims[0]*dims[1] ];
		    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[0];
		nori[1] = dims[2];
		nori[2] = dims[1]-sz;
	    }
	    return xzPlane2;
	    
	case 4:
	    // --- 4:in yz-plane, pointing in -x
	    totPnt = (sz+1)*dims[1]*dims[2];
	    boolean[] yzPlane1 = new boolean[totPnt];
	    for ( int iw=0; iw<sz+1; iw++ )
		for ( int iu=0; iu<dims[2]; iu++ )
		    for ( int iv=0; iv<dims[1]; iv++ ) {
			// Cut layout is y across, z down the rows and x as depth, giving dimensions (ny, nz,
			// sz+1).
			yzPlane1[ iv + iu*dims[1] + (sz-iw)*dims[1]*dims[2] ] = volume[ iw + iv*dims[0] + iu*dims[0]*dims[1] ];
		    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[1];
		nori[1] = dims[2];
		nori[2] = sz+1;
	    }
	    return yzPlane1;
	    
	case 5:
	    // --- 5:in yz-plane, pointing in +x
	    totPnt = (dims[0]-sz)*dims[1]*dims[2];
	    boolean[] yzPlane2 = new boolean[totPnt];
	    for ( int iw=0; iw<dims[0]-sz; iw++ ) {
		for ( int iu=0; iu<dims[2]; iu++ ) {
		    for ( int iv=0; iv<dims[1]; iv++ ) {
			yzPlane2[ iv + iu*dims[1] + (dims[0]-sz -1-iw)*dims[1]*dims[2] ] = volume[ (dims[0] -1 -iw) + iv*dims[0] + iu*dims[0]*dims[1] ];
		    }
		}
	    }
	    
	    if ( nori != null && nori.length >= 3 ) {
		nori[0] = dims[1];
		nori[1] = dims[2];
		nori[2] = dims[0]-sz;
	    }
	    return yzPlane2;
	}
	// Only orientations 0 to 5 are handled; any other value gives null and leaves nori as it was.
	return null;
    }
    


  /** Scan a cut for the depth of the first matter voxel below each
      pixel of the top plane.

      @param dimxyz Dimensions of the cut ('nx, ny, nz').
      @param pixel Voxel size in depth direction.
      @param n The cut (true for matter).
      @param leakPlane Set to true if any pixel finds no matter.
      @param meanPm Receives the mean depth.
      @param rmsPm Receives the RMS of the depth.
      @param maxVal Receives the maximum depth.

      @return The depth for each pixel of the top plane.
  */
    public static double[] calcAfm(int[] dimxyz,
				   double pixel,
				   boolean[] n,
				   boolean[] leakPlane,
				   double[] meanPm,
				   double[] rmsPm,
				   double[] maxVal
				   ) {
	// Expand variables
	int nx=dimxyz[0], ny=dimxyz[1], nz=dimxyz[2];
	
	if ( leakPlane==null ) leakPlane = new boolean[1];
	if ( meanPm==null ) meanPm = new double[1];
	if ( rmsPm==null ) rmsPm = new double[1];
	if ( maxVal==null ) maxVal = new double[1];
	
	// rmsPm is reset further down, after the mean is known, because the RMS needs the finished
	// mean.
	leakPlane[0]=false; meanPm[0]=0.; maxVal[0]=0;
	
	double[] zposOfClosestMatter = new double[nx*ny];
	for ( int i=0; i<nx*ny; i++ ) {
	    int j = 0;
	    // Walk down from the top layer to the first matter voxel; depth 0 means matter lies on the
	    // cut face itself.
	    while ( j < nz && !n[ i + j * nx * ny] ) {
		j++;
	    }
	    
	    // --- Projection from ceiling
	    zposOfClosestMatter[i] = j * pixel;
	    
	    meanPm[0] += zposOfClosestMatter[i];
	    if ( zposOfClosestMatter[i] > maxVal[0] ) {
		maxVal[0] = zposOfClosestMatter[i];
	    }
	    if ( leakPlane != null && j==nz ) {
		leakPlane[0] = true;
	    }
	}
	// An empty top face gives 0/0, so mean and RMS become NaN.
	meanPm[0] /= ( nx*ny );
	
	// RMS of the depths
	rmsPm[0] = 0.;
	for ( int i=0; i<nx*ny; i++ ) {
	    rmsPm[0] += Math.pow( zposOfClosestMatter[i]-meanPm[0], 2 );
	}
	// The RMS is the population deviation of depths around their mean, divided by the pixel count,
	// not by count minus one.
	rmsPm[0] = Math.sqrt( (rmsPm[0] / (nx*ny) ) );
	return zposOfClosestMatter;
    }



    /**
     * Shows the depth map of one cut in 3D for the volume held by this instance.
     */
    public Object[] dispAfm( int ise, int oris ) {
	return dispAfm( this.mx, this.my, this.mz, this.dx, this.dy, this.dz, this.msk, ise, oris );
    }
    
    public static Object[] dispAfm( int mx, int my, int mz,
				    double dx, double dy, double dz,
				    boolean[] x,
				    int ise, int oris ) {
	int[] nxi = new int[3];
	
	boolean[] leakPlane=new boolean[]{false};
	double[] xRMSmean=new double[]{0.};
	double[] xRMSrms=new double[]{0.};
	double[] maxVal = new double[]{0.};
	
	
	boolean[] xi = createCut(new int[] {mx, my, mz}, x, ise, oris, nxi);
	
	// Depth is scaled by dz for xy cuts, dy for xz cuts and dx for yz cuts.
	double pdep = ( oris==2 || oris==3 ) ? dy : ( ( oris==4 || oris==5 ) ? dx : dz );
	double[] rme = calcAfm(nxi, pdep, xi, leakPlane, xRMSmean, xRMSrms, maxVal);
	
	// The lateral spacing follows the cut layout: x and y for xy cuts, x and z for xz cuts, y and
	// z for yz cuts.
	double rmedx=dx, rmedy=dy;
	if ( oris==2 || oris==3 ) {
	    rmedx=dx;
	    rmedy=dz;
	}
	else if ( oris==4 || oris==5 ) {
	    rmedx=dy;
	    rmedy=dz;
	}
	
	Object[] surf = surfAfm(nxi[0], nxi[1], rmedx, rmedy, rme);
	
	new xView3D((float[][]) surf[0],(float[][]) surf[1], (int[][]) surf[2]);
	
	return new Object[] {new Double(xRMSmean[0]),
			     new Double(xRMSrms[0]),
			     new Double(maxVal[0]),
			     new Boolean( leakPlane[0] )
	};
    }
    
    
    /**
     * Builds a height mesh from a depth map: one vertex per pixel at (x, y, depth), a normal per
     * vertex, and two triangles per pixel.
     */
    public static Object[] surfAfm(int nx, int ny, 
				   double dx, double dy,
				   double[] rme) {
	float[][] vert = new float[nx * ny][];
	float[][] norm = new float[nx * ny][];
	// Two faces per pixel, including border pixels, so the face array is always filled exactly.
	int[][] fac = new int[2 * nx * ny][];

	int cf = 0;

	for (int yk=0; yk<ny; yk++) {
	    double yrme = yk * dy;

	    for (int xk=0; xk<nx; xk++) {
		double xrme = xk * dx;
		int k = xk + yk * nx;

		vert[k] = new float[] {(float) xrme, (float) yrme, (float) rme[k]};

		// Indices of the neighbours (the point itself at the border)
		int kc = k, krxm = k, krxp = k, kryp = k, kryljm = k;
		if (xk < nx - 1) krxp = k + 1;
		if (yk < ny - 1) kryp = k + nx;
		if (xk > 0) krxm = k - 1;
		if (yk > 0) kryljm = k - nx;
		int krxpylp = k;
		if (xk < nx - 1 && yk < ny - 1) krxpylp = k + nx + 1;

		xVect pm = new xVect( xrme, yrme, rme[kc]);
		// The neighbour offsets are plus or minus one spacing even at the border, where the
		// neighbour index is the point itself, so the edge normals lean on a flat step.
		xVect pp = new xVect( xrme + dx, yrme, rme[krxp]);
		xVect mp = new xVect( xrme, yrme + dy, rme[kryp]);
		xVect mm = new xVect( xrme - dx, yrme, rme[krxm]);
		xVect mpl = new xVect( xrme, yrme - dy, rme[kryljm]);

		xVect pmpp = pp.sub(pm);
		xVect pmlmpm = mp.sub(pm);
		xVect pmmm = mm.sub(pm);
		xVect pmmpl = mpl.sub(pm);


		// Vertex normal from the products of the vectors to
		// the four neighbours
		xVect a1 = pmpp.mul(pmlmpm);
		xVect a2 = pmlmpm.mul(pmmm);
		xVect a3 = pmmm.mul(pmmpl);
		xVect a4 = pmmpl.mul(pmpp);
		norm[k] = a1.add(a2).add(a3).add(a4).norm().getF();

		fac[cf++] = new int[] {kc, krxp, kryp};
		// The second triangle shares the edge krxp to kryp with the first and completes the square
		// towards the pixel at (x+1, y+1).
		fac[cf++] = new int[] {krxpylp, kryp, krxp};
	    }
	}

	return new Object[] {vert, norm, fac };
    }



}
