/*
 * Builds a Java 3D scene from command-line options: a GPS track drawn as lines, a voxel mask drawn
 * as blocks, a thinned mask turned into cones, or a marching-cubes surface. main parses the
 * options into the public fields and opens a MainFrame, which calls init. init builds the shared
 * Appearance first and then calls implementedActions, which picks a branch by doWhat and returns
 * the xGroups handed to the x3Dviewer base. Mask branches get their voxels through getPoreMask;
 * the GPS branch gets its points through getPoints.
 */
package xjava.view3d;

import com.sun.j3d.utils.applet.MainFrame;

import java.io.File;
import java.io.FilenameFilter;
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
import xjava.utilities.xG7T3D;
import xjava.utilities.xTimer;

public class xView3D extends x3Dviewer {
 /**
  * doWhat picks the branch of implementedActions and defaults to 3, the marching-cubes surface.
  * choice -1 means no file index, so getPoreMask treats the name as a file or image stack.
  */
 public int doWhat = 3, choice = -1, method = 0, quali = 53;
 public int gpsAnzcheck = 8;
 public int lthres = 1, uthres = 255;
 /**
  * Defaults to the number of available processors; only the distance transform in the doWhat == 2
  * branch uses it.
  */
 public int anzThreads = Runtime.getRuntime().availableProcessors();
 /**
  * axyz, exyz and ixyz give the start, end and step of the read sub-volume. ixyz defaults to all
  * ones, so the viewer always passes at least one non-null array and getPoreMask always reads
  * through the sub-volume overload.
  */
 public int[] axyz = null, exyz = null, ixyz = {1, 1, 1};
 public double[] dxyz = null;
 public int[] halfsize = null, vsize = null;
 public Appearance appears;
 public int appearType = 0;
 public double[] appearColor = null;
 public double gpsDuennen = 1e-5, gpsMistDist = 20.0, skipdist = 0.5, rrdist = 0.5;
 /**
  * By default there is one white ambient light and one directional light pointing along
  * (-1,-1,-1). Each row of lightsAmb and lightsDir is one r,g,b triple.
  */
 public double[] sigma = null, bgColor = {0.05f, 0.05f, 0.20f}, lightsAmb[] = {{1, 1, 1}}, lightsDir[] = {{-1, -1, -1}};
 /**
  * skelDist stays at -1 until -s or -ss sets it. A positive value overrides the line radius in the
  * GPS view and sets a fixed cone radius in the cone view.
  */
 public float gpsPolerad = 0.01f, skelDist = -1f;
 public float[] minxyz = null, maxxyz = null;
 public boolean thinning = false;
 public boolean doSpice = false;
 public boolean bullets = false, volAdjust = false, gpsSkipIrrel = false, gpsSkipWrong = false, gpsCross = false, gpsRegr = false, doSkip = false, doCheck = false, doInvert = false, displayAxis = false, displaySlice = false;
 public String readTransformFil = null, transformFilnam = null;
 public xNodeBranch nodeBranch = null;
 public xConeStruc[] coneStrucs = null;

 // default paths
 public static String objPaath = null, gpsPaath = null, gpsFilnam = "20031017_GrueschFanas2.g7t";
 static {
   // Defaults depend on the OS name; on any OS other than Windows or Linux both paths stay null
   // until -o or -gp sets them.
   String os = System.getProperty("os.name");
   String xjavaDir = xEnv.getEnv("HOME");
   if (os.startsWith("Windows")) {
     gpsPaath = "C:/x/Data/Kim/Diverses/xGarminDaten/Touren/G7/";
     // HOME is joined without a separator, so this path is only right if HOME ends with one.
     objPaath = xjavaDir + "xjava/morph/Develop/";
   } else if (os.startsWith("Linux")) {
     gpsPaath = "/data/x/Data/Kim/Diverses/xGarminDaten/Touren/G7/";
     objPaath = "/data/Kim/xjava/morph/Develop/";
   }
 }

 public static void main(String args[]) {
   // xArgs returns one slot per put() call, in the same order, with null for any option not given.
   // Each block below moves i on by one, so adding, removing or reordering a put() needs the same
   // change in the sequence of blocks.
   Object[] o = xArgs.getArgs(args, "xjava.view3d.xView3D", 
     "This is a 3D viewer for the display of various features, namely, \n" +
     " GPS data, test facilities for a couple of 3D routines, 3D voxel masks, skeletonized pores, triangulated surfaces.",
     new xArgs().put("-d <what>", 'i', "Do what?\n" +
                                       "0: GPS data viewer\n" +
                                       "1: 3D mask viewer\n" +
                                       "2: simplified 3D masks viewer\n" +
                                       "3: 3D marching cubes triangulated surface viewer").put("-dxyz <dx dy dz>", 'd', "Set voxel size in x, y, z", 3).put("-o <object ID>", 's', "Object choice (0 - 33), or image path name.  For -d = <5, 6, 7>").put("-t [<thinning method>]", 's', "Thinning method (0 - 7).  For -d <5, 6>.  Default method: 0\n" +
                                                                                                                                                                                                                                            "0: xPalagyi\n" +
                                                                                                                                                                                                                                            "1: xnPalagyi\n" +
                                                                                                                                                                                                                                            "2: xTilgSeq3D\n" +
                                                                                                                                                                                                                                            "3: xTilgIso3D\n" +
                                                                                                                                                                                                                                            "4: xTilgPar3D\n" +
                                                                                                                                                                                                                                            "5: xUnsplitShrink3D\n" +
                                                                                                                                                                                                                                            "6: xPalagyi followed by xUnsplitShrink3D\n" +
                                                                                                                                                                                                                                            "7: xnPalagyi followed by xUnsplitShrink3D").put("-cb <r,g,b>", 'd', "Background color", 3).put("-co <r,g,b>", 'd', "Object color", 3).put("-la [<r,g,b>,...]", 'd', "Ambient lights", 0).put("-ld [<r,g,b>,...]", 'd', "Directional lights", 0).put("-e <width,height>", 'i', "Canvas width and height", 2).put("-a <type>", 'i', "Appearance type <0-9>.  Default: 0").put("-b", 'b', "Bullets instead of junctions.  For -d = <3, 6>").put("-s [<size>]", 's', "Skinny skeleton display.  Default size: 1.  For -d = <0, 6>").put("-ss [<size>]", 's', "Skinny skeleton display and spice network construction.  Default size: 1.  For -d = <0, 6>").put("-sf", 'b', "Adjust volume provided by cones by enlarging its radii with a factor.").put("-q <quality>", 'i', "Quality.  Except for -d = <2, 5>.  Default: 5").put("-x [<tolerance>]", 's', "Skip irrelevant points with a given (x,y,z)-tolerance.  Default tolerance: 0.5.  For -d = <0, 6>").put("-y [<tolerance>]", 's', "Skip irrelevant points with a given rr-tolerance.  Default tolerance: 0.5.  For -d <6>").put("-h", 'b', "Check marching cubes for consistency?").put("-na <ax,ay,az>", 'i', "Starting position in xyz", 3).put("-ne <ex,ey,ez>", 'i', "Ending position in xyz", 3).put("-ni <ix,iy,iz>", 'i', "Interval in xyz", 3).put("-w <lowThres,[upThres]>", 'i', "Lower (and, eventually, upper) threshold", 0).put("-j", 'b', "Invert gray level values (minval <--> maxval)").put("-f <sigma[xyz],halfsize[xyz]>", 'd', "Gauss filter.  For -d = <7>.", 0).put("-m <minx,miny,minz,maxx,maxy,maxz>", 'd', "Minimum and maximum of canvas.  For -d = <7>.", 6).put("-pw", 's', "Transform file to work with").put("-pr", 's', "Transform file to read initially").put("-pi", 's', "Image file name (must be of type 'TIFF', 'JPEG', 'GIF', 'BMP', 'PNG', 'PNM'), if after swapping image, image should be written to file and program exited").put("-k", 'b', "Display coordinate system axis?").put("-z", 'b', "Display 2D slice through volume?").put("-gp <path>", 's', "GPS path.  For -d = <0>").put("-gf <fileName>", 's', "GPS file name.  For -d = <0>").put("-ga [<fehler>]", 's', "Skip irrelevant points from GPS data.  For -d = <0>.  Default error: 0.00001").put("-gc [<anzcheck>]", 's', "Number of following GPS points to be checked from each point.  For -d = <0>.  Default number: 8").put("-gm [<mindist>]", 's', "Maximal distance between two GPS points.  For -d = <0>.  Default distance: 20").put("-gk", 'b', "Allow only segments if first and last GPS point cross the regression line.  For -d <0>").put("-ge", 'b', "Take regression line instead of line from first to last GPS point.  For -d <0>").put("-r <threadNum>", 'i', "Number of parallel threads"));
   xView3D viewer = new xView3D();
   int i = 0;
   if (o[i++] != null)
     viewer.doWhat = (Integer) o[i - 1];
   if (o[i++] != null) viewer.dxyz = (double[]) o[i - 1];
   // A number becomes the file index for getPoreMask. Any other text that does not start with "-"
   // replaces objPaath and leaves choice at -1: "-o 4" picks the fifth .txt file in the directory,
   // while "-o /some/stack" reads that path directly.
   if (o[i++] != null) {
     String choiceStr = (String) o[i - 1];
     try {
       viewer.choice = Integer.parseInt(choiceStr);
     } catch (NumberFormatException e) {
       viewer.choice = -1;
       if (choiceStr.trim().length() > 0)
         if (!choiceStr.substring(0, 1).equals("-")) objPaath = choiceStr;
     }
   }
   if (o[i++] != null) {
     String methodStr = (String) o[i - 1];
     // Giving -t alone turns thinning on with method 0. Text that does not parse keeps the current
     // method.
     viewer.thinning = true;
     if (methodStr.trim().length() > 0) {
       try {
         viewer.method = Integer.parseInt(methodStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null)
     viewer.bgColor = (double[]) o[i - 1];
   if (o[i++] != null) {
     viewer.appearColor = (double[]) o[i - 1];
   }
   if (o[i++] != null) {
     // The flat r,g,b list is cut into triples by integer division: six values give two lights,
     // and a seventh value would be dropped.
     viewer.lightsAmb = new double[((double[]) o[i - 1]).length / 3][3];
     for (int j = 0; j < viewer.lightsAmb.length; j++) {
       viewer.lightsAmb[j][0] = ((double[]) o[i - 1])[3 * j + 0];
       viewer.lightsAmb[j][1] = ((double[]) o[i - 1])[3 * j + 1];
       viewer.lightsAmb[j][2] = ((double[]) o[i - 1])[3 * j + 2];
     }
   }
   if (o[i++] != null) {
     viewer.lightsDir = new double[((double[]) o[i - 1]).length / 3][3];
     for (int j = 0; j < viewer.lightsDir.length; j++) {
       viewer.lightsDir[j][0] = ((double[]) o[i - 1])[3 * j + 0];
       viewer.lightsDir[j][1] = ((double[]) o[i - 1])[3 * j + 1];
       viewer.lightsDir[j][2] = ((double[]) o[i - 1])[3 * j + 2];
     }
   }
   if (o[i++] != null) viewer.vsize = (int[]) o[i - 1];
   if (o[i++] != null) viewer.appearType = (Integer) o[i - 1];
   if (o[i++] != null) viewer.bullets = (Boolean) o[i - 1];
   if (o[i++] != null) {
     String skelStr = (String) o[i - 1];
     // -s with no number gives radius 1.0. A number that does not parse also leaves it at 1.0.
     viewer.skelDist = 1.0f;
     if (skelStr.trim().length() > 0) {
       try {
         viewer.skelDist = (float) Double.parseDouble(skelStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) {
     String spiceStr = (String) o[i - 1];
     // -ss resets skelDist to -1 and turns on doSpice. Because doSpice is then true, the cone
     // branch takes radii from the distance transform even when a size is given.
     viewer.skelDist = -1.0f;
     viewer.doSpice = true;
     if (spiceStr.trim().length() > 0) {
       try {
         viewer.skelDist = (float) Double.parseDouble(spiceStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) viewer.volAdjust = (Boolean) o[i - 1];
   if (o[i++] != null) viewer.quali = (Integer) o[i - 1];
   // -x and -y both turn on doSkip. Without a value they keep the 0.5 defaults, which makes
   // xConeStruc.simplify the chosen routine.
   if (o[i++] != null) {
     String skipStr = (String) o[i - 1];
     viewer.doSkip = true;
     if (skipStr.trim().length() > 0) {
       try {
         viewer.skipdist = Double.parseDouble(skipStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) {
     String rrStr = (String) o[i - 1];
     viewer.doSkip = true;
     if (rrStr.trim().length() > 0) {
       try {
         viewer.rrdist = Double.parseDouble(rrStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) viewer.doCheck = (Boolean) o[i - 1];
   if (o[i++] != null) viewer.axyz = (int[]) o[i - 1];
   if (o[i++] != null) viewer.exyz = (int[]) o[i - 1];
   if (o[i++] != null) viewer.ixyz = (int[]) o[i - 1];
   if (o[i++] != null) {
     int[] thres = (int[]) o[i - 1];
     // A single value sets only the lower threshold; the upper stays at 255.
     if (thres.length >= 1) viewer.lthres = thres[0];
     if (thres.length >= 2) viewer.uthres = thres[1];
   }
   if (o[i++] != null) viewer.doInvert = (Boolean) o[i - 1];
   if (o[i++] != null) {
     double[] sigAndHalf = (double[]) o[i - 1];
     if (sigAndHalf != null) {
       // Two values give the same sigma and half size on all three axes, and six give one per
       // axis. Any other count leaves Gauss smoothing off. Half sizes are truncated, so 2.9
       // becomes 2.
       if (sigAndHalf.length == 2) {
         viewer.sigma = new double[]{sigAndHalf[0], sigAndHalf[0], sigAndHalf[0]};
         viewer.halfsize = new int[]{(int) sigAndHalf[1], (int) sigAndHalf[1], (int) sigAndHalf[1]};
       } else if (sigAndHalf.length == 6) {
         viewer.sigma = new double[]{sigAndHalf[0], sigAndHalf[1], sigAndHalf[2]};
         viewer.halfsize = new int[]{(int) sigAndHalf[3], (int) sigAndHalf[4], (int) sigAndHalf[5]};
       }
     }
   }
   if (o[i++] != null) {
     double[] mima = (double[]) o[i - 1];
     // Three values set only the minimum corner; the maximum needs all six.
     if (mima.length >= 3) viewer.minxyz = new float[]{(float) mima[0], (float) mima[1], (float) mima[2]};
     if (mima.length >= 6) viewer.maxxyz = new float[]{(float) mima[3], (float) mima[4], (float) mima[5]};
   }
   if (o[i++] != null) {
     viewer.transformFilnam = (String) o[i - 1];
     // A name without a dot gets ".txt" appended, so "view" becomes "view.txt".
     if (viewer.transformFilnam.indexOf('.') < 0) viewer.transformFilnam = viewer.transformFilnam + ".txt";
   }
   if (o[i++] != null) {
     viewer.readTransformFil = (String) o[i - 1];
     if (viewer.readTransformFil.indexOf('.') < 0) viewer.readTransformFil = viewer.readTransformFil + ".txt";
   }
   if (o[i++] != null) {
     // Stores the image name and turns on the mode in which the base viewer writes that image and
     // exits.
     viewer.setImaFilnam((String) o[i - 1]);
     viewer.setWriteExit(true);
   }
   if (o[i++] != null) viewer.displayAxis = (Boolean) o[i - 1];
   if (o[i++] != null) viewer.displaySlice = (Boolean) o[i - 1];
   if (o[i++] != null) gpsPaath = (String) o[i - 1];
   if (o[i++] != null) gpsFilnam = (String) o[i - 1];
   if (o[i++] != null) {
     String fehlerStr = (String) o[i - 1];
     viewer.gpsSkipIrrel = true;
     if (fehlerStr.trim().length() > 0) {
       try {
         viewer.gpsDuennen = Double.parseDouble(fehlerStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) {
     String gpsStr = (String) o[i - 1];
     viewer.gpsSkipWrong = true;
     if (gpsStr.trim().length() > 0) {
       try {
         viewer.gpsAnzcheck = Integer.parseInt(gpsStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   if (o[i++] != null) {
     String gpsStr = (String) o[i - 1];
     viewer.gpsSkipWrong = true;
     if (gpsStr.trim().length() > 0) {
       try {
         viewer.gpsMistDist = Double.parseDouble(gpsStr);
       } catch (NumberFormatException e) {
       }
     }
   }
   // -gk and -ge also set doSkip, so getPoints runs xG7T3D.geraden with these flags.
   if (o[i++] != null) viewer.gpsCross = viewer.doSkip = (Boolean) o[i - 1];
   if (o[i++] != null) viewer.gpsRegr = viewer.doSkip = (Boolean) o[i - 1];
   if (o[i++] != null) viewer.anzThreads = (Integer) o[i - 1];

   viewer.mainFrame();
 }

 public void mainFrame() {
   // The frame is 5 pixels wider and taller than the canvas on each side. MainFrame hosts this
   // applet and calls init, which builds the scene.
   new MainFrame(this, getWidth() + 5 + 5, getHeight() + 5 + 5);
 }

 /**
  * Returns null when doWhat matches no case. init dereferences the result, so unsupported values
  * of doWhat fail there.
  */
 public xGroups implementedActions() {
   xGroups retGroup = null;
   switch (doWhat) {
     case 0: {
       Vector4f[] v4fs = getPoints();
       Vector3f[] v3fs = new Vector3f[v4fs.length];
       float[] polerads = new float[v4fs.length];
       int anz = 0;
       // Keeps only points whose position differs from the one just before. Each kept point
       // carries its w value as its radius. For example, (0,0,0),(0,0,0),(1,0,0) gives anz = 2.
       for (int i = 0; i < v3fs.length; i++) {
         if (i == 0 || (v4fs[i].x != v4fs[i - 1].x || v4fs[i].y != v4fs[i - 1].y || v4fs[i].z != v4fs[i - 1].z)) {
           v3fs[anz] = new Vector3f(v4fs[i].x, v4fs[i].y, v4fs[i].z);
           polerads[anz++] = v4fs[i].w;
         }
       }
       // The arrays are trimmed to anz so that xLines2Group never sees the null slots left by
       // dropped duplicates.
       if (anz < v3fs.length) {
         Vector3f[] v3fs1 = new Vector3f[anz];
         float[] polerads1 = new float[anz];
         System.arraycopy(v3fs, 0, v3fs1, 0, anz);
         System.arraycopy(polerads, 0, polerads1, 0, anz);
         v3fs = v3fs1;
         polerads = polerads1;
       }
       float polerad1 = gpsPolerad;
       // A positive -s size replaces the default radius of 0.01 that is passed on as polerad1.
       if (skelDist > 0) polerad1 = skelDist;

       retGroup = new xLines2Group(v3fs, polerads, bullets, quali, polerad1, appears);
       break;
     }
     case 1:     // poremask
     case 2:     // simplified poremask
     case 3:    // marching cubes view
     {
       // getPoreMask returns {dims, voxel size, mask, volume, name}. An explicit -dxyz below
       // overrides the voxel size read from the source.
       Object[] o = getPoreMask(true, choice, objPaath, lthres, uthres, doInvert, axyz, exyz, ixyz);
       int mx = ((int[]) o[0])[0], my = ((int[]) o[0])[1], mz = ((int[]) o[0])[2];
       double dx = ((double[]) o[1])[0], dy = ((double[]) o[1])[1], dz = ((double[]) o[1])[2];
       if (dxyz != null) {
         dx = dxyz[0];
         dy = dxyz[1];
         dz = dxyz[2];
       }
       boolean[] schwarz = (boolean[]) o[2];
       String name = (String) o[4];
       // schwarz1 keeps the unthinned mask. The distance transform in the cone branch needs the
       // full object, while schwarz is replaced by the skeleton.
       boolean[] schwarz1 = schwarz;
       if (displaySlice) {
         // The middle slice starts at mx*my*(mz/2), which holds for a mask stored with z as the
         // slowest index. With mz = 5 that is slice 2, starting at offset 2*mx*my.
         int frompixel = mx * my * (mz / 2);
         int[] slice = new int[mx * my];
         if (schwarz != null) for (int i = 0; i < mx * my; i++) if (schwarz[i + frompixel]) slice[i] = 255;
         xDisplay disp = new xDisplay("Slice " + (mz / 2));
         disp.keepRel = true;
         disp.exitOnWindow = true;
         disp.xdisp(mx, my, slice);
       }
       float[] bildf = null;
       if (doWhat == 3) {
         if (schwarz != null) {
           // Object voxels get 2 and the rest 0, so marching cubes at level 1 puts the surface
           // halfway between inside and outside voxels. The Gauss filter below smooths this step
           // when both sigma and half size are set.
           bildf = new float[schwarz.length];
           for (int i = 0; i < schwarz.length; i++) {
             if (schwarz[i]) bildf[i] = 2;
           }
         }
         if (halfsize != null && sigma != null) bildf = xGauss.gauss3D(bildf, mx, my, mz, sigma[0], sigma[1], sigma[2], halfsize[0], halfsize[1], halfsize[2]);
       }
       int makola = 0;
       for (int i = 0; i < schwarz.length; i++) {
         if (schwarz[i]) makola++;
       }
       // volume is the physical object volume of the unthinned mask: the voxel count times
       // dx*dy*dz. The volAdjust step later uses it.
       double volume = makola * dx * dy * dz;
       // The cone view always thins, using method, which defaults to 0 even without -t.
       if (thinning || doWhat == 2) { // thinning or simplified vessel view
         switch (method) {
           case 0: {
             xPalagyi palag = new xPalagyi(mx, my, mz, schwarz);
             palag.thinning();
             schwarz = palag.result;
             break;
           }
           case 1: {
             xnPalagyi palag1 = new xnPalagyi(mx, my, mz, schwarz);
             palag1.thinning();
             schwarz = palag1.result;
             break;
           }
           case 2: {
             xTilgSeq3D tilg = new xTilgSeq3D(mx, my, mz, schwarz);
             tilg.tilg();
             schwarz = tilg.result;
             break;
           }
           case 3: {
             xTilgIso3D tilg = new xTilgIso3D(mx, my, mz, schwarz);
             tilg.tilg();
             schwarz = tilg.result;
             break;
           }
           case 4: {
             xTilgPar3D tilg = new xTilgPar3D(mx, my, mz, schwarz);
             tilg.tilg();
             schwarz = tilg.result;
             break;
           }
           case 5: {
             // The Euclidean distance of each voxel is truncated to an int and sorted ascending.
             // ind lists voxel indices from the smallest distance up. Arrays.sort on objects is
             // stable, so equal distances keep their index order, and unsplitShrink3D receives
             // this order.
             xEucDistTrans eucDist = new xEucDistTrans(mx, my, mz, schwarz);
             eucDist.calcDist();
             xSort[] pixtol = new xSort[eucDist.result.length];
             for (int i = 0; i < eucDist.result.length; i++) pixtol[i] = new xSort((int) eucDist.result[i], i);
             Arrays.sort(pixtol);
             int[] ind = new int[pixtol.length];
             for (int i = 0; i < ind.length; i++) ind[i] = pixtol[i].ii;
             schwarz = xUnsplitShrink3D.unsplitShrink3D(mx, my, mz, schwarz, ind);
             break;
           }
           case 6: {
             // Same as case 5, except that the distance order is computed on the xPalagyi skeleton
             // and the skeleton is then shrunk.
             xPalagyi palag = new xPalagyi(mx, my, mz, schwarz);
             palag.thinning();
             boolean[] palagSkel = palag.result;
             xEucDistTrans eucDist = new xEucDistTrans(mx, my, mz, palagSkel);
             eucDist.calcDist();
             xSort[] pixtol = new xSort[eucDist.result.length];
             for (int i = 0; i < eucDist.result.length; i++) pixtol[i] = new xSort((int) eucDist.result[i], i);
             Arrays.sort(pixtol);
             int[] ind = new int[pixtol.length];
             for (int i = 0; i < ind.length; i++) ind[i] = pixtol[i].ii;
             schwarz = xUnsplitShrink3D.unsplitShrink3D(mx, my, mz, palagSkel, ind);
             break;
           }
           case 7: {
             // Same as case 6, but the skeleton comes from xnPalagyi.
             xnPalagyi palag1 = new xnPalagyi(mx, my, mz, schwarz);
             palag1.thinning();
             boolean[] palagSkel = palag1.result;
             xEucDistTrans eucDist = new xEucDistTrans(mx, my, mz, palagSkel);
             eucDist.calcDist();
             xSort[] pixtol = new xSort[eucDist.result.length];
             for (int i = 0; i < eucDist.result.length; i++) pixtol[i] = new xSort((int) eucDist.result[i], i);
             Arrays.sort(pixtol);
             int[] ind = new int[pixtol.length];
             for (int i = 0; i < ind.length; i++) ind[i] = pixtol[i].ii;
             schwarz = xUnsplitShrink3D.unsplitShrink3D(mx, my, mz, palagSkel, ind);
             break;
           }
         }
       }
       if (doWhat == 1) {
         int[][][] malve = xArtzy3D.artzy3D(mx, my, mz, schwarz);
         retGroup = new xArtzy2Group(malve, new double[]{dx, dy, dz}, displayAxis, appears);
       } else if (doWhat == 2) {
         // The distance transform runs on the unthinned mask with the real voxel spacing. Each
         // skeleton voxel then takes its distance as cone radius, unless a fixed -s radius applies
         // without -ss.
         xEucDistTransDxyz eucDist = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, schwarz1);
         eucDist.calcDist(anzThreads);

         float[] polerad = new float[schwarz1.length];
         if (skelDist > 0 && !doSpice) {
           for (int i = 0; i < eucDist.result.length; i++) if (schwarz[i]) polerad[i] = skelDist;
         } else {
           for (int i = 0; i < eucDist.result.length; i++) if (schwarz[i]) polerad[i] = (float) eucDist.result[i];
         }
         xSkeletonMask2ConeStruc spitzit = new xSkeletonMask2ConeStruc(mx, my, mz, dx, dy, dz, polerad);
         xConeStruc[] cones = spitzit.getAllConeStruc();
         if (volAdjust) {
           double v0 = 0;
           // Sums pi*rr^2*dx*dy*dz over all cones. The square root of volume/v0 scales every
           // radius so that this sum equals the mask volume. For example, volume 200 and v0 50
           // give a factor of 4, and every radius doubles.
           for (int i = 0; i < cones.length; i++) v0 += (Math.PI * Math.pow(cones[i].rr, 2) * dx * dy * dz);
           double skalfaktor = volume / v0;

           for (int i = 0; i < cones.length; i++) {
             if (cones[i] != null) {
               cones[i].rr *= Math.sqrt(skalfaktor);
             }
           }
           System.out.println("pore volume enlarged by the factor " + skalfaktor);
         }
         if (doSpice) {
           System.out.println("LTspice network construction");
           // Cones at the lowest z become the bottom terminals and cones at the highest z the top
           // terminals. Their ids, not their array positions, are passed to spiceNetwork.
           float minz = cones[0].pos.z;
           float maxz = cones[0].pos.z;
           for (int i = 0; i < cones.length; i++) {
             if (cones[i].pos.z < minz) minz = cones[i].pos.z;
             if (cones[i].pos.z > maxz) maxz = cones[i].pos.z;
           }
           int[] lows = new int[cones.length];
           int anzlo = 0;
           for (int i = 0; i < cones.length; i++) if (cones[i].pos.z == minz) lows[anzlo++] = cones[i].id;
           int[] snunten = new int[anzlo];
           System.arraycopy(lows, 0, snunten, 0, anzlo);
           int[] ups = new int[cones.length];
           int anzup = 0;
           for (int i = 0; i < cones.length; i++) if (cones[i].pos.z == maxz) ups[anzup++] = cones[i].id;
           int[] soben = new int[anzup];
           System.arraycopy(ups, 0, soben, 0, anzup);
           // These four constants go unchanged into xConeStruc.spiceNetwork. doSkip selects its
           // simplified form.
           double[] paras = {0.2, 1e-3, 1000.0, 9.81};
           boolean simple = doSkip;

           System.out.println("# nodes: " + cones.length);
           System.out.println("# bottom nodes: " + snunten.length);
           System.out.println("# top nodes: " + soben.length);
           System.out.println("cc: " + paras);
           System.out.println("simplify: " + simple);
           String[] ltspice = xConeStruc.spiceNetwork(cones, paras, snunten, soben, simple);
           System.out.println();
           System.out.println("Spice network:");
           System.out.println("--------------");
           for (int i = 0; i < ltspice.length; i++) System.out.println(ltspice[i]);
         }
         if (doSkip) {
           System.out.println("original number of nodes: " + cones.length);
           int skip;
           // With both tolerances positive the tolerance-based simplify runs; if either is 0 or
           // less, simplifyFull runs instead. The returned count is the number of removed nodes.
           if (skipdist > 0.0 && rrdist > 0.0) skip = xConeStruc.simplify(cones, skipdist, rrdist);
           else skip = xConeStruc.simplifyFull(cones);
           System.out.println("number of skipped nodes: " + skip);
         }
         retGroup = new xCones2Group(cones, bullets, quali, displayAxis, appears);
       } else if (doWhat == 3) {
         long time = -System.currentTimeMillis();
         System.out.println("Marching cubes...");
         // The iso level 1 sits between the 0 and 2 written into bildf. The result holds vertices,
         // normals and triangle index triples in that order.
         Object[] tria = xMarching.marchingCubes(mx, my, mz, dx, dy, dz, bildf, 1, doCheck);
         System.out.println("...done");
         System.out.println("total processing time: " + xTimer.calcDHMS(time + System.currentTimeMillis()));
         System.out.println();
         // Drops the float volume before the surface statistics and scene build, so the collector
         // can reclaim it.
         bildf = null;
         System.gc();
         float[][] v = (float[][]) tria[0], n = (float[][]) tria[1];
         int[][] t = (int[][]) tria[2];
         xMarching.printTria(v, n, t, false);
         //  Oberflaeche, Volumen bestimmen
         double volgues = mx * my * mz * dx * dy * dz;
         double volsolid = xMarching.surfaceArea(v, t);
         double volcube = 0;
         // volcube counts mask voxels without scaling by dx*dy*dz.
         for (int i = 0; i < schwarz.length; i++) if (schwarz[i]) volcube += 1;
         System.out.println("sample volume: " + volgues);
         System.out.println("object volume: " + volcube + ", surface area: " + volsolid);
         // Radii of spheres with the same volume and the same area. A count of 33.51 gives radcub
         // = 2, and an area of 50.27 gives radsol = 2, so the printed difference is 0%.
         double radcub = Math.pow(volcube * 3. / 4. / Math.PI, 1. / 3.);
         double radsol = Math.pow(volsolid / 4. / Math.PI, 1. / 2.);
         System.out.println("sphere radius from volume: " + radcub + ", from area: " + radsol);
         System.out.println("sphere radius from surface larger than radius from volume [%]: " + 100. * (radsol - radcub) / radcub);

         retGroup = new xTriangles2Group(v, n, t, displayAxis, appears, minxyz, maxxyz);
       }
       break;
     }
     case 4: {
       // Converts the nodeBranch field into cones. This and case 5 rely on nodeBranch or
       // coneStrucs being set before init runs.
       xConeStruc[] cone = xNodeBranch.nodeBranch2coneStruc(nodeBranch);
       retGroup = new xCones2Group(cone, bullets, quali, displayAxis, appears);
       break;
     }
     case 5: {
       retGroup = new xCones2Group(coneStrucs, bullets, quali, displayAxis, appears);
     }
   }
   return retGroup;
 }

 public void init() {
   // The Appearance must be built before implementedActions, because every group constructor there
   // receives appears.
   xAppearance xappear = new xAppearance();
   xappear.idx = appearType;
   if (appearColor != null) xappear.objColor = new Color3f((float) appearColor[0], (float) appearColor[1], (float) appearColor[2]);
   appears = xappear.newAppearance();
   xGroups groups = implementedActions();
   setGroups(groups.getGroups());
   setDimMax(groups.getDimMax());
   setBGcolor(bgColor);
   setDirLights(lightsAmb, lightsDir);
   setPerspective(false);

   // The transform file is registered before initialize. A transform given with -pr is then read
   // and written back to the -pw file.
   setTransformFile(transformFilnam);
   initialize();
   if (vsize != null) setSize(vsize[0], vsize[1]);
   if (readTransformFil != null) {
     readTransform(readTransformFil);
     writeTransform(transformFilnam);
   }
 }

 /**
  * Reads the track file, merges its logs and prints the point count before and after filtering.
  * The three filters run in the order xG7T3D.ausmisten, xG7T3D.verduennen, xG7T3D.geraden, each
  * only when its flag is set.
  */
 public Vector4f[] getPoints() { // --- Punkte holen + verarbeiten
   xG7T3D g7t = new xG7T3D(gpsPaath + "/" + gpsFilnam);
   g7t.gps = xG7T3D.combineTrackLogs(g7t.gps);
   int anz = 0;
   // Only gps[0] is counted, so the printed totals cover the first entry after combineTrackLogs.
   for (int j = 0; j < g7t.gps[0].length; j++) {
     anz += g7t.gps[0][j].length;
   }
   System.out.println(anz + " Punkte original");

   if (gpsSkipWrong) xG7T3D.ausmisten(g7t.gps, gpsMistDist, gpsAnzcheck, false);
   if (gpsSkipIrrel) xG7T3D.verduennen(g7t.gps, gpsDuennen);
   if (doSkip) xG7T3D.geraden(g7t.gps, skipdist, gpsCross, gpsRegr);
   anz = 0;
   for (int j = 0; j < g7t.gps[0].length; j++) {
     anz += g7t.gps[0][j].length;
   }
   System.out.println(anz + " Punkte neu");
   g7t.normalize(100.0, 100.0, -1L);
   Vector4f[] punkte = g7t.getPntsMillisAll();
   return punkte;
 }

 /**
  * Loads a boolean voxel mask from one of three sources: the choice-th .txt file in a directory, a
  * single .txt file, or an image stack thresholded to lthres..uthres inclusive. It returns
  * {int[]{mx,my,mz}, double[]{dx,dy,dz}, mask, Double volume, maskName}; maskName is null for an
  * image stack.
  */
 public static Object[] getPoreMask(boolean verbose, int choice, String name, int lthres, int uthres, boolean doInvert, int[] axyz, int[] exyz, int[] ixyz) {
   int mx, my, mz;
   double dx = 1, dy = 1, dz = 1;
   boolean[] schwarz = null;
   // Local filter that accepts any file name ending in the given suffix.
   final class ftxt implements FilenameFilter {
     String ext;

     public ftxt(String ext) {
       this.ext = ext;
     }

     public boolean accept(File dir, String name) {
       if (name.endsWith(ext)) return true;
       else return false;
     }
   }
   String maskName = null;
   Object[] o = null;
   File datei = new File(name);
   if (choice >= 0 && datei.isDirectory()) {
     String[] sortlist = datei.list(new ftxt(".txt"));
     // An index past the end is clamped to the last .txt file: with 3 files, choice 7 reads index
     // 2. The directory name is concatenated directly with the file name, so it needs a trailing
     // separator.
     if (choice >= sortlist.length) choice = sortlist.length - 1;
     if (verbose) System.out.println("mask from text file: " + name + sortlist[choice]);
     maskName = name + sortlist[choice];
     o = xTextFileReader.readMask(name + sortlist[choice]);
     schwarz = (boolean[]) o[3];
   } else if (datei.isFile() && name.endsWith(".txt")) {
     if (verbose) System.out.println("mask from text file: " + name);
     maskName = name;
     o = xTextFileReader.readMask(name);
     schwarz = (boolean[]) o[3];
   } else {
     if (verbose) System.out.println("mask from stack of images: " + name);
     // The whole stack is read only when all three range arrays are null; otherwise the given
     // start, end and step select a sub-volume.
     if (axyz == null && exyz == null && ixyz == null) o = xImageVolIO.readVol(name);
     else o = xImageVolIO.readVol(name, axyz, exyz, ixyz);
     int[] vol = (int[]) o[3];
     // The voxel size comes from slots 4 to 6 when the reader supplies all three; otherwise it
     // stays 1 on every axis.
     if (o.length >= 7 && o[4] != null && o[5] != null && o[6] != null) {
       dx = (double) ((Double) o[4]);
       dy = (double) ((Double) o[5]);
       dz = (double) ((Double) o[6]);
     }
     schwarz = new boolean[vol.length];
     // Both bounds are inclusive. With the defaults 1 and 255, every voxel of value 1 to 255 is
     // set.
     for (int i = 0; i < vol.length; i++)
       if (lthres <= vol[i] && vol[i] <= uthres) schwarz[i] = true;
     vol = null;
   }
   mx = (Integer) o[0];
   my = (Integer) o[1];
   mz = (Integer) o[2];

   if (verbose) {
     System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz);
     System.out.println("dx: " + dx + ", dy: " + dy + ", dz: " + dz);
   }
   // Inversion runs before the count, so the returned volume always describes the mask as
   // returned.
   if (doInvert && schwarz != null) for (int i = 0; i < schwarz.length; i++) schwarz[i] = !schwarz[i];
   int makola = 0;
   for (int i = 0; i < schwarz.length; i++) {
     if (schwarz[i]) makola++;
   }
   o = new Object[]{new int[]{mx, my, mz}, new double[]{dx, dy, dz}, schwarz, new Double(makola * dx * dy * dz), maskName};

   return o;
 }

 /**
  * Pairs a truncated distance dd with a voxel index ii. compareTo orders by dd alone, so the sort
  * in the thinning cases ranks voxels by distance and leaves ties to the stable sort.
  */
 private static class xSort implements Comparable {
   private int dd, ii;

   public xSort(int dd, int ii) {
     this.dd = dd;
     this.ii = ii;
   }

   public String toString() {
     return "" + dd + ",\t" + ii;
   }

   public int compareTo(Object xObj) {
     xSort ano = (xSort) xObj;
     if (dd > ano.dd) return 1;
     else if (dd < ano.dd) return -1;
     else return 0;
   }
 }

}
