/*
 * Maps colours from a source gamut into a destination gamut, either for an image or for a text
 * table of L, a, b points. gamutMap drives the run: readPoly loads each gamut as a ring of xPoly
 * boundary points, the colours come from an image (sRGB converted to Luv) or from readPixel, and
 * pixelConversion maps each one. Lightness is rescaled linearly by lConversion, hue is kept, and
 * chroma is rescaled by cConversion against the two boundary radii found along the hue ray.
 * Results go to an image file or a text table, and messages go to jTextArea1, which must be set
 * before gamutMap runs.
 */
package xjava.xDiverse.Gamut;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import xjava.colorimetry.xColorimetry;
import xjava.imagegrabber.xImageGrabber;
import xjava.math.xMath;
import xjava.printf.xFormat;
import xjava.printf.xParam;

//
//	Gamut mapping: Some experiences 
// 	with the CIE L*u*v* color space
//


public class xGamut4
{

	
	/**
	 * Source lightness range; lConversion maps srcLmin onto desLmin and srcLmax onto desLmax, and
	 * equal source bounds make its divisor zero.
	 */
	public  double srcLmin;
	public  double srcLmax;
	/**
	 * Destination lightness range; lightness outside the source range is extrapolated along the
	 * same line, not clamped.
	 */
	public  double desLmin;
	public  double desLmax;

	//
	//	holds an linear spline interpolation of 
	//	source gamut
	//
	public  xPoly 	srcGamut;

	//
	//	filenames
	//
	public  String srcGamutFile;
	public  String desGamutFile;
	/**
	 * A name containing ".txt" anywhere selects the text path through readPixel; any other name is
	 * opened as an image.
	 */
	public  String imageFile;
	/**
	 * Output path: an image written by xImageGrabber, or for text input a table with one formatted
	 * line per point.
	 */
	public  String resultImage;

	/**
	 * One label per line of the text input, filled by readPixel and printed beside each point; it
	 * stays unset on the image path.
	 */
	public String[] namen;

	//
	//	jTextArea, where information about image
	//	can be printed
	//
	public JTextArea jTextArea1;

	//
	//	construktor
	//
	public xGamut4(String srcGamutFile, String desGamutFile, String imageFile,
		       String resultImage, double srcLmin, double srcLmax,
		       double desLmin, double desLmax, JTextArea jTextArea1)
	{
		this.srcGamutFile = srcGamutFile;
		this.desGamutFile = desGamutFile;
		this.imageFile    = imageFile;
		this.resultImage  = resultImage;
		this.srcLmin      = srcLmin;
		this.srcLmax      = srcLmax; 
		this.desLmin      = desLmin;
		this.desLmax      = desLmax; 
		this.jTextArea1    = jTextArea1;
	}

	/**
	 * Order matters: both gamuts must load before any colour is read, and xClr, pixels and xIG set
	 * in the first image branch are reused in the second.
	 */
	public  void gamutMap()
	{
		//
		//	holds pixels of image
		//
		int [] pixels = null;
	
		//
		//	xColorimetry, since some basic transformations 
		//	are implemented in this class already
		//
		xColorimetry xClr = null;
	
		xImageGrabber xIG = null;


		//
		//	print the settings
		//
		jTextArea1.append(	"\n" +
					"srcGamutFile = " + srcGamutFile  + "\n" +
					"desGamutFile = " + desGamutFile  + "\n" +
					"imageFile    = " + imageFile     + "\n" +
					"resultImage  = " + resultImage   + "\n" +
					"srcLmin      = " + srcLmin       + "\n" +
					"srcLmax      = " + srcLmax       + "\n" +
					"desLmin      = " + desLmin       + "\n" +
					"desLmax      = " + desLmax       + "\n"
		);
		
		
		//
		//	read in source and destination gamut
		//
		srcGamut       = readPoly( srcGamutFile );
		xPoly desGamut = readPoly( desGamutFile );
		// readPoly has already reported an unreadable file in jTextArea1, so the run just stops.
		if(srcGamut == null || desGamut == null) return;

		//
		//	read out pixeldata and 
		//	transform sRGB to Luv
		//
		int   counter;
		nxLuv []sLuv;

		if(imageFile.indexOf(".txt") < 0) // if not *.txt
		{
			xIG = new xImageGrabber(imageFile);

			JFrame jFrame = xIG.display(false);
			jFrame.setTitle("original image");
			jFrame.setLocation(new Point(100,100));

			if(xIG==null) System.exit(0);

			pixels = xIG.getInpPixels();

			if(pixels==null) 
			{
				jTextArea1.append("getting pixel data failed");
				System.exit(0);
			}
			// Pixels come as interleaved R, G, B triples, so 300 ints give 100 colours; a
			// remainder past the last whole triple is ignored.
			counter = pixels.length / 3;
			sLuv = new nxLuv[counter];

			xClr = new xColorimetry();
			for(int i=0; i<counter; i++)
			{
				xClr.setVal(pixels[3*i+0], pixels[3*i+1], pixels[3*i+2], "sRGB");
				// The chain's result replaces xClr, and that object is reused for the next pixel
				// and later for the reverse conversion.
				xClr = xClr.sRGB2XYZ().XYZ2Luv(null);

				sLuv[i]    = new nxLuv();
				sLuv[i].LL = xClr.get1();
				sLuv[i].aa = xClr.get2();
				sLuv[i].bb = xClr.get3();
			}
		}
		else
		{
			sLuv = readPixel( imageFile );
			if(sLuv==null) return;
			counter = sLuv.length;
		}

		//
		//	gamut map every pixel and store
		//
		nxLuv []rLuv = new nxLuv[counter];
		for(int i=0; i<counter; i++)
		{
			rLuv[i]=pixelConversion(sLuv[i], srcGamut, srcLmin, srcLmax, desGamut, desLmin, desLmax);
		}


		//
		//	write resulting image transform Luv to sRGB
		//

		if(imageFile.indexOf(".txt") < 0) // if not *.txt
		{
			for(int i=0; i<counter; i++)
			{
				xClr.setVal(rLuv[i].LL, rLuv[i].aa, rLuv[i].bb, "Luv");
				xClr = xClr.Luv2XYZ(null).XYZ2sRGB();

				pixels[3*i+0] = (int) xClr.get1();
				pixels[3*i+1] = (int) xClr.get2();
				pixels[3*i+2] = (int) xClr.get3();
			}
			//
			//	set pixeldata...
			//
			xIG.setOutPixels(pixels);

			//
			//	display image
			//
			JFrame jFrame = xIG.display(false);
			jFrame.setTitle("reproducted image");
			jFrame.setLocation(new Point(200,200));

			//
			//	write image to file
			//
			xIG.writeOutImage(resultImage);
			
		}
		else
		{
			//
			//	find minimum setting for printf; 
			//	e.g. %4s   Ori: L=%6.2f, a=%6.2f, b=%5.2f   New: L=%12.8f, a=%11.8f, b=%12.8f
			//
			String oriLFmt = "0.0";
			String oriAFmt = "0.0";
			String oriBFmt = "0.0";
			String resLFmt = "0.0";
			String resAFmt = "0.0";
			String resBFmt = "0.0";
	
			int namMax=0;
			// Finds the longest label and widens each width.precision setting until it fits every
			// original and mapped value.
			for(int i=0; i<counter; i++)
			{
				if(namen[i].length() > namMax) namMax = namen[i].length();
				oriLFmt = minDimSet(oriLFmt, sLuv[i].LL, 8 );
				oriAFmt = minDimSet(oriAFmt, sLuv[i].aa, 8 );
				oriBFmt = minDimSet(oriBFmt, sLuv[i].bb, 8 );
				resLFmt = minDimSet(resLFmt, rLuv[i].LL, 8 );
				resAFmt = minDimSet(resAFmt, rLuv[i].aa, 8 );
				resBFmt = minDimSet(resBFmt, rLuv[i].bb, 8 );
				
			}
	
			xParam parm = new xParam();
			jTextArea1.append("\n");
			xFormat.sprintf(	"%%4s   Ori: L=%%%sf, a=%%%sf, b=%%%sf   New: L=%%%sf, a=%%%sf, b=%%%sf\n", 
					parm.put(oriLFmt).put(oriAFmt).put(oriBFmt).put(resLFmt).put(resAFmt).put(resBFmt)
					);
			try
			{
				// An IOException while writing only prints its stack trace, and gamutMap still
				// returns normally.
				BufferedWriter out = new BufferedWriter(new FileWriter(resultImage));
				for(int i=0; i<counter; i++)
				{
					String s;
					s = xFormat.sprintf(	"%4s   Ori: L=%6.2f, a=%6.2f, b=%5.2f   New: L=%12.8f, a=%11.8f, b=%12.8f\n", 
						parm.put(namen[i]).put(sLuv[i].LL).put(sLuv[i].aa).put(sLuv[i].bb).put(rLuv[i].LL).put(rLuv[i].aa).put(rLuv[i].bb)
						    );
					jTextArea1.append(s);
					// Each row is written without the trailing newline from its format, and
					// newLine adds the platform line separator instead.
					out.write(s, 0, s.length()-1);out.newLine();
				}
				out.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return;
	}

	//
	//	convert a gamut, implemented as
	//	table with 3D-Luv tristimulus values
	//	into xPoly; a file that cannot be read gives null
	//
	public xPoly readPoly(String file)
	{
		//
		//	helper variables
		//
		double []data = new double[16];
		int lC=0;

		// If the file has no nonblank line, this default node, a one-element ring with zero
		// values, is returned.
		xPoly tPoly = new xPoly();
		xPoly firstPoly = null;

		//
		//	try to get file
		//
		try 
		{
			//
			//	open file
			//
			BufferedReader  in = new BufferedReader(new FileReader(file));
			String line;

			//
			//	seek file line by line
			//
			while ((line = in.readLine()) != null) 
			{
				
				line=line.trim();
				if(line.length() == 0) continue;
				int cC=0;
				// Splits at the first space or tab; trimming leaves no whitespace at index 0, so
				// the loop ends when only the last token remains.
				while(line.indexOf('\t') > 0 || line.indexOf(' ') > 0)
				{
					int t1 = line.indexOf('\t'), t2 = line.indexOf(' ');
					if(t2>0 && (t1<0 || t2<t1)) t1 = t2;

					String token = line.substring(0,t1);
					line = line.substring(t1).trim();

					try
					{
						// A non-numeric token undoes the increment, so only numbers fill data;
						// more than 16 numbers on a line overflow data and exit through the
						// general catch.
						data[cC++] = Double.parseDouble(token);
					}
					catch (NumberFormatException nF) {cC--;}
				}
				// The last token is parsed outside the inner try, so a non-numeric last field
				// exits the program with status 1.
				data[cC] = Double.parseDouble(line);

				// Only the first three numbers of a line are used; the first line becomes the head
				// with key 0, pointing to itself.
				if(lC==0)
				{
					tPoly = firstPoly = 
					new xPoly(lC, data[0],data[1],data[2]);
					firstPoly = firstPoly.next;
				}
				else
				{
					// firstPoly tracks the last node, and inserting after it keeps the ring closed
					// back to the head, so nodes follow file order with keys 0, 1, 2 and so on.
					firstPoly = 
					firstPoly.insertAfter(lC, data[0],data[1],data[2]);
				}
				lC++;

			}
			in.close();
		} 
		catch (IOException e) 
		{ 
			jTextArea1.append("File " + file + " not found"); 
			return null;
		}
		//
		//	catch other exceptions
		//
		catch (Exception e) 
		{
		        e.printStackTrace();
			System.exit(1);
		}

		// The head has key 0, which schnittPolyVektor uses to stop after one lap of the ring.
		return tPoly;

	}

	public nxLuv[] readPixel(String file)
	{
		//
		//	helper variables
		//
		double []data = new double[16];
		int lC=0;

		String name="";
		nxLuv []pF = null;

		//
		//	try to get file
		//
		try 
		{
			//
			//	open file
			//
			BufferedReader  in = new BufferedReader(new FileReader(file));
			// The read-ahead limit is set from the file length so that reset can return to the
			// start after the lines are counted.
			in.mark((int)(new File(file)).length()+1);
			String line;

			//
			//	count # of lines 
			//
			while ((line = in.readLine()) != null) lC++;

			//
			//	get ready for normal reading
			//
			in.reset();
			// Arrays are sized by the raw line count, blank lines included.
			pF = new nxLuv[lC];
			namen = new String[lC];
			lC=0;

			while ((line = in.readLine()) != null) 
			{
				
				line=line.trim();
				int cC=0;
				while(line.indexOf('\t') > 0 || line.indexOf(' ') > 0)
				{
					int t1 = line.indexOf('\t'), t2 = line.indexOf(' ');
					if(t2>0 && (t1<0 || t2<t1)) t1 = t2;

					String token = line.substring(0,t1);

					line = line.substring(t1).trim();
					try
					{
						data[cC++] = Double.parseDouble(token);
					}
					catch (NumberFormatException nF) 
					{
						// A non-numeric token becomes the label; with several on a line, the last
						// one wins.
						cC--; name=token;
					}
				}

				// A blank line leaves an empty string here, and like a non-numeric last field it
				// throws and exits with status 1.
				data[cC] = Double.parseDouble(line);

				// name is not reset per line, so a line without a label repeats the previous
				// label, and lines before the first label get an empty one.
				namen[lC] = name;
					pF[lC] = new nxLuv();
					// The last three numbers are taken as L, a, b; fewer than three make the index
					// negative and end the program.
					pF[lC].LL = data[cC-2];
					pF[lC].aa = data[cC-1];
					pF[lC++].bb = data[cC  ];
			}
			in.close();
		} 
		catch (IOException e) 
		{ 
			jTextArea1.append("File " + file + " not found"); 
			pF = null;
		}
		//
		//	catch other exceptions
		//
		catch (Exception e) 
		{
		        e.printStackTrace();
			System.exit(1);
		}

		return pF;
	}

	//
	//	help functions to find right setting
	//	for printf
	//
	private String minDimSet(String strang, double val, int maxDig)
	{
		xParam parm = new xParam();

		String minS;
		// strang holds "width.precision", starting from "0.0" in gamutMap.
		String dimStrangV = strang.substring(0, strang.indexOf('.'));
		String dimStrangN = strang.substring(strang.indexOf('.')+1);

		int dimV = Integer.parseInt(dimStrangV); 
		int dimN = Integer.parseInt(dimStrangN); 

		minS=xFormat.sprintf("%f",parm.put(val));

		while(minS.charAt(minS.length()-1) == '0') minS=minS.substring(0,minS.length()-1);

		// Trailing zeros were stripped so only significant decimals count; text beginning with the
		// dot leaves the setting unchanged.
		if(minS.indexOf('.')==0) return strang;

		//
		//	number of digits behind dot in minS and last position of dot in minS
		//
		if(dimN < minS.length() - minS.indexOf('.') -1) dimN = minS.length() - minS.indexOf('.') -1;
		// Width covers the characters before the dot, the dot and the decimals: "0.0" with -12.5
		// gives "-12.5", dot at 3, one decimal, so width 3+1+2 = 6 and the result "6.1".
		if(dimV - dimN < minS.indexOf('.') )            dimV = minS.indexOf('.') + dimN + 2;

		// Precision is capped at maxDig and the width shrinks by the same excess.
		if(dimN > maxDig) 
		{
			dimV-=(dimN-maxDig);
			dimN=maxDig;
		}

		return xFormat.sprintf("%d.%d", parm.put(dimV).put(dimN));
	}

	public nxLuv pixelConversion(nxLuv sLuv, xPoly sGamut, double sLmin, double sLmax, xPoly dGamut, double dLmin, double dLmax)
	{
		xPntPol sH, dH, aH;
		nxLuv rLuv = new nxLuv();
		aH = new xPntPol();

		rLuv.LL = lConversion(sLmin, sLmax, dLmin, dLmax, sLuv.LL);

		aH.rr = Math.sqrt(sLuv.aa * sLuv.aa + sLuv.bb * sLuv.bb);
		// Polar form of (a, b): rr is the chroma and ww the hue angle, used as the ray direction
		// into both gamuts.
		aH.ww = xMath.atan(sLuv.aa, sLuv.bb);

		// Only the a, b and hue of gamut points enter the intersection, so the boundary radii are
		// the same at every lightness.
		sH = sGamut.schnittPolyVektor(aH);
		dH = dGamut.schnittPolyVektor(aH);

		double C = cConversion(sH, dH, aH.rr);
		double H = aH.ww;

		// Hue is unchanged; only the radius along the ray is rescaled.
		rLuv.aa = C * Math.cos(H);
		rLuv.bb = C * Math.sin(H);

		return rLuv;
	}

	public double cConversion(xPntPol sH, xPntPol dH, double C)
	{
		double rC;

		// Ratio of destination to source boundary radius along this hue; a zero source radius,
		// returned when no segment is hit, gives a non-finite ratio.
		rC = dH.rr / sH.rr;

		// Quadratic in C: zero maps to zero and the source boundary maps onto the destination
		// boundary; with sH.rr=100 and dH.rr=50, C=50 gives 0.5*50*(0.5*(-0.5)+1.5) = 31.25 and
		// C=100 gives 50.
		rC = rC * C * ( C / sH.rr * (rC-1) + 2 - rC);
		// With a ratio above 2 the expression is negative for small C, so it is clamped to zero.
		if(rC<0) rC=0;

		return rC;
	}

	public double lConversion(double sLmin, double sLmax, double dLmin, double dLmax, double sLuv_LL)
	{
		// Example: source 0..100 onto destination 10..90 maps L=50 to 10+50*0.8 = 50 and L=100 to
		// 90.
		return( dLmin + (sLuv_LL - sLmin) * ((dLmax - dLmin)/(sLmax - sLmin)));
	}

}
