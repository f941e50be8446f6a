/*
 * Reads command-line options into public fields of one viewer instance, then opens it in a Java 3D
 * MainFrame, which calls init(). init() builds an appearance and asks implementedActions() for the
 * scene groups chosen by doWhat. Those groups come from GPS tracks, built-in test objects, or a
 * voxel volume. A volume is read from a text mask or an image stack, optionally inverted, thinned
 * and smoothed. It is then shown as an xArtzy grid, as a cone network (optionally also printed as
 * an LTspice netlist), or as a marching-cubes surface. Everything between stages travels through
 * the instance fields, so options must be set before init() runs.
 */
package xjava.view3d;

import com.sun.j3d.utils.applet.MainFrame;

import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import xjava.artzy.xArtzy3D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.gauss.xGauss;
import xjava.morph.xEucDistTrans;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xPalagyi;
import xjava.morph.xTilgIso3D;
import xjava.morph.xTilgPar3D;
import xjava.morph.xTilgSeq3D;
import xjava.morph.xnPalagyi;
import xjava.region.xUnsplitShrink3D;
import xjava.surface.xMarching;
import xjava.topology.xConeStruc;
import xjava.topology.xNodeBranch;
import xjava.topology.xSkeletonMask2ConeStruc;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;
import xjava.utilities.xG7T3D;

/**
 * Applet-style viewer whose fields are all set in main before MainFrame triggers init(); nothing
 * re-reads them after the scene is built.
 */
public class xzView3D extends x3Dviewer {
	/**
	 * Selects the branch in implementedActions(): 0 to 9 are handled, any other value makes it
	 * return null.
	 */
	public int doWhat = 6;
	/**
	 * Index into the mask file table used by modes 5 to 7; -1 means read an image volume from
	 * imaPaath instead.
	 */
	public int choice = 0;
	public int method = 0; // thinning
	public int doInitWhat = 3;
	public int quali = 53;
	/**
	 * Passed to xG7T3D.ausmisten as its check count when gpsSkipWrong is set.
	 */
	public int gpsAnzcheck = 8;  // so viele Folgepunkte pruefen
	public int lthres = 1, uthres = 255;
	/**
	 * Only the mode 6 distance transform uses this thread count.
	 */
	public int anzThreads = java.lang.Runtime.getRuntime().availableProcessors();
	/**
	 * Crop start, end and step per axis for the image readers; ixyz defaults to step 1 on every
	 * axis.
	 */
	public int[] axyz = null, exyz = null, ixyz = { 1, 1, 1 };
	public int[] halfsize = null, vsize = null;

	public Appearance appears;
	public int   appearType = 0;
	/**
	 * When null, init() leaves xAppearance's own object color in place.
	 */
	public double[] appearColor = null; // null bedeutet: default genommen wird
	public double gpsDuennen =  0.00001;
	public double gpsMistDist = 20;  // wegbei ab dieser Distanz zu followpoint
	public double skipdist = 0.5, rrdist = 0.5;
	public double[] sigma = null;
	public double[] bgColor  = { .05f, .05f, .2f };
	public double[][] lightsAmb = { { 1.0, 1.0, 1.0 } };
	public double[][] lightsDir = { { -1.0, -1.0, -1.0 }, };
	public float gpsPolerad = 0.01f;
	/**
	 * A positive value replaces the computed radii: it becomes the line radius in mode 0 and the
	 * fixed cone radius in mode 6 (without spice); -1 keeps computed values.
	 */
	public float skelDist = -1f;
	/**
	 * Only passed through to xTriangles2Group in mode 7; either may stay null.
	 */
	public float[] minxyz = null, maxxyz = null;                // canvas min and max

	public boolean thinning = false; // thinning
	public boolean doSpice  = false; // network
	public boolean bullets  = false; // junctions
	public boolean volAdjust  = false; // pore volume by adjusting pore throat
	public boolean gpsSkipIrrel  = false; // GPS
	public boolean gpsSkipWrong  = false; // GPS
	public boolean gpsCross  = false;     // GPS
	public boolean gpsRegr   = false;     // GPS
	public boolean doSkip   = false;  // skip nodes automaticalle
	public boolean grayVal   = false; // gray values
	public boolean doCheck   = false; // marching cubes
	public boolean doInvert  = false; // invert values
	public boolean displayAxis = false;
	public boolean displaySlice = false;

	public String readTransformFil = null;
	public String transformFilnam = null;

	/**
	 * Inputs for modes 8 and 9; main never sets them, so a caller must assign them before init().
	 */
	public xNodeBranch nodeBranch = null;
	public xConeStruc[] coneStrucs = null;

	public static String imaPaath = null, objPaath = null, gpsPaath = null;
	public static String gpsFilnam  = "20031017_GrueschFanas2.g7t";
	
	static {
		// Picks default data locations by operating system; on any other OS all three paths stay
		// null and must come from -o or -gp.
		String os = System.getProperty( "os.name" );
		String home = xEnv.getEnv( "HOME" );

		if ( os.startsWith( "Windows" ) ) {
			imaPaath = home+"Bilder/Zement/sn70_28d_5kx_18060501/demo";
			gpsPaath = "C:/x/Data/jdoe/Diverses/xGarminDaten/Touren/G7/";
			objPaath = home+"xjava/morph/Develop/";
		} else if ( os.startsWith( "Linux" ) ) {
			imaPaath = "/data/Images/Zement/sn70_28d_5kx_18060501/demo";
			gpsPaath = "/data/x/Data/jdoe/Diverses/xGarminDaten/Touren/G7/";
			objPaath = "/data/jdoe/xjava/morph/Develop/";
		}

	}

	public static void main( String[] argv ) {
		xzView3D ha = new xzView3D();

		// Each put registers one option; getArgs returns an array with one slot per option, in
		// registration order, holding null when that option was absent.
		Object[] ret = xArgs.getArgs( argv, "xjava.view3d.xzView3D",
										"This is a 3D viewer for the display of various features, namely,"+
										" \n GPS data, test facilities for a couple of 3D routines,"+
										" 3D voxel masks, skeletonized pores, triangulated surfaces.",
										new xArgs()
			.put(	"-d <what>",  'i',
									"Do what?"
									+"\n0: GPS data viewer"
									+"\n1: xLines2Group test"
									+"\n2: xArtzy2Group test"
									+"\n3: xCones2Group test"
									+"\n4: xTriangles2Group test"
									+"\n5: 3D mask viewer"
									+"\n6: simplified 3D masks viewer"
									+"\n7: 3D marching cubes triangulated surface viewer.  (Default: "+ha.doWhat+")"
			)
			.put(	"-i <init ID>", 'i',    "Cone object initialization (0 - 5).  For -d <3>.  (Default: "+ha.doInitWhat+")" )
			.put(	"-o <object ID>", 's',  "Object choice (0 - 33), or image path name.  For -d = <5, 6, 7>.  (Default: "+ha.choice+", "+imaPaath+")" )
			.put(	"-t [<thinning method>]", 's',    "Thinning method (0 - 7).  For -d <5, 6>.  Default method: 0"
								+"\n0: xPalagyi"
								+"\n1: xnPalagyi"
								+"\n2: xTilgSeq3D"
								+"\n3: xTilgIso3D"
								+"\n4: xTilgPar3D"
								+"\n5: xUnsplitShrink3D"
								+"\n6: xPalagyi followed by xUnsplitShrink3D"
								+"\n7: xnPalagyi followed by xUnsplitShrink3D."
								+"\n  (Default: "+ha.thinning+", "+ha.method+")"
			)
			.put(	"-cb <r,g,b>", 'd',     "Background color.  (Default: "+ha.bgColor+")", 3 )
			.put(	"-co <r,g,b>", 'd',     "Object color.  (Default: "+ha.appearColor+")", 3 )
			.put(	"-la [<r,g,b>,...]", 'd',"Ambient lights.  (Default: "+ha.lightsAmb+")", 0 )
			.put(	"-ld [<r,g,b>,...]", 'd',"Directional lights.  (Default: "+ha.lightsDir+")", 0 )
			.put(	"-e <width,height>", 'i',    "Canvas width and height.  (Default: "+ha.vsize+")", 2 )
			.put(	"-a <type>", 'i',    "Appearance type <0-9>.  (Default: "+ha.appearType+")" )
			.put(	"-b", 'b',    "Bullets instead of junctions.  For -d = <3, 6>.  (Default: "+ha.bullets+")" )
			.put(	"-s [<size>]", 's',    "Skinny skeleton display.  Default size: 1.  For -d = <0, 6>.  (Default: "+ha.skelDist+")" )
			.put(	"-ss [<size>]", 's',    "Skinny skeleton display and spice network construction.  Default size: 1.  For -d = <0, 6>.  (Default: "+ha.skelDist+", "+ha.doSpice+")" )
			.put(	"-sf", 'b',    "Adjust volume provided by cones by enlarging its radii with a factor.  (Default: "+ha.volAdjust+")" )
			.put(	"-q <quality>", 'i',    "Quality.  Except for -d = <2, 5>.  Default: 5.  (Default: "+ha.quali+")" )
			.put(	"-x [<tolerance>]", 's',"Skip irrelevant points with a given (x,y,z)-tolerance.  Default tolerance: 0.5.  For -d = <0, 6>.  (Default: "+ha.doSkip+", "+ha.skipdist+")" )
			.put(	"-y [<tolerance>]", 's',"Skip irrelevant points with a given rr-tolerance.  Default tolerance: 0.5.  For -d <6>.  (Default: "+ha.doSkip+", "+ha.rrdist+")" )
			.put(	"-v", 'b',    "Take gray value images instead of mask (important for marching cubes)?"+"  (Default: "+ha.grayVal+")" )
			.put(	"-h", 'b',    "Check marching cubes for consistency?."+"  (Default: "+ha.doCheck+")" )
			.put(	"-na <ax,ay,az>", 'i',    "Starting position in xyz.  (Default: "+ha.axyz+")", 3 )
			.put(	"-ne <ex,ey,ez>", 'i',    "Ending position in xyz.  (Default: "+ha.exyz+")", 3 )
			.put(	"-ni <ix,iy,iz>", 'i',    "Interval in xyz.  (Default: "+ha.ixyz[0]+", "+ha.ixyz[1]+", "+ha.ixyz[2]+")", 3 )
			.put(	"-w <lowThres,[upThres]>", 'i',    "Lower (and, eventually, upper) threshold.  (Default: "+ha.lthres+", "+ha.uthres+")", 0 )
			.put(	"-j", 'b',    "Invert gray level values (minval <--> maxval).  (Default: "+ha.doInvert+")" )
			.put(	"-f <sigma[xyz],halfsize[xyz]>", 'd',    "Gauss filter.  For -d = <7>.  (Default: "+ha.sigma+", "+ha.halfsize+") ", 0 )
			.put(	"-m <minx,miny,minz,maxx,maxy,maxz>", 'd',    "Minimum and maximum of canvas.  For -d = <7>.  (Default: "+ha.minxyz+", "+ha.maxxyz+") ", 6 )
			.put(	"-pw", 's',    "Transform file to work with.  (Default: "+ha.transformFilnam+")" )
			.put(	"-pr", 's',    "Transform file to read initially.  (Default: "+ha.readTransformFil+")" )
			.put(	"-pi", 's',    "Image file name (must be of type 'TIFF', 'JPEG', 'GIF', 'BMP', 'PNG', 'PNM'),"
								+" if after swapping image, image should be written to file and program exited."
								+"  (Default: "+ha.imaFilnam+")" )
			.put(	"-k", 'b',    "Display coordinate system axis?  (Default: "+ha.displayAxis+")" )
			.put(	"-z", 'b',    "Display 2D slice through volume?  (Default: "+ha.displaySlice+")" )
			.put(	"-gp <path>", 's',    "GPS path.  For -d = <0>.  (Default: "+gpsPaath+")")
			.put(	"-gf <fileName>", 's',    "GPS file name.  For -d = <0>.  (Default: "+gpsFilnam+")")
			.put(	"-ga [<fehler>]", 's',    "Skip irrelevant points from GPS data.  For -d = <0>.  (Default: "+ha.gpsSkipIrrel+", "+ha.gpsDuennen+")" )
			.put(	"-gc [<anzcheck>]", 's',    "Number of following GPS points to be checked from each point.  For -d = <0>.  (Default: "+ha.gpsSkipWrong+", "+ha.gpsAnzcheck+")" )
			.put(	"-gm [<mindist>]", 's',    "Maximal distance between two GPS points.  For -d = <0>.  (Default: "+ha.gpsSkipWrong+", "+ha.gpsMistDist+")" )
			.put(	"-gk", 'b',    "Allow only segments if first and last GPS point cross the regression line.  For -d <0>.  (Default: "+ha.gpsCross+")" )
			.put(	"-ge", 'b',    "Take regression line instead of line from first to last GPS point.  For -d <0>.  (Default: "+ha.gpsRegr+")" )
			.put(	"-r <threadNum>", 'i',  "Number of parallel threads.  (Default: "+ha.anzThreads+")" )
			);

		// o walks ret in exactly the order the options were put above. ret[o++] advances first, so
		// each body reads ret[o-1]. A new option must be handled at the same position, or every
		// later field is read from the wrong slot.
		int o = 0;
		if ( ret[o++] != null ) ha.doWhat = ( (Integer) ret[o-1] ).intValue();
		if ( ret[o++] != null ) ha.doInitWhat = ( (Integer) ret[o-1] ).intValue();
		// A number picks a mask file. Anything else sets choice to -1 and, unless empty or
		// starting with "-", becomes the image path. For example "/tmp/vol" reads images from
		// /tmp/vol, while "-2" parses as a number and stays negative, so the default imaPaath is
		// read.
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			try {
				ha.choice = Integer.parseInt( str );
			} catch ( NumberFormatException e ) {
				ha.choice = -1;
				if ( str.trim().length() > 0 && !str.substring( 0, 1 ).equals( "-" ) ) imaPaath = str;
			}
		}
		// Giving -t at all enables thinning; an empty or non-numeric argument keeps method 0
		// (xPalagyi).
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.thinning = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.method = Integer.parseInt( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) ha.bgColor = ( (double[]) ret[o-1] );
		if ( ret[o++] != null ) ha.appearColor = ( (double[]) ret[o-1] );
		// The flat list is cut into RGB triples, and integer division drops a partial triple. For
		// example, 7 values give 2 lights and the seventh is ignored.
		if ( ret[o++] != null ) {
			ha.lightsAmb = new double[((double[]) ret[o-1]).length/3][3];
			for ( int i=0; i<ha.lightsAmb.length; i++ ) {
				ha.lightsAmb[i][0] = ( (double[]) ret[o-1] )[3*i+0];
				ha.lightsAmb[i][1] = ( (double[]) ret[o-1] )[3*i+1];
				ha.lightsAmb[i][2] = ( (double[]) ret[o-1] )[3*i+2];
			}
		}
		if ( ret[o++] != null ) {
			ha.lightsDir = new double[((double[]) ret[o-1]).length/3][3];
			for ( int i=0; i<ha.lightsDir.length; i++ ) {
				ha.lightsDir[i][0] = ( (double[]) ret[o-1] )[3*i+0];
				ha.lightsDir[i][1] = ( (double[]) ret[o-1] )[3*i+1];
				ha.lightsDir[i][2] = ( (double[]) ret[o-1] )[3*i+2];
			}
		}
		if ( ret[o++] != null ) ha.vsize = ( (int[]) ret[o-1] );
		if ( ret[o++] != null ) ha.appearType = ( (Integer) ret[o-1] ).intValue();
		if ( ret[o++] != null ) ha.bullets = ( (Boolean) ret[o-1] ).booleanValue();
		// -s with no size uses 1; an unparsable size also leaves 1.
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.skelDist = 1;
			if ( str.trim().length() > 0 ) {
				try {
					ha.skelDist = (float) Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		// -ss resets skelDist to -1 unless a size follows, so by default cone radii come from the
		// distance transform, and turns on the spice netlist.
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.skelDist = -1;
			ha.doSpice = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.skelDist = (float) Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) ha.volAdjust = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.quali = ( (Integer) ret[o-1] ).intValue();
		// -x and -y both switch on doSkip, which thins GPS tracks in getPoints and simplifies
		// cones in mode 6; each only changes its own tolerance.
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.doSkip = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.skipdist = Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.doSkip = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.rrdist = Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) ha.grayVal = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.doCheck = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.axyz = (int[]) ret[o-1];
		if ( ret[o++] != null ) ha.exyz = (int[]) ret[o-1];
		if ( ret[o++] != null ) ha.ixyz = (int[]) ret[o-1];
		// One value sets only the lower threshold; a second also sets the upper one. Both bounds
		// are inclusive where used.
		if ( ret[o++] != null ) {
			int[] ti = (int[]) ret[o-1];
			if ( ti.length >= 1 ) ha.lthres = ti[0];
			if ( ti.length >= 2 ) ha.uthres = ti[1];
		}
		if ( ret[o++] != null ) ha.doInvert = ( (Boolean) ret[o-1] ).booleanValue();
		// Two values apply one sigma and halfsize to all axes; for example "1.5,3" gives sigma
		// {1.5,1.5,1.5} and halfsize {3,3,3}. Six values set the axes separately. Any other count
		// leaves both null, which skips the Gauss filter in mode 7.
		if ( ret[o++] != null ) {
			double[] tdd = (double[]) ret[o-1];
			if ( tdd != null ) {
				if ( tdd.length == 2 ) {
					ha.sigma = new double[] { tdd[0], tdd[0], tdd[0] };
					ha.halfsize = new int[] { (int) tdd[1], (int) tdd[1], (int) tdd[1] };
				} else if ( tdd.length == 6 ) {
					ha.sigma = new double[] { tdd[0], tdd[1], tdd[2] };
					ha.halfsize = new int[] { (int) tdd[3], (int) tdd[4], (int) tdd[5] };
				}
			}
		}
		if ( ret[o++] != null ) {
			double[] tdd = (double[]) ret[o-1];
			// Fewer than three values leave minxyz null, and fewer than six leave maxxyz null.
			if ( tdd.length >= 3 ) ha.minxyz = new float[] { (float) tdd[0], (float) tdd[1], (float) tdd[2] };
			if ( tdd.length >= 6 ) ha.maxxyz = new float[] { (float) tdd[3], (float) tdd[4], (float) tdd[5] };
		}
		if ( ret[o++] != null ) {
			// ".txt" is appended only when the name has no dot at all. So "view" becomes
			// "view.txt", but "a.b/view" stays unchanged.
			ha.transformFilnam = (String) ret[o-1];
			if ( ha.transformFilnam.indexOf( '.' ) < 0 ) ha.transformFilnam += ".txt";
		}
		if ( ret[o++] != null ) {
			ha.readTransformFil = (String) ret[o-1];
			if ( ha.readTransformFil.indexOf( '.' ) < 0 ) ha.readTransformFil += ".txt";
		}
		// Giving an image name also sets write-and-exit on the viewer.
		if ( ret[o++] != null ) {
			ha.setImaFilnam( (String) ret[o-1] );
			ha.setWriteExit( true);
		}
		if ( ret[o++] != null ) ha.displayAxis = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.displaySlice = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) gpsPaath = (String) ret[o-1];
		if ( ret[o++] != null ) gpsFilnam = (String) ret[o-1];
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.gpsSkipIrrel = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.gpsDuennen = Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.gpsSkipWrong = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.gpsAnzcheck = Integer.parseInt( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		if ( ret[o++] != null ) {
			String str = (String) ret[o-1];
			ha.gpsSkipWrong = true;
			if ( str.trim().length() > 0 ) {
				try {
					ha.gpsMistDist = Double.parseDouble( str );
				} catch ( NumberFormatException e ) {
				}
			}
		}
		// -gk and -ge also set doSkip to their own value, so either one enables the geraden step
		// in getPoints.
		if ( ret[o++] != null ) ha.gpsCross = ha.doSkip = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.gpsRegr = ha.doSkip = ( (Boolean) ret[o-1] ).booleanValue();
		if ( ret[o++] != null ) ha.anzThreads = ( (Integer) ret[o-1] ).intValue();


		// The frame is sized from the applet's current width and height plus a 10-pixel margin.
		new MainFrame( ha, ha.getWidth()+10, ha.getHeight()+10 );

	}

	/**
	 * Builds the scene groups for doWhat from the instance fields. Returns null for a doWhat
	 * outside 0 to 9.
	 */
	public xGroups implementedActions() {
		xGroups ret = null;

		switch ( doWhat ) {

			case 0 :  {
				// Consecutive duplicate positions are dropped, with w kept as the per-point value.
				// For example, positions A,A,B,A give A,B,A, because only neighbours are compared.
				Vector4f[]  po4 = getPoints();
				Vector3f[] po3 = new Vector3f[ po4.length ];
				float[]   ra3 = new float[  po4.length ];
				int inext = 0;
				for ( int i=0; i<po3.length; i++ ) {
					if (    i == 0 ||
							po4[i].x != po4[i-1].x ||
							po4[i].y != po4[i-1].y ||
							po4[i].z != po4[i-1].z ) {
						po3[inext] = new Vector3f( po4[i].x, po4[i].y, po4[i].z );
						ra3[inext] = po4[i].w;
						inext++;
					}
				}
				// The arrays are trimmed to the kept count so xLines2Group sees no null trailing
				// entries.
				if ( inext < po3.length ) {
					Vector3f[] tpo3 = new Vector3f[inext];
					float[]   tra3 = new float[inext];
					System.arraycopy( po3, 0, tpo3, 0, inext );
					System.arraycopy( ra3, 0, tra3, 0, inext );
					po3 = tpo3; ra3 = tra3;
				}
				// A positive skelDist overrides the default pole radius gpsPolerad.
				float pr = gpsPolerad;
				if ( skelDist > 0 ) pr = skelDist;
				ret = new xLines2Group( po3, ra3, bullets, quali, pr, appears );
			} break;

			case 1: {
				ret = new xLines2Group( true, appears );
			} break;

			case 2: {
				ret = new xArtzy2Group( true, appears );
			} break;

			case 3: {
				ret = new xCones2Group( doInitWhat, bullets, quali, appears );
			} break;

			case 4: {
				ret = new xTriangles2Group( true, appears );
			} break;

			case 5:
			case 6:
			case 7: {
				String[] flnms = {
					"xMsk00.txt", //  0
					"xMsk01.txt", //  1
					"xMsk02.txt", //  2
					"xMsk03.txt", //  3
					"xMsk04.txt", //  4
					"xMsk05.txt", //  5
					"xMsk06.txt", //  6
					"xMsk07.txt", //  7
					"xMsk08.txt", //  8
					"xMskAA.txt", //  9
					"xMskCa.txt", // 10
					"xMskCb.txt", // 11
					"xMskWa.txt", // 12
					"xMskWb.txt", // 13
					"xMskSa.txt", // 14
					"xMskSb.txt", // 15
					"xMskLa.txt", // 16
					"xMskLb.txt", // 17
					"xMskKa.txt", // 18
					"xMskFa.txt", // 19
					"xMskRa.txt", // 20
					"xMskVa.txt", // 21 
					"xMskVb.txt", // 22
					"xMskS1.txt", // 23
					"xMskS2.txt", // 24
					"xMskS3.txt", // 25
					"xMskEi.txt", // 26
					"xMskZZ.txt", // 27
					"xMskSt.txt", // 28
					"xMskSs.txt", // 29
					"xMsk-1.txt", // 30
					"xMsk-2.txt", // 31
					"xMsk-3.txt", // 32
					"xMsk-4.txt", // 33
				};
				// An index past the end is clamped to the last file, so 40 selects entry 33.
				if ( choice >= flnms.length ) choice = flnms.length - 1;
				int mx, my, mz;
				double dx = 1, dy = 1, dz = 1;
				float[] skvol = null;
				int[] gvol = null;
				boolean[] mask = null;
				int dmax, dmin;
				Object[] volInput = null;
				// Three input sources: the mask file table when choice is 0 or more, a gray-value
				// stack when -v is set, otherwise a mask stack thresholded while reading. In each,
				// volInput[0..2] are the sizes and volInput[3] the data.
				if ( choice >= 0 ) {
					System.out.println( "read volume from text file" );
					System.out.println( "object: "+objPaath+flnms[choice] );
					volInput = xTextFileReader.readMask( objPaath+flnms[choice] );
					mask = (boolean[]) volInput[3];
				} else if ( grayVal ) {
					System.out.println( "read volume from gray values image" );
					// Cropping is applied only when a start or end was given.
					if ( axyz == null && exyz == null ) 
						volInput = xImageVolIO.readVol( imaPaath );
					else 
						volInput = xImageVolIO.readVol( imaPaath, axyz, exyz, ixyz );
					gvol = (int[]) volInput[3];
					// Voxel spacing is taken only when the reader returned at least seven entries;
					// otherwise it stays 1 on each axis.
					if ( volInput.length >= 7 ) {
						dx = (Double) volInput[4];
						dy = (Double) volInput[5];
						dz = (Double) volInput[6];
					}
					dmin = Integer.MAX_VALUE;
					dmax = Integer.MIN_VALUE;
					for ( int i=0; i<gvol.length; i++ ) {
						dmin = gvol[i] < dmin ? gvol[i] : dmin;
						dmax = gvol[i] > dmax ? gvol[i] : dmax;
					}
					mask = new boolean[ gvol.length ];
					// When the value 0xFF000000 lies within the data range, every voxel not equal
					// to it becomes true. Otherwise the inclusive window [lthres, uthres] decides.
					// With the defaults 1 and 255, a 0 voxel stays false and 1 to 255 become true.
					if ( dmin <= 0xFF000000 && 0xFF000000 <= dmax ) {
						for ( int i=0; i<gvol.length; i++ )
							if ( gvol[i] != 0xFF000000 )
								mask[i] = true;
					} else {
						for ( int i=0; i<gvol.length; i++ )
							if ( lthres <= gvol[i] && gvol[i] <= uthres )
								mask[i] = true;
					}
					gvol = null;
				} else {
					System.out.println( "read volume from mask image" );
					if ( axyz == null && exyz == null && ixyz == null ) 
						volInput = xImageVolIO.readMskVol( imaPaath, lthres, uthres );
					else 
						volInput = xImageVolIO.readMskVol( imaPaath, lthres, uthres, axyz, exyz, ixyz );
					mask = (boolean[]) volInput[3];
				}
				// omsk keeps the array as read, and inverted in place if -j is set, while mask may
				// later be replaced by a thinning result. Mode 6 needs the unthinned volume for
				// its distance transform.
				boolean[] omsk = mask;
				mx = (Integer) volInput[0];
				my = (Integer) volInput[1];
				mz = (Integer) volInput[2];
				System.out.println( "mx: "+mx+", "+"my: "+my+", mz: "+mz );

				if ( doInvert ) {
					if ( gvol != null ) {
						dmin = Integer.MAX_VALUE;
						dmax = Integer.MIN_VALUE;
						for ( int i=0; i<gvol.length; i++ ) {
							dmin = Math.min( dmin, gvol[i] );
							dmax = Math.max( dmax, gvol[i] );
						}
						for ( int i=0; i<gvol.length; i++ )
							gvol[i] = dmin + dmax - gvol[i];
					}
					// Inversion flips every voxel, so pores become solid and back.
					if ( mask != null )
						for ( int i=0; i<mask.length; ++i ) mask[i] = !mask[i];
				}

				if ( displaySlice ) {
					// Takes the middle z slice at offset k*mx*my, which assumes x varies fastest
					// and z slowest. For example, mz = 5 gives k = 2. True voxels show as 0xFF and
					// all others as 0.
					int k = mz / 2, idx = k * mx * my;
					int[] sl = new int[mx*my];
					if ( gvol != null ) {
						for ( int i=0; i<mx*my; i++ )
							sl[i] = gvol[i+idx];
					} else if ( mask != null ) {
						for ( int i=0; i<mx*my; i++ )
							if ( mask[i+idx] ) sl[i] = 0xFF;
					}
					xDisplay xdsLow = new xDisplay( "Slice "+k );
					xdsLow.keepRel = true;
					xdsLow.exitOnWindow = true;
					xdsLow.xdisp( mx, my, sl );
				}

				if ( doWhat == 7 ) {
					// A mask is turned into a float volume of 2 and 0, and both thresholds are set
					// to 2. Marching cubes then separates exactly the true voxels.
					if ( mask != null ) {
						skvol = new float[ mask.length ];
						for ( int i=0; i<mask.length; ++i )
							skvol[i] = mask[i] ? 2 : 0;
						lthres = uthres = 2;
					}
					if ( gvol != null ) {
						skvol = new float[ gvol.length ];
						for ( int i=0; i<gvol.length; ++i )
							skvol[i] = gvol[i];
					}
					// Smoothing runs only when both -f arrays were set.
					if ( halfsize != null && sigma != null )
						skvol = xGauss.gauss3D( skvol, mx, my, mz, sigma[0], sigma[1], sigma[2], halfsize[0], halfsize[1], halfsize[2] );
				}

				// pore volume
				int np = 0;
				// Counts true voxels before thinning changes the mask. pv is their physical
				// volume, and the printed figure is the fraction np / total; for example, 250 of
				// 1000 voxels prints 0.25.
				for ( int i=0; i<mask.length; i++ )
					if ( mask[i] ) np += 1;
				double pv = np * dx * dy * dz;
				System.out.println( "pore volume: "+((double) np / mask.length)+"[%]" );

				// Mode 6 always thins, even without -t. A method outside 0 to 7 leaves the mask as
				// it is.
				if ( thinning || doWhat == 6 )
					switch ( method ) {
						case 0 : {
							xPalagyi tilg = new xPalagyi( mx, my, mz, mask );
							tilg.thinning();
							mask = tilg.result;
						} break;
						case 1 : {
							xnPalagyi tilg = new xnPalagyi( mx, my, mz, mask );
							tilg.thinning();
							mask = tilg.result;
						} break;
						case 2 : {
							xTilgSeq3D tilg = new xTilgSeq3D( mx, my, mz, mask );
							tilg.tilg();
							mask = tilg.result;
						} break;
						case 3 : {
							xTilgIso3D tilg = new xTilgIso3D( mx, my, mz, mask );
							tilg.tilg();
							mask = tilg.result;
						} break;
						case 4 : {
							xTilgPar3D tilg = new xTilgPar3D( mx, my, mz, mask );
							tilg.tilg();
							mask = tilg.result;
						} break;
						case 5 : {
							  // Voxels are ordered by their distance value truncated to int, in
							  // ascending order. Arrays.sort on objects is stable, so equal
							  // distances keep index order. idx is the visiting order that
							  // unsplitShrink3D receives.
							  xEucDistTrans edt = new xEucDistTrans( mx, my, mz, mask );
							  edt.calcDist();
							  xSort[] idxs = new xSort[ edt.result.length ];
							  for ( int i=0; i<edt.result.length; i++ )
								  idxs[i] = new xSort( (int) edt.result[i], i );
							  Arrays.sort( idxs );
							  int[] idx = new int[ idxs.length ];
							  for ( int i=0; i<idx.length; i++ )
								  idx[i] = idxs[i].ii;
							  mask = xUnsplitShrink3D.unsplitShrink3D( mx, my, mz, mask, idx );
						} break;
						// Same ordering as case 5, but computed on the xPalagyi skeleton ma2
						// instead of the full mask.
						case 6 : {
							xPalagyi tilg = new xPalagyi( mx, my, mz, mask );
							tilg.thinning();
							boolean[] ma2 = tilg.result;

							xEucDistTrans edt = new xEucDistTrans( mx, my, mz, ma2 );
							edt.calcDist();
							xSort[] idxs = new xSort[ edt.result.length ];
							for ( int i=0; i<edt.result.length; i++ )
								idxs[i] = new xSort( (int) edt.result[i], i );
							Arrays.sort( idxs );
							int[] idx = new int[ idxs.length ];
							for ( int i=0; i<idx.length; i++ )
								idx[i] = idxs[i].ii;
							mask = xUnsplitShrink3D.unsplitShrink3D( mx, my, mz, ma2, idx );
						} break;
						// As case 6, with xnPalagyi producing the skeleton.
						case 7 : {
							xnPalagyi tilg = new xnPalagyi( mx, my, mz, mask );
							tilg.thinning();
							boolean[] ma2 = tilg.result;

							xEucDistTrans edt = new xEucDistTrans( mx, my, mz, ma2 );
							edt.calcDist();
							xSort[] idxs = new xSort[ edt.result.length ];
							for ( int i=0; i<edt.result.length; i++ )
								idxs[i] = new xSort( (int) edt.result[i], i );
							Arrays.sort( idxs );
							int[] idx = new int[ idxs.length ];
							for ( int i=0; i<idx.length; i++ )
								idx[i] = idxs[i].ii;
							mask = xUnsplitShrink3D.unsplitShrink3D( mx, my, mz, ma2, idx );
						} break;

					}
				// Mode 5 ignores the voxel spacing when building the grid but hands dx, dy, dz to
				// the group for display.
				if ( doWhat == 5 ) {
					  int[][][] ar = xArtzy3D.artzy3D( mx, my, mz, mask );
					  ret = new xArtzy2Group( ar, new double[] { dx, dy, dz }, displayAxis, appears );
				} else if ( doWhat == 6 ) {
					  // Distances are measured in the unthinned volume omsk with the real spacing,
					  // then sampled only at skeleton voxels of mask, so each skeleton point gets
					  // a radius.
					  xEucDistTransDxyz edt = new xEucDistTransDxyz( mx, my, mz, dx, dy, dz, omsk );
					  edt.calcDist( anzThreads );
					  float rr[] = new float[ omsk.length ];
					  // With -s and no spice every skeleton voxel gets the fixed radius skelDist;
					  // otherwise the distance value is used. Non-skeleton voxels keep 0.
					  if ( skelDist > 0 && !doSpice ) {
						  for ( int i=0; i<edt.result.length; i++ )
							  if ( mask[i] ) rr[i] = skelDist; 
					  } else {
						  for ( int i=0; i<edt.result.length; i++ )
							  if ( mask[i] ) rr[i] = (float) edt.result[i]; 
					  }
					  xSkeletonMask2ConeStruc sk2cs = new xSkeletonMask2ConeStruc( mx, my, mz, dx, dy, dz, rr );
					  xConeStruc[] co = sk2cs.getAllConeStruc();
					  // vp sums pi*rr^2*dx*dy*dz over all cones. Radii are scaled by sqrt(pv/vp),
					  // so the summed cross-section grows by pv/vp. For example, pv = 1000 and vp
					  // = 250 give a factor of 4 and doubled radii.
					  if ( volAdjust ) {
						  double vp = 0;
						  for ( int i=0; i<co.length; ++i )
							  vp += Math.PI * Math.pow( co[i].rr, 2 ) * dx * dy * dz;
						  double pvvp = pv / vp;
						  for ( int i=0; i<co.length; ++i ) if ( co[i] != null ) co[i].rr *= Math.sqrt( pvvp );
						  System.out.println( "pore volume enlarged by the factor "+pvvp );
					  }
					  if ( doSpice ) {
						  System.out.println( "LTspice network construction" );
						  // Bottom nodes are those at the lowest z and top nodes those at the
						  // highest; only exact float equality with the extreme counts.
						  float zmin = co[0].pos.z, zmax = co[0].pos.z;
						  for ( int i=0; i<co.length; i++ ) {
								if ( co[i].pos.z < zmin ) zmin = co[i].pos.z;
								if ( co[i].pos.z > zmax ) zmax = co[i].pos.z;
						  }
						  int[] iibo = new int[ co.length ];
						  int anzb = 0;
						  for ( int i=0; i<co.length; i++ )
								if ( co[i].pos.z == zmin ) iibo[anzb++] = co[i].id;
						  // The ids are copied into arrays of exactly the counted length before
						  // being handed to spiceNetwork.
						  int[] ibo = new int[ anzb ]; System.arraycopy( iibo, 0, ibo, 0, anzb );

						  int[] iito = new int[ co.length ];
						  int anzt = 0;
						  for ( int i=0; i<co.length; i++ )
								if ( co[i].pos.z == zmax ) iito[anzt++] = co[i].id;
						  int[] ito = new int[ anzt ]; System.arraycopy( iito, 0, ito, 0, anzt );

						  double eps = 0.2, mue = .001, rho = 1000, grav = 9.81;
						  // spiceNetwork receives these four constants in the order eps, mue, rho,
						  // grav.
						  double[] hmr = { eps, mue, rho, grav };
						  // The same doSkip flag that later simplifies the cones also controls
						  // simplification inside the netlist.
						  boolean simp = doSkip;
						  System.out.println( "# nodes: "+co.length );
						  System.out.println( "# bottom nodes: "+ibo.length );
						  System.out.println( "# top nodes: "+ito.length );
						  System.out.println( "cc: "+hmr[0]+", "+hmr[1]+", "+hmr[2]+", "+hmr[3] );
						  System.out.println( "simplify: "+simp);
						  
						  String[] sp = xConeStruc.spiceNetwork( co, hmr, ibo, ito, simp );
						  System.out.println();
						  System.out.println( "Spice network:" );
						  System.out.println( "--------------" );
						  for ( int i=0; i<sp.length; i++ ) System.out.println( sp[i] );
					  }
					  if ( this.doSkip ) {
						  int anz = 0;
						  System.out.println( "original number of nodes: "+co.length );
						  // Both tolerances must be positive for the tolerance-based simplify;
						  // otherwise simplifyFull runs. The returned count is how many nodes were
						  // skipped.
						  if ( skipdist > 0 && rrdist > 0 ) 
							  anz = xConeStruc.simplify( co, skipdist, rrdist );
						  else
							  anz = xConeStruc.simplifyFull( co );
						  System.out.println( "number of skipped nodes: "+anz );
					  }
					  ret = new xCones2Group( co, bullets, quali, displayAxis, appears );
				} else if ( doWhat == 7 ) {
					// Prints the value range of the (possibly smoothed) volume, which helps pick
					// -w thresholds for the surface.
					if ( grayVal ) {
						float minval =  1e38f, maxval = -1e38f;
						for ( int i=0; i<skvol.length; ++i ) {
							minval = Math.min( minval, skvol[i] );
							maxval = Math.max( maxval, skvol[i] );
						}
						System.out.println( "minval: "+minval );
						System.out.println( "maxval: "+maxval );
						System.out.println();
					}
					// t starts negative, so t plus the current time after the call is the elapsed
					// milliseconds.
					long t = -System.currentTimeMillis();
					System.out.println( "Marching cubes..." );
					  Object[] obs = xMarching.marchingCubes( mx, my, mz, dx, dy, dz, skvol, lthres, uthres, doCheck );
					  System.out.println( "...done" );
					  System.out.println( "total processing time: "+xTimer.calcDHMS( t + System.currentTimeMillis() ) );
					  System.out.println();

					// The float volume is released before the triangle group is built to free
					// memory.
					skvol = null;
					System.gc();

					// Marching cubes returns vertices, normals and triangle vertex indices in
					// slots 0, 1 and 2.
					float[][] vt = (float[][]) obs[0];
					float[][] vn = (float[][]) obs[1];
					int[][]  tri = (int[][])   obs[2];

					  xMarching.printTria( vt, vn, tri, false );
					  // The volume here is the whole box mx*my*mz*dx*dy*dz, not the pore volume,
					  // so the ratio is surface per box volume.
					  System.out.println( "volume: "+mx*my*mz*dx*dy*dz );
					  System.out.println( "surface area: "+xMarching.surfaceArea( vt, tri ) );
					  System.out.println( "surface area per volume: "+xMarching.surfaceArea( vt, tri ) / (mx*my*mz*dx*dy*dz) );

					  ret = new xTriangles2Group( vt, vn, tri, displayAxis, appears, minxyz, maxxyz );
				}
			} break;

			case 8 : {
				   // Converts the preset node/branch structure into cones before display.
				   xConeStruc[] cos = xNodeBranch.nodeBranch2coneStruc( nodeBranch );
				   ret = new xCones2Group( cos, bullets, quali, displayAxis, appears );
				} break;

			case 9 : {
				   ret = new xCones2Group( coneStrucs, bullets, quali, displayAxis, appears );
				} break;

		}
		return ret;
	}

	@Override
	public void init() {
		xAppearance xapp = new xAppearance();
		xapp.idx = appearType;
		if ( appearColor != null ) xapp.objColor = new Color3f(
				(float) appearColor[0], (float) appearColor[1], (float) appearColor[2] );
		appears = xapp.newAppearance();
		xGroups xgs = implementedActions();

		setGroups( xgs.getGroups() );
		setDimMax( xgs.getDimMax() );

		setBGcolor( bgColor );
		setDirLights( lightsAmb, lightsDir );

		// false selects isometric rather than perspective projection.
		setPerspective( false ); // isometric projection
		setTransformFile( transformFilnam );

		initialize();
		// The canvas size from -e is applied only after initialize().
		if ( vsize != null ) this.setSize( vsize[0], vsize[1] );
		if ( readTransformFil != null ) {
			readTransform( readTransformFil );
			writeTransform( transformFilnam );
		}
	}		

	/**
	 * Loads the track file at gpsPaath/gpsFilnam and merges its track logs. Optional filters run
	 * in a fixed order: ausmisten, then verduennen, then geraden. It prints the point count before
	 * and after, normalizes the result, and returns the points with their w component.
	 */
	public Vector4f[] getPoints() {
		xG7T3D g7 = new xG7T3D( gpsPaath + "/" + gpsFilnam );
		g7.gps = xG7T3D.combineTrackLogs( g7.gps );
		int ango = 0;
		// The counts cover gps[0] only, summing the lengths of its sub-arrays.
		for ( int i=0; i<g7.gps[0].length; i++ ) ango += g7.gps[0][i].length;
		System.out.println( ""+ango+" Punkte original" );
		if ( gpsSkipWrong  ) xG7T3D.ausmisten( g7.gps, this.gpsMistDist, this.gpsAnzcheck, false );
		if ( gpsSkipIrrel  ) xG7T3D.verduennen( g7.gps, this.gpsDuennen );
		if ( doSkip ) {
			xG7T3D.geraden( g7.gps, this.skipdist, gpsCross, gpsRegr );
		}
		int angn = 0;
		for ( int i=0; i<g7.gps[0].length; i++ ) angn += g7.gps[0][i].length;
		System.out.println( ""+angn+" Punkte neu" );
		// Normalization happens after filtering, so the filter tolerances apply in the original
		// coordinates.
		g7.normalize( 100, 100, -1 );
		return g7.getPntsMillisAll();
	}

	/**
	 * Pairs a truncated distance dd with a voxel index ii. Sorting compares dd only, and ii is
	 * read back afterwards as the visiting order.
	 */
	private static class xSort implements Comparable {
		private int dd, ii;

		public xSort( int d, int i ) { dd = d; ii = i; }

		public String toString() {
			return "" + dd + ",\t" + ii;
		}

		/**
		 * Returns 1, -1 or 0 by dd alone, so entries with equal distance compare as equal whatever
		 * their index.
		 */
		public int compareTo( Object o ) {
			if ( dd > ((xSort) o).dd ) return 1;
			else if ( dd < ((xSort) o).dd ) return -1;
			else return 0;
		}

	}


}
