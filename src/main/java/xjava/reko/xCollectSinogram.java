/*
 * Turns a directory of projection images into tomography sinograms, or into corrected projections.
 * Each projection is dark- and flat-field corrected, optionally log-converted, median-despeckled,
 * scaled, offset and clipped, and optionally shifted sideways to put the rotation axis in the
 * image centre. The shift is either given or measured by cross-correlating one projection with a
 * horizontally mirrored partner taken half a turn later. main parses options and calls the
 * streaming proj2sino, which reads files one by one and writes batches of sinograms. Another
 * overload loads the whole directory at once and hands it to the in-memory proj2sino, which
 * returns the arrays plus their size. averageImages supplies the dark and flat means, and
 * darkFlatCorrInv corrects each image in place.
 */
package xjava.reko;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.fft.xMatch2D;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.filter.xFilter;
import xjava.polyfit.xPolyfit1Df;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

/**
	class xCollectSinogram
		- transforms a set of projection into sinograms
		  for computer tomography
		- dark and flat fields are considered
*/

public
class	xCollectSinogram
{
	/**
	 * Shared output stream for every progress and error message of this class; it is public, so
	 * callers can reassign it to redirect logging.
	 */
	public static PrintStream ps = System.out;

	static public void main(String[] argv) {
		String itext=null, ptext=null, ftext=null, dtext=null, otext=null,
			zptext=null, pptext=null;
		String outpreText="x";
		// The image IDs are indices into the file list returned by xList.listFiles for the input
		// directory.
		int[] projIDs=null, fieldIDs=null, darkIDs=null; // image IDs
		int[] items=null, projItem=null;
		double upfkt=1.;
		int    upoff=0, despeckling=0, matchCentre[]=null, outbits=0;
		int numPerSlice=0;
		double centreShift=0.;
		boolean isLogarithm=true, isDisplay=false, isVerbose=false;
		boolean isClip=false, lastIsPi=false, isLambertInversionValue=false;
		boolean isProjectionsOnly=false;
		Object[] argsRet;

		// An empty command line is replaced by the single option -u before parsing.
		if(argv.length==0) argv = new String[] {"-u"};
		xArgs args = new xArgs()
			.put( "-i  <inpath>", 's',
				"Input path for the projection files.  (Default: '" + itext + "')")
			.put( "-p  <vals>", 's',
				"Projection image IDs (zero based!).  Uses Matlab notation, that"
				+ " is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10'"
				+ " means 5,8,11,14,1,3,10 (comma separated numbers are allowed as"
				+ " well).  (Default: '" + ptext + "')")
			.put( "-f  <vals>", 's',
				"Flat field image IDs (zero based!).  Uses the same notation as"
				+ " option -p.  (Default: '" + ftext + "')")
			.put( "-d  <vals>", 's',
				"Dark field image IDs (zero based!).  Uses the same notation as"
				+ " option -p.  (Default: '" + dtext + "')")
			.put( "-o  <outpath>", 's',
				"Output path for the sinogram files.  (Default: '" + otext + "')")
			.put( "-g  <preamble>", 's',
				"Preamble for the output image name.  (Default: '" + outpreText + "')")
			.put( "-z  <ztab>", 's',
				"Positions for z where the output sinograms should be taken.  Uses"
				+ " Matlab notation, that is, ':' is allowed, i.e. '1:3' means 0,1,2,3"
				+ " or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated"
				+ " numbers are allowed as well).  (Default: '" + items + "')")
			.put( "-t  <protab>", 's',
				"ID's of projections that should be included into the sinogram file"
				+ " (in this specified order).  Uses Matlab notation, that is, ':' is"
				+ " allowed, i.e. '1:3' means 0,1,2,3 or '5:3:14,1:2:4,10'"
				+ " means 5,8,11,14,1,3,10 (comma separated numbers are allowed as"
				+ " well).  (Default: '" + projItem + "')")
			.put( "-lo", 'b',
				"Apply logarithm for Lambert inversion.  (Default: "
				+ isLogarithm + ")")
			.put( "-li", 'b',
				"Invert gray values (bw <--> wb).  (Default: " + isLambertInversionValue + ")")
			.put( "-uo  <upsclOff>", 'i',
				"Upscale offset for image storage.  (Default: " + upoff + ")")
			.put( "-uf  <upsclFkt>", 'd',
				"Upscale factor for image storage.  (Default: " + upfkt + ")"
				+ "\n\nRing artefact removal\n" + "---------------------")
			.put( "-n  <anz>", 'i',
				"Number of output images per load (if <= 0, load all at once).  (Default: '" +
				numPerSlice + "')")
			.put( "-h <#pixel/voxel>", 'i',
				"Half width (exclusive centre) for despeckling median filter.  (Default: " +
				despeckling + ")")
			.put( "-m  <[[index1] index2]>", 'i',
				"Match center of rotation by cross correlating two projections turned"
				+ " by 180 degree relative to each other.  Supply indices (index = 0"
				+ " means: index of the first projection) of the two images.  If only"
				+ " one index is supplied, the first index is supposed to be 0, if no"
				+ " index is supplied, the first and the last projections of the given"
				+ " projection set are being matched.  (Default: " + matchCentre +
				")", 0)
			.put( "-c  <shift>", 'd',
				"Known center of rotation shift.  (Default: " + centreShift + ")")
			.put( "-e  <anzBitsOut>", 'i',
				"Set number of bits in output images (if <= 0 set to the same number as"
				+ " the input images).  (Default: " + outbits + ")")
			.put( "-q", 'b',
				"Set negative values to zero?  (Default: '" + isClip + "')")
			.put( "-b", 'b',
				"Is the last given projection turned by pi relative to first projections?"
				+ " (if yes, this projection is skipped and is used for the"
				+ " determination of the centre of rotation only).  (Default: "
				+ lastIsPi + ")")
			.put( "-k", 'b',
				"Convert to projections only (instead of building sinograms).  (Default: '"
				+ isProjectionsOnly + "')")
			.put( "-j", 'b',
				"Display resulting sinograms.  (Default: '" + isDisplay + "')")
			.put( "-v", 'b',
				"Log additional information.  (Default: '" + isVerbose + "')");

		// The result is read below by position: fcount steps through the entries in exactly the
		// order the options were put into xArgs, and a null entry means that option was not given.
		// Reordering or inserting a put therefore requires the same change in the reading
		// sequence.
		argsRet = xArgs.getArgs( argv, "xjava.reko.xCollectSinogram",
			"This class generates sinograms from a set of projection images."
			+ "  Flat and dark field correction as well as lambert inversion can"
			+ " be done.",
			args);
		int fcount=0;
		if(argsRet[fcount++]!=null) {
			itext = (String)argsRet[fcount-1];
			itext = itext.replace('\\', '/');
		}
		if(argsRet[fcount++]!=null) ptext = (String)argsRet[fcount-1];
		if(ptext!=null) projIDs = xInputArgs.parseNvariablesInt(ptext);
		if(argsRet[fcount++]!=null) ftext = (String)argsRet[fcount-1];
		if(ftext!=null) fieldIDs = xInputArgs.parseNvariablesInt(ftext);
		if(argsRet[fcount++]!=null) dtext = (String)argsRet[fcount-1];
		if(dtext!=null) darkIDs = xInputArgs.parseNvariablesInt(dtext);
		if(argsRet[fcount++]!=null) {
			otext = (String)argsRet[fcount-1];
			otext = otext.replace('\\', '/');
		}
		if(argsRet[fcount++]!=null) outpreText = (String)argsRet[fcount-1];
		if(argsRet[fcount++]!=null) zptext = (String)argsRet[fcount-1];
		if(zptext!=null) items = xInputArgs.parseNvariablesInt(zptext);
		if(argsRet[fcount++]!=null) pptext = (String)argsRet[fcount-1];
		if(pptext!=null) projItem = xInputArgs.parseNvariablesInt(pptext);
		// Boolean options flip their default, so giving -lo switches the logarithm off because
		// isLogarithm starts true.
		if(argsRet[fcount++]!=null) isLogarithm = !isLogarithm;
		if(argsRet[fcount++]!=null) isLambertInversionValue = !isLambertInversionValue;
		if(argsRet[fcount++]!=null) upoff = ((Integer)argsRet[fcount-1]).intValue();
		if(argsRet[fcount++]!=null) upfkt = ((Double)argsRet[fcount-1]).doubleValue();
		if(argsRet[fcount++]!=null) {
			numPerSlice=((Integer)argsRet[fcount-1]).intValue();
		}
		if(argsRet[fcount++]!=null) {
			despeckling=((Integer)argsRet[fcount-1]).intValue();
		}
		// The -m option takes zero or more integers and arrives as an int array.
		if(argsRet[fcount++]!=null) matchCentre = (int[])argsRet[fcount-1];
		if(argsRet[fcount++]!=null) centreShift=((Double)argsRet[fcount-1]).doubleValue();
		if(argsRet[fcount++]!=null) outbits = ((Integer)argsRet[fcount-1]).intValue();
		if(argsRet[fcount++]!=null) isClip = !isClip;
		if(argsRet[fcount++]!=null) lastIsPi = !lastIsPi;
		if(argsRet[fcount++]!=null) isProjectionsOnly = !isProjectionsOnly;
		if(argsRet[fcount++]!=null) isDisplay = !isDisplay;
		if(argsRet[fcount++]!=null) isVerbose = !isVerbose;


		// The streaming overload is used here, so batch size (-n) and output bit depth (-e) take
		// effect.
		proj2sino( projIDs, fieldIDs, darkIDs, itext, otext, outpreText,
			items, projItem, isLogarithm, isLambertInversionValue, upoff, upfkt,
			numPerSlice, despeckling, isClip, outbits, matchCentre, centreShift,
			lastIsPi, isProjectionsOnly, isDisplay, isVerbose);
	}

	/**
	 * Places slices side by side: row iy of the result holds row iy of every slice in img,
	 * concatenated in slice order. For example, with mx=2, my=1 and three slices, the single
	 * output row has length 6, and slice iz fills positions 2*iz and 2*iz+1. Every slice must hold
	 * at least mx*my values.
	 */
	static public
	float[][] sino2proj(int mx, int my, float[][] img)
		{
			float[][] ima = new float[my][mx*img.length];

			for(int iz=0; iz<img.length; iz++) {
				float[] image = img[iz];
				for(int iy=0; iy<my; iy++)
					for(int ix=0; ix<mx; ix++) {
						ima[iy][ix+iz*mx] = image[ix + iy*mx];
					}
			}
			return ima;
		}

	/**
	 * Streaming version: reads the flat and dark frames, then re-reads projections from disk for
	 * each batch of numPerSlice sinograms. Files are written when otext is non-null. IDs in
	 * projIDs, fieldIDs and darkIDs index the file list; an ID past its end throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	static public
	void proj2sino( int[] projIDs, int[] fieldIDs, int[] darkIDs,
			String itext, String otext, String outpreText,
			int[] items, int[] projItem,
			boolean isLogarithm, boolean isLambertInversionValue,
			int upoff, double upfkt,
			int numPerSlice, int despeckling, boolean isClip, int outbits,
			int[] matchCentre, double centreShift, boolean lastIsPi,
			boolean isProjectionsOnly, boolean isDisplay, boolean isVerbose)
		{
			String[] list = xList.listFiles( itext, new xImageFileFilter_xCollSinogram());
			if(list==null || list.length==0) {
				ps.println( "no image files found, exit");
				return;
			}
			if(projIDs==null || projIDs.length==0) {
				ps.println( "no projection id's defined, exit");
				return;
			}

			if(isVerbose && projIDs!=null)
				for(int ii=0; ii<projIDs.length; ii++)
					ps.println( "Projection " + ii + ": " + list[projIDs[ii]]);
			if(isVerbose && fieldIDs!=null)
				for(int ii=0; ii<fieldIDs.length; ii++)
					ps.println( "Flat field " + ii + ": " + list[fieldIDs[ii]]);
			if(isVerbose && darkIDs!=null)
				for(int ii=0; ii<darkIDs.length; ii++)
					ps.println( "Dark field " + ii + ": " + list[darkIDs[ii]]);

			// The means stay null when no IDs are given, and darkFlatCorrInv then substitutes
			// zeros for dark and ones for flat.
			float[] field=null, dark=null;
			if(darkIDs!=null) dark = averageImages(list, darkIDs);
			if(fieldIDs!=null) field = averageImages(list, fieldIDs);
			int matchP=0, matchVal=0;
			// Indices below refer to positions in projIDs, not to files. With no value, the first
			// and last projections are paired, e.g. 0 and 180 for 181 projections. One value
			// replaces only the second index, and two values set both.
			if(matchCentre!=null) {
				matchP=0; matchVal=projIDs.length-1;
				if(matchCentre.length>=2) {
					matchP = matchCentre[0];
					matchVal = matchCentre[1];
				} else if(matchCentre.length>=1)
					matchVal = matchCentre[0];

				if(isVerbose) ps.println( "determine centre of rotation at projections " +
					matchP + ", " + matchVal);
				Object[] imaRet = xImageVolIO.readImaF(list[projIDs[matchP]]);
				float[] ima = (float[])imaRet[0];
				int mx = ((int[])imaRet[1])[0];
				int my = ((int[])imaRet[1])[1];
				int[] pnfo = (int[])imaRet[2];
				// When -e is not positive, the output bit depth falls back to pnfo[0] of the read
				// image, which the -e help describes as the input's bit count.
				if(outbits<=0) outbits = pnfo[0];
				// Mirrors the first projection left to right. Seen from the opposite side, the
				// object appears mirrored about the rotation axis, so cross-matching the mirror
				// with the second projection gives an offset of twice the axis displacement from
				// the image centre; the rows are later moved by half of that.
				float[] imaTurned = new float[mx*my];
				for(int iy=0; iy<my; iy++)
					for(int ix=0; ix<mx; ix++)
						imaTurned[ix+iy*mx] = ima[mx-1-ix+iy*mx];
				imaRet = xImageVolIO.readImaF(list[projIDs[matchVal]]);
				ima = (float[])imaRet[0];
				// Only the first component of crossMatch's result is kept, as the horizontal
				// shift; the raw, uncorrected images are compared here.
				centreShift = xMatch2D.crossMatch( ima, imaTurned, mx,
					my, new xPolyfit2D(29,19,false))[0];

				if(isVerbose) {
					ps.println(
						"shift for centre of rotation: " + centreShift);
				}
			}

			int z, mx;
			float[] ima;
			if(!isProjectionsOnly) { // create sinograms (not projections only mode)
				// The row count comes from the first file of the list, which need not be a
				// projection, and decides the default z table and batch size.
				Object[] imaRet = xImageVolIO.readImaF(list[0]);  // read first image
				int my = ((int[])imaRet[1])[1];
				if(items==null||items.length==0) { // select all slices
					items = new int[my];
					for(int ii=0; ii<items.length; ii++)
						items[ii] = ii;
				}

				// Each batch pass re-reads every projection. With 2000 rows and -n 500, all
				// projections are read four times, each time filling 500 sinograms.
				if(numPerSlice<=0) numPerSlice = my; // load all at once, if number of sinograms <= 0

				int idx=0, ystop;  // count sinograms
				for(int sliceCount=0; sliceCount<items.length; sliceCount+=numPerSlice) {
					if(isVerbose && sliceCount!=0) ps.println();
					if(isVerbose) ps.println("collect sinogram id " + sliceCount);
					int zstart = sliceCount;

					// create images for projections
					int youtList=0, xoutList=0, zoutList=0;
					float[][] imlist = new float[numPerSlice][];
					// Once projItem defaults to 0..n-1 in the first pass, the same array is reused
					// in later passes. Its entries index projIDs, giving a double indirection to
					// the file list.
					ystop = projIDs.length;
					if(projItem!=null) ystop = projItem.length;
					else {
						projItem = new int[ystop];
						for(int ii=0; ii<ystop; ii++)
							projItem[ii] = ii;
					}
					// With -b, the last listed projection is left out of the sinogram; it remains
					// usable for the centre match above.
					if(lastIsPi) ystop--;
					for(int projCount=0; projCount<ystop; projCount++) {
						imaRet = xImageVolIO.readImaF(list[projIDs[projItem[projCount]]]);
						ima = (float[])imaRet[0];
						mx = ((int[])imaRet[1])[0];
						my = ((int[])imaRet[1])[1];
						int[] pnfo = (int[])imaRet[2];
						if(outbits<=0) outbits = pnfo[0];

						// resize depending on z-range
						xoutList = mx;
						// Sinogram width is the detector width mx and height is the number of
						// projections used, one row per projection.
						youtList = ystop;
						// On the first projection of each pass, z positions outside 0..my-1 are
						// dropped and the table shrinks. For example, 2000:2100 with my=2048 keeps
						// 2000..2047, so the outer loop bound and zstart follow the filtered
						// table.
						if(projCount==0) { // limit tabled z values to image size
							int[] tmp = new int[items.length];
							int idtmp=0;
							for(int ii=0; ii<items.length; ii++)
								if(0<=items[ii] && items[ii]<my)
									tmp[idtmp++] = items[ii];
							items = new int[idtmp];
							System.arraycopy(tmp, 0, items, 0, idtmp);
						}

						if((dark!=null) || (field!=null) || isLogarithm || isLambertInversionValue)
							darkFlatCorrInv( ima, field, dark, isLogarithm,
								isLambertInversionValue);
						if(despeckling>0)
							ima = xFilter.median( mx, my, ima, despeckling,
								despeckling);
						// Scaling happens after correction: a corrected 0.5 with factor 1000 and
						// offset 100 becomes 600, and with -q any negative result is set to 0.
						if(upfkt!=1.|| upoff!=0 || isClip)
							for(int ii=0; ii<ima.length; ii++) {
								ima[ii]=(float)(ima[ii]*upfkt+upoff);
								if(isClip && ima[ii]<0) ima[ii] = 0;
							}
						if(isVerbose) {
							if(projCount==0 && sliceCount==0) {
								ps.println( "projection mx = " + mx + ", my = " + my);
								ps.println( "sinogram nx = " + xoutList + ", ny = "
									+ youtList);
							}
							// Progress is printed in place: five backspaces erase the previous
							// right-aligned five-character number, e.g. 42 is printed as "   42".
							if(projCount==0) ps.print( "read projection id ");
							else ps.print( "\b\b\b\b\b");
							String projn = "        " + projCount;
							projn = projn.substring(projn.length()-5);
							ps.print( projn);
						}

						// Sinogram z of this batch collects detector row items[zstart+z] of every
						// projection, and projection projCount becomes its row projCount.
						for(z=0; z<numPerSlice; z++) {
							if(z+zstart>=items.length) break;
							if(items[z+zstart] >= my) continue;
							if(imlist[z]==null) imlist[z] = new float[xoutList*youtList];
							xPolyfit1Df polyfit = new xPolyfit1Df(3,2);
							// An exact zero shift allows a plain row copy. Otherwise the row is
							// translated by minus half the measured shift into the same
							// destination slot, using a fresh xPolyfit1Df for each row.
							if(centreShift==0) System.arraycopy(ima, items[z+zstart]*mx,
								imlist[z], projCount*mx, mx);
							else
								xTransformFuncF.translate( mx, items[z+zstart]*mx, ima,
									-centreShift/2., projCount*mx, imlist[z], null,
									polyfit);
						}
					} // for projCount
					if(otext!=null) { // write the images
						if(isVerbose) {
							ps.println();
							ps.println("write sinograms to 16-bit tif");
						}
						for(z=0; z<numPerSlice; z++) {
							if(imlist[z] == null) continue;
							// base name of the first projection without trailing digits
							String prefix = list[projIDs[0]].replace('\\','/');
							if(prefix.indexOf('/')>=0)
								prefix = prefix.substring(prefix.lastIndexOf('/')+1);
							if(prefix.indexOf('.')>=0)
								prefix = prefix.substring(0,prefix.lastIndexOf('.'));
							while( prefix.length()>0 && Character.isDigit(prefix.charAt(prefix.length()-1)))
								prefix = prefix.substring(0,prefix.length()-1);
							// Output files are numbered by a running count of written sinograms
							// across batches, not by detector row. The width is ceil(log10(my)),
							// and the 1e-7 pushes exact powers of ten up one digit. For my=2048
							// that gives 4 digits, so count 7 becomes "0007"; my=1000 also gives
							// 4.
							String number = "00000000" + idx++;
							int digits = (int)Math.ceil(Math.log(my)/Math.log(10.)+1.e-7);
							String filename=(otext + "/" + outpreText + prefix +
								number.substring(number.length()-digits)+".tif");
							ps.println( "Write sinogram " + filename);
							if(filename.indexOf('/')>=0)
								xFile.mkdir(filename.substring(0,filename.lastIndexOf('/')));
							// Bit depths 8, 16 and 32 select the matching writer; any other value
							// is written as 16 bit.
							switch(outbits) {
								case 8:
									xImageVolIO.writeIma(filename, imlist[z], xoutList,
										youtList);
									break;
								case 16:
									xImageVolIO.writeIma16(filename, imlist[z], xoutList,
										youtList);
									break;
								case 32:
									xImageVolIO.writeIma32(filename, imlist[z], xoutList,
										youtList);
									break;
								default:
									xImageVolIO.writeIma16(filename, imlist[z], xoutList,
										youtList);
							}
						}
					}

					if(isDisplay) {
						// Shows each batch after it is written; imlist entries beyond the z table
						// stay null.
						xDisplay.DispVol(xoutList, youtList, 1024, 1024, 2, imlist,
							"batch "+sliceCount, false, 2);
					}
				}
			} else {   // create projections only
				// The first file only gives initial sizes here; each projection's own mx and my
				// replace them inside the loop.
				Object[] imaRet = xImageVolIO.readImaF(list[0]);  // read first image
				mx = ((int[])imaRet[1])[0];
				int my = ((int[])imaRet[1])[1];
				int ystop;
				// Every projection ID is written in projItem order, so a supplied projItem needs
				// at least projIDs.length entries. The -b option has no effect in this branch.
				for(z=0; z<projIDs.length; z++) {
					if(isVerbose && z!=0) ps.println();
					if(isVerbose) ps.println("collect projection id " + z);
					ystop = projIDs.length;
					if(projItem==null) {
						projItem = new int[ystop];
						for(int ii=0; ii<ystop; ii++)
							projItem[ii] = ii;
					}
					imaRet = xImageVolIO.readImaF(list[projIDs[projItem[z]]]);
					ima = (float[])imaRet[0];
					mx = ((int[])imaRet[1])[0];
					my = ((int[])imaRet[1])[1];
					int[] pnfo = (int[])imaRet[2];
					if(outbits<=0) outbits = pnfo[0];

					if((dark!=null) || (field!=null) || isLogarithm || isLambertInversionValue)
						darkFlatCorrInv( ima, field, dark, isLogarithm,
							isLambertInversionValue);
					if(despeckling>0)
						ima = xFilter.median( mx, my, ima, despeckling,
							despeckling);
					if(upfkt!=1.|| upoff!=0 || isClip)
						for(int ii=0; ii<ima.length; ii++) {
							ima[ii]=(float)(ima[ii]*upfkt+upoff);
							if(isClip && ima[ii]<0) ima[ii] = 0;
						}
					if(isVerbose && z==0)
						ps.println( "projection mx = " + mx + ", my = " + my);
					xPolyfit2Df polyfit = new xPolyfit2Df(3,2,false);
					// The whole image is moved by minus half the measured shift in x and not moved
					// in y.
					if(centreShift!=0.)
						ima = xTransformFuncF.translate( mx, my, ima,
							-centreShift/2.,0.,null,polyfit);
					if((otext!=null) && (ima!=null)) {
						// base name of the first projection without trailing digits
						String prefix = list[projIDs[0]].replace('\\','/');
						if(prefix.indexOf('/')>=0)
							prefix = prefix.substring(prefix.lastIndexOf('/')+1);
						if(prefix.indexOf('.')>=0)
							prefix = prefix.substring(0,prefix.lastIndexOf('.'));
						while(prefix.length()>0 && Character.isDigit(prefix.charAt(prefix.length()-1)))
							prefix = prefix.substring(0,prefix.length()-1);
						String number = "00000000" + z;
						// Projection files use the count of projIDs for the digit width, e.g. 361
						// projections give 3 digits.
						int digits = (int)Math.ceil(Math.log(projIDs.length)/Math.log(10.)
							+1.e-7);
						String filename=(otext + "/" + outpreText + prefix + number.substring(
							number.length()-digits)+".tif");
						ps.println( "Write projection " + filename);
						if(filename.indexOf('/')>=0)
							xFile.mkdir(filename.substring(0,
								filename.lastIndexOf('/')));
						// Unlike sinogram mode, an unrecognised bit depth is written as 32 bit
						// here.
						switch(outbits) {
							case 8:
								xImageVolIO.writeIma( filename, ima, mx, my);
								break;
							case 16:
								xImageVolIO.writeIma16( filename, ima, mx, my);
								break;
							case 32:
								xImageVolIO.writeIma32( filename, ima, mx, my);
								break;
							default:
								xImageVolIO.writeIma32( filename, ima, mx, my);
						}

						if(isDisplay)
							xDisplay.DispIma( mx, my, ima, "image "+z, false,
								2);
					}
				}
			}

		}

	/**
	 * Whole-volume version: it requires a non-empty z table, loads every image of the directory at
	 * once through nreadVol, and delegates the processing to the in-memory overload. Results are
	 * always written as 16-bit files under otext, and neither batching nor output bit depth
	 * applies.
	 */
	static public
	void proj2sino( int[] projIDs, int[] fieldIDs, int[] darkIDs,
			String itext, String otext, String outpreText,
			int[] items, int[] projItem,
			boolean isLogarithm, boolean isLambertInversionValue,
			int upoff, double upfkt,
			int despeckling, boolean isClip,
			int[] matchCentre, double centreShift, boolean lastIsPi,
			boolean isProjectionsOnly, boolean isDisplay, boolean isVerbose)
		{
			String[] list = xList.listFiles( itext, new xImageFileFilter_xCollSinogram());

			if(items==null || items.length==0) {
				ps.println( "no z table defined, exit");
				return;
			}
			if(list==null || list.length==0) {
				ps.println( "no image files found, exit");
				return;
			}
			if(projIDs==null || projIDs.length==0) {
				ps.println( "no projection id's defined, exit");
				return;
			}

			if(isVerbose && projIDs!=null)
				for(int ii=0; ii<projIDs.length; ii++)
					ps.println( "Projection " + ii + ": " + list[projIDs[ii]]);
			if(isVerbose && fieldIDs!=null)
				for(int ii=0; ii<fieldIDs.length; ii++)
					ps.println( "Flat field " + ii + ": " + list[fieldIDs[ii]]);
			if(isVerbose && darkIDs!=null)
				for(int ii=0; ii<darkIDs.length; ii++)
					ps.println( "Dark field " + ii + ": " + list[darkIDs[ii]]);

			// read all images
			Object[] imaRet = xImageVolIO.nreadVol( itext, 'f', false);
			int mx = ((Integer)imaRet[0]).intValue();
			int my = ((Integer)imaRet[1]).intValue();
			int mz = ((Integer)imaRet[2]).intValue();
			// The IDs are used both on this image array and on the file list, so both must list
			// the images in the same order.
			float[][] imas = (float[][])imaRet[3];

			imaRet = proj2sino( projIDs, fieldIDs, darkIDs,
				mx, my, imas, items, projItem,
				isLogarithm, isLambertInversionValue,
				upoff, upfkt, despeckling, isClip,
				matchCentre, centreShift, lastIsPi,
				isProjectionsOnly, isVerbose);

			float[][] limas = (float[][])imaRet[0];
			int[] size = (int[])imaRet[1];
			mx = size[0];
			my = size[1];

			if(isVerbose) {
				ps.println();
				ps.println("write sinograms to 16-bit tif");
			}
			int idx=0;
			for(int z=0; z<limas.length; z++) {
				// Entries stay null for z positions that were filtered out of the table, and they
				// are skipped without using up a file number.
				if(limas[z] == null) continue;
				// base name of the first projection without trailing digits
				String prefix = list[projIDs[0]].replace('\\','/');
				if(prefix.indexOf('/')>=0)
					prefix = prefix.substring(prefix.lastIndexOf('/')+1);
				if(prefix.indexOf('.')>=0)
					prefix = prefix.substring(0,prefix.lastIndexOf('.'));
				while( prefix.length()>0 && Character.isDigit(prefix.charAt(prefix.length()-1)))
					prefix = prefix.substring(0,prefix.length()-1);
				String number = "00000000" + idx++;
				// size[2] is the length of the returned array, so the digit width follows the
				// number of requested z positions.
				int digits = (int)Math.ceil(Math.log(size[2])/Math.log(10.)+1.e-7);
				String filename=(otext + "/" + outpreText + prefix + number.substring(
					number.length()-digits) + ".tif");
				ps.println( "Write sinogram " + filename);
				if(filename.indexOf('/')>=0)
					xFile.mkdir(filename.substring(0,filename.lastIndexOf('/')));
				xImageVolIO.writeIma16( filename, limas[z], mx, my);
			}

			if(isDisplay) {
				xDisplay.DispVol( mx, my, 1024, 1024, 2, limas,
					"batch ", false, 2);
			}
		}

	/**
	 * In-memory core: the source arrays in imas are never modified because each projection is
	 * cloned before correction. It returns {images, {width, height, count}}. The images are
	 * sinograms indexed like the original z table, or corrected projections indexed like projIDs.
	 */
	static public
	Object[] proj2sino( int[] projIDs, int[] fieldIDs, int[] darkIDs,
			int mx, int my, float[][] imas,
			int[] items, int[] projItem,
			boolean isLogarithm, boolean isLambertInversionValue,
			double upoff, double upfkt,
			int despeckling, boolean isClip,
			int[] matchCentre, double centreShift, boolean lastIsPi,
			boolean isProjectionsOnly, boolean isVerbose)
		{
			float[] field=null, dark=null;
			if(darkIDs!=null) dark = averageImages(imas, darkIDs);
			if(fieldIDs!=null) field = averageImages(imas, fieldIDs);
			int matchP=0, matchVal=0;
			// The centre match mirrors projection matchP and cross-correlates it with projection
			// matchVal, as in the streaming version, but reads the images from imas.
			if(matchCentre!=null) {
				matchP=0; matchVal=projIDs.length-1;
				if(matchCentre.length>=2) {
					matchP = matchCentre[0];
					matchVal = matchCentre[1];
				} else if(matchCentre.length>=1)
					matchVal = matchCentre[0];

				if(isVerbose)
					ps.println( "determine centre of rotation at projections " +
						matchP + ", " + matchVal);
				float[] ima = imas[projIDs[matchP]];
				float[] imaTurned = new float[mx*my];
				for(int iy=0; iy<my; iy++)
					for(int ix=0; ix<mx; ix++)
						imaTurned[ix+iy*mx] = ima[mx-1-ix+iy*mx];
				ima = imas[projIDs[matchVal]];
				centreShift = xMatch2D.crossMatch( ima, imaTurned, mx,
					my, new xPolyfit2D(29,19,false))[0];

				if(isVerbose)
					ps.println( "shift for centre of rotation: " + centreShift);

			}

			int nx=0, ny=0; // size of output sinograms/projections
			float[][] limas = null;  // output array
			if(!isProjectionsOnly) { // build sinograms
				limas = new float[items.length][];
				int nproj = projIDs.length; // number of projections per sinogram
				// Every sinogram reprocesses all projections, so correction and despeckling run
				// once per projection for each requested z.
				for(int sliceCount=0; sliceCount<items.length; sliceCount++) {
					if(isVerbose && sliceCount!=0) ps.println();
					if(isVerbose) ps.println("collect sinogram id " + sliceCount);
					// nproj is recomputed for each sinogram before the -b decrement, so that
					// decrement does not pile up across slices.
					if(projItem!=null) nproj = projItem.length;
					else {
						projItem = new int[nproj];
						for(int ii=0; ii<nproj; ii++)
							projItem[ii] = ii;
					}
					if(lastIsPi) nproj--;
					for(int projCount=0; projCount<nproj; projCount++) {
						// The clone is required: correction, scaling and clipping work in place,
						// and without it the next sinogram would correct already corrected data in
						// imas.
						float[] ima = imas[projIDs[projItem[projCount]]].clone();
						nx = mx;
						ny = nproj;

						// resize images depending on z-range
						if(projCount==0) { // reduce z table if necessary
							int[] tmp = new int[items.length];
							int idtmp=0;
							for(int ii=0; ii<items.length; ii++) {
								if(0<=items[ii] && items[ii]<my) {
									tmp[idtmp++] = items[ii];
								}
							}
							items = new int[idtmp];
							System.arraycopy( tmp, 0, items, 0, idtmp);
						}
						if((field!=null) || (dark!=null) || isLogarithm || isLambertInversionValue)
							darkFlatCorrInv( ima, field, dark, isLogarithm,
								isLambertInversionValue);
						if(despeckling>0)
							ima = xFilter.median( mx, my, ima, despeckling,
								despeckling);
						if(upfkt!=1.|| upoff!=0 || isClip) {
							for(int ii=0; ii<ima.length; ii++) {
								ima[ii]=(float)(ima[ii]*upfkt+upoff);
								if(isClip && ima[ii]<0) ima[ii] = 0;
							}
						}

						if(items[sliceCount] < my) {
							if(limas[sliceCount]==null) limas[sliceCount] = new float[nx*ny];
							xPolyfit1Df polyfit = new xPolyfit1Df(3,2);
							if(centreShift==0) {
								// With no shift, row items[sliceCount] is copied into row
								// projCount of the sinogram.
								for(int ii=0; ii<mx; ii++) {
									limas[sliceCount][ii+projCount*mx] = ima[ii+items[sliceCount]*mx];
								}
							} else {
								xTransformFuncF.translate( mx, items[sliceCount]*mx, ima,
									-centreShift/2., projCount*mx, limas[sliceCount],
									null, polyfit);
							}

						}
					} // for projCount
				} // for sliceCount
			} else { // build projections
				nx = mx;
				// The returned projections keep their full height my.
				ny = my;
				limas = new float[projIDs.length][];
				int proj2=projIDs.length;
				// The -b option is not applied in projection mode.
				for(int z=0; z<projIDs.length; z++) {
					if(isVerbose && z!=0) ps.println();
					if(isVerbose) ps.println("collect projection id " + z);
					if(projItem==null) {
						projItem = new int[proj2];
						for(int ii=0; ii<proj2; ii++)
							projItem[ii] = ii;
					}
					float[] ima = imas[projIDs[projItem[z]]].clone();
					if((field!=null) || (dark!=null) || isLogarithm || isLambertInversionValue)
						darkFlatCorrInv( ima, field, dark, isLogarithm,
							isLambertInversionValue);
					if(despeckling>0)
						ima = xFilter.median( mx, my, ima, despeckling,
							despeckling);
					if(upfkt!=1.|| upoff!=0 || isClip) {
						for(int ii=0; ii<ima.length; ii++) {
							ima[ii]=(float)(ima[ii]*upfkt+upoff);
							if(isClip && ima[ii]<0) ima[ii] = 0;
						}
					}

					xPolyfit2Df polyfit = new xPolyfit2Df(3,2,false);
					// With a zero shift, the corrected clone is stored directly; otherwise
					// translate returns a new image shifted in x only.
					if(centreShift==0) {
						limas[z] = ima;
					} else {
						limas[z] =
							xTransformFuncF.translate(
								mx, my, ima, -centreShift/2.,0.,
								null, polyfit);
					}
				}
			}

			// The count is the array length, including any null entries left by z filtering.
			return new Object[] { limas, new int[] { nx, ny, limas.length } };
		}

	/**
	 * Computes the pixelwise mean of the selected in-memory images. Duplicated indices count twice
	 * in the mean, e.g. pixel values 2 and 4 average to 3. With no indices the result is null. The
	 * length comes from the first selected image, so later images must be at least as long.
	 */
	static
	public float[] averageImages(float[][] images, int[] admIndices)
	{
		float[] avg = null;
		for(int ii=0; ii<admIndices.length; ii++) {
			if(avg == null) avg= new float[images[admIndices[ii]].length];
			for(int jj=0; jj<images[admIndices[ii]].length; jj++)
				avg[jj] += images[admIndices[ii]][jj];
		}
		if(avg != null)
			for(int jj=0; jj<avg.length; jj++) avg[jj]/=admIndices.length;
		return avg;
	}
	/**
	 * Reads the selected files and returns their pixelwise mean. Integer pixel data is converted
	 * to float; any other data type leaves img null and fails. admIndices must be non-empty,
	 * because with none avg stays null when the division loop runs.
	 */
	static
	public float[] averageImages(String[] arrayName, int[] admIndices)
	{
		Object[] res;
		float[] avg=null, img=null;
		int[] ires;

		for(int ii=0; ii<admIndices.length; ii++) {
			res = xImageVolIO.readImaX(arrayName[admIndices[ii]]);
			img = null;
			if(res[0] instanceof int[]) {
				ires = (int[])res[0];
				img = new float[ires.length];
				for(int jj=0; jj<ires.length; jj++)
					img[jj] = ires[jj];
			} else if(res[0] instanceof float[]) {
				img = (float[])res[0];
			}
			if(avg == null) avg= new float[img.length];
			for(int jj=0; jj<img.length; jj++)
				avg[jj] += img[jj];
		}
		for(int jj=0; jj<avg.length; jj++) avg[jj]/=admIndices.length;
		return avg;
	}

	/**
	 * Corrects ima in place to (raw - dark) / (flat - dark), with flat defaulting to ones and dark
	 * to zeros. For example, raw 600, dark 100 and flat 1100 give 0.5. Where flat equals dark, the
	 * pixel takes the already corrected value of the previous pixel. If this happens at the first
	 * pixel, it gets 1 when the logarithm follows, since the logarithm of 1 is 0, and 0 otherwise.
	 */
	static
	public void darkFlatCorrInv(float[] ima, float[] field, float[] dark,
		boolean isLogarithm,
		boolean isLambertInversionValue)
	{
		if(ima==null) return;
		float[] f=field, d=dark;

		if(f==null) {
			f = new float[ima.length];
			Arrays.fill( f, 1);
		}
		if(d==null) d = new float[ima.length];

		for(int jj=0; jj<ima.length; jj++) {
			if(f[jj]==d[jj])
				if(jj>0) ima[jj] = ima[jj-1];
				else
					if(isLogarithm) ima[jj] = 1;
					else ima[jj] = 0;
			else
				ima[jj] = (ima[jj]-d[jj])/(f[jj]-d[jj]);
		}
		// With the logarithm, each value becomes -ln|v|, e.g. 0.5 gives 0.693, or +ln|v| when
		// inversion is also set; a corrected 0 becomes infinite. Without the logarithm, inversion
		// keeps the corrected values and otherwise they are negated.
		if(isLogarithm) {
			if(isLambertInversionValue)
				for(int jj=0; jj<ima.length; jj++)
					ima[jj] = (float)Math.log(Math.abs(ima[jj]));
			else
				for(int jj=0; jj<ima.length; jj++)
					ima[jj] = (float)-Math.log(Math.abs(ima[jj]));
		} else if(isLambertInversionValue) {
			for(int jj=0; jj<ima.length; jj++)
				ima[jj] = ima[jj];
		} else
			for(int jj=0; jj<ima.length; jj++)
				ima[jj] = -ima[jj];
	}
}
