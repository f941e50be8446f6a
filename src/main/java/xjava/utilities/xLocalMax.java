package xjava.utilities;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.region.xRegGrow2D;
import xjava.region.xRegGrow3D;

/**
 * --- Simple local maxima.
 * 
 * <p>The methods in this class are computing simple local maxima by the
 * following definition:
 * <ul>
 * <li> A pixel is a local maximum if all neighboring pixels are less.
 * <li> A neighboring pixel is any pixel with spatial distance smaller
 *      or equal to 'radius'.
 * </ul>
 * 
 * @see xjava.region.xRegGrow2D
 * @see xjava.region.xRegGrow3D
 */

public class xLocalMax {
	
	/*
	 * The test method is here.
	 */
	public static void main(String args[]) {		
		//--- INPUT
		String fileName="E:/Data/Images/SLS/20100901_NeutronScattering/binary/tif/bid350StripResFessler/xybinary_270_064_448.tif";
		// The returned array is taken as [0] pixel data and [1] {width, height}.
		int[][] dataWdth = xImageVolIO.readIma(fileName);
		int imgWdth = dataWdth[1][0];
		int imgHght = dataWdth[1][1];
		int[] dataShort = dataWdth[0];
		xDisplay.DispIma(imgWdth,imgHght,dataShort,"image",true,0);

		
		//--- PROCESS #1
		int[] maxima = localMax2Dbuf(imgWdth, imgHght,dataShort);
		
		//--- OUTPUT #1
		int[] imaFull = new int[imgWdth*imgHght];
		// Each entry is a pixel index, so it marks the maxima at 255 on a zero background for
		// display.
		for (int idx=0;idx<maxima.length;idx++) {
			imaFull[maxima[idx]]=255;
		}
		xDisplay.DispIma(imgWdth,imgHght,imaFull,"image",true,0);
	}
	
	/**
	 * Computing local maxima in 2D.
	 *
	 * @param imageWidth  image width
	 * @param imageHeight image height
	 * @param pixelWidth  pixel width (used to compute distances to neighbors)
	 * @param pixelHeight pixel height (used to compute distances to neighbors)
	 * @param image       int image
	 * @param radius      search radius 
	 * @return            Array filled with values of local
	 *                    maxima. Outside the values are zero.
	 */
	public static int[] localMax2D(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight,
		int[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, pixelWidth, pixelHeight, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		
		//--- 
		// Maximum image
		int[] maxima = new int[imageWidth*imageHeight];
		// idx runs in step with pntX/pntY in row-major order, so idx always equals pntX +
		// pntY*imageWidth.
		int idx=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				// The coordinate tests come before the array read and short-circuit, so offsets
				// that wrap across a row edge or leave the image are never read. The >= means that
				// equal neighbours also disqualify a pixel, so a flat plateau yields no maximum
				// here.
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}
		return maxima;
	}
	/**
	 * Same as 'localMax2D' for 'float' images.
	 */
	public static float[] localMax2D(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight,
		float[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, pixelWidth, pixelHeight, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		
		//--- 
		// Maximum image
		float[] maxima = new float[imageWidth*imageHeight];
		int idx=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}
		return maxima;
	}
	/**
	 * --- Same as 'localMax2D' for 'double' images.
	 */
	public static double[] localMax2D(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight,
		double[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, pixelWidth, pixelHeight, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		
		//--- 
		// Maximum image
		double[] maxima = new double[imageWidth*imageHeight];
		int idx=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}
		return maxima;
	}
	
	
	/**
	 * Computing local maxima in 3D.
	 *
	 * @param imageWidth  image width
	 * @param imageHeight image height
	 * @param imageDepth  image depth
	 * @param pixelWidth  pixel width (used to compute distances to neighbors)
	 * @param pixelHeight pixel height (used to compute distances to neighbors)
	 * @param pixelDepth  pixel depth (used to compute distances to neighbors)
	 * @param image       int image
	 * @param radius      search radius 
	 * @return            Array filled with values of local
	 *                    maxima. Outside the values are zero.
	 */
	public static int[] localMax3D(
		int imageWidth, int imageHeight, int imageDepth,
		double pixelWidth, double pixelHeight, double pixelDepth,
		int[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, imageHeight, pixelWidth, pixelHeight, pixelDepth, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		int[] neighborhoodZ = (int[])resultNeighborhood[3];
		
		//--- 
		// Maximum image
		int[] maxima = new int[imageWidth*imageHeight*imageDepth];
		// idx runs in step with the three loop counters, so idx equals pntX + pntY*w + pntZ*w*h.
		int idx=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				// All three axis tests must pass before the read. Otherwise a Z-plane or row wrap
				// would compare against an unrelated voxel or index outside the array.
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}}
		return maxima;
	}
	/**
	 * Same as 'localMax3D' for 'float' images.
	 */
	public static float[] localMax3D(
		int imageWidth, int imageHeight, int imageDepth,
		double pixelWidth, double pixelHeight, double pixelDepth,
		float[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, imageHeight, pixelWidth, pixelHeight, pixelDepth, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		int[] neighborhoodZ = (int[])resultNeighborhood[3];
		
		//--- 
		// Maximum image
		float[] maxima = new float[imageWidth*imageHeight*imageDepth];
		int idx=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}}
		return maxima;
	}
	/**
	 * --- Same as 'localMax3D' for 'double' images.
	 */
	public static double[] localMax3D(
		int imageWidth, int imageHeight, int imageDepth, 
		double pixelWidth, double pixelHeight, double pixelDepth,
		double[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, imageHeight, pixelWidth, pixelHeight, pixelDepth, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		int[] neighborhoodZ = (int[])resultNeighborhood[3];
		
		//--- 
		// Maximum image
		double[] maxima = new double[imageWidth*imageHeight*imageDepth];
		int idx=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				maxima[idx]=image[idx];
			}
			idx++;
		}}}
		return maxima;
	}
	
	/**
	 * Computing local maxima in 2D.
	 *
	 * <p>This method does the following:
	 * <ol>
	 * <li>Find all local maxima (see definition above).
	 * <li>Write all maxima array indicies to a 'buffer' array.
	 * <li>Allocate a new array 'maxima' with the exact size of the maxima found.
	 * <li>Copy all maxima from the 'buffer' array to the 'maxima' array.
	 * <li>Return the 'maxima' array.
	 * </ol>
	 *
	 * @param imageWidth  image width
	 * @param imageHeight image height
	 * @param pixelWidth  pixel width (used to compute distances to neighbors)
	 * @param pixelHeight pixel height (used to compute distances to neighbors)
	 * @param image       float image
	 * @param radius      search radius 
	 * @return            Array filled with indicies of local
	 *                    maxima of 'image'.
	 */
	public static int[] localMax2Dbuf(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight,
		float[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, pixelWidth, pixelHeight, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		
		//--- 
		// Local maxima
		int[] buffer = new int[imageWidth*imageHeight];
		int idxMax=0;
		int idx=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				// buffer is image-sized, so idxMax can never overrun it. At most every pixel is a
				// maximum, for example when no neighbours lie within the radius.
				buffer[idxMax++]=idx;
			}
			idx++;
		}}
		//--- 
		// Use buffer array to extract local maxima
		int[] maxima = new int[idxMax];
		System.arraycopy(buffer,0,maxima,0,idxMax);
		return maxima;
	}
	/** 
	 * Same as 'localMax2Dbuf' but using a maximum 
	 * intensity threshold 'maxIntsThrs'.
	 * 
	 * <p> Returns all maxima above threshold.
	 * 
	 * @param maxIntsThrs A value between 0 and 1
	 *   and relative to maximum intensity in the image.
	 */
	public static int[] localMax2Dbuf(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight,
		float[] image, double radius, double maxIntsThrs) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, pixelWidth, pixelHeight, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		
		//--- 
		// Local maxima
		int[] buffer = new int[imageWidth*imageHeight];
		int idxMax=0;
		int idx=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				buffer[idxMax++]=idx;
			}
			idx++;
		}}
		//---
		// Find maximum intensity in image
		double imgMaxInt = image[0];
		for (idx=0;idx<(imageWidth*imageHeight);idx++) {
			imgMaxInt = (image[idx]>imgMaxInt) ? image[idx] : imgMaxInt;
		}
		//--- 
		// Use buffer array to extract local maxima
		// above threshold maxIntsThrs*imgMaxInt
		int idxThrsMax=0;
		// The threshold is relative to the global maximum. For example, with maxIntsThrs 0.5 and a
		// peak of 200, only maxima strictly above 100.0 survive. If the peak is negative, the
		// product is not below the peak.
		double thrsInt = maxIntsThrs*imgMaxInt;
		// Compaction in place is possible because idxThrsMax never exceeds idx, so each write
		// targets a slot that has already been read.
		for (idx=0;idx<idxMax;idx++) {
			if (image[buffer[idx]]>thrsInt) {
				buffer[idxThrsMax++]=buffer[idx];
			}
		}
		int[] maxima = new int[idxThrsMax];
		System.arraycopy(buffer,0,maxima,0,idxThrsMax);
		return maxima;
	}

	/**
	 * Same as method 'localMax2Dbuf' but for '3D'.
	 */
	public static int[] localMax3Dbuf(
		int imageWidth, int imageHeight, int imageDepth,
		double pixelWidth, double pixelHeight, double pixelDepth,
		float[] image, double radius) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, imageHeight, pixelWidth, pixelHeight, pixelDepth, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		int[] neighborhoodZ = (int[])resultNeighborhood[3];
		
		//--- 
		// Local maxima
		int[] buffer = new int[imageWidth*imageHeight*imageDepth];
		int idxMax=0;
		int idx=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				buffer[idxMax++]=idx;
			}
			idx++;
		}}}
		//--- 
		// Use buffer array to extract local maxima
		int[] maxima = new int[idxMax];
		System.arraycopy(buffer,0,maxima,0,idxMax);
		return maxima;
	}
	/** 
	 * Same as 'localMax3Dbuf' but using a maximum 
	 * intensity threshold 'maxIntsThrs'.
	 * 
	 * <p> Returns all maxima above threshold.
	 * 
	 * @param maxIntsThrs A value between 0 and 1
	 *   and relative to maximum intensity in the image.
	 */
	public static int[] localMax3Dbuf(
		int imageWidth, int imageHeight, int imageDepth,
		double pixelWidth, double pixelHeight, double pixelDepth,
		float[] image, double radius, double maxIntsThrs) {
		
		//--- 
		// Neighborhood for all points
		Object[] resultNeighborhood = createNeighbours(imageWidth, imageHeight, pixelWidth, pixelHeight, pixelDepth, radius);
		int[] neighborhoodIndices = (int[])resultNeighborhood[0];
		int[] neighborhoodX = (int[])resultNeighborhood[1];
		int[] neighborhoodY = (int[])resultNeighborhood[2];
		int[] neighborhoodZ = (int[])resultNeighborhood[3];
		
		//--- 
		// Local maxima
		int[] buffer = new int[imageWidth*imageHeight*imageDepth];
		int idxMax=0;
		int idx=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			boolean maxIma = true;
			// All neighbors must have a lower value
			for (int idxNgh=0;maxIma && idxNgh<neighborhoodIndices.length;idxNgh++) {
				if (
					(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
					(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) && 
					(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) && 
					image[idx+neighborhoodIndices[idxNgh]] >= image[idx]
				) {
					maxIma = false;
				}
			}
			if (maxIma) {
				buffer[idxMax++]=idx;
			}
			idx++;
		}}}
		//---
		// Find maximum intensity in image
		double imgMaxInt = image[0];
		for (idx=0;idx<(imageWidth*imageHeight*imageDepth);idx++) {
			imgMaxInt = (image[idx]>imgMaxInt) ? image[idx] : imgMaxInt;
		}
		//--- 
		// Use buffer array to extract local maxima
		// above threshold maxIntsThrs*imgMaxInt
		int idxThrsMax=0;
		double thrsInt = maxIntsThrs*imgMaxInt;
		// This is the same in-place compaction as in 2D, and it keeps the ascending index order.
		for (idx=0;idx<idxMax;idx++) {
			if (image[buffer[idx]]>thrsInt) {
				buffer[idxThrsMax++]=buffer[idx];
			}
		}
		int[] maxima = new int[idxThrsMax];
		System.arraycopy(buffer,0,maxima,0,idxThrsMax);
		return maxima;
	}

	/**
	 * This helper method returns neighbourhood point relative indicies.
	 */
	private static Object[] createNeighbours(
		int imageWidth, double pixelWidth, double pixelHeight,
		double radius) {
		
		int distX,distY;
		double distReal;
		
		//--- 
		// Neighborhood for all points
		// in the arrays 'neighborhoodXAll' and 'neighborhoodYAll'
		int[] neighborhoodXAll = new int[(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)];
		int[] neighborhoodYAll = new int[(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)];
		int[] neighborhoodX;
		int[] neighborhoodY;
		int idxNgh=0;
		for (                                               distY=-(int)Math.ceil(radius);distY<=(int)Math.ceil(radius);distY++) {
		for (                                        distX=-(int)Math.ceil(radius);distX<=(int)Math.ceil(radius);distX++) {
			// Distances are scaled by the pixel size, so anisotropic pixels give an elliptical
			// neighbourhood. For example, with radius 1.5, pixelWidth 1 and pixelHeight 2, the
			// offset (1,0) is 1.0 and is kept, while (0,1) is 2.0 and is dropped.
			distReal = Math.sqrt(distX*distX*pixelWidth*pixelWidth+distY*distY*pixelHeight*pixelHeight);
			// Only points with spatial distance smaller or equal radius
			if (! (distX==0 && distY==0) && distReal<=radius) {
				neighborhoodXAll[idxNgh]=distX;
				neighborhoodYAll[idxNgh]=distY;
				idxNgh++;
			}
		}}
		// Copy neighborhood to exact size arrays
		neighborhoodX = new int[idxNgh];
		neighborhoodY = new int[idxNgh];
		System.arraycopy(neighborhoodXAll,0,neighborhoodX,0,idxNgh);
		System.arraycopy(neighborhoodYAll,0,neighborhoodY,0,idxNgh);
		// Compute a single array of relative neighborhood indicies
		int[] neighborhoodIndices = new int[neighborhoodX.length];
		for (idxNgh=0;idxNgh<neighborhoodIndices.length;idxNgh++) {
			// The linear offset is only valid together with the X/Y bounds test in the callers.
			// Near an image edge it wraps into the neighbouring row. For example, with width 100
			// the offset (1,-1) becomes -99.
			neighborhoodIndices[idxNgh]=neighborhoodX[idxNgh]+neighborhoodY[idxNgh]*imageWidth;
		}
		// The layout is [0] linear offsets, [1] X offsets and [2] Y offsets, all of equal length.
		// Callers cast by position, so the order must not change.
		Object[] resultNeighborhood = new Object[3];
		resultNeighborhood[0] = neighborhoodIndices;
		resultNeighborhood[1] = neighborhoodX;
		resultNeighborhood[2] = neighborhoodY;
		return resultNeighborhood;
	}

	/**
	 * This helper method returns neighbourhood point relative indicies.
	 */
	private static Object[] createNeighbours(
		int imageWidth, int imageHeight,
		double pixelWidth, double pixelHeight, double pixelDepth,
		double radius) {
		
		int distX,distY,distZ;
		double distReal;
		
		//--- 
		// Neighborhood for all points
		// in the arrays 'neighborhoodXAll', 'neighborhoodYAll' and 'neighborhoodZAll'
		int[] neighborhoodXAll = 
			new int[(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)];
		int[] neighborhoodYAll = 
			new int[(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)];
		int[] neighborhoodZAll = 
			new int[(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)*(int)(2*Math.ceil(radius)+1)];
		int[] neighborhoodX;
		int[] neighborhoodY;
		int[] neighborhoodZ;
		int idxNgh=0;
			for (                                                                          distZ=-(int)Math.ceil(radius);distZ<=(int)Math.ceil(radius);distZ++) {
			for (                                                   distY=-(int)Math.ceil(radius);distY<=(int)Math.ceil(radius);distY++) {
			for (                                    distX=-(int)Math.ceil(radius);distX<=(int)Math.ceil(radius);distX++) {
				distReal = Math.sqrt(	
						distX*distX*pixelWidth*pixelWidth + 
						distY*distY*pixelHeight*pixelHeight + 
						distZ*distZ*pixelDepth*pixelDepth
				);
				// Only points with spatial distance smaller or equal radius
				if (! (distX==0 && distY==0 && distZ==0) && distReal<=radius) {
					neighborhoodXAll[idxNgh]=distX;
					neighborhoodYAll[idxNgh]=distY;
					neighborhoodZAll[idxNgh]=distZ;
					idxNgh++;
				}
			}}}
			// Copy neighborhood to exact size arrays
			neighborhoodX = new int[idxNgh];
			neighborhoodY = new int[idxNgh];
			neighborhoodZ = new int[idxNgh];
			System.arraycopy(neighborhoodXAll,0,neighborhoodX,0,idxNgh);
			System.arraycopy(neighborhoodYAll,0,neighborhoodY,0,idxNgh);
			System.arraycopy(neighborhoodZAll,0,neighborhoodZ,0,idxNgh);
			// Compute a single array of relative neighborhood indicies
			int[] neighborhoodIndices = new int[neighborhoodX.length];
			for (idxNgh=0;idxNgh<neighborhoodIndices.length;idxNgh++) {
				// This uses the same x + y*width + z*width*height layout as the image loops. The Z
				// term relies on imageWidth*imageHeight fitting in an int.
				neighborhoodIndices[idxNgh]=neighborhoodX[idxNgh]+
											neighborhoodY[idxNgh]*imageWidth+
											neighborhoodZ[idxNgh]*imageWidth*imageHeight;
			}
			// The layout is [0] linear offsets, [1] X, [2] Y and [3] Z. The 3D callers read all
			// four by position.
			Object[] resultNeighborhood = new Object[4];
			resultNeighborhood[0] = neighborhoodIndices;
			resultNeighborhood[1] = neighborhoodX;
			resultNeighborhood[2] = neighborhoodY;
			resultNeighborhood[3] = neighborhoodZ;
			return resultNeighborhood;
	}

	/**
	 * Computing local maxima in 2D using an 8-neighbourhood.
	 * 
	 * <p>Regions of equal intensity that touch a higher pixel are discarded,
	 * each remaining plateau is reduced to its mid point.
	 * 
	 * @return Array filled with indicies of local maxima of 'image'.
	 */
	public static int[] localMax2Dbuf(
			int imageWidth, int imageHeight,
			int[] image) {
		
		int neighbours = 8;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(imageWidth, imageHeight, neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight)];
		// true means the pixel may still belong to a maximum plateau. Pixels are only ever
		// cleared, never set back.
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					// Strict > lets equal neighbours pass, so a plateau is judged by whether any
					// of its pixels touches a higher one. The plateau stays only if none does.
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					// This grows the connected region with exactly this pixel's value (lower bound
					// equals upper bound). The whole equal-valued region is cleared at once,
					// including pixels not yet scanned.
					int[] tmpROI = xRegGrow2D.nreggro2D(imageWidth, imageHeight, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow2D.nreggro2D(imageWidth,imageHeight,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					// Index to coordinates: x = idx % width and y = idx / width. For example, with
					// width 10, index 53 gives (3,5).
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					meanY += ((double)(plateauROI[pltIdx]/imageWidth));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				// The mean position is rounded back to a pixel. For example, a plateau at x 2..5
				// on row 5 with width 10 gives meanX 3.5, which rounds to 4, so the index is 54.
				// For a non-convex plateau, the point may lie outside it.
				tmpIntArray[idxTmpInt++]=+(int)Math.round(meanX)+(int)Math.round(meanY)*imageWidth;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}

	/**
	 * Same as {@link #localMax2Dbuf(int, int, int[])} but for 'float' images.
	 */
	public static int[] localMax2Dbuf(
			int imageWidth, int imageHeight,
			float[] image) {
		
		int neighbours = 8;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(imageWidth, imageHeight, neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight)];
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					int[] tmpROI = xRegGrow2D.nreggro2D(imageWidth, imageHeight, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow2D.nreggro2D(imageWidth,imageHeight,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					meanY += ((double)(plateauROI[pltIdx]/imageWidth));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				tmpIntArray[idxTmpInt++]=+(int)Math.round(meanX)+(int)Math.round(meanY)*imageWidth;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}
	
	/**
	 * Same as {@link #localMax2Dbuf(int, int, int[])} but for 'double' images.
	 */
	public static int[] localMax2Dbuf(
			int imageWidth, int imageHeight,
			double[] image) {
		
		int neighbours = 8;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(imageWidth, imageHeight, neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight)];
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					int[] tmpROI = xRegGrow2D.nreggro2D(imageWidth, imageHeight, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow2D.nreggro2D(imageWidth,imageHeight,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					meanY += ((double)(plateauROI[pltIdx]/imageWidth));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				tmpIntArray[idxTmpInt++]=+(int)Math.round(meanX)+(int)Math.round(meanY)*imageWidth;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}
	
	/**
	 * Same as {@link #localMax2Dbuf(int, int, int[])} but for 3D,
	 * using the neighbourhood value 26.
	 */
	public static int[] localMax3Dbuf(
			int imageWidth, int imageHeight, int imageDepth,
			int[] image) {
		
		int neighbours = 26;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(	imageWidth, imageHeight, imageDepth,neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		int[] neighborhoodZ = (int[])neighborhoodObj[3];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight*imageDepth)];
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth+pntZ*imageWidth*imageHeight]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					// The whole equal-valued 3D region around a voxel with a higher neighbour is
					// cleared.
					int[] tmpROI = xRegGrow3D.nreggro3D(imageWidth, imageHeight, imageDepth, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow3D.nreggro3D(imageWidth,imageHeight,imageDepth,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				double meanZ=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					// For 3D, y needs the extra % height. For example, with w=10, h=10 and index
					// 253: x=3, y=253/10%10=5, z=253/100=2.
					meanY += ((double)(plateauROI[pltIdx]/imageWidth%imageHeight));
					meanZ += ((double)(plateauROI[pltIdx]/(imageWidth*imageHeight)));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				meanZ/=plateauROI.length;
				// The rounded mean coordinates are packed back with the same x + y*w + z*w*h
				// layout.
				tmpIntArray[idxTmpInt++]=
					+(int)Math.round(meanX)+
					(int)Math.round(meanY)*imageWidth+
					(int)Math.round(meanZ)*imageWidth*imageHeight;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}

	/**
	 * Same as {@link #localMax3Dbuf(int, int, int, int[])} but for 'float' images.
	 */
	public static int[] localMax3Dbuf(
			int imageWidth, int imageHeight, int imageDepth,
			float[] image) {
		
		int neighbours = 26;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(	imageWidth, imageHeight, imageDepth,neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		int[] neighborhoodZ = (int[])neighborhoodObj[3];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight*imageDepth)];
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth+pntZ*imageWidth*imageHeight]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					int[] tmpROI = xRegGrow3D.nreggro3D(imageWidth, imageHeight, imageDepth, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow3D.nreggro3D(imageWidth,imageHeight,imageDepth,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				double meanZ=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					meanY += ((double)(plateauROI[pltIdx]/imageWidth%imageHeight));
					meanZ += ((double)(plateauROI[pltIdx]/(imageWidth*imageHeight)));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				meanZ/=plateauROI.length;
				tmpIntArray[idxTmpInt++]=
					+(int)Math.round(meanX)+
					(int)Math.round(meanY)*imageWidth+
					(int)Math.round(meanZ)*imageWidth*imageHeight;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}
	
	/**
	 * Same as {@link #localMax3Dbuf(int, int, int, int[])} but for 'double' images.
	 */
	public static int[] localMax3Dbuf(
			int imageWidth, int imageHeight, int imageDepth,
			double[] image) {
		
		int neighbours = 26;
		
		//---
		// Create neighbourhood arrays
		Object[] neighborhoodObj = createNeighbours(	imageWidth, imageHeight, imageDepth,neighbours);
		int[] neighborhoodIndices = (int[])neighborhoodObj[0];
		int[] neighborhoodX = (int[])neighborhoodObj[1];
		int[] neighborhoodY = (int[])neighborhoodObj[2];
		int[] neighborhoodZ = (int[])neighborhoodObj[3];
		
		//---
		// Array used to store maxima ROI map in 'allGrwROI'
		boolean[] allGrwROIMap = new boolean[(imageWidth*imageHeight*imageDepth)];
		for (int i=0;i<allGrwROIMap.length;i++) {
			allGrwROIMap[i]=true;
		}
		
		//---
		// Create a ROI map with all local maxima inside
		int idxImg=0;
		for (int pntZ=0;pntZ<imageDepth;pntZ++) {
		for (int pntY=0;pntY<imageHeight;pntY++) {
		for (int pntX=0;pntX<imageWidth;pntX++) {
			// If pixel not already visited
			if (allGrwROIMap[pntX+pntY*imageWidth+pntZ*imageWidth*imageHeight]) {
				// Check if any neighbour has a higher value
				boolean higherNgh=false;
				for (int idxNgh=0;!higherNgh && idxNgh<neighborhoodIndices.length;idxNgh++) {
					if (
						(0<=(pntX+neighborhoodX[idxNgh]) && (pntX+neighborhoodX[idxNgh])<imageWidth) && 
						(0<=(pntY+neighborhoodY[idxNgh]) && (pntY+neighborhoodY[idxNgh])<imageHeight) &&
						(0<=(pntZ+neighborhoodZ[idxNgh]) && (pntZ+neighborhoodZ[idxNgh])<imageDepth) &&
						image[idxImg+neighborhoodIndices[idxNgh]] > image[idxImg]
					) {
						higherNgh=true;
					}	
				}
				// If not a local maximum, remove the grown ROI with same intensity value
				if (higherNgh) {
					int[] tmpROI = xRegGrow3D.nreggro3D(imageWidth, imageHeight, imageDepth, idxImg, neighbours, image[idxImg], image[idxImg],image);
					for (int i=0;i<tmpROI.length;i++) {
						allGrwROIMap[tmpROI[i]]=false;
					}
				}
			}
			idxImg++;
		}}}
		
		//---
		// Now allGrwROIMap contains the plateaus of maximum intensity
		// Collect plateau midpoints
		int[] tmpIntArray = new int[256];
		int idxTmpInt=0;
		for (int posIdx=0;posIdx<allGrwROIMap.length;posIdx++) {
			// New plateau/region?
			if (allGrwROIMap[posIdx]) {
				// Grow region/plateau
				int[] plateauROI = xRegGrow3D.nreggro3D(imageWidth,imageHeight,imageDepth,posIdx,neighbours,allGrwROIMap);
				// Find plateau mid point & store in tmpIntArray
				double meanX=0;
				double meanY=0;
				double meanZ=0;
				for (int pltIdx=0;pltIdx<plateauROI.length;pltIdx++) {
					meanX += ((double)(plateauROI[pltIdx]%imageWidth));
					meanY += ((double)(plateauROI[pltIdx]/imageWidth%imageHeight));
					meanZ += ((double)(plateauROI[pltIdx]/(imageWidth*imageHeight)));
					// Delete this plateau
					allGrwROIMap[plateauROI[pltIdx]]=false;
				}
				meanX/=plateauROI.length;
				meanY/=plateauROI.length;
				meanZ/=plateauROI.length;
				tmpIntArray[idxTmpInt++]=
					+(int)Math.round(meanX)+
					(int)Math.round(meanY)*imageWidth+
					(int)Math.round(meanZ)*imageWidth*imageHeight;
				// Check for potential overflow
				if (idxTmpInt>=tmpIntArray.length) {
					int[] tmpIntArrayOld = tmpIntArray;
					int[] tmpIntArrayNew = new int[2*tmpIntArrayOld.length];
					System.arraycopy(tmpIntArrayOld,0,tmpIntArrayNew,0,tmpIntArrayOld.length);
					tmpIntArray = tmpIntArrayNew;
				}
			}
		}
		// Use temporary large array to create exact size array
		int[] maxima = new int[idxTmpInt];
		System.arraycopy(tmpIntArray,0,maxima,0,idxTmpInt);
		return maxima;
	}
	
	/*
	 * gets neighbor pixels
	 */
	private static Object[] createNeighbours(int imageWidth, int imageHeight, int neighbours) {
		// Only 1, 4 or 8 are accepted. With 1, no offsets are produced, so callers see no
		// neighbours at all.
		if ((neighbours!=1) && (neighbours!=4) && (neighbours!=8)) {
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		}
		
		// Compute neighborhood
		int idxNgh=0;
		int distX,distY,distSum;
		int[] neighborhoodX = new int[neighbours];
		int[] neighborhoodY = new int[neighbours];
		int[] neighborhoodIndices = new int[neighbours];

		// With 1, the arrays have length 1 and stay all zero: a single offset (0,0), which
		// compares a pixel with itself. The strict > in the callers then never finds a higher
		// neighbour.
		if (neighbours==1) {
			// return early
			Object[] ret = new Object[3];
			ret[0] = neighborhoodIndices;
			ret[1] = neighborhoodX;
			ret[2] = neighborhoodY;
			return ret;
		}
		
		else {
			for (                                       distY=-1;distY<=1;distY++) {
			for (                                distX=-1;distX<=1;distX++) {
				// distSum 1: edge neighbours, distSum 2: diagonal neighbours
				distSum = Math.abs(distX)+Math.abs(distY);
				// Which neighborhood?
				if (
					(distSum==1) ||
					(distSum==2 && neighbours==8)){
					neighborhoodX[idxNgh]=distX;
					neighborhoodY[idxNgh]=distY;
					idxNgh++;
				}
			}}
			// Compute a single array of relative neighborhood indicies
			for (idxNgh=0;idxNgh<neighborhoodIndices.length;idxNgh++) {
				// These offsets are only meaningful with the callers' bounds tests. The array
				// length equals neighbours, which matches the count the loop fills: 4 or 8.
				neighborhoodIndices[idxNgh]=neighborhoodX[idxNgh]+neighborhoodY[idxNgh]*imageWidth;
			}
			Object[] resultNeighborhood = new Object[3];
			resultNeighborhood[0] = neighborhoodIndices;
			resultNeighborhood[1] = neighborhoodX;
			resultNeighborhood[2] = neighborhoodY;
			return resultNeighborhood;
		}
	}
	
	/**
	 * Same as {@link #createNeighbours(int, int, int)} but for 3D.
	 * 
	 * @return Object array with size 4
	 */
	public static Object[] createNeighbours(int imageWidth, int imageHeight, int imageDepth, int neighbours) {
		// Accepted values are 1, 6, 18 or 26. Any other value throws before allocation.
		if ((neighbours!=1) && (neighbours!=6) && (neighbours!=18)  && (neighbours!=26)) {
			throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
		}
		// Compute neighborhood
		int idxNgh=0;
		int distX,distY,distZ,distSum;
		int[] neighborhoodX = new int[neighbours];
		int[] neighborhoodY = new int[neighbours];
		int[] neighborhoodZ = new int[neighbours];
		int[] neighborhoodIndices = new int[neighbours];

		// With 1, the offset (0,0,0) is returned unfilled, so the single comparison is with the
		// voxel itself.
		if (neighbours==1) {
			// return early
			Object[] ret = new Object[4];
			ret[0] = neighborhoodIndices;
			ret[1] = neighborhoodX;
			ret[2] = neighborhoodY;
			ret[3] = neighborhoodZ;
			return ret;
		}
		
		else {
			for (                                                                          distZ=-1;distZ<=1;distZ++) {
			for (                                                   distY=-1;distY<=1;distY++) {
			for (                                    distX=-1;distX<=1;distX++) {
				// distSum 1: face neighbours, 2: edge neighbours, 3: corner neighbours
				distSum = Math.abs(distX)+Math.abs(distY)+Math.abs(distZ);
				// Which neighborhood?
				if (
					(distSum==1) ||
					(distSum==2 && neighbours>6)  ||
					(distSum==3 && neighbours>18)){
					neighborhoodX[idxNgh]=distX;
					neighborhoodY[idxNgh]=distY;
					neighborhoodZ[idxNgh]=distZ;
					idxNgh++;
				}
			}}}
			// Compute a single array of relative neighborhood indicies
			for (idxNgh=0;idxNgh<neighborhoodIndices.length;idxNgh++) {
				neighborhoodIndices[idxNgh]=neighborhoodX[idxNgh]+
											neighborhoodY[idxNgh]*imageWidth+
											neighborhoodZ[idxNgh]*imageWidth*imageHeight;
			}
			Object[] resultNeighborhood = new Object[4];
			resultNeighborhood[0] = neighborhoodIndices;
			resultNeighborhood[1] = neighborhoodX;
			resultNeighborhood[2] = neighborhoodY;
			resultNeighborhood[3] = neighborhoodZ;
			return resultNeighborhood;
		}
      }
	
}
