package xjava.region;

import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

 /**
 * This class is a region growing algorithm for three dimensional data.
 * Starting from a seed point, neighbouring points are added to the region
 * as long as they fulfil the growing rule. The region growing algorithm
 * has following properties:
 * <ol>
 *  <li> Start with a single pixel (seed point)
 *  <li> Add neighboring pixels if they are similar to the seed 
 *  <li> Use this list as new seed pixels, remove the current seed. 
 *  <li> Repeat steps 2 and 3 until no pixel is left
 * </ol>
 * 
 * The conreggro3D methods only grow into positions where a ball or
 * ellipse shaped mask around the position fits completely into the
 * accepted pixels.
 *
 * @uml.dependency   supplier="xjava.display.xDisplay"
 */
public class xnRegGrow3D {

	private static final int DEBUG = 2;
	
	private int mx, my, mz;
	private int neighbours;
	
	// 	the walker position
	private int wx, wy, wz, wxyz, wpos;
	//	the neighbour offsets
	private int[] sx, sy, sz, sxyz;
	// the stack
	private Vector stack;
	// the construction offsets
	private int[] cnstrx, cnstry, cnstrz, cnstrxyz;
	
	/** 
	 * This main method just displays the algorithm.
	 * @param args 
	 */
	public static void main(String[] args){
		int[][] mz;
		int[] para;
		int[] in;
		boolean[] m;
		
		// A single-slice image is read; sz1 = 1 makes the volume one slice deep, so only the
		// in-plane neighbours can be inside the bounds.
		String str = "E:/Data/jdoe/Bilder/tif/imgGray.tif";
		mz = xjava.file.xImageVolIO.readIma(str);
		para = mz[1];
	
		
		int sx1 = para[0];
		int sy1 = para[1]; 
		int sz1 = 1;
		
		in = mz[0];
		// Nonzero pixels become accepted voxels. This assumes the image has sx1*sy1 pixels, or the
		// loop goes past the end of m.
		m = new boolean[sx1*sy1*sz1];
		for(int r=0;r<in.length;r++)
			if(in[r] != 0)
				m[r] = true;
		
		
		 

		xDisplay.DispIma(sx1,sy1,m,"original volume", true);
		
		// try now several seeds
		int[] seed = new int[] {100};
		double radius = 20.0;
		
		for(int r=0;r<seed.length;r++){
			
			
			// Seed 100 is a linear index, so with sx1 >= 101 it is pixel (100, 0). radius 20 means
			// the ball has a distance bound of 10.
			int[] out = conreggro3D(sx1,sy1,sz1,seed[r],26,radius,m);
			
			
			// display
			boolean[] outRes = new boolean[in.length];
			
			
			// The grown voxels are removed from m, so a later seed in the loop cannot grow into
			// this region again.
			for(int q=0;q<out.length;q++){
				m[out[q]] = false;
				outRes[out[q]] = true;
			}
			
			xDisplay.DispIma(sx1,sy1,outRes,"new volume "+r, true);
		}
	}
	
////////////////////////////////////////////////////////////////////////////////	
//     Constructors		
////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * This constructor creates a region growing object with a given size and
	 * neighbourhood size.
	 * @param x		size in x
	 * @param y		size in y
	 * @param z		size in z
	 * @param neighbours	the desired neighbourhood size which is 
	 *			1, 6, 18 or 26
	 */
	public xnRegGrow3D(int x, int y, int z, int neighbours){
		// This constructor builds no construction mask, so calling conreggro3D or checkBall on
		// this object fails on the null mask arrays.
		mx=x; my=y; mz=z; this.neighbours=neighbours;
	}
	
	
	/**
	 * This constructor creates a region growing object with a given size and
	 * neighbourhood size. It is used to grow a region by a 
	 * BALL MASKED process. 
	 * 
	 * @param x		size in x
	 * @param y		size in y
	 * @param z		size in z
	 * @param neighbours	the desired neighbourhood size which is 
	 *			1, 6, 18 or 26
	 * @param radius	the radius of the BALL
	 */
	public xnRegGrow3D(int x, int y, int z, int neighbours, 
			   double radius){
		mx=x; my=y; mz=z; this.neighbours=neighbours;
		// The mask is built before the neighbour offsets. Both depend only on mx and my, which are
		// set on the line above, so the order of these two calls does not matter.
		createBallMask(radius);
		createNeighbours(neighbours);
	}
	
	/**
	 * This constructor creates a region growing object with a given size and
	 * neighbourhood size. It is used to grow a region by a 
	 * ELLIPSE MASKED process. 
	 * 
	 * @param x		size in x
	 * @param y		size in y
	 * @param z		size in z
	 * @param neighbours	the desired neighbourhood size which is 
	 *			1, 6, 18 or 26
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 */
	public xnRegGrow3D(int x, int y, int z, int neighbours, 
			   double radius1_x, double radius1_y, double radius1_z){
		mx=x; my=y; mz=z; this.neighbours=neighbours;
		createEllipMask(radius1_x, radius1_y, radius1_z);
		createNeighbours(neighbours);
	}
	
////////////////////////////////////////////////////////////////////////////////	
//     Main region grow methods		
////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a congregated region for the whole seed point array.
	 * 
	 * @param sx	size in x
	 * @param sy	size in y
	 * @param sz	size in z
	 * @param seed	the seedpixels
	 * @param neighbours	neighbourhood size
	 * @param unmarked	the unvisited pixel which will be used to
	 *			fill the region growing process
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int[] seed, int neighbours, 
				     boolean[] unmarked){
		int[] result = new int[0];
		
		int r=0;
		boolean[] regMask = new boolean[unmarked.length];
		
		// A seed is skipped if an earlier seed's region already covers it or if it is not
		// accepted, so regions are never added twice.
		for(int d=0;d<seed.length;d++){
		if(!regMask[seed[d]] && unmarked[seed[d]]){
		
			// Each accepted seed gets a new grower with its own marked array. Growth is limited
			// only by unmarked, not by regMask, and regMask is only used to skip seeds.
			int[] k=reggro3D(sx,sy,sz,seed[d],neighbours,unmarked);
			
			// mark
			for(int a=0;a<k.length;a++)
				regMask[k[a]] = true;
			
			// add to the result set
			r+=k.length;
			// The result array grows by copying for every region; e.g. regions of 5 and 3 voxels
			// give a result of 8, with the first region's indices before the second's.
			int[] help = new int[r];
			System.arraycopy(result, 0, help, 0, result.length);
			System.arraycopy(k, 0, help, result.length, k.length);
			result = help;
			help = null;
			k = null;
			// System.gc() is called after each region, only to ask the runtime to collect garbage.
			System.gc();
			
			
		}
		}
		
		
		
		return result;
	}
	
	/**
	 * This method is like the one above, but it checks if the values 
	 * of the original image are within some boundaries		
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixels of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int[] seed,int neighbours, 
				     int min, int max, int[] in){
		int[] result = new int[0];
				
		int r=0;
		boolean[] regMask = new boolean[in.length];
		
		for(int d=0;d<seed.length;d++){
		// The range test on the seed repeats the one inside the single-seed grower, so seeds that
		// fail it never allocate a grower.
		if(!regMask[seed[d]] && min <= in[seed[d]] && in[seed[d]] <= max){
		
			int[] k=reggro3D(sx,sy,sz,seed[d],neighbours, min, max, in);
			
			// mark
			for(int a=0;a<k.length;a++)
				regMask[k[a]] = true;
			
			// add to the result set
			r+=k.length;
			int[] help = new int[r];
			System.arraycopy(result, 0, help, 0, result.length);
			System.arraycopy(k, 0, help, result.length, k.length);
			result = help;
			help = null;
			k = null;
			System.gc();		
		}
		}
		return result;
	}
	
	/**
	 * Same as above - different parameter type.
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixels of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int[] seed, int neighbours, 
				     float min, float max, float[] in){
		int[] result = new int[0];
		
		int r=0;
		boolean[] regMask = new boolean[in.length];
		
		for(int d=0;d<seed.length;d++){
		if(!regMask[seed[d]] && min <= in[seed[d]] && in[seed[d]] <= max){
		
			int[] k=reggro3D(sx,sy,sz,seed[d],neighbours, min, max, in);
			
			// mark
			for(int a=0;a<k.length;a++)
				regMask[k[a]] = true;
			
			// add to the result set
			r+=k.length;
			int[] help = new int[r];
			System.arraycopy(result, 0, help, 0, result.length);
			System.arraycopy(k, 0, help, result.length, k.length);
			result = help;
			help = null;
			k = null;
			System.gc();		
		}		
		}	
				
		return result;
	}
	/**
	 * Same as above - different parameter type.
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixels of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int[] seed, int neighbours, 
		double min, double max, double[] in){
		int[] result = new int[0];
		
		int r=0;
		boolean[] regMask = new boolean[in.length];
		
		for(int d=0;d<seed.length;d++){
		if(!regMask[seed[d]] && min <= in[seed[d]] && in[seed[d]] <= max){
		
			int[] k=reggro3D(sx,sy,sz,seed[d],neighbours, min, max, in);
			
			// mark
			for(int a=0;a<k.length;a++)
				regMask[k[a]] = true;
			
			// add to the result set
			r+=k.length;
			int[] help = new int[r];
			System.arraycopy(result, 0, help, 0, result.length);
			System.arraycopy(k, 0, help, result.length, k.length);
			result = help;
			help = null;
			k = null;
			System.gc();
			
		}		
		}		
		return result;
	}
	
	
	
	/**
	 * Region growing from a single seed. see above
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param unmarked	the image mask
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int seed, int neighbours, 
				     boolean[] unmarked){
				     	
		return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,unmarked);
	}
	/**
	 * Region growing from a single seed. see above
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param unmarked	the image mask
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int seed, int neighbours, 
				     byte[] unmarked){
				     	
		return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,unmarked);
	}
	/**
	 * Region growing from a single seed. see above
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int seed, int neighbours, 
				     int min, int max, int[] in){
				     	
		return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
	}
	/**
	 * Region growing from a single seed. see above
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int seed, int neighbours, 
				     float min, float max, float[] in){
				     	
		return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
	}
	/**
	 * Region growing from a single seed. see above
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] reggro3D(int sx, int sy,int sz,int seed, int neighbours, 
				     double min, double max, double[] in){
				     	
		return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
	}
	
	/**
	 * Static method to call the constrained region growing algorithm. 
	 * This algorithm grows regions only under construction of a ball shaped
	 * mask. For a radius <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1	the radius of the ball shaped mask
	 * @param unmarked	the image mask
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, double radius1,
	  boolean[] unmarked){
	
		// A radius of zero or less falls back to plain region growing, because the mask would
		// contain at most the centre.
		if(radius1<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,unmarked);
		} else {
	 		return new xnRegGrow3D(sx,sy,sz,neighbours, radius1)
			.conreggro3D(seed,unmarked);
		}
	}
	
	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of a ball shaped
	 * mask. For a radius <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1	the radius of the ball shaped mask
	 * @param unmarked	the image mask
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, double radius1,
	  byte[] unmarked){
		if(radius1<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,unmarked);
		} else {
	 		return new xnRegGrow3D(sx,sy,sz,neighbours, radius1)
				.conreggro3D(seed,unmarked);
		}	
	}
	
	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of an ellipse shaped
	 * mask. If all radii are <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 * @param unmarked	the image mask
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, 
	  double radius1_x, double radius1_y, double radius1_z,
	  boolean[] unmarked){
		// The ellipse version falls back only when all three radii are zero or less; if just one
		// is zero or less, the ellipse mask is still built.
		if(radius1_x<=0 && radius1_y<=0 && radius1_z<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,unmarked);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1_x,
				radius1_y,radius1_z).conreggro3D(seed,unmarked);
		}	
	}
	
	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of a ball shaped
	 * mask. For a radius <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1	the radius of the ball shaped mask
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, double radius1,
	  int min, int max, int[] in){
	
		if(radius1<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1)
				.conreggro3D(seed,min,max,in);
		}	
	}
	
	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of a ball shaped
	 * mask. For a radius <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1	the radius of the ball shaped mask
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, double radius1,
	  float min, float max, float[] in){
		
		if(radius1<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1)
				.conreggro3D(seed,min,max,in);
		}		
	}

	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of a ball shaped
	 * mask. For a radius <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1	the radius of the ball shaped mask
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, double radius1,
	  double min, double max, double[] in){
	
		if(radius1<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1)
				.conreggro3D(seed,min,max,in);
		}
	}	

	/**
	 * Static method to call the constrained region growing algorithm.
	 * This algorithm grows regions only under construction of an ellipse shaped
	 * mask. If all radii are <= 0 a plain region growing is done.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, 
	  double radius1_x, double radius1_y, double radius1_z,
	  int min, int max, int[] in){
		if(radius1_x<=0 && radius1_y<=0 && radius1_z<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1_x,
				radius1_y,radius1_z).conreggro3D(seed,min,max,in);
		}	
	}

	/**
	 * Same as above - different parameter type.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, 
	  double radius1_x, double radius1_y, double radius1_z,
	  float min, float max, float[] in){
		if(radius1_x<=0 && radius1_y<=0 && radius1_z<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1_x,
				radius1_y,radius1_z).conreggro3D(seed,min,max,in);
		}	
	}

	/**
	 * Same as above - different parameter type.
	 * 
	 * @param sx	width of original image
	 * @param sy	height of original image
	 * @param sz	depth of original image
	 * @param seed	the seed pixel of the region growing process
	 * @param neighbours	size of neighbourhood
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public static int[] conreggro3D(int sx, int sy, int sz, int seed, 
	  int neighbours, 
	  double radius1_x, double radius1_y, double radius1_z,
	  double min, double max, double[] in){
		if(radius1_x<=0 && radius1_y<=0 && radius1_z<=0){
			return new xnRegGrow3D(sx,sy,sz,neighbours).reggro3D(seed,min,max,in);
		 }else {
			return new xnRegGrow3D(sx,sy,sz,neighbours,radius1_x,
				radius1_y,radius1_z).conreggro3D(seed,min,max,in);
		}	
	}

////////////////////////////////////////////////////////////////////////////////	
//     gro methods for reverse region growing		
////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixels
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 */
	public int[] reggro3D(int seed, boolean[] unmarked){
		// A region can be grown with the construction-mask constructors too, so the offsets are
		// built on first use when needed.
		if(sxyz == null)
			createNeighbours(neighbours);

		// Each call starts with a new queue, because the walker and the queue are fields shared by
		// all methods on this object.
		stack = new Vector();
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		int r=0;
		
		int cur;
		// If the seed is not accepted, an empty array is returned. The seed must be a valid index
		// into unmarked, or an exception is thrown.
		if(unmarked[seed]){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					// A voxel is marked when it is queued, not when it is taken out, so each voxel
					// appears in the result at most once.
					if(!marked[cur] && unmarked[cur]){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		// The result keeps the breadth-first order of discovery, starting with the seed.
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();

		return result;		
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixels
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 * @param marked	optional information about the already marked	
	 *			pixels; the marks of the found region are
	 *			reset afterwards
	 */
	public int[] reggro3D(int seed, boolean[] unmarked, boolean[] marked){
		if(sxyz == null)
			createNeighbours(neighbours);
			
		// If the caller passes a marked mask, it is used so that voxels already set in it are
		// blocked, and only the marks of this region are cleared at the end. This leaves the mask
		// as the caller passed it.
		boolean givenMask = true;

		stack = new Vector();
		// new stack
		
		if(marked==null){
			givenMask=false;
			marked = new boolean[mx*my*mz];
		}
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(unmarked[seed]){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && unmarked[cur]){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();
					 
					 // The clear runs only over the returned indices, so other marks already in
					 // the caller's mask stay in place.
					 if(givenMask)
					 for(int d=0;d<r;d++)
					 	marked[result[d]] = false;

		return result;		
	}
	
	/**
	 * This method is like the one above, but the input data is of different
	 * type.		
	 * 
	 * @param seed	the seedpixels
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 */
	public int[] reggro3D(int seed, byte[] unmarked){
		if(sxyz == null)
			createNeighbours(neighbours);

		stack = new Vector();
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(unmarked[seed] != 0){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && unmarked[cur]!=0){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();

		return result;		
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixels
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 * @param marked	optional information about the already marked	
	 *			pixels; the marks of the found region are
	 *			reset afterwards
	 */
	public int[] reggro3D(int seed, byte[] unmarked, boolean[] marked){
		if(sxyz == null)
			createNeighbours(neighbours);
		boolean givenMask = true;
		
		stack = new Vector();
		// new stack
		
		if(marked==null){
			givenMask=false;
			marked = new boolean[mx*my*mz];
		}
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(unmarked[seed] != 0){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && unmarked[cur]!=0){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();
					 
					 if(givenMask)
					 for(int d=0;d<r;d++)
					 	marked[result[d]] = false;

		return result;		
	}
	
	/**
	 * This method is like the first one above, but it checks if the values 
	 * of the original image are within some boundaries		
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] reggro3D(int seed, int min, int max, int[] in){
		if(sxyz == null)
			createNeighbours(neighbours);

		stack = new Vector();
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		int r=0;
		
		int cur;
		// Both bounds are inclusive; with min > max no voxel is accepted and the result is empty.
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();

		return result;		
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 * @param marked	optional information about the already marked	
	 *			pixels; the marks of the found region are
	 *			reset afterwards
	 */
	public int[] reggro3D(int seed, int min, int max, int[] in, boolean[] marked){
		if(sxyz == null)
			createNeighbours(neighbours);
			
		boolean givenMask = true;

		stack = new Vector();
		// new stack
		
		if(marked==null){
			givenMask=false;
			marked = new boolean[mx*my*mz];
		}
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();
					 
		if(givenMask)
		for(int d=0;d<r;d++)
			marked[result[d]] = false;
		return result;		
	}
	
	/**
	 * Same as above - different parameter type.
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] reggro3D(int seed, double min, double max, float[] in){
		if(sxyz == null)
			createNeighbours(neighbours);

		stack = new Vector();
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		int r=0;
		
		int cur;
		// The float data is compared against double bounds, so each value is widened to double for
		// the test.
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();

		return result;		
	}
	/**
	 * Same as above - different parameter type.
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 * @param marked	optional information about the already marked	
	 *			pixels; the marks of the found region are
	 *			reset afterwards
	 */
	public int[] reggro3D(int seed, double min, double max, float[] in, boolean[] marked){
		if(sxyz == null)
			createNeighbours(neighbours);

			
		boolean givenMask=true;
		stack = new Vector();
		// new stack
		
		if(marked==null){
			givenMask=false;
			marked = new boolean[mx*my*mz];
		}
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();
					 
					 if(givenMask)
		for(int d=0;d<r;d++)
			marked[result[d]] = false;
		return result;		
	}
	
	/**
	 * Same as above - different parameter type.
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] reggro3D(int seed, double min, double max, double[] in){
		if(sxyz == null)
			createNeighbours(neighbours);

		stack = new Vector();
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();

		return result;		
	}
	/**
	 * Same as above - different parameter type.
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 * @param marked	optional information about the already marked	
	 *			pixels; the marks of the found region are
	 *			reset afterwards
	 */
	public int[] reggro3D(int seed, double min, double max, double[] in, boolean[] marked){
		if(sxyz == null)
			createNeighbours(neighbours);

		
		boolean givenMask=true;
		stack = new Vector();
		// new stack
		
		if(marked==null){
			givenMask=false;
			marked = new boolean[mx*my*mz];
		}
		Vector v = new Vector();
		int r=0;
		
		int cur;
		if(min <= in[seed] && in[seed] <= max){ 
			r=1;
			v.add(new Integer(seed));
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nhGetNextInboundsNeighbor()) != 
					Integer.MIN_VALUE){	
					
					if(!marked[cur] && min <= in[cur] && in[cur] <= max){
						stackPush(cur);
						r++;
						v.add(new Integer(cur));
						marked[cur]=true;
					}
				}			
			}
		}
		int[] result = new int[r]; for(int q=0;q<r;q++) result[q] = 
					 ((Integer) v.get(q)).intValue();
		if(givenMask)
		for(int d=0;d<r;d++)
			marked[result[d]] = false;
		return result;		
	}
	
////////////////////////////////////////////////////////////////////////////////	
//     con region growing points		
////////////////////////////////////////////////////////////////////////////////
			
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 */
	public int[] conreggro3D(int seed, boolean[] unmarked){
		// The seed coordinates are computed here so the seed can go through the same checkBall
		// test as the neighbours, which come as {index, x, y, z}.
		int wx = seed%mx;
		int wy = seed/mx%my;
		int wz = seed/(mx*my);
				
		stack = new Vector();
		// new stack
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		
		int[] cur;

		int r=0;
		// If the ball does not fit at the seed, r stays 0, nothing gets filled, and the final
		// reggro3D on an all-false mask returns an empty array.
		if(checkBall(new int[]{seed, wx, wy, wz},unmarked)){
			r=1;
			v.add(new int[] {seed,wx,wy,wz});
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				// The loop needs the neighbour offsets; the static conreggro3D methods create them
				// in the constructor before calling this.
				nhSetWalkerLocation(stackPop());
				while((cur = nnhGetNextInboundsNeighbor()) != null){	
					
					if(!marked[cur[0]] && checkBall(cur,unmarked)){
						stackPush(cur[0]);
						r++;
						v.add(cur);
						marked[cur[0]]=true;
					}
				}
				
				// Every 1000 accepted centres the thread yields. If it was interrupted, the
				// interrupt status is set again and null is returned instead of a region.
				if(r%1000==0)
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					// We've been interrupted: no more running.
					// Restore the interrupted status
					Thread.currentThread().interrupt();
					return null;
				}	

			}

		}
		// In the first pass, marked holds only the accepted ball centres. Here it is widened to
		// the union of all balls around those centres.
		for(int i=0;i<r;i++){
			fillBall((int[])v.get(i),marked);
		}

		
		// Now create the region!

					 
		return reggro3D(seed,marked);
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param unmarked	the unvisited pixel which will be used to
	 *			build the values of the new region
	 */
	public int[] conreggro3D(int seed, byte[] unmarked){
		int wx = seed%mx;
		int wy = seed/mx%my;
		int wz = seed/(mx*my);
				
		stack = new Vector();
		// new stack
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		
		int[] cur;

		int r=0;
		if(checkBall(new int[]{seed, wx, wy, wz},unmarked)){
			r=1;
			v.add(new int[] {seed,wx,wy,wz});
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nnhGetNextInboundsNeighbor()) != null){	
					
					if(!marked[cur[0]] && checkBall(cur,unmarked)){
						stackPush(cur[0]);
						r++;
						v.add(cur);
						marked[cur[0]]=true;
					}
				}
				
				if(r%1000==0)
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					// We've been interrupted: no more running.
					// Restore the interrupted status
					Thread.currentThread().interrupt();
					return null;
				}	

			}

		}
		for(int i=0;i<r;i++){
			fillBall((int[])v.get(i),marked);
		}

		
		// Now create the region!

					 
		return reggro3D(seed,marked);
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] conreggro3D(int seed, int min, int max, int[] in){
		int wx = seed%mx;
		int wy = seed/mx%my;
		int wz = seed/(mx*my);
				
		stack = new Vector();
		// new stack
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		
		int[] cur;

		int r=0;
		// Unlike the boolean and byte versions, the value-range versions have no interrupt check
		// and always run to completion.
		if(checkBall(new int[]{seed, wx, wy, wz},min,max,in)){
			r=1;
			v.add(new int[] {seed,wx,wy,wz});
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nnhGetNextInboundsNeighbor()) != null){	
					
					if(!marked[cur[0]] && checkBall(cur,min,max,in)){
						stackPush(cur[0]);
						r++;
						v.add(cur);
						marked[cur[0]]=true;
					}
				}
				
				
				
			}

		}
		for(int i=0;i<r;i++){
			fillBall((int[])v.get(i),marked);
		}

		// Now create the region!
		return reggro3D(seed,marked);
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point. 
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] conreggro3D(int seed, float min, float max, float[] in){
		int wx = seed%mx;
		int wy = seed/mx%my;
		int wz = seed/(mx*my);
				
		stack = new Vector();
		// new stack
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		
		int[] cur;

		int r=0;
		if(checkBall(new int[]{seed, wx, wy, wz},min,max,in)){
			r=1;
			v.add(new int[] {seed,wx,wy,wz});
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nnhGetNextInboundsNeighbor()) != null){	
					
					if(!marked[cur[0]] && checkBall(cur,min,max,in)){
						stackPush(cur[0]);
						r++;
						v.add(cur);
						marked[cur[0]]=true;
					}
				}
				
			}

		}
		for(int i=0;i<r;i++){
			fillBall((int[])v.get(i),marked);
		}

		// Now create the region!
					 
		return reggro3D(seed,marked);
	}
	
	/**
	 * This method extracts the unmarked neighbouring pixels in the vicinity of
	 * the seed point. The region growing algorithm will now determine
	 * a region for the seed point.
	 * 
	 * @param seed	the seedpixel
	 * @param min	lower boundary
	 * @param max	upper boundary
	 * @param in	original image
	 */
	public int[] conreggro3D(int seed, double min, double max, double[] in){
		int wx = seed%mx;
		int wy = seed/mx%my;
		int wz = seed/(mx*my);
				
		stack = new Vector();
		// new stack
		
		boolean[] marked = new boolean[mx*my*mz];
		Vector v = new Vector();
		
		int[] cur;

		int r=0;
		if(checkBall(new int[]{seed, wx, wy, wz},min,max,in)){
			r=1;
			v.add(new int[] {seed,wx,wy,wz});
			marked[seed]=true;
			stackPush(seed);
			while(stack.size() > 0){
				nhSetWalkerLocation(stackPop());
				while((cur = nnhGetNextInboundsNeighbor()) != null){	
					
					if(!marked[cur[0]] && checkBall(cur,min,max,in)){
						stackPush(cur[0]);
						r++;
						v.add(cur);
						marked[cur[0]]=true;
					}
				}
				
			}

		}
		for(int i=0;i<r;i++){
			fillBall((int[])v.get(i),marked);
		}

		// Now create the region!
					 
		return reggro3D(seed,marked);
	}
	
////////////////////////////////////////////////////////////////////////////////	
//     CHECK BALL
//     (close to boundary)		
////////////////////////////////////////////////////////////////////////////////

	public boolean checkBall(int[] pos, boolean[] unmarked){
		boolean bool=true;
		
		// A mask offset that falls outside the volume is ignored and does not reject the position,
		// so a ball near the border only has to fit on its in-bounds part.
		for(int d=0;bool && d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz) && 
			    !unmarked[pos[0]+cnstrxyz[d]]){
			    	bool=false;
			    	// out!
			}
				
		return bool;	
	}
	
	/**
	 * The byte version treats any nonzero value as accepted, in the same way as the byte reggro3D
	 * methods.
	 */
	public boolean checkBall(int[] pos, byte[] unmarked){
		boolean bool=true;
		
		for(int d=0;bool && d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz) && 
			    unmarked[pos[0]+cnstrxyz[d]] == 0){
			    	bool=false;
			    	// out!
			}	    	
		
		return bool;
	}
	
	public boolean checkBall(int[] pos, int min, int max, int[] in){
		boolean bool=true;
		
		for(int d=0;bool && d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz) && 
			    ((min > in[pos[0]+cnstrxyz[d]] ||
			    in[pos[0]+cnstrxyz[d]] > max))){
			    	bool=false;
			    	// out!
			}
		return bool;	
	}		
	
	public boolean checkBall(int[] pos, float min, float max, float[] in){
		boolean bool=true;

		for(int d=0;bool && d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz) && 
			    (!(min <= in[pos[0]+cnstrxyz[d]] &&
			    in[pos[0]+cnstrxyz[d]] <= max))){
			    	bool=false;
			    	// out!
			}

		return bool;	
	}		

	public boolean checkBall(int[] pos, double min, double max, double[] in){
		boolean bool=true;
		
		for(int d=0;bool && d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz) && 
			    (!(min <= in[pos[0]+cnstrxyz[d]] &&
			    in[pos[0]+cnstrxyz[d]] <= max))){
			    	bool=false;
			    	// out!
			}
				
		return bool;	
	}
	
	/**
	 * Marks every in-bounds voxel covered by the mask around pos; this turns the accepted centres
	 * into the full set of voxels the balls cover.
	 */
	public void fillBall(int[] pos, boolean[] marked){
		
		for(int d=0;d<cnstrxyz.length;d++)
			if((0 <= pos[1]+cnstrx[d] && pos[1]+cnstrx[d] < mx && 
			    0 <= pos[2]+cnstry[d] && pos[2]+cnstry[d] < my &&
			    0 <= pos[3]+cnstrz[d] && pos[3]+cnstrz[d] < mz)){
			   marked[pos[0]+cnstrxyz[d]]=true;
			}
		return;
	}
	
////////////////////////////////////////////////////////////////////////////////	
//     Stack interaction		
////////////////////////////////////////////////////////////////////////////////	

	// put p on the stack
	private void stackPush(int p){
		stack.add(new Integer(p));
	}
		
	// get p from the stack
	private int stackPop(){
		// The element is taken from the front of the Vector, so the "stack" is served first-in
		// first-out and the growth is breadth first.
		int p=((Integer) stack.get(0)).intValue();
		stack.remove(0);
		return p;
	}

	
////////////////////////////////////////////////////////////////////////////////	
//     neighbourhood		
////////////////////////////////////////////////////////////////////////////////	
	
	private void nhSetWalkerLocation(int walker_xyz){
		// The linear index is split into coordinates with the same layout; e.g. index 5123 with
		// mx=100, my=50 gives x=23, y=1, z=1.
		this.wx=walker_xyz%mx;
		this.wy=walker_xyz/mx%my;
		this.wz=walker_xyz/(mx*my);
		this.wxyz=walker_xyz; 
		// Resets the neighbour cursor, so the next neighbour calls start again at the first
		// offset.
		wpos=0;
	}
	private int nhGetNextInboundsNeighbor(){
	
		// Offsets that leave the volume are skipped by testing the coordinates, not the linear
		// index, because a linear index can wrap to the next row or slice and still be in range.
		while(wpos < sx.length){	
				
			// relative
			int nx = wx+sx[wpos];
			int ny = wy+sy[wpos];
			int nz = wz+sz[wpos];
			int nxyz = wxyz+sxyz[wpos++];

			// inbounds
			if(0 <= nx && nx < mx &&
			   0 <= ny && ny < my &&
			   0 <= nz && nz < mz)
				return(nxyz);
		}

		// Integer.MIN_VALUE signals that no neighbours are left; it can never be a valid index.
		return Integer.MIN_VALUE;
	}
	
	// creates additionally the position of the neighbour
	private int[] nnhGetNextInboundsNeighbor(){
		// Same walk as nhGetNextInboundsNeighbor, but it returns {index, x, y, z} so checkBall can
		// test bounds without dividing again; null means no neighbours are left.
		for(int nxyz;wpos < sx.length;){	
				
			// relative
			int nx = wx+sx[wpos];
			int ny = wy+sy[wpos];
			int nz = wz+sz[wpos];
			nxyz = wxyz+sxyz[wpos++];

			// inbounds
			if(0 <= nx && nx < mx &&
			   0 <= ny && ny < my &&
			   0 <= nz && nz < mz)
				return(new int[] {nxyz,nx,ny,nz});
		}		

		return null;
	}
	/**
	 * Builds the neighbour offsets in z, y, x order. Only 1, 6, 18 or 26 are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private void createNeighbours(int nhs) {
		if(nhs!=1 && nhs!=6 && nhs!=18 && nhs!=26)
			throw(new IllegalArgumentException("Wrong value for "+
							   "'neighbours' = "+
							   nhs));
						
		sx = new int[nhs]; 
		sy = new int[nhs]; 
		sz = new int[nhs];
		sxyz = new int[nhs];
		
		// For nhs == 1 the offset arrays stay all zero, so the only neighbour a walker gets is its
		// own position.
		if(nhs==1) return;
		
		int count=0;
		for(int z=-1;z<=1;z++) {
			for(int y=-1;y<=1;y++) {
				for(int x=-1;x<=1;x++) {
					int d = Math.abs(x)+Math.abs(y)+Math.abs(z);
					// d counts how many axes move: 1 gives the 6 face neighbours, 2 the 12 edge
					// neighbours (for 18 and 26), and 3 the 8 corners (only for 26).
					if(d == 1 || (d==2 && nhs>=12) ||
					   (d==3 && nhs>=26)){
						sx[count] = x;
						sy[count] = y;
						sz[count] = z;
						count++;	
					}		
				}
			}
		}

		for(int q=0;q<sxyz.length;q++){
			// The linear offset follows index = x + y*mx + z*mx*my; e.g. with mx=100, my=50 the
			// offset (1,-1,1) becomes 1 - 100 + 5000 = 4901.
			sxyz[q] = sx[q]+sy[q]*mx+sz[q]*mx*my;
		}
	}

	/**
	 * BALL MASK for a gray-value construction of the region.
	 * 
	 * @param radius1	the radius of the BALL
	 */
	public void createBallMask(double radius1){
		// The mask spans offsets whose squared length is at most (radius1/2)^2, so radius1 acts as
		// a diameter; e.g. radius1 = 20 keeps offsets within distance 10, and nhs = 2*ceil(10)+1 =
		// 21 bounds the loop range -21..21.
		int nhs = 2*(int)Math.ceil(radius1/2.0)+1;
		// These buffers hold nhs^3 entries while the loops visit (2*nhs+1)^3 offsets; only offsets
		// inside the ball are stored, and count is the number kept.
		int[] bx = new int[nhs*nhs*nhs];
		int[] by = new int[nhs*nhs*nhs];
		int[] bz = new int[nhs*nhs*nhs];
		int[] nbxyz = new int[nhs*nhs*nhs];
		int count=0;
		for(int z=-nhs;z<=nhs;z++) {
			for(int y=-nhs;y<=nhs;y++) {
				for(int x=-nhs;x<=nhs;x++) {
					// An offset is kept when x^2+y^2+z^2 <= (radius1/2)^2, so the centre offset
					// (0,0,0) is always part of the mask for any radius1 >= 0.
					if((Math.pow(x,2)+Math.pow(y,2)+
					    Math.pow(z,2)) <=
					    Math.pow(radius1/2,2)){
						bx[count] = x;
						by[count] = y;
						bz[count] = z;
						// The linear offset uses the same layout as the image, index = x + y*mx +
						// z*mx*my, so it is valid only if mx and my are set before the mask is
						// built.
						nbxyz[count] = x+y*mx+
							       z*mx*my;
						count++;
					}		
				}
			}
		}
		// The final arrays are trimmed to count, so checkBall and fillBall loop over mask entries
		// only.
		cnstrx = new int[count];
		cnstry = new int[count];
		cnstrz = new int[count];
		cnstrxyz = new int[count];
		
		System.arraycopy(bx,0,cnstrx,0,count);
		System.arraycopy(by,0,cnstry,0,count);
		System.arraycopy(bz,0,cnstrz,0,count);
		System.arraycopy(nbxyz,0,cnstrxyz,0,count);
	}
	// one axis term of the ellipse equation; a radius <= 0 allows only offset 0
	private static double ellipTerm(int c, double radius){
		if(radius<=0)
			return c==0 ? 0.0 : Double.POSITIVE_INFINITY;
		return Math.pow(c,2)/Math.pow(radius/2,2);
	}

	/**
	 * ELLIPSE MASK for a gray-value construction of the region.
	 * 
	 * @param radius1_x	the radius of the ellipse in x
	 * @param radius1_y	the radius of the ellipse in y
	 * @param radius1_z	the radius of the ellipse in z
	 */
	public void createEllipMask(double radius1_x, double radius1_y,
	  double radius1_z){
	  	 // Each half-axis is radius/2 as in the ball mask; e.g. radius1_x = 6 gives half-axis 3
	  	 // and nhs1 = 2*3+1 = 7.
	  	 int nhs1 = 2*(int)Math.ceil(Math.max(radius1_x,0)/2.0)+1;
	  	 int nhs2 = 2*(int)Math.ceil(Math.max(radius1_y,0)/2.0)+1;
   	         int nhs3 = 2*(int)Math.ceil(Math.max(radius1_z,0)/2.0)+1;	 
		int[] ex = new int[nhs1*nhs2*nhs3];
		int[] ey = new int[nhs1*nhs2*nhs3];
		int[] ez = new int[nhs1*nhs2*nhs3];
		int[] nexyz = new int[nhs1*nhs2*nhs3];
		int count=0;
		for(int z=-nhs3;z<=nhs3;z++) {
			for(int y=-nhs2;y<=nhs2;y++) {
				for(int x=-nhs1;x<=nhs1;x++) {
					// An axis with a radius of 0 or less keeps only the offset 0 on that
					// axis.
					if((
					    ellipTerm(x,radius1_x)+
					    ellipTerm(y,radius1_y)+
					    ellipTerm(z,radius1_z)) <=
					    1.0){
						ex[count] = x;
						ey[count] = y;
						ez[count] = z;
						nexyz[count] = x+y*mx+
							       z*mx*my;
						count++;
					}		
				}
			}
		}
		
		cnstrx = new int[count];
		cnstry = new int[count];
		cnstrz = new int[count];
		cnstrxyz = new int[count];
		
		System.arraycopy(ex,0,cnstrx,0,count);
		System.arraycopy(ey,0,cnstry,0,count);
		System.arraycopy(ez,0,cnstrz,0,count);
		System.arraycopy(nexyz,0,cnstrxyz,0,count);
	  }

}
