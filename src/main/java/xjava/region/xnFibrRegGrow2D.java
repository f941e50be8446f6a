package xjava.region;

import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/** 2D object filter.
* The program creates rotated 2D rectangular filters of a
* given length and width. Without a fixed sense of direction
* the filters are rotated from 0 to 180 degrees in equal steps.
* 
* The idea is to get a classification of the objects leaving 
* out small objects that do not match the filter.
* 
* The algorithm first checks for a match of a filter and
* then labels the object on a specific match. 
*
* <P><DT><B>Description:</B>
* <DD>The program creates rotated 2D rectangular filters of a
* given length and width. Without a fixed sense of direction
* the filters are rotated from 0 to 180 degrees in equal steps.
*
* <DT><B>Dependent Modules:</B>
* <DD>xjava.file.xImageVolIO
*     <P>
*     xjava.display.xDisplay<BR>
*     xjava.printf.xFormat<BR>
*     xjava.printf.xParam<P>
*/

public class xnFibrRegGrow2D {
  private final static boolean DEBUG=false;
  
  // The list of filters
  private int[][][] filts;
  private double [] phis;

  
  // used in the inner loops
  private int mx,my;		// size of image memory
  private int neighbours;  // number of neighbours in connection in 2D
 
  // variables for the nh-walker
  private int wx,wy,wxy;  // actual voxel coordinates for walking in nh
  private int wpos;       // actual position in neighbourhood in nh
  private int[] sx,sy,sxy;	// position array for neighbourhood walking

  // storage place of voxel queue
  private Vector stack; 
  
  // filter parameters
  private double len,wid;
  

  /**
   * label the fibrous objects.
   * The unconnected fibre like objects in the mask are analysed and labelised.
   * Objects that do not match any filter are not getting labels. The result
   * depends on the filter length and width.
   * 
   * @param mx dimension in x
   * @param my dimension in y
   * @param mask  boolean array that masks the voxels to be grown
   * @param len filter length
   * @param wid filter width
   * @return  one array of pixel indices per labeled object.
   */ 
  public static int[][] fibreLbl(int mx,int my, boolean[] mask, double len, double wid) {
		Vector labels=new Vector();

		// obtain a copy of the mask, which keeps track of the voxels
		// that have not been labeled yet
		boolean[] zs=mask.clone();
		// fibreLbl always uses a 4-neighbourhood for growing, whatever value the caller would pass
		// to the static reggro2D.
		xnFibrRegGrow2D rgrow=new xnFibrRegGrow2D(mx, my, 4, len, wid);
		rgrow.createFilterTab();
		rgrow.createNeighbours(rgrow.neighbours);

		if (DEBUG) System.out.println("fibre reg.grow: mx="+mx+" my="+my+" len="+len+" wid="+wid);
		if (DEBUG) System.out.println("fibre reg.grow: filter length="+rgrow.filts.length);
	
	  // go through the mask to find areas or voxel to be grown
		for (int i=0; i<zs.length; i++) {
			// if the voxel has not been marked before
			if (zs[i]) {		
			  // call fill method, the stack variable will be filled
				if (DEBUG) System.out.println("label: searching in voxel i="+i);
				// Pixels already labelled are passed as 'grown', while the original mask is still
				// used for matching. Because of this a filter can lean on pixels of earlier
				// objects without claiming them as a new start.
				int[] xyz=rgrow.reggro2D(i, mask, zs);
				if (xyz!=null && xyz.length>0) { 
					labels.add(xyz);
					if (DEBUG) System.out.println("label: found object with which size="+xyz.length+" in voxel i="+i);
					// mark all voxels in current mask image,
					// so we will know, that they have been used
					for (int j=0; j<xyz.length; j++) {
						// Every pixel in the covered footprint is cleared, so later seeds in the
						// scan skip it. This includes pixels that were only covered by the filter.
						zs[xyz[j]]=false;
					} 
				}
			}
		}
		
		// create list of labels...
		int[][] L=new int[labels.size()][];
		for (int i=0; i<labels.size(); i++) L[i]=(int[])labels.get(i);
		return L;
  }  
 
  
 /**
  * reggro2D grows regions from a seed voxel.
  * The growing procedure is using a voxel stack, so neighbouring voxel
  * of the seed voxel are marked and then added to the stack if a filter
  * matches the object there. Then the algorithm is performed
  * with the voxels taken off the stack until no further voxels
  * are put on the stack.
  *
  * @param mx dimension in x
  * @param my dimension in y
  * @param s 	1D index of starting voxel
  * @param neighbours neighbourhood size (1, 4 or 8)
  * @param len filter length
  * @param width filter width
  * @param obj   array of boolean values with the objekt
  * @return the pixel indices of the grown region, or null if no filter matches at the start
  */
 
  public static int[] reggro2D(int mx, int my, int s, int neighbours, double len, double width, boolean[] obj) {
  	xnFibrRegGrow2D rgrow=new xnFibrRegGrow2D(mx, my, neighbours, len, width);
	    		if (DEBUG) System.out.println("grow filter length="+len+" filt.w="+width+" neighbours="+neighbours);
  	rgrow.createFilterTab();
  	rgrow.createNeighbours(neighbours);
  	return rgrow.reggro2D( s, obj, null);
  }


   /**
    * Region growing for a 2D mask.
    * The boolean array 'obj' identifies the objects that need to be grown.
    * If 'grown' is given, the growing is only started if none of the pixels
    * covered by the starting filter has been labeled already.
    * @param s 1D index of starting voxel
    * @param obj boolean array that masks the voxels to be grown
    * @param grown if not null, the pixels still available for labeling
    * @return list of pixels covered by the matching filters of the grown region,
    *         or null if the region could not be started
    */  
  public int[] reggro2D(int s, 
      					boolean[] obj, boolean[] grown) {
    int i,pos;

	// Step 0: search the first filter direction matching the object
	// at the pixel, where we start the label
    int sFilter=0;
    {
      // A start pixel counts as matched only if every in-bounds offset of the filter lies on the
      // object. Offsets outside the image never reject a filter, so pixels near the border match
      // more easily.
      while (sFilter<filts.length    && check(obj, s, sFilter, 0)<0) {
      	sFilter++;
      }

      // No direction fits the object here, so no region starts from this seed and the caller sees
      // null.
      if (sFilter>=filts.length) return null;
      
      // With a 'grown' map, the start filter must not overlap any pixel already handed to an
      // earlier label. Otherwise the seed is dropped, so regions from fibreLbl do not start on top
      // of each other.
      if (grown!=null) {
		      		int sx=s % mx;
		      		int sy=s / mx;
		      		boolean found=true;
		      		for (int k=0; found && k<filts[sFilter].length; k++) {
		      			int px=sx+filts[sFilter][k][0];
		      			int py=sy+filts[sFilter][k][1];
			      		int pxy=px+py*mx;
			      		if (0<=px && px<mx && 0<=py && py<my && !grown[pxy]) found=false;
		      		}
		      		if (!found) return null;
      }
    }

    // array for filter to be used in pixels
    int[] filter=new int[mx*my];
    
    // list of pixels in regions
    Vector out_pixels=new Vector();
  	Vector out_filter=new Vector();
    
    // Step 1: mark the current pixel as in the processing
    // from here on the algorithm works like a 2D region growing
    
	stack=new Vector();
	boolean[] tt=new boolean[mx*my];
	
    filter[s]=sFilter;
  	out_pixels.add(new Integer(s));
  	out_filter.add(new Integer(sFilter));
	tt[s]=true;

	if (DEBUG) System.out.println("grow: starting at x="+(s % mx)+" y="+(s / mx));
	// set the position of the walker in this neighbourhood to
	// the starting position 
	stackPush(s);
	
	// loop for all voxels in the queue
	while (stack.size()>0) {
		// Taking from index 0 makes the stack a FIFO queue. Growth is breadth-first, so pixels
		// enter out_pixels roughly in order of distance from the seed.
		pos=stackPop();

		nhSetWalkerLocation(pos);
		while((i=nhGetNextInboundsNeighbor())!=Integer.MIN_VALUE) {
			// tt is only set when a pixel is accepted. A neighbour that fails the filter test
			// stays unmarked and can be tested again from another pixel whose direction differs.
			if (!tt[i]) {
				// The neighbour is tested against the direction found at the pixel it was reached
				// from, plus two directions on each side. Because of this the direction can only
				// turn gradually along the fibre, so crossing objects at sharp angles are not
				// joined.
				int srcFilter=filter[wxy];
				int imin=check(obj, i, srcFilter, 2);
				
				if (imin>=0) {
					filter[i]=imin;
		        	out_pixels.add(new Integer(i));
		        	out_filter.add(new Integer(imin));
		        	
					stackPush(i);
					tt[i]=true;
				}
			}
		}
    }
	
	// Step 2: collect all pixels covered by the matching filters of the grown pixels
	Vector covered=new Vector();
	boolean[] used=new boolean[mx*my];
	// The returned region holds the full footprint of each accepted filter, not just the accepted
	// centre pixels. This makes the region wider than the grown path, and used[] keeps each index
	// only once.
	for (int j=0; j<out_pixels.size(); j++) {
		int p=((Integer)out_pixels.get(j)).intValue();
		int f=((Integer)out_filter.get(j)).intValue();
		int px=p % mx;
		int py=p / mx;
		for (int k=0; k<filts[f].length; k++) {
			int qx=px+filts[f][k][0];
			int qy=py+filts[f][k][1];
			if (0<=qx && qx<mx && 0<=qy && qy<my && !used[qx+qy*mx]) {
				covered.add(new Integer(qx+qy*mx));
				used[qx+qy*mx]=true;
			}
		}
	}

	// create list of pixel indices
	int[] L=new int[covered.size()];
	for (int j=0; j<covered.size(); j++) L[j]=((Integer)covered.get(j)).intValue();
	return L;
  }
  

	/** helper function for reggro2D
	 * check, whether in a 2D region around the voxel s one of the
     * filters fold-ft..fold+ft matches the object.
     * @param obj object mask
     * @param s 1D index of the voxel
     * @param fold index of the reference filter
     * @param ft number of neighbouring filter directions to test on each side
     * @return index of the first matching filter, or -1 if none matches
     */
  private int check(boolean[] obj, int s, int fold, int ft) {
  	 int sx=s % mx;
     int sy=s / mx;
	
     boolean found=false;
     int filter=-1;
     for (int j=fold-ft; !found && j<=fold+ft; j++) {
  	 	// j runs from fold-ft to fold+ft and wraps modulo the filter count. Direction 0 and the
  	 	// last direction are neighbours because the angles cover only 0..180 degrees.
  	 	filter=(j+filts.length) % filts.length;
     	found=true;
		for (int k=0; found && k<filts[filter].length; k++) {
			int px=sx+filts[filter][k][0];
			int py=sy+filts[filter][k][1];
	    		int pxy=px+py*mx;
		    		
			if (0<=px && px<mx && 0<=py && py<my && !obj[pxy]) found=false;
		}
     }
     // The loop stops at the first match, so for ties the lowest index in the window
     // fold-ft..fold+ft wins, not necessarily fold itself.
     return found?filter:-1;
  }
    
    
  // create filter for processing
  private void createFilterTab() {
  	// The filter table is built once per instance. It is rebuilt for every call of the static
  	// reggro2D, which costs O(len^3) work each time.
  	filts=createFilterTab(len, wid);
  	
  	if (DEBUG) {
  		System.out.println("vector filter "+filts.length);
		for (int j=0; j<filts.length; j++) {
			System.out.print("filter["+j+"], size="+filts[j].length);
			for (int i=0; i<filts[j].length; i++) System.out.print(" ("+filts[j][i][0]+","+filts[j][i][1]+")");
			System.out.println();
		}
	}


  	if (DEBUG) {
			for (int j=0; j<filts.length; j++) {
				for (int u=-3; u<=3; u++) {
					for (int v=-5; v<=5; v++) {
						boolean found=false;
						for (int i=0; !found && i<filts[j].length; i++) {
							if (u==filts[j][i][0] && v==filts[j][i][1]) found=true;
						}
						System.out.print(found?"X":".");
					}
					System.out.println();
				}
				System.out.println();
			}
		}

  }

  // create filter and angle tables with the old method
  private void createFilterTabOLD() {
  	Object[] tab=createFilterTabOLD(len, wid);
  	filts=(int[][][])tab[0];
  	phis=(double[])tab[1];
  }

 /**
  * Create filters for 2D objects.
  * @param len filter length
  * @param wid filter width
  * @return for each direction the list of pixel offsets of the filter
*/
  private static int[][][] createFilterTab(double len, double wid) {
  	Vector filts=new Vector();
  	int xmax=2;
  	
	// The number of directions is ceil(pi*len), so the angular step is about 1/len radians. The
	// filter tips then move about one pixel between steps. For example, len=32 gives 101
	// directions.
	int na=(int)Math.ceil(Math.PI*len);
	int sr=(int)Math.ceil(len);
    for (int a=0; a<na; a++) {
   		Vector filt=new Vector();
		double phi = Math.PI * (double)a/(double)na;

  		// The scan box of +-2*ceil(len) easily holds the rotated rectangle, whose half-diagonal is
  		// sqrt(len^2+wid^2).
  		for (int y=-xmax*sr; y<=xmax*sr; y++) 
			for (int x=-xmax*sr; x<=xmax*sr; x++) {
         		double ux = x*Math.cos(phi) - y*Math.sin(phi);
         		double uy = x*Math.sin(phi) + y*Math.cos(phi);
			  // The half-length is len and the half-width is wid. For example, len=32 and wid=1 at
			  // phi=0 give 65 x 3 = 195 offsets.
			  if ((-len<=ux && ux<=len)  && (-wid<=uy  && uy<=wid)) {
    			filt.add(new int[] { x,y });
      		}
      	}
      filts.add(filt);
    }

	int[][][] f=new int[filts.size()][][];
	for (int j=0; j<filts.size(); j++) {
		Vector ft=(Vector)filts.get(j);
		f[j]=new int[ft.size()][];
		for (int i=0; i<f[j].length; i++) f[j][i]=(int[])ft.get(i);
	}

	return f;
  }


/**
  * Create filters for 2D objects together with their angles.
  * @param len filter length
  * @param wid filter width
  * @return array of the filter table and the angle table
*/
private static Object[] createFilterTabOLD(double len, double wid) {
  	Vector filts=new Vector();
  	Vector phis=new Vector();
  	int sr=2;

	int na=(int)Math.ceil(Math.PI*len);
	int xmax=(int)Math.ceil(len);
    for (int a=0; a<na; a++) {
   		Vector filt=new Vector();
		double phi = a* Math.PI / na;
		phis.add(new double[] { phi });
			
		for (int y=-xmax*sr; y<=xmax*sr; y++) 
			for (int x=-xmax*sr; x<=xmax*sr; x++) {
         		double ux=x*Math.cos(phi) - y*Math.sin(phi);
         		double uy=x*Math.sin(phi) + y*Math.cos(phi);
			if ((-len<=ux && ux<=len) && (-wid<=uy  && uy<=wid)) {
        	filt.add(new int[] { x,y });
      }
    }
      filts.add(filt);
    }

	int[][][] f=new int[filts.size()][][];
	double[] p=new double[phis.size()];
	for (int j=0; j<filts.size(); j++) {
		Vector ft=(Vector)filts.get(j);
		f[j]=new int[ft.size()][];
		for (int i=0; i<f[j].length; i++) f[j][i]=(int[])ft.get(i);
		p[j]=((double[])phis.get(j))[0];
	}

	return new Object[] { f, p };
  }



/**************************************************************************/
/**************************************************************************/
  

   // push single integer value to stack
   private void stackPush(int pos) {
    	stack.add( new Integer(pos) );
   } 
   
   // pop single integer value from stack
   private int stackPop() {
      // Removing from index 0 of a Vector shifts every element, so each pop costs time
      // proportional to the queue length.
      int pos=((Integer)stack.get(0)).intValue();
      stack.remove(0);
      return pos;
   }


	// set the centre of the neighbourhood walker
	private void nhSetWalkerLocation(int center) {
		wx =center % mx;
		wy =center / mx;
		wxy=center;
		wpos=0;
	}


	private int nhGetNextInboundsNeighbor() {
		// test whether we are inside the region
		while (wpos<sx.length) {
			int nx=wx+  sx[wpos];
		 	int ny=wy+  sy[wpos];
			// sxy holds precomputed 1D offsets that are only valid after the bounds check on nx
			// and ny. Without the check, a step past the x edge would wrap to the next row.
			int nxy=wxy+sxy[wpos];
		 	wpos++;
			
			if (0<=nx && nx<mx && 0<=ny && ny<my)
				return nxy;
		}
		
		// Integer.MIN_VALUE marks that no neighbours are left, because every real index is 0 or
		// greater.
		return Integer.MIN_VALUE;
	}
	
	// create the offsets of the neighbourhood
	private void createNeighbours(int neighbours) {
		if (neighbours!=1 && neighbours!=4 && neighbours!=8)
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		sx=new int[neighbours];
		sy=new int[neighbours];
		sxy=new int[neighbours];

		// With neighbours==1 the arrays have length 0, so the walker yields no neighbours and
		// growth stops at the seed.
		if (neighbours==1) return; // only central voxel
		
		int j=0;
		for (int v=-1; v<=+1; v++) 
			for (int u=-1; u<=+1; u++) {
				int dist=Math.abs(u)+Math.abs(v);
				// dist==1 gives the 4 edge neighbours. The 4 diagonals with dist==2 are added only
				// for 8, and u=v=0 is always excluded.
				if (dist==1 || (dist==2 && neighbours==8)) {
		      		sx[j]=u;
					sy[j]=v;
					j++;
				}
			}
		
		
		for (j=0; j<sxy.length; j++) {
		    // This depends on mx, so createNeighbours must run after the constructor has set mx.
		    sxy[j]=sx[j]+sy[j]*mx;
		}
	}

	
	
	
 /**
  * constructor for reg growing in 2D.
  * 
  * @param mx  dimension of voxel array in x-direction 
  * @param my  dimension of voxel array in y-direction 
  * @param neighbours  neighbourhood size (1, 4 or 8)                   
  * @param len filter length
  * @param wid filter width
  */
  public xnFibrRegGrow2D(int mx, int my, int neighbours, double len, double wid) {
			this.mx=mx;
			this.my=my;
			this.neighbours=neighbours;
			this.len=len;
			this.wid=wid;
	}
  

 /**
  * constructor for reg growing in 2D.
  * 
  * @param mx  dimension of voxel array in x-direction 
  * @param my  dimension of voxel array in y-direction 
  * @param neighbours  neighbourhood size (1, 4 or 8) 
  * @param len filter length
  * @param wid filter width
  * @param filts pre-created filter array  
  */
  public xnFibrRegGrow2D(int mx, int my, int neighbours, double len, double wid, int[][][] filts) {
			this.mx=mx;
			this.my=my;
			this.neighbours=neighbours;
			this.len=len;
			this.wid=wid;
			this.filts=filts;
	}
	
    public static void main(String[] ARG){

    	String inpImage=null;
    	String outFile=null;
    	    
    	String opref="x";
      	boolean opfopt=false;
      	int gray=-1;
      	int flen=32;
      	int fwid=1;
      	boolean opoopt=false;
    	boolean popt=false;
      	boolean vopt=false;
      	  	
      	String syntax=
					  "This program provides filtering and labeling "+
					  "of 2D masks.  The original mask is filtered "+
					  "with a rectangular matching filter and "+
					  "independent regions are tracked.  The result "+
					  "is a label image keeping all fibre like objects "+
					  "only.";

    	if (ARG.length==0) ARG=new String[] {"-u"};
		Object[] args=xArgs.getArgs(ARG, "xjava.region.xnFibrRegGrow2D", syntax,
						  new xArgs().
						  put("-i  <inputPath>",  's', "Input image.  (Default: '"+inpImage+"')").
						  put("-o  <outPath>",    's', "Path for output image.  (Default: '"+outFile+"')").
						  put("-p  <preamble>",   's', "Preamble for the output image name.  (Default: '"+opref+"')").
						  put("-t  <thres>",      'i', "Lower threshold for objects.  (Default: '"+gray+"')").
						  put("-l  <length>",     'i', "Filter length.  (Default: '"+flen+"')").
						  put("-w  <wid>",        'i', "Filter width.  (Default: '"+fwid+"')").
						  put("-r",        		  'b', "Assume path to be relative to the input path.  (Default: "+opoopt+")").
						  put("-c",   	    	  'b', "Make color labels (instead of gray level labels)?  (Default: '"+opfopt+"')").
						  put("-d",        		  'b', "Display images?  (Default: '"+popt+"')").
						  put("-v",               'b', "Verbose?  (Default: '"+vopt+"')"));
		
		int o=0;
		if (args[o++]!=null) inpImage=(String)args[o-1];
		if (inpImage!=null) inpImage=inpImage.replace('\\', '/');
		if (args[o++]!=null) outFile=(String)args[o-1];
		if (outFile!=null) outFile=outFile.replace('\\', '/');
		if (args[o++]!=null) opref=(String)args[o-1];
		if (args[o++]!=null) gray=((Integer)args[o-1]).intValue();
		if (args[o++]!=null) flen=((Integer)args[o-1]).intValue();
		if (args[o++]!=null) fwid=((Integer)args[o-1]).intValue();
		if (args[o++]!=null) opoopt=!opoopt;
    	if (args[o++]!=null) opfopt=!opfopt;
    	if (args[o++]!=null) popt=!popt;
		if (args[o++]!=null) vopt=!vopt;
    	
		// start is negative, so start+currentTimeMillis() gives the elapsed time without a
		// separate variable.
		long start=-System.currentTimeMillis();

		if (DEBUG) vopt=true;
		  
		// find and display java call if verbose enabled
    		if (vopt) {
    			String cmd="java xjava.region.xnFibrRegGrow2D";
    			for (int i=0; i<ARG.length; i++) cmd+=" "+ARG[i];
    			System.out.println("Call: "+cmd);
    			System.out.println("Started at "+Calendar.getInstance().getTime());
    		}
    
    		if (vopt) System.out.println("input image: "+inpImage);
	    	String path;
	    	String iname;
	    	// inpImage has no null check, so this line needs -i to be given.
	    	if (inpImage.indexOf('/')>=0) {
	    		path=inpImage.substring(0, inpImage.lastIndexOf('/')+1);
	    		iname=inpImage.substring(inpImage.lastIndexOf('/')+1);
	    	} else {
	    		path="";
	    		iname=inpImage;
	    	}
	    	
	    	// create output file name from the output path,
	    	// the preamble and the input image name
	    	if (outFile==null && opoopt) outFile="";
	    	if (outFile!=null) {
	    		if (opoopt) {
	    			outFile=path+outFile+"/"+opref+iname;
	    		} else {
	    			outFile=outFile+"/"+opref+iname;
	    		}
	       		// Repeated slashes that come from joining path, outFile and "/" are collapsed into
	       		// one.
	       		while (outFile.indexOf("//")>=0) {
	    			outFile=outFile.substring(0, outFile.indexOf("//"))+outFile.substring(outFile.indexOf("//")+1);
	    		}
	    		if (vopt) System.out.println("output image: "+outFile);
	    	}

		// read
		int[][] dat=xImageVolIO.readIma(inpImage);
		
		int[] va=dat[0]; // image data
		int dx=dat[1][0]; // dimension x
		int dy=dat[1][1]; // dimension y
		int d=dat[2][0];
		int nc=dat[2][1];  // 3 for color images
		
		if (gray<0) {
			// background is opaque black for color images
			if (nc==3) gray=-16777216;
			else gray=0;
		
	    	for (int i=0; i<va.length; i++) {
				va[i]=(va[i]!=gray)?1:0;
	    	}
	    } else {
	    	for (int i=0; i<va.length; i++) {
				va[i]=(va[i]>=gray)?1:0;
	    	}
	    }
		
		if (vopt) if (nc==3) {
		    System.out.println("color image mx: "+dx+", my: "+dy);
		} else {
		    System.out.println("gray level image mx: "+dx+", my: "+dy);
		}
		
		if (vopt) System.out.println("threshold: "+gray);

	    if (popt) {
	  		xDisplay.dispLabelImage(dx, dy, va, "original image", false);
  		}

		boolean[] mask=new boolean[dx*dy];
		for (int i=0; i<va.length; i++) if (va[i]!=0) mask[i]=true;
	    
		int[][] labs=fibreLbl(dx,dy,mask,flen,fwid);
		
		int[] out=new int[dx*dy];
		for (int i=0; i<labs.length; i++)
			for (int j=0; j<labs[i].length; j++) out[labs[i][j]]=i+1;
		
		if (vopt) System.out.println("total processing time: "+xTimer.calcDHMS(start+System.currentTimeMillis()));
		if (vopt) System.out.println("Number of labels: "+labs.length);

		if (vopt) System.out.println("Centre of gravity of regions:");
		for (int i=0; i<labs.length; i++) {
			double sgx=0.0, sgy=0.0;
			for (int j=0; j<labs[i].length; j++) {
				// The index is split back into x and y using the image width dx.
				sgx+=labs[i][j]%dx;
				sgy+=labs[i][j]/dx;
			}
			sgx/=labs[i].length;
			sgy/=labs[i].length;
			if (vopt) xFormat.printf("No.%4d: (%9.3f, %9.3f)\n", new xParam().put(i).put(sgx).put(sgy));
		}

		if (opfopt) {
			if (vopt) System.out.println("colorize labels");
			out=xRandomRGB.colorizeLabels(out, 0L, vopt, 0.0, 0.0);
		}


	    if (outFile!=null) {
	    	if (vopt) System.out.println("write image file to "+outFile);

		    if (opfopt) {
	    	    xImageVolIO.writeRgbIma(outFile, out, dx, dy);
	    	} else {
		    	// The count of labels decides the output format. Up to 254 labels fit in 8 bits
		    	// beside the background 0, and more need 16 bits.
		    	if (labs.length<255) {
			    	xImageVolIO.writeIma(outFile, out, dx, dy);
			    } else {
			    	xImageVolIO.writeIma16(outFile, out, dx, dy);
			    }
			}
    	}
  		
  	  	if (popt) {
  	  		if (vopt) System.out.println("number of labels: "+labs.length);
	    	if (opfopt) {
				xDisplay.DispRgbIma(dx, dy, out, "labeled image", true);
	    	} else {
				xDisplay.DispIma(dx, dy, out, "labeled image", true, 2);
	    	}
    	}

		if (vopt) System.out.println("Finished at "+Calendar.getInstance().getTime());
  		if (vopt) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()+start));
	}
}
