/*
 * Loads two JPEG images as packed pixel arrays and copies them row by row into one array whose
 * width is the sum of both widths. It then writes that array as a TIFF and shows it in a window.
 */
import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

public class xJoin {


	public static void main (String[] args){

		xImageGrabber xIG1 = new xImageGrabber("/data/Demo/x/poresCombiLeft.jpg");
		int[] inpPixels_1 = xIG1.getInpPixelsCompact();
		xImageGrabber xIG2 = new xImageGrabber("/data/Demo/x/poresCombiRight.jpg");
		int[] inpPixels_2 = xIG2.getInpPixelsCompact();
		xImageGrabber xIG3 = new xImageGrabber("E:/Data/Demo/TeX/JPEG2000IFRA/Autospur3b.tif");
		int[] inpPixels_3 = xIG3.getInpPixelsCompact(); 
		xImageGrabber xIG4 = new xImageGrabber("E:/Data/Demo/TeX/JPEG2000IFRA/Autospur4.tif");
		int[] inpPixels_4 = xIG4.getInpPixelsCompact(); 
		 
		// concat side by side
		int[] result = new int[inpPixels_1.length + inpPixels_2.length];
		
		// A height mismatch is reported; a shorter right image stops the join, since the loop
		// walks the left image's rows and would run past the right image's array.
		if (xIG1.getHeight()!=xIG2.getHeight()) System.out.println(xIG1.getHeight()+" must match "+xIG2.getHeight());
		if (xIG2.getHeight()<xIG1.getHeight()) return;
		
		// Each output row holds a left-image row followed by a right-image row, so the row stride
		// is the combined width.
		int newwidth = xIG1.getWidth() +  xIG2.getWidth();
		for (int i=0;i<xIG1.getHeight();i++) {
			for (int j=0;j<xIG1.getWidth();j++) {
				result[j+i*(newwidth)] = inpPixels_1[j+i*xIG1.getWidth()];
			}
			
			for (int j=0;j<xIG2.getWidth();j++) {
				// Right pixels are shifted by the left width; with widths 100 and 80, right pixel
				// (row 2, column 5) lands at 5+100+2*180=465.
				result[j+xIG1.getWidth()+i*(newwidth)] = inpPixels_2[j+i*xIG2.getWidth()];
			}
		
		}
		
		
		// save
		xImageGrabber xIG = new xImageGrabber();
		xIG.setColorType(5);
		xIG.setSize(newwidth, xIG1.getHeight(), 3);
		xIG.setImgType("tiff");
		xIG.setOutPixelsCompact(result);
		xIG.writeOutImage("/data/Demo/x/x.tif");
		
		xDisplay xD = new xDisplay("DemoViewer");
		xD.trueColor=true; xD.keepRel=true; xD.exitOnWindow=true;
		// The window shows the same combined array, sized by the combined width and the left
		// image's height.
		xD.xdisp(newwidth, xIG1.getHeight(), result);
		 
	} 
}
