/*
 * Reads a set of maximal color points, rounds them, builds their 3D convex hull, then walks a grid
 * over an RGB cube and sums the Lab volumes of the grid cells, kept separate for cells inside and
 * outside the hull. main calls getParameters to build an xColorParam, hands the point file to
 * xHullUtilities to get the hull, and passes both to sumL, which returns 14 figures that main
 * prints. getParameters resolves the RGB space name through the two parallel static arrays and may
 * change the chosen chromaticity object's white point, primaries and gamma before sumL uses it.
 * xMatfileFilter and xSort are standalone helper types.
 */
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xHullOutInChecker;
import xjava.qhull.xQuickHull;
import xjava.utilities.xUtil;

public class xColorPoints {
	/**
	 * Parallel to farbSpec by index: the name at position i selects farbSpec[i], matched
	 * case-insensitively in getParameters, so a new space needs an entry at the same index in both
	 * arrays. sRGB and esRGB are absent because sumL converts them with their own formulas.
	 */
	private static String[] farbSpecTyp = {
	           "Adobe1998",
	           "AdobeMonitor",
	           "Apple",
	           "CIE",
	           "ColorMatch",
	           "sRGB IEC61966 2 1",
	           "GenericEBUMonitor",
	           "GenericMonitor",
	           "KODAKOpenInterchange",
	           "NECMultiSyncMonitor",
	           "NTSC1953",
	           "PAL SECAM",
	           "ROMM",
	           "SMPTE C",
	           "WideGamut",
	           "ECI",
	           "KodakDC"
	         };

	     /**
	      * getParameters hands out these elements by reference, so the -w, -r, -g, -b and -a
	      * setter calls act on the same object held in this array.
	      */
	     private static xChromRGB[] farbSpec = {
	           xColorimetry.RGB_Adobe1998,
	           xColorimetry.RGB_AdobeMonitor,
	           xColorimetry.RGB_Apple,
	           xColorimetry.RGB_CIE,
	           xColorimetry.RGB_ColorMatch,
	           xColorimetry.sRGB_IEC61966_2_1,
	           xColorimetry.RGB_GenericEBUMonitor,
	           xColorimetry.RGB_GenericMonitor,
	           xColorimetry.RGB_KODAKOpenInterchange,
	           xColorimetry.RGB_NECMultiSyncMonitor,
	           xColorimetry.RGB_NTSC1953,
	           xColorimetry.RGB_PAL_SECAM,
	           xColorimetry.RGB_ROMM,
	           xColorimetry.RGB_SMPTE_C,
	           xColorimetry.RGB_WideGamut,
	           xColorimetry.RGB_ECI,
	           xColorimetry.RGB_KODAK_DC
	         };
	/**
	 * Main class for getting maximal color space volume (and resolution) out of
	 * maxima points set (usually the hull of them is majorly enough).
	 * The color volume is calculated for the RGB space, thus these maximal points
	 * must be the maxima of the RGB space, while their given color space may be RGB
	 * itself or some other (Lab, XYZ,...).
	 */
	public static void main(String[] args) throws IOException {
		// Paired with the end timestamp so the run time of the whole job can be read from the
		// output.
		System.out.println("start at "+Calendar.getInstance().getTime());         

		xColorParam param=xColorPoints.getParameters(args);
		System.out.println(param);

		/**
		 * Get the 'maximal points set', then round their values to maximal given
		 * digits after the comma, then retrieve the quick hull of this point set.
		 */
		xQuickHull hullNeu=null;
		// pNeu is still null here, so the block below runs only when -p gave a non-empty name;
		// otherwise hullNeu stays null and sumL counts every grid point as inside.
		xPoint3D[] pNeu=null;
		if(param.filNam.length()>0 || pNeu!=null) {
			if(pNeu==null) {
				System.out.println("get set of maximal colors");
				pNeu=xHullUtilities.readAllPkte(param.filNam);
			}
			System.out.println("Number of points before quantization: "+pNeu.length);
			// Rounds each coordinate to param.nachkomma digits after the comma; the counts printed
			// before and after show the effect on the point set.
			pNeu=xHullUtilities.quantizePoints(pNeu,param.nachkomma);
			System.out.println("Number of points after quantization: "+pNeu.length);
			System.out.println("calculate hull of the maximal color set: quickHullThatShit3D");
			// The hull is still in the maxColTyp space; sumL converts its points to Lab before
			// checking grid points against it.
			hullNeu=xHullUtilities.quickHullThatShit3D(pNeu);
		}
		/**
		 * now filNam parsed to hullNeu, pNeu
		 */

		System.out.println("sum up color values: sumL");
		System.out.println("-------------------------");
		// The mask is 2^(nBits-numBits), which equals the grid step rung computed in sumL; with
		// the defaults nBits=numBits=8 it is 1, so difference vectors longer than 1 in Lab are
		// clipped, which is what the "skipped to 1dE" labels refer to.
		double[] res=xColorPoints.sumL(param,Math.pow(2,param.nBits-param.numBits),hullNeu);
		// Indices follow the result layout built at the end of sumL; res[0] is -1 when no hull was
		// built.
		System.out.println("Maximal colors hull volume:                "+res[0]);
		System.out.println("Color resolution in dE:                    "+res[1]);
		System.out.println("Color volume inside hull:                  "+res[2]);
		System.out.println("Color volume inside hull skipped to 1dE:   "+res[3]);
		System.out.println("Number of unskipped colors inside hull:    "+res[4]);
		System.out.println("Number of skipped colors inside hull:      "+res[5]);
		System.out.println("Minimal color distance in dE inside hull:  "+res[6]);
		System.out.println("Maximal color distance in dE inside hull:  "+res[7]);
		System.out.println("Color volume outside hull:                 "+res[8]);
		System.out.println("Color volume outside hull skipped to 1dE:  "+res[9]);
		System.out.println("Number of unskipped colors outside hull:   "+res[10]);
		System.out.println("Number of skipped colors outside hull:     "+res[11]);
		System.out.println("Minimal color distance in dE outside hull: "+res[12]);
		System.out.println("Maximal color distance in dE outside hull: "+res[13]);

		System.out.println("end at "+Calendar.getInstance().getTime());         
	}

	/**
	 * Reads each option through xUtil.getParam, which yields null for an absent option; -u prints
	 * usage and exits before anything else. The RGB type is resolved first because the default bit
	 * depth depends on esRGB and the chromaticity overrides apply only when a table entry was
	 * found.
	 */
	public static xColorParam getParameters(String[] args) {
		if(xUtil.getParam(args,"-u")!=null) {
			System.out.println("Usage:");
			System.out.println("          xColorPoints args...");
			System.out.println();
			System.out.println("    -u");
			System.out.println("      Prints usage information. If specified, all other arguments ");
			System.out.println("      are ignored.");
			System.out.println("    -n <resolution>");
			System.out.println("      Mandatory argument. This option specifies the number of bits for the color ");
			System.out.println("      space resolution (default: 8).");
			System.out.println("    -m <resolution>");
			System.out.println("      Mandatory argument. This option specifies the resolution for the inside/outside ");
			System.out.println("      hull checker (default: 0.5).");
			System.out.println("    -p <filename>");
			System.out.println("      Set the file or directory name for the maximal ");
			System.out.println("      color points specification (default: none).");
			System.out.println("    -k <digits>");
			System.out.println("      Mandatory argument. This option specifies the number of considered color point digits "); 
			System.out.println("      after the comma (default: 6).");
			System.out.println("    -c <color_type>");
			System.out.println("      Mandatory argument. This option specifies the color space type of the maximal "); 
			System.out.println("      color points (Lab, XYZ..., default: Lab).");
			System.out.println("    -l <light_source>");
			System.out.println("      Mandatory argument. This option specifies the light source type "); 
			System.out.println("      (D50, A, B, C, D65..., default: D50).");
			System.out.println("    -t <RGB_type>");
			System.out.println("      Mandatory argument. This option specifies the type of RGB space (Adobe1998, ");
			System.out.println("      AdobeMonitor, Apple, CIE, ColorMatch, sRGB IEC61966 2 1, sRGB, esRGB, GenericEBUMonitor, ");
			System.out.println("      GenericMonitor, KODAKOpenInterchange, NECMultiSyncMonitor, NTSC1953, ");
			System.out.println("      PAL SECAM, ROMM, SMPTE C, WideGamut, ECI, KodakDC, default: Adobe1998).");
			System.out.println("    -w <white_x white_y>");
			System.out.println("      Mandatory argument. This option specifies the x and the y value tuple (space ");
			System.out.println("      separated) for altering the RGB white point.");
			System.out.println("    -r <red_x red_y>");
			System.out.println("      Mandatory argument. This option specifies the x and the y value tuple (space ");
			System.out.println("      separated) for altering the RGB red primary.");
			System.out.println("    -g <green_x green_y>");
			System.out.println("      Mandatory argument. This option specifies the x and the y value tuple (space ");
			System.out.println("      separated) for altering the RGB green primary.");
			System.out.println("    -b <blue_x blue_y>");
			System.out.println("      Mandatory argument. This option specifies the x and the y value tuple (space ");
			System.out.println("      separated) for altering the RGB blue primary.");
			System.out.println("    -a <gamma>");
			System.out.println("      Mandatory argument. This option specifies the gamma value for for altering the RGB ");
			System.out.println("      color space.");
			System.out.println("    -d <numberofbits>");
			System.out.println("      Number of discretization bits (8, 10, 12 or 16).");
			System.out.println("      Default: 8");
			System.out.println();
			System.exit(0);
		}
		String typRGB="Adobe1998";
		if(xUtil.getParam(args,"-t")!=null) {
			typRGB=xUtil.getParam(args,"-t");
		}
		xChromRGB typeRGB=null;
		int ii;
		// sRGB and esRGB are converted by their own formulas, without chromaticity definitions
		if(!typRGB.equalsIgnoreCase("sRGB") && !typRGB.equalsIgnoreCase("esRGB")) {
			// Stops at the first name that matches regardless of case; typeRGB stays null for sRGB
			// and esRGB.
			for(ii=0;typeRGB==null&&ii<farbSpecTyp.length;ii++) {
				if(typRGB.equalsIgnoreCase(farbSpecTyp[ii])) {
					typeRGB=farbSpec[ii];
				}
			}
			// An unknown space name ends the program with exit status 0, the same as -u.
			if(typeRGB==null) {
				System.out.println("Definitions of color space "+typRGB+" not found");
				System.exit(0);
			}
		}

		// set number of discretization bits
		int nBits=8;
		// set number of discretization bits in case we are using esRGB
		if(typRGB.equalsIgnoreCase("esRGB"))
		  nBits=10;

		// An explicit -d wins over the 10-bit default chosen for esRGB.
		if(xUtil.getParam(args,"-d")!=null) {
			nBits=Integer.parseInt(xUtil.getParam(args,"-d"));
		}

		// Defaulting numBits to nBits makes the grid step exactly one code value, e.g. 8 and 8
		// give rung = 256/256 = 1.
		int numBits=nBits;
		if(xUtil.getParam(args,"-n")!=null) {
			numBits=Integer.parseInt(xUtil.getParam(args,"-n"));
		}

		double hullCkRes=.5;
		if(xUtil.getParam(args,"-m")!=null) {
			hullCkRes=Double.parseDouble(xUtil.getParam(args,"-m"));
		}

		String filNam="";
		if(xUtil.getParam(args,"-p")!=null) {
			filNam=xUtil.getParam(args,"-p");
		}

		int nachkomma=6;
		if(xUtil.getParam(args,"-k")!=null) {
			nachkomma=Integer.parseInt(xUtil.getParam(args,"-k"));
		}

		String maxColTyp="Lab";
		if(xUtil.getParam(args,"-c")!=null) {
			maxColTyp=xUtil.getParam(args,"-c");
		}

		String lightSrc="D50";
		if(xUtil.getParam(args,"-l")!=null) {
			lightSrc=xUtil.getParam(args,"-l");
		}

		// The two-token value is split at its first space: the text before it is x, the rest is y,
		// whose leading space Double.parseDouble trims, so "0.3127 0.3290" gives x=0.3127 and
		// y=0.3290. The check below only prints a message; a value without a space makes substring
		// throw, and one starting with a space makes parseDouble throw on the empty x.
		if(typeRGB!=null && xUtil.getParam(args,"-w",2)!=null) {
			String white=xUtil.getParam(args,"-w",2);
			if(white.indexOf(' ')==0) {
				System.out.println("wrong -w format "+white);
			}
			typeRGB.setWhitexy(Double.parseDouble(white.substring(0,white.indexOf(' '))),
					Double.parseDouble(white.substring(white.indexOf(' '))));
		}

		if(typeRGB!=null && xUtil.getParam(args,"-r",2)!=null) {
			String red=xUtil.getParam(args,"-r",2);
			if(red.indexOf(' ')==0) {
				System.out.println("wrong -r format "+red);
			}
			typeRGB.setRedxy(Double.parseDouble(red.substring(0,red.indexOf(' '))),
					Double.parseDouble(red.substring(red.indexOf(' '))));
		}

		if(typeRGB!=null && xUtil.getParam(args,"-g",2)!=null) {
			String green=xUtil.getParam(args,"-g",2);
			if(green.indexOf(' ')==0) {
				System.out.println("wrong -g format "+green);
			}
			typeRGB.setGreenxy(Double.parseDouble(green.substring(0,green.indexOf(' '))),
					Double.parseDouble(green.substring(green.indexOf(' '))));
		}

		if(typeRGB!=null && xUtil.getParam(args,"-b",2)!=null) {
			String blue=xUtil.getParam(args,"-b",2);
			if(blue.indexOf(' ')==0) {
				System.out.println("wrong -b format "+blue);
			}
			typeRGB.setBluexy(Double.parseDouble(blue.substring(0,blue.indexOf(' '))),
					Double.parseDouble(blue.substring(blue.indexOf(' '))));
		}

		// Gamma is applied only to table-based spaces; sRGB and esRGB ignore -a.
		if(typeRGB!=null && xUtil.getParam(args,"-a")!=null) {
			typeRGB.setGamma(Double.parseDouble(xUtil.getParam(args,"-a")));
		}

		// typeRGB is null here exactly when typRGB names sRGB or esRGB, which sumL uses to pick
		// its conversion path.
		return new xColorParam(nBits,numBits,hullCkRes,filNam,nachkomma,maxColTyp,lightSrc,typRGB,typeRGB);
	}

	/**
	 * Holds the parsed options; each field keeps its default when the constructor gets a null
	 * string or a number not above zero.
	 */
	private static class xColorParam {
		public int nBits	   =8;
		public int numBits	   =8;
		public double hullCkRes=.5;
		public String filNam   ="";
		public int nachkomma	   =6;
		public String maxColTyp="Lab";
		public String lightSrc="D50";
		public String typRGB="sRGB";
		public xChromRGB typeRGB=null;
		public xColorParam(int nBits,
				int numBits,
				double hullCkRes,
				String filNam,
				int nachkomma,
				String maxColTyp,
				String lightSrc,
				String typRGB,
				xChromRGB typeRGB) {
			// Zero or negative inputs fall back to the defaults, so -k 0 yields 6 digits, not 0.
			if(nBits>0) {
				this.nBits=nBits;
			}
			if(numBits>0) {
				this.numBits=numBits;
			}
			if(hullCkRes>0) {
				this.hullCkRes=hullCkRes;
			}
			if(filNam!=null) {
				this.filNam=filNam;
			}
			if(nachkomma>0) {
				this.nachkomma=nachkomma;
			}
			if(maxColTyp!=null) {
				this.maxColTyp=maxColTyp;
			}
			if(lightSrc!=null) {
				this.lightSrc=lightSrc;
			}
			if(typRGB!=null) {
				this.typRGB=typRGB;
			}
			if(typeRGB!=null) {
				this.typeRGB=typeRGB;
			}
		}
		/**
		 * Both formats end lines with CRLF; the RGB specifications line is printed only for
		 * table-based spaces, since sRGB and esRGB carry no xChromRGB.
		 */
		public String toString() {
			if(typeRGB!=null)
				return xFormat.sprintf("number of discretization bits:    %2d\r\nResolution, number of bits:       %2d\r\nResolution, inside/outside mask:  %5.2f\r\nFile specification maximal colors: %s\r\n# of quantization decimal places: %2d\r\nColor type of maximal colors:      %s\r\nLight source type:                 %s\r\nRGB name:                          %s\r\nRGB specifications:                %s\r\n",
				new xParam().put(nBits).put(numBits).put(hullCkRes).put(filNam).put(nachkomma).put(maxColTyp).put(lightSrc).put(typRGB).put(typeRGB.toString()));
			return xFormat.sprintf("number of discretization bits:    %2d\r\nResolution, number of bits:       %2d\r\nResolution, inside/outside mask:  %5.2f\r\nFile specification maximal colors: %s\r\n# of quantization decimal places: %2d\r\nColor type of maximal colors:      %s\r\nLight source type:                 %s\r\nRGB name:                          %s\r\n",
			new xParam().put(nBits).put(numBits).put(hullCkRes).put(filNam).put(nachkomma).put(maxColTyp).put(lightSrc).put(typRGB));
		}
	}

	/**
	 * Walks through the RGB cube on a grid of numBits resolution. For every grid
	 * point the Lab differences to the neighbours half a step away along the three
	 * RGB components span a volume (spat product), which is summed up once as is and
	 * once with the differences clipped to the length 'mask'. Points outside the hull
	 * are summed up separately; without a hull all points count as inside.
	 */
	public static double[] sumL(xColorParam param, double mask, xQuickHull hull) {
		// The centre point and difference vectors start as null and are assigned in every branch
		// except the final "wrong RGB format" one; getParameters lets only sRGB and esRGB reach
		// the non-table path, so that branch is not reached through main.
		xPoint3D p0=null;
		xPoint3D p1a=null;
		xPoint3D p2a=null;
		xPoint3D p3a=null;
		xPoint3D p1,p2,p3;
		// The illuminant's white from lightSrc is the reference for every XYZ2Lab call in the
		// loop.
		xColorimetry illum=xColorimetry.XYZillumCIE(param.lightSrc);
		double hullVol=-1;
		// Grid points are tested in Lab, so hull points given in another space are converted in
		// place first, using the same light source.
		if(hull!=null && param.maxColTyp.equals("Lab")==false) {
			System.out.println("set 'hull3D' to correct color space");
			hull.setPnts(xHullUtilities.any2any(hull.getPnts3D(),param.lightSrc,param.maxColTyp,"Lab",0,0));
		}
		xHullOutInChecker hullChk=null;
		if(hull!=null) {
			System.out.println("hull in/out checker");
			// hullCkRes is the resolution of the in/out checker; its volume becomes res[0], which
			// keeps -1 without a hull.
			hullChk=new xHullOutInChecker(hull,param.hullCkRes);
			hullVol=hullChk.getVolume();
		}
		System.out.println("now sum up color volume");

		long now=System.currentTimeMillis();

		// Example with nBits=8 and numBits=6: maxVal=256, rung=4, delL=2, so each axis takes the
		// cell centres 2, 6, ..., 254 (64 values, 262144 cells), and the neighbours at plus or
		// minus delL span 0 to 256.
		double maxVal=(int)Math.pow(2,param.nBits);
		double rung=maxVal/(int)Math.pow(2,param.numBits);
		double delL=rung/2.0;
		double La,Lb,Lc;
		xColorimetry LabRGB049;
		xColorimetry cData;
		double spatD,spatSkip;
		double len1,len2,len3;
		boolean skipped;
		// The sentinels persist if no cell falls in a class, so the reported minimum is then
		// 1e308/rung and the maximum -1e308/rung.
		double minIn=1e308, maxIn=-1e308;
		int numSkipIn=0, numInL=0;
		double volInL=0, volSkipIn=0;
		double minOut=1e308, maxOut=-1e308;
		int numSkipOut=0, numOutL=0;
		double volOutL=0, volSkipOut=0;
		// Lc is outermost and La innermost; each loop steps by rung from the cell centre delL
		// while staying below maxVal.
		for(Lc=delL;Lc<maxVal;Lc+=rung) {
		for(Lb=delL;Lb<maxVal;Lb+=rung) {
		for(La=delL;La<maxVal;La+=rung) {
			// calculate the correct RGB color space type
			if (param.typeRGB!=null) {
				// Table-based spaces convert RGB to XYZ through the chromaticities and gamma in
				// param.typeRGB, then to Lab.
				cData=new xColorimetry(La,Lb,Lc,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p0=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				// neighbours along the first component
				cData=new xColorimetry(La-delL,Lb,Lc,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p1=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				cData=new xColorimetry(La+delL,Lb,Lc,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p1a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				// Subtracting the minus-delL neighbour from the plus-delL one gives a central Lab
				// difference across one full grid step along this component.
				p1a=p1a.sub(p1);
				// neighbours along the second component
				cData=new xColorimetry(La,Lb-delL,Lc,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p2=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				cData=new xColorimetry(La,Lb+delL,Lc,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p2a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				p2a=p2a.sub(p2);
				// neighbours along the third component
				cData=new xColorimetry(La,Lb,Lc-delL,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p3=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				cData=new xColorimetry(La,Lb,Lc+delL,"RGB");
				cData=cData.AnyRGB2XYZ(param.typeRGB);
				LabRGB049=cData.XYZ2Lab(illum);
				p3a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
				p3a=p3a.sub(p3);
			}
			else {
				// calculate the correct RGB color space type
				if(param.typRGB.equalsIgnoreCase("sRGB")) {
					// sRGB uses its fixed conversion formula, so no chromaticity object is
					// involved.
					cData=new xColorimetry(La,Lb,Lc,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p0=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					// neighbours along the first component
					cData=new xColorimetry(La-delL,Lb,Lc,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p1=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La+delL,Lb,Lc,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p1a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p1a=p1a.sub(p1);
					// neighbours along the second component
					cData=new xColorimetry(La,Lb-delL,Lc,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p2=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La,Lb+delL,Lc,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p2a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p2a=p2a.sub(p2);
					// neighbours along the third component
					cData=new xColorimetry(La,Lb,Lc-delL,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p3=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La,Lb,Lc+delL,"sRGB");
					cData=cData.sRGB2XYZ();
					LabRGB049=cData.XYZ2Lab(illum);
					p3a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p3a=p3a.sub(p3);
				}
				else if(param.typRGB.equalsIgnoreCase("esRGB")) {
					cData=new xColorimetry(La,Lb,Lc,"esRGB");
					// The esRGB conversion takes nBits, so its result depends on the chosen
					// discretization depth.
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p0=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					// neighbours along the first component
					cData=new xColorimetry(La-delL,Lb,Lc,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p1=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La+delL,Lb,Lc,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p1a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p1a=p1a.sub(p1);
					// neighbours along the second component
					cData=new xColorimetry(La,Lb-delL,Lc,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p2=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La,Lb+delL,Lc,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p2a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p2a=p2a.sub(p2);
					// neighbours along the third component
					cData=new xColorimetry(La,Lb,Lc-delL,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p3=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					cData=new xColorimetry(La,Lb,Lc+delL,"esRGB");
					cData=cData.esRGB2XYZ(param.nBits);
					LabRGB049=cData.XYZ2Lab(illum);
					p3a=new xPoint3D(LabRGB049.get(0),LabRGB049.get(1),LabRGB049.get(2));
					p3a=p3a.sub(p3);
				}
				else {
					System.out.println("wrong RGB format "+param.typRGB);
				}
			}
			// The spat product of the three unclipped difference vectors is the Lab volume of the
			// parallelepiped this RGB cell maps to.
			spatD=xPoint3D.spatPr(p1a,p2a,p3a);
			// Lengths are taken before clipping, so the min/max statistics and the skip flag both
			// use the raw differences.
			len1=p1a.len();
			len2=p2a.len();
			len3=p3a.len();
			// clip differences longer than the mask to the mask length
			skipped=false;
			if(len1>mask) {
				skipped=true;
				p1a=p1a.norm().scal(mask);
			}
			if(len2>mask) {
				skipped=true;
				p2a=p2a.norm().scal(mask);
			}
			if(len3>mask) {
				skipped=true;
				p3a=p3a.norm().scal(mask);
			}
			// Each clipping scales one factor of the spat product down, so the magnitude of
			// spatSkip never exceeds that of spatD.
			spatSkip=xPoint3D.spatPr(p1a,p2a,p3a);
			// Classification uses the cell centre p0 in Lab; without a checker every cell goes to
			// the inside totals.
			if(hullChk!=null && !hullChk.inout(p0)) {
				if(len1<minOut) minOut=len1;
				if(len1>maxOut) maxOut=len1;
				if(len2<minOut) minOut=len2;
				if(len2>maxOut) maxOut=len2;
				if(len3<minOut) minOut=len3;
				if(len3>maxOut) maxOut=len3;
				volOutL+=spatD;
				volSkipOut+=spatSkip;
				if(skipped)
					numSkipOut++;
				else
					numOutL++;
			}
			else {
				if(len1<minIn) minIn=len1;
				if(len1>maxIn) maxIn=len1;
				if(len2<minIn) minIn=len2;
				if(len2>maxIn) maxIn=len2;
				if(len3<minIn) minIn=len3;
				if(len3>maxIn) maxIn=len3;
				volInL+=spatD;
				volSkipIn+=spatSkip;
				if(skipped)
					numSkipIn++;
				else
					numInL++;
			}
		}
		}
		}

		System.out.println("time in milliseconds: "+(System.currentTimeMillis()-now));

		double[] res;
		// Layout: 0 hull volume, 1 grid step, 2 to 7 inside volume, clipped volume, unskipped and
		// skipped counts, min and max length; 8 to 13 the same six for outside.
		res=new double[14];
			// hull volume
			res[0]=hullVol;
			// resolution
			res[1]=rung;
			// volume inside hull
			res[2]=volInL;
			// volume inside hull with clipped differences
			res[3]=volSkipIn;
			// number of unskipped colors inside hull
			res[4]=numInL;
			// number of skipped colors inside hull
			res[5]=numSkipIn;
			// minimal and maximal color distance inside hull
			res[6]=minIn/rung;
			// Lengths are divided by rung to give Lab distance per RGB step, e.g. a maximum of 8
			// with rung 4 is reported as 2; with rung 1 the values are unchanged.
			res[7]=maxIn/rung;

			// volume outside hull
			res[8]=volOutL;
			// volume outside hull with clipped differences
			res[9]=volSkipOut;
			// number of unskipped colors outside hull
			res[10]=numOutL;
			// number of skipped colors outside hull
			res[11]=numSkipOut;
			// minimal and maximal color distance outside hull
			res[12]=minOut/rung;
			// Same normalization as for the inside figures, so both sides can be compared
			// directly.
			res[13]=maxOut/rung;

		return res;
	}

	/**
	 * Accepts directories and files whose lower-cased name ends with one of the
	 * semicolon-separated entries; the entries are matched literally, with no dot added and no
	 * case folding, so only lower-case entries can match.
	 */
	public static class xMatfileFilter implements FileFilter {
		  private String[] extensions;
		  public xMatfileFilter(String extList) {
				  // A blank list yields no entries, so only directories are accepted.
				  if(extList.trim().length()==0) {
					  extensions=new String[0];
					  return;
				  }
				  int index;
				  int entries=1;
				  String oldStr=extList;
				  // Counts semicolons to size the array: "mat;txt" gives two entries. A trailing
				  // semicolon produces an empty last entry, and endsWith("") then accepts every
				  // file.
				  while(oldStr.indexOf(';')>=0) {
					  entries++;
					  oldStr=oldStr.substring(oldStr.indexOf(';')+1);
				  }
				  extensions=new String[entries];
				  oldStr=extList;
				  for(index=0;index<entries-1;index++) {
					  extensions[index]=oldStr.substring(0,oldStr.indexOf(';'));
					  oldStr=oldStr.substring(oldStr.indexOf(';')+1);
				  }
				  extensions[entries-1]=oldStr;
		  }
		  public boolean accept(File filIn) {
			  boolean accepted;
			  String fil=filIn.getAbsolutePath();
			  // Keeps the text after the last backslash; where the separator is a slash the whole
			  // path remains, which still ends with the same extension.
			  fil=fil.substring(fil.lastIndexOf("\\")+1);
			  int index;
			  accepted=filIn.isDirectory();
			  for(index=0;index<extensions.length;index++) {
				  accepted=accepted||fil.toLowerCase().endsWith(extensions[index]);
			  }
			  return accepted;
		 }
	}

	/**
	 * Pairs a double key with an int index and orders by the key alone, so equal keys compare as 0
	 * whatever their indices; NaN keys also compare as 0 because both tests fail.
	 */
	private static class xSort implements Comparable {
		private double dd;
		private int ii;
		public xSort(double dd, int ii) {
			this.dd=dd;
			this.ii=ii;
		}
		public String toString() {
			return ""+dd+",\t"+ii;
		}
		public int compareTo(Object obj) {
			xSort index=(xSort)obj;
			if(dd>index.dd) {
				return 1;
			}
			if(dd<index.dd) {
				return -1;
			}
			return 0;
		}
	}
}
