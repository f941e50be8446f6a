/*
 * Loads one fixed TIFF through xImageGrabber, takes its pixels as one compact int array and prints
 * their minimum and maximum with the color type, band count and array length.
 */
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xMinMax;

public class xIndexedImageTest {

	public static void main(String[] args) {
		xImageGrabber ig = new xImageGrabber("E:/Data/user/Matlab/sample/13.tif");
		int w=ig.getWidth(), h=ig.getHeight(), nb=ig.getNumBits(), nBands=ig.getNumBands();
		// Single-band images of color type 5 supply raw pixels; every other image supplies the
		// converted pixels.
		int[] pix = (ig.getNumBands()==1&&ig.getColorType()==5)? ig.getRawInpPixelsCompact():ig.getInpPixelsCompact();
		int[] mima=xMinMax.minmax(pix);
		System.out.println("min, max: "+mima[0]+", "+mima[1]+", color type: "+ig.getColorType()+", # bands: "+ ig.getNumBands()+", length: "+pix.length);
	}
}
