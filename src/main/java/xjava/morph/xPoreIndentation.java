package xjava.morph;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import xjava.file.xImageVolIO;
import xjava.polyfit.xPolyfit3Df;
import xjava.polyfit.xTransformFuncF;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

/**
 * Scans a 3D phase volume with cubic or spherical probing volumes. For each probe it reports the
 * volume fraction of every phase and, for up to six faces, the area fraction of every phase.
 */
public class xPoreIndentation {
	public boolean doLog = true;
	public boolean doHist = false;
	public boolean mskinvert;		//invert mask after thresholding
	/**
	 * One byte per voxel. Phase p sets bit 2^p, so a voxel carries several bits only when the
	 * threshold intervals overlap.
	 */
	public byte[] bmsk;			//phase mask
	public String ifilnam;			//image file name or directory with 3d images
	public int mx, my, mz;			//volume dimensions
	public int reqcubinter = 0;	//distance between cubes (edge)
	public double[]lhthres;		//lower, and upper thresholds (one number for each phase)
	public int indentcubvox;		//number of voxels per indentation cube edge
	public int anzdesired = 0;		//desired number of cubes for processing
	public int numsrf = 6;			//number of surfaces for porosity evaluation
	public double dx = 1;			//x/y/z voxelsize
	public double dy = 1;			//x/y/z voxelsize
	public double dz = 1;			//x/y/z voxelsize
	public double checkersiz = 10;	//size of checkerboard cubes
	public double indentcubsiz = 1000;	//size of indentation cubes
	public boolean doSphere = false;	//use spherical indentation volumes?
	public boolean[] indMsk = null;	//mask for spherical indentation volumes?

	public static void main(String[] args){
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")){
		}
		else if(os.startsWith("Linux")){
		}
		String ifilnam = null;
		double[] lhthres = {0, 108, 190, 256};		//threshold levels
		double[] voxsiz = null;						//voxel size (only used, if set;other thesiz are set in images)
		int anzdesired = 0;							//desired number of cubes for porosity evaluation (0: use all cubes)
		double indentcubsiz = 1000; 				//side length of indentation cube
		boolean doSphere = false;					//use spherical probing volume?
		int reqcubinter = 0;						//distance between cubes (if <= 0: derived from cube size)
		int[] checkersiz = {256, 256, 256};			//if no filename for processing: take predefined volume
		double checkercubsiz = 10;					//size of checkerboard cubes
		boolean mskinvert = false;
		int numsrf = 6;								//number of evaluated surfaces
		boolean doHist = false;
		boolean doLog = false;
		// The entries in pa come back in the order of the put calls below. The pa[r++] chain must
		// follow that same order.
		Object[]pa = xArgs.getArgs(args, "xjava.morph.xPoreIndentation",
			"Nanoindentation not only affects the indented volume, but a larger subvolume beneath, "
			+"which is actually invisible.",
			new xArgs()
			.put("-i  < file>", 's', "Image file or image directory containing pore images for 3D evaluation.  (Default: "+ifilnam+")")
			.put("-t  <lthres0 hthres0 ...>", 'd', "Lower and upper thresholds for some materials.  (Default: "+lhthres[0]+", "+lhthres[1]+")",0)
			.put("-d  <dx dy dz>", 'd', "Set voxel size in x, y, z", 3)
			.put("-n  <anz>", 'i', "Desired number of cubes (if <= 0, take all available cubes).  (Default: "+anzdesired+")")
			.put("-s  <cubeSize>", 'd', "Size of indentation cube.  (Default: "+indentcubsiz+")")
			.put("-p", 'b', "Use spherical probing volumes?  (Default: "+doSphere+")")
			.put("-q  <reqcubinter>", 'i', "Predefined distance between two cubes.  (Default: "+reqcubinter+")")
			.put("-m  <mx my mz>", 'i', 
			"Predefined volume size if checkerboard volume is selected (i.e. no filename).  "
			+"(Default: "+checkersiz[0]+", "+checkersiz[1]+", "+checkersiz[2]+")",3)
			.put("-c  <checkersiz>", 'd', "Size of a single checkerboard field.  (Default: "+checkercubsiz+")")
			.put("-r  < file>", 'b', "Invert mask after thresholding?  (Default: "+mskinvert+")")
			.put("-a  <numsrf>", 'i', "Number of surfaces for output.  (Default: "+numsrf+")")
			.put("-h", 'b', "Calculate and print histogram of output values.  (Default: "+doHist+")")
			.put("-v  ", 'b', "Display progress while calculating?  (Default: "+doLog+")")
			);
			int r = 0;
			if (pa[r++] != null) 
				ifilnam = (String)pa[r-1];
			if (pa[r++] != null) 
				lhthres = (double[])pa[r-1];
			if (pa[r++] != null) 
				voxsiz = (double[])pa[r-1];
			if (pa[r++] != null) 
				anzdesired = ((Integer)pa[r-1]).intValue();
			if (pa[r++] != null) 
				indentcubsiz = ((Double)pa[r-1]).doubleValue();
			// Boolean switches toggle their default value, so giving a flag twice has the same
			// effect as giving it once.
			if (pa[r++] != null) 
				doSphere = !doSphere;
			if (pa[r++] != null) 
				reqcubinter = ((Integer)pa[r-1]).intValue();
			if (pa[r++] != null) 
				checkersiz = (int[])pa[r-1];
			if (pa[r++] != null) 
				checkercubsiz = ((Double)pa[r-1]).doubleValue();
			if (pa[r++] != null) 
				mskinvert = !mskinvert;
			if (pa[r++] != null) 
				numsrf = ((Integer)pa[r-1]).intValue();
			if (pa[r++] != null) 
				doHist = !doHist;
			if (pa[r++] != null) 
				doLog = !doLog;
			if (doLog){
				String cmdl = "java xjava.morph.xPoreIndentation";
				for (int i = 0; i<args.length; i++){
					cmdl = cmdl+" "+args[i];
				}
				System.out.println("Call: "+cmdl);
				System.out.println("Image volume: "+ifilnam);
				System.out.print("Thresholds: ");
				for (int i=0; i<lhthres.length; i++)
					System.out.print(lhthres[i]+"  ");
				System.out.println();
				if (mskinvert) 
					System.out.println("Invert mask after thresholding");
			}
			long m = System.currentTimeMillis();
			if (doLog) System.out.println("Calculate "+ifilnam+" at "+Calendar.getInstance().getTime());
			xPoreIndentation ph = null;
			// A file name selects the thresholded image volume. Without one, a synthetic
			// checkerboard of the size given by -m is built.
			if (ifilnam != null){
				ph = new xPoreIndentation(ifilnam, voxsiz, indentcubsiz, doSphere, reqcubinter, anzdesired, lhthres, mskinvert, numsrf, doHist, doLog);
			}
			else{
				ph = new xPoreIndentation(checkersiz, voxsiz, indentcubsiz, checkercubsiz, reqcubinter, anzdesired, numsrf, doHist, doLog);
			}
			if (doLog) System.out.println("divide volume into cubes of size 'indentcubvox' and determine porosity for each cube");
			ph.scanCubes();
			System.out.println("Process completed at "+Calendar.getInstance().getTime());
			System.out.println("Processing time"+(System.currentTimeMillis()-m));
			System.out.println();
	}
	/** constructor
	 * @param ifilnam image file name or directory (for more than 1 tomogram)
	 * @param vsiz voxel sizes in x/y/z direction (only used, if set;other thesiz are set in images)
	 * @param indentcubsiz size of indentation probing cube
	 * @param doSphere true if a spherical probing volume should replace the cubic volume
	 * @param reqcubinter required cube intervall distance for scanning
	 * @param anzdesired required number of indentation cubes
	 * @param lhthres phase threshold levels
	 * @param mskinvert true, if mask should be inverted
	 * @param numsrf number of evaluated surfaces
	 * @param doHist true, if master-slave histogram of volume and surface fractions should be printed
	 * @param doLog true, for progress printing
	 */
	public xPoreIndentation(String ifilnam, double[]vsiz, double indentcubsiz, boolean doSphere, 
	int reqcubinter, int anzdesired, double[] lhthres, boolean mskinvert, int numsrf, boolean doHist, boolean doLog){
		this.ifilnam = ifilnam;
		if (vsiz != null){
			dx = vsiz[0];
			dy = vsiz[1];
			dz = vsiz[2];
		}
		this.indentcubsiz = indentcubsiz;
		this.doSphere = doSphere;
		this.reqcubinter = reqcubinter;
		this.anzdesired = anzdesired;
		this.lhthres = lhthres;
		this.mskinvert = mskinvert;
		this.numsrf = numsrf;
		this.doHist = doHist;
		this.doLog = doLog;
		readVol(ifilnam, vsiz, indentcubsiz, lhthres, mskinvert, doLog);

		// The spherical probe keeps the cube's volume. Only its shape changes, so the results stay
		// comparable with the cubic case.
		if (this.doSphere){
			//fill cubic volume to be tested for probing volume
			this.indentcubvox = (int)Math.round(this.indentcubsiz/ dx);
			int nreq = this.indentcubvox*this.indentcubvox*this.indentcubvox;//required number of indentation pixels
			//diameter of the sphere with the same volume as the cube
			this.indentcubsiz = this.indentcubsiz * 2.0* Math.pow(0.75/Math.PI, 1.0/3.0);
			this.indentcubvox = (int)Math.round(this.indentcubsiz/ dx);
			// Example: dx=100 gives nreq=1000. The diameter 1240.7/100 rounds to 12, and the +1
			// makes a 13-voxel buffer whose centre ct is at 6.5.
			this.indentcubvox++;//buffer volume one pixel larger than the sphere diameter
			double ct = 0.5*this.indentcubvox;
			int nvox = this.indentcubvox*this.indentcubvox;
			// The initial size holds one slice only. The list grows by one slice whenever it
			// fills.
			xSort[]ss=new xSort[nvox];
			int ii = 0;
			//sort sphere
			for (int iz=0; iz<this.indentcubvox; iz++){
				for (int iy=0; iy<this.indentcubvox; iy++){
					for (int ix=0; ix<this.indentcubvox; ix++){
						if (ii >= ss.length){
							xSort[]sss = new xSort[ss.length + nvox];
							System.arraycopy(ss, 0, sss, 0, ss.length);
							ss = sss;
						}
						double d = Math.sqrt(Math.pow(ix-ct, 2)+ Math.pow(iy-ct,2)+ Math.pow(iz-ct,2));
						int ind = ix+ iy*this.indentcubvox+ iz*this.indentcubvox*this.indentcubvox;
						ss[ii++] = new xSort(d, ind);
					}
				}
			}
			xSort[]sss = new xSort[ii];
			System.arraycopy(ss, 0, sss, 0, ii);
			ss = sss;
			// After sorting by distance from the centre, the first nreq entries are the nreq
			// voxels closest to it. This is why the mask holds exactly as many voxels as the cube.
			Arrays.sort(ss);//sort by distances
			ii = 0;
			for (int i=0; i<ss.length; i++){
				if (ss[i].val <= ct)
					ii++;
			}
			System.out.println("# pixels <= radius: "+ii);
			System.out.println("# required pixels: "+nreq);
			// If fewer than nreq voxels lie inside the radius, the mask reaches beyond the
			// inscribed sphere into the buffer corners.
			if (ii < nreq)
				System.out.println("error not enough pixels in spheric buffer, increase this.indentcubvox!");
			// The mask uses the local index x+y*n+z*n*n of the buffer, with n=indentcubvox. It
			// does not use volume coordinates.
			indMsk = new boolean[this.indentcubvox*this.indentcubvox*this.indentcubvox];//all false;
			for (int i = 0; i<nreq; i++){
				indMsk[ss[i].ind] = true;
			}
		}
	}
	/** constructor for checkerboard volumes
	 * @param vsiz voxel sizes in x/y/z direction (only used, if set;other thesiz are set in images)
	 * @param indentcubsiz size of indentation probing cube
	 * @param checkercubsiz size of checkerboard structure
	 * @param reqcubinter required cube intervall distance for scanning
	 * @param anzdesired required number of indentation cubes
	 * @param numsrf number of evaluated surfaces
	 * @param doHist true, if master-slave histogram of volume and surface fractions should be printed
	 * @param doLog true, for progress printing
	 */
	public xPoreIndentation(int[]checkersiz, double[]vsiz, double indentcubsiz, double checkercubsiz, 
	int reqcubinter, int anzdesired, int numsrf, boolean doHist, boolean doLog){
		this.mx = checkersiz[0];
		this.my = checkersiz[1];
		this.mz = checkersiz[2];
		if (vsiz != null){
			dx = vsiz[0];
			dy = vsiz[1];
			dz = vsiz[2];
		}
		this.indentcubsiz = indentcubsiz;
		this.checkersiz = checkercubsiz;
		this.reqcubinter = reqcubinter;
		this.anzdesired = anzdesired;
		// Three phases, but the checkerboard below writes only 1 (bit of phase 0) and 2 (bit of
		// phase 1). Phase 2 therefore stays empty.
		this.lhthres = new double[]{0, 85, 170, 256};
		this.mskinvert = false;
		this.numsrf = numsrf;
		this.doHist = doHist;
		this.doLog = doLog;
		if (doLog) System.out.println("construct checkerboard volume "+mx+" x "+my+" x "+mz);
		bmsk = new byte[mx*my*mz];//phase mask
		indentcubvox = (int)Math.round(this.indentcubsiz/dx);//number of voxels per indentation cube edge
			if (doLog) System.out.println("#pixels per indenter (indentcubvox): "+indentcubvox);
		int checkercubvox = (int)Math.round(this.checkersiz/dx);//number of voxels per checkerboard cube edge
			if (doLog) System.out.println("#pixels per checkerboard cube (checkercubvox): "+checkercubvox);
		int ii = 0;
		for (int z=0; z<mz; z++){
			int cz = z/checkercubvox;
			cz = cz%2;
			for (int y=0; y<my; y++){
				int cy = y/checkercubvox;
				cy = cy%2;
				for (int x=0; x<mx; x++){
					int cx = x/checkercubvox;
					cx = cx%2;
					// Adjacent blocks differ in the parity of cx+cy+cz, which alternates the two
					// phases in all three directions.
					int qphase = cx+cy+cz;
					qphase = qphase%2;
					if (qphase > 0)	bmsk[ii++] = 1;
					else 			bmsk[ii++] = 2;//second phase
				}
			}
		}
	}
	/** scan the volume with indentation cubes and evaluate porosity and surface fractions */
	public void scanCubes(){
		// All three extents are tested here. Volumes with fewer voxels than the cube edge in any
		// direction produce no output.
		if (mx < indentcubvox || my < indentcubvox || mz < indentcubvox) return;
		int nphase = lhthres.length-1;
		int mxmy = mx*my;
		int cubinter = reqcubinter;
		// A spacing of indentcubvox-1 makes neighbouring cubes share one boundary layer of voxels.
		if (reqcubinter <= 0) cubinter = indentcubvox-1;
		// The search tries spacings 1, 2, ... until the grid count drops to anzdesired or below.
		// Because cubinter is incremented after each test, it is stepped back once after the loop
		// so that the first spacing that satisfied the test is used.
		if (anzdesired > 0){//determine cubinter by regarding desired number of cubes
			cubinter = 1;
			int ii = 0;
			do{
				ii = ((mz-indentcubvox+1)/cubinter)
				*((my-indentcubvox+1)/cubinter)
				*((mx-indentcubvox+1)/cubinter);
				cubinter++;
			}while(ii > anzdesired);
			cubinter--;
		}
		int numcub = 0;
		// This count uses <=, while the scan below uses <. numcub can therefore exceed the number
		// of cubes actually scanned, and the arrays are trimmed to the scanned count afterwards.
		for (int z=0; z<=mz-indentcubvox+1; z=z+cubinter){
			for (int y=0; y<=my-indentcubvox+1; y=y+cubinter){
				for (int x=0; x<=mx-indentcubvox+1; x=x+cubinter){
					numcub++;
				}
			}
		}
		int maxnumcub = numcub;
		if (doLog){
			System.out.println("#pixels between cubes (cubinter): "+cubinter);
			System.out.println("distance between cubes: "+(cubinter*dx));
			System.out.println("number of phases: "+nphase);
			System.out.println("number of cubes:  "+numcub);
			System.out.println("number of voxels per cube:  "+indentcubvox);
		}
		if (doLog) System.out.println("scan cubes...");
		// dsrfvol is the voxel count of one face (n*n). d3dsrfvol is the voxel count of the probe:
		// n^3 for a cube, or the number of mask voxels for a sphere.
		double dcubvol = indentcubvox*indentcubvox;
		double dsrfvol = dcubvol;
		double d3dsrfvol = dcubvol*indentcubvox;
		if (doSphere){
			d3dsrfvol = 0.0;
			for (int i=indMsk.length; i-- > 0; ){
				if (indMsk[i]){
					d3dsrfvol++;
				}
			}
		}
		double[][]rphas = new double[nphase][numcub];//volume fraction of each phase
		double[][][]rsurf = new double[nphase][numsrf][numcub];//surface fraction of each phase
		int mx2my2 = indentcubvox*indentcubvox;
		for (int p=0; p<nphase; p++){
			if (doLog) System.out.println("process phase "+p+"...");
			// Bit test for phase p. It matches the encoding written in readVol and in the
			// checkerboard constructor.
			byte qphase = (byte)((int)Math.pow(2.0, p));
			numcub = 0;
			long m = 0;
			boolean first = true;
			for (int z=0; z<mz-indentcubvox+1; z=z+cubinter){
				if (first)
					m = System.currentTimeMillis();
				for (int y=0; y<my-indentcubvox+1; y=y+cubinter){
					for (int x=0; x<mx-indentcubvox+1; x=x+cubinter){
						int ii = x+y*mx+z*mxmy;
						//calculate surface fractions
						if (numsrf > 0){
							int ind = 0* mxmy;
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ v+ u*mx+ ind] & qphase) > 0) dd++;
							rsurf[p][0][numcub]=(dd/dsrfvol);
						}
						if (numsrf > 1){
							int ind = (indentcubvox-1)* mxmy;
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ v+ u*mx+ ind] & qphase) > 0) dd++;
							rsurf[p][1][numcub] = (dd/dsrfvol);
						}
						if (numsrf > 2){
							int ind = 0* mx;
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ u+ ind+ v*mxmy] & qphase) > 0) dd++;
							rsurf[p][2][numcub] = (dd/dsrfvol);
						}
						if (numsrf > 3){
							int ind = (indentcubvox-1)* mx;
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ u+ ind+ v*mxmy] & qphase) > 0) dd++;
							rsurf[p][3][numcub] = (dd/dsrfvol);
						}
						if (numsrf > 4){
							int ind = 0;
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ ind+ v*mx+ u*mxmy] & qphase) > 0) dd++;
							rsurf[p][4][numcub] = (dd/dsrfvol);
						}
						if (numsrf > 5){
							int ind = (indentcubvox-1);
							double dd = 0.0;
							for (int u=0; u<indentcubvox; u++)
								for (int v=0; v<indentcubvox; v++)
									if ((bmsk[ii+ ind+ v*mx+ u*mxmy] & qphase) > 0) dd++;
							rsurf[p][5][numcub] = (dd/dsrfvol);
						}
						double d = 0;
						for (int z2=0; z2<indentcubvox; z2++){
							for (int y2=0; y2<indentcubvox; y2++){
								for (int x2=0; x2<indentcubvox; x2++){
									if ((bmsk[ii+x2+y2*mx+z2*mxmy] & qphase) > 0){
										// In spherical mode only voxels inside indMsk count. Faces
										// are still taken from the full cube, so the
										// surface-against-volume check below is skipped for
										// spheres.
										if (!doSphere
										||indMsk[x2+ y2*indentcubvox+ z2*mx2my2])
											d++;
									}
								}
							}
						}
						rphas[p][numcub] = (d/d3dsrfvol);//3D fraction
						if (!doSphere){
							for (int i=0; i<numsrf; i++){
								// A phase present on a cube face must also appear in the cube's
								// volume.
								if (rsurf[p][i][numcub]>0 && rphas[p][numcub]==0){
									System.out.println("******** impossible: "+
									i+", "+rphas[p][numcub]+", "+rsurf[p][i][numcub]);
								}
							}
						}
						numcub++;
					}
				}
				if (first){
					first = false;
					// The first z row holds roughly maxnumcub^(2/3) cubes. Its duration is scaled
					// to all cubes and all phases and converted from milliseconds to minutes.
					double t = nphase*maxnumcub/Math.pow(maxnumcub, 2.0/3.0)*(System.currentTimeMillis()-m)/60000.0;
					System.out.println("expected processing time: "+t+" minutes");
				}
			}
		}
		//make vectors exactly the size that is needed
		for (int i=0; i<nphase; i++){
			double[]d = new double[numcub];
			System.arraycopy(rphas[i], 0, d, 0, numcub);
			rphas[i] = d;
			for (int j=0; j<numsrf; j++){
				double[]d2 = new double[numcub];
				System.arraycopy(rsurf[i][j], 0, d2, 0, numcub);
				rsurf[i][j] = d2;
			}
		}
		//check
		if (doLog) System.out.println("check...");
		// When the thresholds partition the value range, each cube's phase fractions sum to 1, and
		// so do each face's fractions. Deviations above 0.01 are reported.
		for (int i=0; i<numcub; i++){
			double s0 = 0;
			double[]sf = new double[numsrf];
			for (int j=0; j<nphase; j++){
				s0 = s0 + rphas[j][i];
			}
			for (int j=0; j<numsrf; j++){
				for (int k=0; k<nphase; k++){
					sf[j] = sf[j]+ rsurf[k][j][i];
				}
			}
			if (Math.abs(1.0-s0) > 0.01) System.out.println("******** impossible sum: "+s0+" ********");
			for (int j=0; j<numsrf; j++){
				if (Math.abs(1.0-sf[j]) > 0.01) 
					System.out.println("******** impossible sum0: "+sf[j]+" ********");
			}
		}
		if (doLog) System.out.println("sort by 'list'...");
		//first copy into a single array (of vectors)
		Object[]dd = new Object[numcub];
		for (int i=0; i<numcub; i++){
			// Each row holds the nphase volume fractions followed by the cube's original index.
			// The index survives the sort and is used to reorder rphas and rsurf.
			dd[i] = new double[nphase+1];// (nphase+1)th entry for list index information
			for (int j=0; j<nphase; j++){
				((double[])(dd[i]))[j] = rphas[j][i];
			}
			((double[])(dd[i]))[nphase] = i;
		}
		//sort the above array(-list)
		Arrays.sort(dd, new Comparator(){
			// Lexicographic order on the phase fractions, with phase 0 deciding first. The index
			// column is not compared.
			public int compare(Object o1, Object o2){
				for (int i=0; i<lhthres.length-1; i++){
					if (((double[])o1)[i] > ((double[])o2)[i]) return 1;
					else if (((double[])o1)[i] < ((double[])o2)[i]) return -1;
				}
				return 0;
			}
		});
		//reorder the index list (contained in dd[i][lhthres.length-1]))
		//copy porosity
		double[][]rp = new double[nphase][numcub];
		for (int i=0; i<nphase; i++){
			for (int j=0; j<numcub; j++){
				//take from dd:
				rp[i][j] = rphas[i][(int)(((double[])(dd[j]))[nphase])];
			}
		}
		rphas = rp;
		//copy surface frac
		double[][][]rs = new double[nphase][numsrf][numcub];
		for (int i=0; i<nphase; i++){
			for (int j=0; j<numsrf; j++){
				for (int k=0; k<numcub; k++){
					rs[i][j][k] = rsurf[i][j][(int)(((double[])(dd[k]))[nphase])];
				}
			}
		}
		rsurf = rs;
		//print results
		String fmt1 = "%8.6f  ";
		if (!doHist){
			String strHeadline = "";
			for (int i=0; i<nphase; i++)
				strHeadline = strHeadline+ xFormat.sprintf(" vol/p%1d   ",(new xParam()).put(i));
			for (int i=0; i<numsrf; i++){
				strHeadline = strHeadline+ "    ";
				for (int j=0; j<nphase; j++)
					strHeadline = strHeadline+ xFormat.sprintf(" srf%1d/p%1d  ",(new xParam()).put(i).put(j));
			}
			//print headline
			xFormat.printf(strHeadline+"\n");
			//print numbers
			for (int i=0; i<numcub; i++){
				String strfmt = "";
				xParam xp = new xParam();
				//derive format
				for (int j=0; j<nphase; j++){
					strfmt = strfmt+fmt1;//"%8.6f  "
					xp = xp.put(rphas[j][i]);
				}
				for (int j=0; j<numsrf; j++){
					strfmt = strfmt+ "    ";
					for (int k=0; k<nphase; k++){
						strfmt = strfmt+fmt1;//"%8.6f  "
						xp = xp.put(rsurf[k][j][i]);
					}
				}
				// The substring drops the trailing blank of the last field.
				xFormat.printf(strfmt.substring(0, strfmt.length()-1)+"\n", xp);
			}
		}
		else{//histogram enabled, determine number af same vol fraction in groups
			int hi = 0;
			int[]anzcub=new int[numcub];	//number of elements with same phase content
			int[]indanzcub=new int[numcub];	//start index for each section in rphas,rsurf
			anzcub[hi] = 1;
			indanzcub[hi] = 0;
			// Relies on the sort. Cubes with identical fraction vectors are adjacent, so one pass
			// over neighbouring rows finds each group.
			for (int i=1; i<numcub; i++){
				boolean equal = true;
				for (int p=0; equal && p<nphase; p++){
					if (rphas[p][i] != rphas[p][i-1])
						equal = false;
				}
				if (equal)
					anzcub[hi]++;
				else{
					hi++;
					anzcub[hi] = 1;
					indanzcub[hi] = i;
				}
			}
			hi++;
			//print results
			String strHeadline = "       #  ";
			for (int i=0; i<nphase; i++)
				strHeadline = strHeadline+ xFormat.sprintf(" vol/p%1d   ",(new xParam()).put(i));
			for (int i=0; i<numsrf; i++){
				strHeadline = strHeadline+ "    ";
				for (int j=0; j<nphase; j++)
					strHeadline = strHeadline+ xFormat.sprintf(" srf%1d/p%1d  ",(new xParam()).put(i).put(j));
			}
			//print headline
			xFormat.printf(strHeadline+"\n");
			for (int h=0; h<hi; h++){
				String strfmt = "%8d  ";
				xParam xp = (new xParam()).put(anzcub[h]);
				//derive format
				for (int j=0; j<nphase; j++){
					strfmt = strfmt+fmt1;//"%8.6f  "
					// Each group is printed with its size and the values of its first cube. The
					// surface fractions of the other cubes in the group are not shown.
					xp = xp.put(rphas[j][indanzcub[h]]);
				}
				for (int j=0; j<numsrf; j++){
					strfmt = strfmt+ "    ";
					for (int k=0; k<nphase; k++){
						strfmt = strfmt+fmt1;//"%8.6f  "
						xp = xp.put(rsurf[k][j][indanzcub[h]]);
					}
				}
				xFormat.printf(strfmt.substring(0, strfmt.length()-1)+"\n", xp);
			}
		}
	}

	/** simple elastic modulus estimate from volume fractions and modulus coefficients */
	public double emodul(double[]vol_frac, double[]emoduluscoeff){
		// Weighted sum of phases 1..n with coeff[i-1], damped by exp(-fraction of phase 0).
		// Example: fractions {0.1, 0.9} and coeff {10} give 9*e^-0.1 ≈ 8.14.
		double emod = 0.0;
		for (int i=1; i<vol_frac.length; i++)
			emod += vol_frac[i]*emoduluscoeff[i-1];
		return emod*Math.exp(-vol_frac[0]);
	}
	/** volume reading, threshold and optional mask inversion */
	public void readVol(String ifilnam, double[]vsiz, double indentcubsiz, double[] lhthres, boolean mskinvert, boolean doLog){
		if (this.doLog) System.out.println("read volume "+ifilnam);
		// Voxel size comes from, in rising priority: this default of 1, the file header, then the
		// argument vsiz.
		dx = 1; dy = 1; dz = 1;
		Object[]uvol = xImageVolIO.readVol(this.ifilnam, 'f', false);
		mx = ((Integer)uvol[0]).intValue();
		my = ((Integer)uvol[1]).intValue();
		mz = ((Integer)uvol[2]).intValue();
		int mxmymz = mx*my*mz;
		float[]fvol = (float[])uvol[3];
		// Voxel sizes are read from the result only when the array has more than nine entries.
		if (uvol.length > 9){
			dx = ((Double)uvol[4]).doubleValue();
			dy = ((Double)uvol[5]).doubleValue();
			dz = ((Double)uvol[6]).doubleValue();
		}
		if (vsiz != null){
			dx = vsiz[0];
			dy = vsiz[1];
			dz = vsiz[2];
		}
		if (this.doLog){
			System.out.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
			System.out.println("dx, dy, dz: ("+dx+", "+dy+", "+dz+")");
			System.out.println("mx*dx, my*dy, mz*dz: ("+(dx*mx)+", "+(dy*my)+", "+(dz*mz)+")");
		}
		double minvoxsiz = Math.min(Math.min(dx, dy), dz);
		// The edge is rounded up in units of the finest voxel, so the cube is never smaller than
		// indentcubsiz.
		indentcubvox = (int)Math.ceil(this.indentcubsiz/minvoxsiz);//number of voxels per indentation cube edge
		//resample if voxels are not cubic or the cube edge is no whole number of voxels
		if (dx != dy || dx != dz
		|| (!doSphere && Math.ceil(this.indentcubsiz/dx) != (this.indentcubsiz/dx))){
			if (this.doLog) System.out.println("resampling to cubic voxels from voxel numbers ("
			+mx+", "+my+", "+mz+") at resolution ("+dx+", "+dy+", "+dz+")...");
			// The new voxel edge is chosen so the cube spans exactly indentcubvox voxels. Example:
			// size 1000 and dx=300 give ceil(3.33)=4 voxels and d=250.
			double d = this.indentcubsiz/indentcubvox;//resample to a volume of cubic voxels with voxel side length = d;
			int mx2 = (int)Math.round(dx*mx/d);
			int my2 = (int)Math.round(dy*my/d);
			int mz2 = (int)Math.round(dz*mz/d);
			//resample
			xPolyfit3Df qq = new xPolyfit3Df(3,1,false);
			fvol = xTransformFuncF.resample(mx, my, mz, fvol, mx2, my2, mz2, qq);
			//set new extents and volume sizes
			dz = d;
			dy = d;
			dx = d;
			mx = mx2;
			my = my2;
			mz = mz2;
			mxmymz = mx*my*mz;
			if (this.doLog){
				System.out.println("...to voxel numbers ("
				+mx+", "+my+", "+mz+") at resolution ("+dx+", "+dy+", "+dz+")");
				System.out.println("Number of voxels per cube: "+indentcubvox);
			}
		}
		System.gc();
		int nphase = lhthres.length-1;
		if (this.doLog) System.out.println("threshold volume and determine mask");
		bmsk = new byte[mxmymz];//mask
		int[]phasdistra = new int[nphase];
		for (int p=0; p<nphase; p++){
			byte qphase = (byte)((int)Math.pow(2.0, p));
			for (int i=0; i<mxmymz; i++){
				// Phase p covers the half-open interval [lhthres[p], lhthres[p+1]). A value equal
				// to the top threshold belongs to no phase.
				if ((this.lhthres[p] <= fvol[i]) && (fvol[i] < this.lhthres[p+1])){
					bmsk[i] += qphase;
					phasdistra[p]++;
				}
			}
		}
		if (this.doLog){
			System.out.println("phase distribution after resampling:");
			for (int p=0; p<nphase; p++){
				System.out.print((100.0*phasdistra[p])/mxmymz+"  ");
			}
			System.out.println();
		}
		if (this.mskinvert){//invert bmsk
			if (this.doLog) System.out.println("eventually, invert mask");
			for (int p=0; p<nphase; p++){
				byte qphase = (byte)((int)Math.pow(2.0, p));
				for (int i=0; i<bmsk.length; i++){
					// Flips the bit of each phase independently. Voxels with no phase become
					// members of every phase, and voxels in one phase gain all the other bits.
					if ((bmsk[i] & qphase) == 0){
						bmsk[i] += qphase;
					}
					else{
						bmsk[i] = (byte)(bmsk[i]-qphase);
					}
				}
			}
		}
		System.gc();
	}

	/**
	 * Pairs a distance with a buffer index so that sphere voxels can be ordered by distance from
	 * the centre.
	 */
	private static class xSort implements Comparable{
		public double val;
		public int ind;
		public xSort(double val, int ind){
			this.val = val;
			this.ind = ind;
		}
		public int compareTo(Object o){
			xSort s2 = (xSort)o;
			if (this.val > s2.val) return 1;
			else if (this.val == s2.val) return 0;
			else return -1;
		}
	}
}
