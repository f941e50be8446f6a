package xjava.file;

import java.io.File;

import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/** This is a program examines all images in a folder 
 *  and sets them to the same size.
 */

public class xzResampleSameSize {

	/** @param argv[]
	 *          see xArgs below
	 */

	public	static	void	main(String[] argv) {

		String	pfad=null;
		int	anz=5;
		int	deg=5;
		boolean	gsel=true;
		boolean	verb=false;

		// Argumente
		if (argv.length == 0) {
			// With no arguments a single "-u" is passed, which makes xArgs print the usage text.
			argv = new String[1];
			argv[0] = "-u";
		}

		// einlesen der Argumente  - - - - - - - - - - - - - - - - - - - - -

		Object[]	myarg =
		xArgs.getArgs(
			argv,
			"xjava.file.xzResampleSameSize",
			"This is a program examines all images in a folder and sets them to the maximum image size.\n",
			new xArgs()
			.put("-f  <path>",'s',"Path for image(s).  (Default: "+pfad+")"
			)
			.put("-s  <anzpnt>",'i',"Array size for resampling polynom fit.  (Default: "+anz+")"
			)
			.put("-d  <anzkoeff>",'i',"Polynom degree for resampling polynom fit.  (Default: "+deg+")"
			)
			.put("-g",'b',"For resampling polynom fit, constrict polynom degree to 'anzkoeff' switch.  (Default: "+gsel+")"
			)
			.put("-v",'b',"Verbose?  (Default: "+verb+")"
			)
		);

		// abspeichern der Argumente  - - - - - - - - - - - - - - - - - - - -

		int j = 0;
		// The myarg slots follow the order of the put calls; j is advanced before the cast, so j-1
		// is the current slot.
		if (myarg[j++] != null) pfad	= ((String)myarg[j-1]).replace('\\','/');
		if (myarg[j++] != null) anz		= ((Integer) myarg[j-1]).intValue();
		if (myarg[j++] != null) deg		= ((Integer) myarg[j-1]).intValue();
		// Boolean switches flip the default rather than set true, so giving "-g" turns gsel off.
		if (myarg[j++] != null) gsel	= !gsel;
		if (myarg[j++] != null) verb	= !verb;

		// Verzeichnis ?  - - - - - - - - - - - - - - - - - - - - - - - - -

		if (pfad == null || !new File(pfad).isDirectory()) {
			// A path that is not a directory ends the program with exit status 0 and no message;
			// this includes the default null path.
			System.exit(0);
		}

		// Bilder auswaehlen  - - - - - - - - - - - - - - - - - - - - - - -

		String[] ppn = xList.listFiles(pfad,new xCropImageFileFilter());

		// maximale Pixelkantenlaenge finden - - - - - - - - - - - - - - -

		int endx	= 0;
		int endy	= 0;

		// First pass: reads every image once only to find the largest width and the largest
		// height, which may come from different images.
		for (int i = 0; i < ppn.length; i++) {
			int[][] iminfo = xImageVolIO.readIma(ppn[i].replace('\\','/'));
			int nx = iminfo[1][0];
			int ny = iminfo[1][1];
			endx = (nx > endx ? nx : endx);
			endy = (ny > endy ? ny : endy);
		}

		if (verb) System.out.println("maximum image size x, y: " + endx + ", " + endy);

		// einlesen der Bilder  - - - - - - - - - - - - - - - - - - - - - -
		// Interpolation
		// und schreiben der Bilder - - - - - - - - - - - - - - - - - - - -
		for (int i = 0; i < ppn.length; i++) {

			String	filename = ppn[i].replace('\\','/');
			// Second pass: each image is read again and compared with the common target size.
			int	[][]IminfoT	= xImageVolIO.readIma(filename);
			int	[]BildT		= IminfoT[0];
			int	endxT		= IminfoT[1][0];
			int	endyT		= IminfoT[1][1];
			int	depthT		= IminfoT[2][0];
			int	colorT		= IminfoT[2][1];

			// Bild transformieren ?
			if ((endxT != endx) || (endyT != endy)) {
				// Anything that is not 8 bits deep is handled as 16-bit grey; at depth 8, color
				// value 1 means grey ("b8") and any other value means RGB ("r8").
				String typ = "b16";
				if (depthT == 8) {
					if (colorT == 1)	typ = "b8";
					else			typ = "r8";
				}
				if (verb) System.out.println("resample " + filename + ", type " + typ);
				double[] BildKon = new double[BildT.length];
				int[]	RetVal = new int[endx*endy];
				// Colour pixels are packed RGB: red, green and blue (shift 16, 8, 0) are resampled
				// one after the other, each clamped to 0..255, and packed again; grey takes one pass.
				for (int sh = (typ.equals("r8") ? 16 : 0); sh >= 0; sh -= 8) {
					for (int k = 0; k < BildT.length; k++) BildKon[k] = (double)(typ.equals("r8") ? (BildT[k] >> sh) & 0xff : BildT[k]);
					// Resampling uses a 2D polynomial fit with the -s, -d and -g settings and
					// stretches the image from its own size to endx by endy.
					double[] BildRes = xTransformFunc.resample(endxT,endyT,BildKon,endx,endy,new xPolyfit2D(anz,deg,gsel));
					// The fit returns doubles and can overshoot, so values are rounded here and
					// clamped below, a colour channel here at once.
					for (int k = 0; k < RetVal.length; k++) RetVal[k] |= (typ.equals("r8") ? Math.min(Math.max((int)Math.round(BildRes[k]), 0), 255) : (int)Math.round(BildRes[k])) << sh;
				}

				// Boundary Management
				if (typ.equals("b8")) {
					// Only the first endx*endy values are clamped, which matches the resampled
					// size.
					for (int x = 0; x < endx*endy; x++)
					{
						// Values are clamped to 0..255 for 8-bit grey, for example -3 becomes
						// 0 and 270 becomes 255.
						if (RetVal[x] < 0) RetVal[x] = 0;
						if (RetVal[x] > 255) RetVal[x] = 255;
					}
				}
				else if (typ.equals("b16")) {
					for (int x = 0; x < endx*endy; x++)
					{
						if (RetVal[x] < 0) RetVal[x] = 0;
						if (RetVal[x] > 65535) RetVal[x] = 65535;
					}
				}
				if (typ.indexOf("8") >= 0) {
					// The file is overwritten in place, so the input images are replaced by the
					// resampled ones.
					if (typ.indexOf("b") >= 0)	xImageVolIO.writeIma(filename,RetVal,endx,endy);
					else				xImageVolIO.writeRgbIma(filename,RetVal,endx,endy);
				}
				else {
					xImageVolIO.writeIma16(filename,RetVal,endx,endy);
				}
			}
		}
	}
}
