/*
 * Measures where particles in a 2D image or a 3D volume lie, which way they point and how large
 * they are, using their moments of inertia. main reads the options and loads a label image, a
 * volume or stored property files, then calls printParticleMainAxis2D or printParticleMainAxis3D.
 * Those two methods split the input into per-particle index buffers and call eigen, which builds
 * on inertiaTensor, for the centroid, inertia tensor, principal moments, axis matrix and
 * equivalent ellipse or cuboid size; they then filter by the -c conditions and print each accepted
 * particle. The same methods either read these values from an xProps object or record them into
 * it, and main writes recorded ones out. main then paints accepted particles into a colourised
 * label image, turns each first principal axis into spherical angles for a point plot with
 * statistics and, with -v, prints averages over the particles.
 */
package xjava.particle;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.matrix.xEigenvalues;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xStatistics;

/**
 * All members are static and nothing is kept between calls except the public ps field; the helper
 * methods take plain arrays, so they can be used without going through main.
 */
public class xParticleMainAxis{
   public static PrintStream ps = System.out;

   /**
    * Runs one whole analysis for the options in cmdArgs. The 2D branch loops over every image
    * file, or over every property file when no -i is given, and writes one property file and one
    * labelled image per input. The 3D branch handles a single volume folder or property file.
    * results ends up holding the per-particle arrays of the last 2D image or of the volume, and
    * only those feed the angle plot and the mean values at the end.
    */
   public static void main(String[] cmdArgs){
      String inPath = null;
      String outPath = null;
      String preamble = "x";
      String inPropPath = null;
      String outPropPath = null;
      String propName = "xParticleMainAxis";
      int numDigits = 0;
      boolean volumetric = false;
      // -1 means the value of the first pixel (index 0) is used as background; it is replaced once
      // an image or volume has been read.
      int background = -1;
      // Negative entries mark a spacing not given on the command line; they are later filled from
      // the volume, the stored properties, or set to 1.
      double[] pixelSize = new double[]{-1.0D, -1.0D, -1.0D};
      double weight = 1.0D;
      String format = "16.2f";
      String unit = "kg*m^2";
      // Each letter selects one part of the printed particle line, in the order given; unknown
      // letters add nothing (see the switch in printParticleMainAxis2D).
      String outTypes = "npra";
      String objType = "cub";
      boolean labelImages = true;
      // Stays null unless -c is given, and with null every particle is accepted.
      int[] minCond = null;
      // When positive, the angle statistics and plot use this many random directions instead of
      // the particle axes.
      int numDirs = 0;
      boolean display = false;
      boolean displayAngle = false;
      String plotPath = null;
      int[] plotSize = new int[]{1024, 1024};
      int plotPointSize = 5;
      boolean verbose = false;
      // Point size handed to the plot routine; it is only assigned inside the angle section.
      int plotSelection;
      if(cmdArgs.length == 0){
         cmdArgs = new String[]{"-u"};
      }

      // The returned array holds one entry per registered option, in the order of these put calls,
      // and null when the option was absent. The reads below step through it with argIndex in
      // exactly this order, so an option inserted here needs its read inserted at the same
      // position. The trailing counts 2 and 4 let -d, -w and -c take several values, which arrive
      // as arrays.
      Object[] args = xArgs.getArgs(cmdArgs, "xjava.particle.xParticleMainAxis", "Calculate main axis of particles in an image or image volume.", 
         (new xArgs()).put("-i  <inputPath>", 's', "Input path for image(s).  (Default: " + inPath + ")").put("-o  <inputPath>", 's', "Output path for image(s).  (Default: " + outPath + ")").put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')").put("-h  <inPropPath>", 's', "Input path for reading property file(s).  (Default: " + inPropPath + ")").put("-k  <outPropPath>", 's', "Output path for writing property file(s).  (Default: " + outPropPath + ")").put("-g  <propname>", 's', "Name of property file(s).  (Default: '" + propName + "')").put("-n", 'i', "Maximal number of digits for property names (in case it needs to be larger than the range of the available particle numbers). Valid for reading and writing properties.  (Default: " + numDigits + ")").put("-z", 'b', "Volumetric 3D labeling?  (Default: '" + volumetric + "')").put("-b  <backgroundVal>", 'i', "Background value for image (if -1: take image value at (0, 0)).  (Default: " + background + ")").put("-d  <dx dy>", 'd', "Pixel size.  (Default: " + pixelSize[0] + ", " + pixelSize[1] + ", " + pixelSize[2] + ")", 2).put("-m  <weight>", 'd', "Weight per pixel.  (Default: " + weight + ")").put("-f  <format>", 's', "Output format for moments.  (Default: " + format + ")").put("-e  <unit>", 's', "Unit for moments.  (Default: " + unit + ")").put("-t  <npactrmev>", 's', "Output types ('n': object id,     'p': number of pixels / voxels, 'a': area / volume, 'c': centre of gravity, 't': inertia matrix, 'r': inertia moments, 'm': main axis system, 'e': ellipsoid abc, 'v': label value).  (Default: " + outTypes + ")").put("-y  <objectType>", 's', "Object types ('cub': rectangle / cuboid, 'ell': ellipse / ellipsoid).  (Default: " + objType + ")").put("-l", 'b', "Label images (or assume that they are already labeled)?  (Default: " + labelImages + ")").put("-c  <minsiz minell1 minell2 minell12>", 'i', "Conditions for the acceptance of a particle: 1. Minimal number of voxels, 2. Minimal size of the largest edge of the cuboid analog, 3. Minimal size of the smallest edge of the cuboid analog, 4. Minimal ratio of the size of the largest relative to the smallest edge of the cuboid analog.  (Default: " + minCond + ")", 4).put("-r", 'i', "Number of directions if random directions are requested?  (Default: " + numDirs + ")").put("-j", 'b', "Display images?  (Default: " + display + ")").put("-jj", 'b', "Display angle plot?  (Default: " + displayAngle + ")")
         .put("-q  <plotFilepath>", 's', "Plot angle plot to file instead of displaying it.  (Default: " + plotPath + ")").put("-w  <widx [widy]>", 'i', "Plot size in x and y.  (Default: " + plotSize[0] + ", " + plotSize[1] + ")", 2).put("-s  <size>", 'i', "Size of plotted points.  (Default: " + plotPointSize + ")").put("-v", 'b', "Verbose?  (Default: " + verbose + ")"));
      int argIndex = 0;
      // Backslashes become slashes so that later code can split paths on '/' alone.
      if(args[argIndex++] != null) inPath = ((String)args[argIndex-1]).replace('\\', '/');
      if(args[argIndex++] != null) outPath = ((String)args[argIndex-1]).replace('\\', '/');
      if(args[argIndex++] != null) preamble = (String)args[argIndex-1];
      // Property paths get a trailing slash so a file name can be appended directly.
      if(args[argIndex++] != null) inPropPath = ((String)args[argIndex-1]).replace('\\', '/').trim();
      if(inPropPath != null && !inPropPath.endsWith("/")) inPropPath = inPropPath + "/";
      if(args[argIndex++] != null) outPropPath = ((String)args[argIndex-1]).replace('\\', '/').trim();
      if(outPropPath != null && !outPropPath.endsWith("/")) outPropPath = outPropPath + "/";

      if(args[argIndex++] != null) propName = (String)args[argIndex-1];
      if(args[argIndex++] != null) numDigits = ((Integer)args[argIndex-1]).intValue();
      // Flag options carry no value; their presence flips the default, here switching to 3D mode.
      if(args[argIndex++] != null) volumetric = !volumetric;
      if(args[argIndex++] != null) background = ((Integer)args[argIndex-1]).intValue();
      // A two-value -d replaces the whole array, so pixelZ stays -1 until the volume or its
      // properties supply it.
      if(args[argIndex++] != null) pixelSize = (double[])args[argIndex-1];
      double pixelX = pixelSize[0];
      double pixelY = pixelSize[1];
      double pixelZ = -1.0D;
      if(pixelSize.length > 2) pixelZ = pixelSize[2];
      if(args[argIndex++] != null) weight = ((Double)args[argIndex-1]).doubleValue();
      if(args[argIndex++] != null) format = (String)args[argIndex-1];
      if(args[argIndex++] != null) unit = (String)args[argIndex-1];
      if(args[argIndex++] != null) outTypes = (String)args[argIndex-1];
      if(args[argIndex++] != null) objType = (String)args[argIndex-1];
      // -l flips labelImages to false, so the input values are used as labels as they are, without
      // the labelling step.
      if(args[argIndex++] != null) labelImages = !labelImages;
      if(args[argIndex++] != null) minCond = (int[])args[argIndex-1];
      if(args[argIndex++] != null) numDirs = ((Integer)args[argIndex-1]).intValue();
      if(args[argIndex++] != null) display = !display;
      if(args[argIndex++] != null) displayAngle = !displayAngle;
      // Showing images also shows the angle plot.
      if(display) displayAngle = true;
      if(args[argIndex++] != null) plotPath = ((String)args[argIndex-1]).replace('\\', '/');
      // A single -w value gives a square plot, e.g. -w 800 yields 800 x 800; more than two values
      // are kept as given.
      if(args[argIndex++] != null) {
         int[] plotSizes = (int[])args[argIndex-1];
         if(plotSizes.length >= 2) plotSize = plotSizes;
         else if(plotSizes.length >= 1) plotSize = new int[]{plotSizes[0], plotSizes[0]};
      }
      if(args[argIndex++] != null) plotPointSize = ((Integer)args[argIndex-1]).intValue();
      if(args[argIndex++] != null) verbose = !verbose;

      // The rebuilt command line is printed in verbose mode and passed to writePropFile with every
      // property file written.
      String cmdLine = "java xjava.particle.xParticleMainAxis";
      for(int i = 0; i < cmdArgs.length; i++){
         cmdLine = cmdLine + " " + cmdArgs[i];
      }
      if(verbose) System.out.println("Call: " + cmdLine);

      int mx;
      int my;
      int mz;
      int numBits;
      int numBands;
      Object[] results = null;
      // In 2D mode inPath names a folder of images and inPropPath a folder of property files, and
      // each image is processed on its own.
      if(!volumetric){
         if(verbose) System.out.println("list image files");
         // numImages stays -1 when neither -i nor -h is given, so the loop below does not run at
         // all.
         int numImages = -1;
         String[] imageFiles = null;
         if(inPath != null){
            imageFiles = xList.listFiles(inPath, new xImageFileFilter());
            numImages = imageFiles.length;
         }

         String[] textFiles = null;
         if(inPropPath != null){
            textFiles = xList.listFiles(inPropPath, new xTextFileFilter(propName));
            // Without -i the number of property files decides how many passes the loop makes.
            if(numImages < 0) numImages = textFiles.length;
         }

         if(verbose) System.out.println("loop for all image names");
         for(int imgIdx = 0; imgIdx < numImages; imgIdx++){
            xProps[] propss = null;
            String propFile = null;
            // With fewer property files than images the last one is reused, e.g. three images and
            // one property file all read textFiles[0].
            if(textFiles != null) propFile = textFiles[imgIdx < textFiles.length ? imgIdx : textFiles.length-1];
            // Properties read here replace the pixel data as the source of all measurements inside
            // printParticleMainAxis2D.
            if(propFile != null && (new File(propFile)).exists() && (new File(propFile)).isFile()){
               xProps[] readProps = new xProps[1];
               readProps[0] = new xProps(propFile);
               propss = readProps;
            }

            String propOutFile = null;
            if(propName == null) propName = "";
            // Properties are written only when none were read and -k names an existing folder;
            // propss then holds one empty slot that printParticleMainAxis2D fills.
            if(propss == null && outPropPath != null && (new File(outPropPath)).exists() && (new File(outPropPath)).isDirectory()){
               String baseName = null;
               // The output name follows the image file: /data/a.png gives outPropPath + propName
               // + "_a.txt"; without images it falls back to a running number, or to a single file
               // when there is only one pass.
               if(imageFiles != null && imageFiles.length > imgIdx && imageFiles[imgIdx] != null){
                  baseName = imageFiles[imgIdx].replace('\\', '/');
                  if(baseName.indexOf(".") > 0) baseName = baseName.substring(0, baseName.lastIndexOf("."));
                  if(baseName.indexOf("/") > 0) baseName = baseName.substring(baseName.lastIndexOf("/") + 1);
               }
               if(baseName != null)
                  propOutFile = outPropPath + propName + "_" + baseName + ".txt";
               else if(numImages > 1)
                  propOutFile = outPropPath + propName + imgIdx + ".txt";
               else
                  propOutFile = outPropPath + propName + ".txt";
               propss = new xProps[1];
            }
            else{
               // Nulling outPropPath disables writing for this and every later pass of the loop,
               // because the condition above also needs it to be non-null.
               outPropPath = null;
            }

            String imageName = null;
            if(imageFiles != null) imageName = imageFiles[imgIdx].replace('\\', '/');

            // Reset for each pass so that a pass based on properties alone does not inherit the
            // size of the previous image.
            mx = 0;
            my = 0;
            numBits = 0;
            numBands = 0;

            int[] labelsImage = null;
            if(inPath != null){
               // volInfo[0] holds the pixel values, volInfo[1] the width and height, and
               // volInfo[2] the bits per sample and the number of bands.
               int[][] volInfo = xImageVolIO.readIma(imageName);
               labelsImage = volInfo[0];
               mx = volInfo[1][0];
               my = volInfo[1][1];
               numBits = volInfo[2][0];
               numBands = volInfo[2][1];
               // Spacings given with -d take priority; otherwise 1 is used, and that value then
               // stays for all later images.
               if(pixelX < 0.0D) pixelX = 1.0D;
               if(pixelY < 0.0D) pixelY = 1.0D;
            }
            else if(propss != null && propss.length > 0 && propss[0] != null){
               xProps props = propss[0];
               int intProp = props.getIntProp("ndim");
               if(intProp != 2) System.out.println("******** error xParticleMainAxis: " + intProp + " D instead of 2D properties!");
               int[] intArr1Prop = props.getIntArr1Prop("mxy");
               mx = intArr1Prop[0];
               my = intArr1Prop[1];
               double[] douArr1Prop = props.getDouArr1Prop("dxy");
               pixelX = douArr1Prop[0];
               pixelY = douArr1Prop[1];
            }

            int[] imageSize = new int[]{mx, my};
            if(verbose && imageName != null){
               System.out.println("File: " + imageName);
               System.out.println("numBits: " + numBits + ", numBands: " + numBands);
            }
            if(verbose) System.out.println("mx: " + mx + ", my: " + my + ", dx: " + pixelX + ", dy: " + pixelY);

            // Three bands are shown as an RGB image, any other band count as a grey image.
            if(display && labelsImage != null)
               if(numBands == 3) xDisplay.DispRgbIma(mx, my, labelsImage, "original image " + imageName, false);
               else xDisplay.DispIma(mx, my, labelsImage, "original image " + imageName, false, 2);

            if(verbose) System.out.println("calculate main axis of all particles");
            // The first image's top-left value becomes the background and is kept for all later
            // images, because background is no longer -1 after this.
            if(background == -1 && labelsImage != null) background = labelsImage[0];

            // Returns one Object[] per accepted particle: centroid, inertia tensor, principal
            // moments, axis matrix, size and, when measured from pixels, the linear pixel indices
            // of the particle.
            results = printParticleMainAxis2D(labelsImage, imageSize, new double[]{pixelX, pixelY}, outTypes, labelImages, background, weight, objType, minCond, propss, numDigits);

            // propss[0] is filled in by the call above, so writing has to come after it.
            if(outPropPath != null){
               if(verbose) System.out.println("write properties to " + propOutFile);
               propss[0].writePropFile(propOutFile, cmdLine);
            }

            int[] labeled = null;
            // An image with no accepted particles gives no labeled image.
            if(results.length > 0 && ((Object[])results[0])[5] != null){
               if(verbose) System.out.println("construct labeled image");
               // In this image 0 stands for background and for rejected particles.
               labeled = new int[mx*my];
            }
            for(int particle = 0; particle < results.length; particle++){
               double[] cgrav = (double[])((Object[])results[particle])[0];
               double[][] inmat = (double[][])((Object[])results[particle])[1];
               double[] inmom = (double[])((Object[])results[particle])[2];
               double[][] maxis = (double[][])((Object[])results[particle])[3];
               double[] size = (double[])((Object[])results[particle])[4];
               int[] labels = (int[])((Object[])results[particle])[5];
               // Accepted particle i (counted from 0) is painted with value i+1, matching the
               // number printed for it plus one; results built from properties carry no indices
               // and paint nothing.
               if(labels != null) for(int k = 0; k < labels.length; k++) labeled[labels[k]] = particle + 1;
            }
            if(labeled != null){
               if(verbose) System.out.println("colorize 2D label image...");
               // results.length+1 counts the particle values together with the background value 0.
               labeled = xRandomRGB.colorizeLabels(labeled, results.length+1, 0L, verbose, 0.0D, 0.0D);
            }
            if(outPath != null && labeled != null){
               if(verbose) System.out.println("write labeled 2D image...");
               // The output file is outPath + "/" + preamble + input file name, e.g. the default
               // preamble x with a.png gives xa.png.
               if(imageName.indexOf('/') >= 0) imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
               String outImage = outPath + "/" + preamble + imageName;
               // mkdir creates only the last folder level of outPath.
               if(!(new File(outPath)).isDirectory()) (new File(outPath)).mkdir();
               if(verbose) System.out.println("write image to " + outImage);
               xImageVolIO.writeRgbIma(outImage, labeled, mx, my);
            }
            if(display && labeled != null) xDisplay.DispRgbIma(mx, my, labeled, "new image", true);
         }
      }
      else{
         // In 3D mode inPath names one volume and inPropPath either a property file or a folder
         // that holds propName.txt.
         xProps[] propss = null;
         if(inPropPath != null && (new File(inPropPath)).exists()){
            if(!(new File(inPropPath)).isFile()){
               // A folder is resolved to propName.txt inside it; if that file is missing, a
               // message is printed and no properties are read.
               if((new File(inPropPath)).isDirectory() && propName != null && (new File(inPropPath + propName + ".txt")).exists()) inPropPath = inPropPath + propName + ".txt";
               else{
                  System.out.println("******** error xParticleMainAxis: file " + inPropPath + " or " + inPropPath + propName + ".txt" + " does not exist as input properties file!");
                  inPropPath = null;
               }
            }

            if(inPropPath != null){
               xProps[] readProps = new xProps[1];
               readProps[0] = new xProps(inPropPath);
               propss = readProps;
            }
         }
         // Inside an existing folder outPropPath becomes the full file name propName.txt;
         // otherwise the given path is used as the file to write.
         if(propss == null && outPropPath != null){
            if((new File(outPropPath)).exists() && (new File(outPropPath)).isDirectory() && propName != null) outPropPath = outPropPath + propName + ".txt";
            xProps[] newProps = new xProps[1];
            propss = newProps;
         }
         else{
            // With properties read, or without -k, nothing is written.
            outPropPath = null;
         }

         mx = 0;
         my = 0;
         mz = 0;
         numBits = 0;
         numBands = 0;

         int[] labelsVol = null;
         if(inPath != null){
            if(verbose) System.out.println("read volume " + inPath);
            // volData holds the sizes in 0 to 2 and the voxel values in 3; arrays of ten or more
            // entries also carry the voxel spacing in 4 to 6 and bits and bands in 10 and 11,
            // while shorter ones carry bits and bands in 7 and 8.
            Object[] volData = xImageVolIO.readVol(inPath, 'i', false);
            mx = ((Integer)volData[0]).intValue();
            my = ((Integer)volData[1]).intValue();
            mz = ((Integer)volData[2]).intValue();
            labelsVol = (int[])volData[3];
            // Each else belongs to the inner if: an unset spacing is read from the volume when the
            // longer layout is present and set to 1 otherwise.
            if(pixelX < 0.0D) if(volData.length >= 10) pixelX = ((Double)volData[4]).doubleValue();
            else pixelX = 1.0D;
            if(pixelY < 0.0D) if(volData.length >= 10) pixelY = ((Double)volData[5]).doubleValue();
            else pixelY = 1.0D;
            if(pixelZ < 0.0D) if(volData.length >= 10) pixelZ = ((Double)volData[6]).doubleValue();
            else pixelZ = 1.0D;
            if(volData.length >= 10){
               numBits = ((Integer)volData[10]).intValue();
               numBands = ((Integer)volData[11]).intValue();
            }
            else{
               numBits = ((Integer)volData[7]).intValue();
               numBands = ((Integer)volData[8]).intValue();
            }
         }
         else if(propss != null && propss.length > 0 && propss[0] != null){
            xProps props = propss[0];
            int intProp = props.getIntProp("ndim");
            if(intProp != 3) System.out.println("******** error xParticleMainAxis: " + intProp + " D instead of 3D properties!");
            int[] intArr1Prop = props.getIntArr1Prop("mxyz");
            mx = intArr1Prop[0];
            my = intArr1Prop[1];
            mz = intArr1Prop[2];
            double[] douArr1Prop = props.getDouArr1Prop("dxyz");
            pixelX = douArr1Prop[0];
            pixelY = douArr1Prop[1];
            pixelZ = douArr1Prop[2];
         }

         int[] volSize = new int[]{mx, my, mz};
         if(verbose && labelsVol != null){
            System.out.println("Folder: " + inPath);
            System.out.println("numBits: " + numBits + ", numBands: " + numBands);
         }
         if(verbose) System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz + ", dx: " + pixelX + ", dy: " + pixelY + ", dz: " + pixelZ);

         if(display && labelsVol != null)
            if(numBands == 3) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labelsVol, "original volume", false);
            else xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, labelsVol, "original volume", false, 2);

         if(verbose) System.out.println("calculate main axis of all particles");
         if(background == -1 && labelsVol != null) background = labelsVol[0];

         // Same result layout as in 2D, with three-component vectors and 3x3 matrices.
         results = printParticleMainAxis3D(labelsVol, volSize, new double[]{pixelX, pixelY, pixelZ}, outTypes, labelImages, background, weight, objType, minCond, propss, numDigits);

         if(outPropPath != null){
            if(verbose) System.out.println("write properties to " + outPropPath);
            propss[0].writePropFile(outPropPath, cmdLine);
         }

         int[] labeled = null;
         // Checking only the first result is enough, since the results either all carry voxel
         // indices (measured) or none do (read from properties).
         if(results.length > 0 && ((Object[])results[0])[5] != null){
            if(verbose) System.out.println("construct labeled volume");
            labeled = new int[mx*my*mz];
         }
         for(int particle = 0; particle < results.length; particle++){
            double[] cgrav = (double[])((Object[])results[particle])[0];
            double[][] inmat = (double[][])((Object[])results[particle])[1];
            double[] inmom = (double[])((Object[])results[particle])[2];
            double[][] maxis = (double[][])((Object[])results[particle])[3];
            double[] size = (double[])((Object[])results[particle])[4];
            int[] labels = (int[])((Object[])results[particle])[5];
            if(labels != null) for(int k = 0; k < labels.length; k++) labeled[labels[k]] = particle + 1;
         }
         if(labeled != null){
            if(verbose) System.out.println("colorize 3D label volume...");
            labeled = xRandomRGB.colorizeLabels(labeled, results.length+1, 0L, verbose, 0.0D, 0.0D);
         }
         if(outPath != null && labeled != null){
            if(verbose) System.out.println("write image volume to " + outPath);
            if(!(new File(outPath)).isDirectory()) (new File(outPath)).mkdir();
            // writeVolRGB receives the folder and the preamble, not a single file name.
            xImageVolIO.writeVolRGB(outPath, preamble, labeled, new int[]{mx, my, mz}, null);
         }
         if(display && labeled != null) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labeled, "new volume", true);
      }

      // Angles feed the verbose statistics as well as the plot, so this block runs when any of the
      // three is requested.
      if(verbose || displayAngle || plotPath != null){
         // Each axis is stored twice, as (theta, phi) and as (-theta, -phi), so the point cloud is
         // symmetric about the origin.
         double[][] angles = new double[2*results.length][2];
         for(int particle = 0; particle < results.length; particle++){
            double[][] maxis = (double[][])((Object[])results[particle])[3];

            double[] unitVec = new double[3];
            // unitVec is the first column of the axis matrix; in 2D that column has two rows, so
            // unitVec[2] stays 0 and phi becomes 0.
            for(int k = 0; k < maxis.length; k++) unitVec[k] = new xMatrix(maxis).getrow(k).get(0);

            double theta;
            // The chain gives the same angle as atan2(uy, ux) in (-pi, pi], e.g. ux = -0.6, uy =
            // 0.8 gives atan(-1.333) + pi = 2.214.
            if(unitVec[0] > 0.0D) theta = Math.atan(unitVec[1]/unitVec[0]);
            else if((unitVec[0] == 0.0D) && (unitVec[1] >= 0.0D)) theta = 1.5707963267948966D;
            else if((unitVec[0] == 0.0D) && (unitVec[1] < 0.0D)) theta = -1.5707963267948966D;
            else if(unitVec[1] >= 0.0D) theta = Math.atan(unitVec[1]/unitVec[0]) + Math.PI;
            else     theta = Math.atan(unitVec[1]/unitVec[0]) - Math.PI;

            // phi is the elevation of the axis above the x-y plane and lies in [-pi/2, pi/2].
            double phi = Math.asin(unitVec[2]);

            // An axis has no preferred sense, so theta is shifted by pi into [-pi/2, pi/2]: 2.214
            // becomes -0.927.
            if(theta > 1.5707963267948966D) theta -= Math.PI;
            else if(theta < -1.5707963267948966D) theta += Math.PI;

            angles[particle][0] = theta;
            angles[particle][1] = phi;
            angles[results.length+particle][0] = -theta;
            angles[results.length+particle][1] = -phi;
         }

         // Random directions replace the particle axes rather than adding to them; the seed is the
         // current time, so each run draws different directions.
         if(numDirs > 0){
            angles = new double[2*numDirs][2];
            long time = (new Date()).getTime();
            Random random = new Random(time);
            for(int dir = 0; dir < numDirs; dir++){
               // Each component is drawn from [-1, 1) and the vector is scaled to unit length
               // before the same theta and phi conversion as above.
               double ux = 2.0D*random.nextDouble() - 1.0D;
               double uy = 2.0D*random.nextDouble() - 1.0D;
               double uz = 2.0D*random.nextDouble() - 1.0D;
               double length = Math.sqrt(ux*ux + uy*uy + uz*uz);
               ux /= length;
               uy /= length;
               uz /= length;

               double theta;
               if(ux > 0.0D) theta = Math.atan(uy/ux);
               else if((ux == 0.0D) && (uy >= 0.0D)) theta = 1.5707963267948966D;
               else if((ux == 0.0D) && (uy < 0.0D)) theta = -1.5707963267948966D;
               else if(uy >= 0.0D) theta = Math.atan(uy/ux) + Math.PI;
               else     theta = Math.atan(uy/ux) - Math.PI;

               double phi = Math.asin(uz);

               if(theta > 1.5707963267948966D) theta -= Math.PI;
               else if(theta < -1.5707963267948966D) theta += Math.PI;

               angles[dir][0] = theta;
               angles[dir][1] = phi;
               angles[numDirs+dir][0] = -theta;
               angles[numDirs+dir][1] = -phi;
            }
         }

         // Both plot axes span -pi/2 to pi/2, the ranges that the folded theta and phi can take.
         double[][] bounds = {{-1.5707963267948966D, 1.5707963267948966D}, {-1.5707963267948966D, 1.5707963267948966D}};

         double[][] ranges = new double[angles.length][2];
         for(int k = 0; k < ranges.length; k++){
            ranges[k][0] = 1.0D;
            // The second entry is 1/cos(phi): 1 at phi = 0, 2 at phi = pi/3, and it grows without
            // bound toward phi = ±pi/2.
            ranges[k][1] = 1.0D/Math.cos(angles[k][1]);
         }

         plotSelection = 0;
         // A point size of 0 only computes the statistics; a plot file is written instead of a display.
         if(displayAngle || plotPath != null) plotSelection = plotPointSize;

         // The rows of the returned array are read below by fixed position, so a change in the
         // layout returned by plotPoints2D has to be mirrored there.
         double[][] plotted = xStatistics.plotPoints2D(angles, ranges, bounds, inPath, plotPath, plotSize[0], plotSize[1], plotSelection);

         double meanX = plotted[0][0];
         double meanY = plotted[0][1];

         double sigmaX = plotted[1][0];
         double sigmaY = plotted[1][1];
         double sigmaXY = plotted[1][2];

         double fitA = plotted[2][0];
         double fitB = plotted[2][1];
         double fitC = plotted[3][0];
         double fitD = plotted[3][1];

         double corr = plotted[4][0];

         double ellAa = plotted[5][0];
         double ellBb = plotted[5][1];
         double ellPhi = plotted[5][2];

         if(verbose){
            System.out.println();
            System.out.println("angles of spherical coordinate system phi, theta:");
            System.out.println("meanx: " + meanX + ", meany: " + meanY);
            System.out.println("sigmax: " + sigmaX + ", sigmay: " + sigmaY + ", sigmaxy: " + sigmaXY);
            System.out.println("correlation coefficient rr: " + corr);
            // ellPhi is converted from radians to degrees for printing only.
            System.out.println("ellipse aa: " + ellAa + ", bb: " + ellBb + ", phi: " + 180.0D*ellPhi/Math.PI);
         }
      }

      // Averages over the particles of the last 2D image or of the volume; in 2D the third
      // components stay 0 because the 2D vectors have two entries.
      if(verbose){
         double[] sumCentre = new double[3];
         double[] sumSize = new double[3];
         double[] sumAxes = new double[3];
         double[] sumScaled = new double[3];

         for(int particle = 0; particle < results.length; particle++){
            double[] cgrav = (double[])((Object[])results[particle])[0];
            double[][] maxis = (double[][])((Object[])results[particle])[3];
            double[] size = (double[])((Object[])results[particle])[4];

            for(int k = 0; k < cgrav.length; k++) sumCentre[k] += cgrav[k];
            for(int k = 0; k < size.length; k++) sumSize[k] += size[k];
            // Axis directions are summed and the sum is then scaled to unit length, so the printed
            // vector is a mean direction, not a mean length.
            for(int k = 0; k < maxis.length; k++) sumAxes[k] += new xMatrix(maxis).getrow(k).get(0);
            // Component k of each first axis is weighted by size component k of the same particle
            // before summing.
            for(int k = 0; k < size.length; k++) sumScaled[k] += size[k]*new xMatrix(maxis).getrow(k).get(0);
         }
         // Centre and size sums are divided by the number of accepted particles.
         for(int k = 0; k < sumCentre.length; k++) sumCentre[k] /= results.length;
         for(int k = 0; k < sumSize.length; k++) sumSize[k] /= results.length;
         double axesNorm = 0.0D;
         for(int k = 0; k < sumAxes.length; k++) axesNorm += sumAxes[k]*sumAxes[k];
         for(int k = 0; k < sumAxes.length; k++) sumAxes[k] /= Math.sqrt(axesNorm);
         double scaledNorm = 0.0D;
         for(int k = 0; k < sumScaled.length; k++) scaledNorm += sumScaled[k]*sumScaled[k];
         for(int k = 0; k < sumScaled.length; k++) sumScaled[k] /= Math.sqrt(scaledNorm);

         System.out.println();
         System.out.println("mean values:");
         String centreLine = "mean centre of gravity:";
         for(int k = 0; k < sumCentre.length; k++) centreLine = centreLine + xFormat.sprintf(" %11.4f", (new xParam()).put(sumCentre[k]));
         System.out.println(centreLine);
         String lengthLine = "mean cuboid length:";
         for(int k = 0; k < sumSize.length; k++) lengthLine = lengthLine + xFormat.sprintf(" %11.4f", (new xParam()).put(sumSize[k]));
         System.out.println(lengthLine);
         String unityLine = "mean unity vector:";
         for(int k = 0; k < sumAxes.length; k++) unityLine = unityLine + xFormat.sprintf(" %11.4f", (new xParam()).put(sumAxes[k]));
         System.out.println(unityLine);
         String scaledLine = "mean scaled unity vector:";
         for(int k = 0; k < sumScaled.length; k++) scaledLine = scaledLine + xFormat.sprintf(" %11.4f", (new xParam()).put(sumScaled[k]));
         System.out.println(scaledLine);
      }
   }

   /**
    * Measures every particle of a 2D label image, or reads those measurements from propss[0],
    * prints one block for each particle that passes minConditions and returns the accepted
    * particles in input order. A propss whose first slot is null asks for a new xProps to be
    * created there and filled with every particle's values, accepted or not. Any exception,
    * checked or not, is passed on unchanged through rethrow.
    */
   public static Object[] printParticleMainAxis2D(int[] labels, int[] imageSize, double[] pixelSize, String outTypes, boolean labelImage, int backgroundVal, double weight, String objType, int[] minConditions, xProps[] propss, int minDigits){
      try{
         int mx = 0;
         int my = 0;
         if(imageSize != null){
            mx = imageSize[0];
            my = imageSize[1];
         }
         double dx = 1.0D;
         double dy = 1.0D;
         if(pixelSize != null){
            dx = pixelSize[0];
            dy = pixelSize[1];
         }

         boolean hasProps = false;
         xProps props = null;
         int numPixels;
         double area;
         int value;
         double[] cgrav;
         double[][] inmat;
         double[] inmom;
         double[][] maxis;
         double[] size;
         Object[] parts;
         int unusedBg = -1;
         int[][] buffers = (int[][])null;
         int numObjects;
         // Stored properties take priority: dimensions, spacing, object count and object type all
         // come from them and override the arguments.
         if(propss != null && propss.length > 0 && propss[0] != null){
            props = propss[0];
            hasProps = true;
            int ndim = props.getIntProp("ndim");
            if(ndim != 2) System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 2D properties!");
            int[] intArr1Prop = props.getIntArr1Prop("mxy");
            mx = intArr1Prop[0];
            my = intArr1Prop[1];
            double[] douArr1Prop = props.getDouArr1Prop("dxy");
            dx = douArr1Prop[0];
            dy = douArr1Prop[1];
            numObjects = props.getIntProp("nlbl");
            objType = props.getStrProp("otyp");
         }
         else{
            int[] labelsIn = labels;
            // With labelImage the pixels go through xnLabeln.labeln first; otherwise the input
            // values themselves act as labels.
            if(labelImage) labelsIn = xnLabeln.labeln(mx, my, labels, backgroundVal, false);
            // Each buffer lists the linear indices of one label, with the background excluded (0
            // after labelling).
            buffers = xnLabeln.mask2buf(labelsIn, new int[]{labelImage ? 0 : backgroundVal});
            numObjects = buffers.length;
         }
         // Only a slot provided by the caller and still empty gets a new xProps; the header keys
         // written here are the ones the reading branch above expects.
         if((propss != null) && (propss.length > 0) && (props == null)){
            props = propss[0] = new xProps();
            props.setIntProp("ndim", 2);
            props.setIntProp("mxy", new int[]{mx, my});
            props.setDouProp("dxy", new double[]{dx, dy});
            props.setIntProp("nlbl", numObjects);
            props.setStrProp("otyp", objType);
         }
         // Width of the zero-padded key prefix: 12 objects give ceil(log10(11)) = 2, so keys read
         // 00pix, 01pix and so on; minDigits can only widen it.
         int digits = (int)Math.ceil(Math.log((double)(numObjects-1))/Math.log(10.0D));
         if(minDigits > digits) digits = minDigits;
         Object[] objs = new Object[numObjects];
         int counter = 0;
         // counter numbers the property keys, count numbers the accepted particles.
         int count = 0;
         for(int obj = 0; obj < numObjects; obj++){
            int foundCount = -1;
            double unusedVol = -1.0D;
            int unusedVal = -1;
            // counter advances for every object, rejected ones included, so the keys stay aligned
            // with the object order.
            String prefix = xFormat.sprintf("%0" + digits + "d", (new xParam()).put(counter++));
            Object unusedO = null;
            Object unusedO1 = null;
            double[][] unusedD2 = (double[][])null;
            Object unusedO2 = null;
            double[][] unusedD2b = (double[][])null;

            size = null;
            if(hasProps){
               // skip label numbers missing from the properties
               while((foundCount < 0) && (counter < Integer.MAX_VALUE))
                  try{
                     // getIntProp signals a missing key with IllegalArgumentException; the handler
                     // moves to the next prefix and the loop tries again.
                     foundCount = props.getIntProp(prefix + "pix");
                  }
                  catch(IllegalArgumentException e){
                     if(counter == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than" + numObjects + " labels found!");
                     prefix = xFormat.sprintf("%0" + digits + "d", (new xParam()).put(counter++));
                  }
               // The values are read with the prefix that was found; which size key is read
               // depends on the object type stored in the properties.
               numPixels = props.getIntProp(prefix + "pix");
               area = props.getDouProp(prefix + "are");
               value = props.getIntProp(prefix + "val");
               cgrav = props.getDouArr1Prop(prefix + "cgrav");
               inmat = props.getDouArr2Prop(prefix + "inmat");
               inmom = props.getDouArr1Prop(prefix + "inmom");
               maxis = props.getDouArr2Prop(prefix + "maxis");
               if(objType.equals("ell")) size = props.getDouArr1Prop(prefix + "ellsz");
               else if(objType.equals("cub")) size = props.getDouArr1Prop(prefix + "cubsz");
               parts = new Object[]{cgrav, inmat, inmom, maxis, size};
            }
            else{
               numPixels = buffers[obj].length;
               // Area is the pixel count times the pixel area, e.g. 30 pixels of 0.5 x 0.5 give
               // 7.5; weight does not enter it.
               area = dx*dy*buffers[obj].length;
               // value is the input value at the particle's first index, not the label number
               // given by the labelling.
               value = labels[buffers[obj][0]];
               parts = eigen(new int[]{mx, my}, new double[]{dx, dy}, buffers[obj], weight, objType);
               cgrav = (double[])parts[0];
               inmat = (double[][])parts[1];
               inmom = (double[])parts[2];
               maxis = (double[][])parts[3];
               size = (double[])parts[4];
               // props exists here only when the caller asked for recording, so every measured
               // particle is stored, including those rejected below.
               if(props != null){
                  props.setIntProp(prefix + "pix", numPixels);
                  props.setDouProp(prefix + "are", area);
                  props.setIntProp(prefix + "val", value);
                  props.setDouProp(prefix + "cgrav", cgrav);
                  props.setDouProp(prefix + "inmat", inmat);
                  props.setDouProp(prefix + "inmom", inmom);
                  props.setDouProp(prefix + "maxis", maxis);
                  if(objType.equals("ell")) props.setDouProp(prefix + "ellsz", size);
                  else if(objType.equals("cub")) props.setDouProp(prefix + "cubsz", size);

               }

            }

            // sizes in descending order
            double[] sorted = size.clone();
            Arrays.sort(sorted);
            // Arrays.sort orders ascending, so swapping the ends reverses it; the size array in
            // the result keeps its axis order.
            for(int h = 0; h < sorted.length/2; h++){
               double tmp = sorted[sorted.length-1-h];
               sorted[sorted.length-1-h] = sorted[h];
               sorted[h] = tmp;
            }

            Object[] objData = new Object[parts.length+1];
            System.arraycopy(parts, 0, objData, 0, parts.length);
            // Index 5 carries the pixel indices when measured from pixels and stays null with
            // stored properties.
            if(buffers != null) objData[5] = buffers[obj];
            boolean accept = true;
            if((minConditions != null) && (minConditions.length >= 4)){
               // All four comparisons are strict. With sizes 12 and 3 and conditions 10, 5, 2, 3
               // the particle needs more than 10 pixels, and 12 > 5, 3 > 2 and 12/3 = 4 > 3 hold,
               // so it is accepted.
               accept = (numPixels > minConditions[0]) && (sorted[0] > minConditions[1]) && (sorted[1] > minConditions[2]) && (sorted[0]/sorted[1] > minConditions[3]);
            }
            if(accept){
               // Accepted particles are packed to the front of objs and keep their input order.
               objs[(count++)] = objData;
               String line1 = "";
               String line2 = "";
               // line2 collects the second row of matrix outputs; every one-row part adds spaces
               // of its own width to line2 so that this row lines up under its column.
               for(int c = 0; c < outTypes.length(); c++){
                  String part = "";
                  switch(outTypes.charAt(c)){
                  case 'n':
                     // The printed number is the particle's index in the returned array.
                     part = xFormat.sprintf("No. %4d,  ", (new xParam()).put(count-1));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 'p':
                     part = part + xFormat.sprintf("# Pixels %8d,  ", (new xParam()).put(numPixels));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 'a':
                     part = part + xFormat.sprintf("Area %11.2f,  ", (new xParam()).put(area));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 'c':
                     part = part + "Centre of gravity" + new xVector(cgrav).toString("%11.4f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 't':
                     part = part + "Inertia matrix" + new xMatrix(inmat).getrow(0).toString("%15.2f") + ",  ";
                     line2 = line2 + "              " + new xMatrix(inmat).getrow(1).toString("%15.2f") + "   ";
                     break;
                  case 'r':
                     part = part + "Inertia moments" + new xVector(inmom).toString("%12.2f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 'm':
                     part = part + "Main axis system" + new xMatrix(maxis).getrow(0).toString("%12.8f") + ",  ";
                     line2 = line2 + "                " + new xMatrix(maxis).getrow(1).toString("%12.8f") + "   ";
                     break;
                  case 'e':
                     if(objType.equals("ell")) part = part + "Ellipse" + new xVector(size).toString("%12.4f") + ",  ";
                     else if(objType.equals("cub")) part = part + "Rectangle" + new xVector(size).toString("%12.4f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     break;
                  case 'v':
                     part = part + xFormat.sprintf("Value %10d,  ", (new xParam()).put(value));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                  }

                  line1 = line1 + part;
               }
               // Removes the ",  " separator (three characters) after the last part; line2 loses
               // its trailing padding the same way.
               String shown1 = line1.substring(0, line1.length()-3);
               if(line2.length() > 3) line2 = line2.substring(0, line2.length()-3);
               System.out.println(shown1);
               // The second line is printed only when 't' or 'm' put more than spaces on it.
               if(line2.trim().length() > 0) System.out.println(line2);
            }
         }
         // The result is trimmed to the number of accepted particles.
         Object[] result = new Object[count];
         System.arraycopy(objs, 0, result, 0, count);
         return result;
      }
      catch(Throwable thrown){
         // The original throwable leaves the method unchanged; rethrow never returns, and the
         // throw here only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   /**
    * Same flow as printParticleMainAxis2D for a 3D volume, with voxel counts, volume, 3x3 matrices
    * and three printed rows for 't' and 'm'. Its property keys use vox, vol, mxyz and dxyz where
    * the 2D version uses pix, are, mxy and dxy.
    */
   public static Object[] printParticleMainAxis3D(int[] labels, int[] volSize, double[] pixelSize, String outTypes, boolean labelVolume, int backgroundVal, double weight, String objType, int[] minConditions, xProps[] propss, int minDigits){
      try{
         int mx = 0;
         int my = 0;
         int mz = 0;
         if(volSize != null){
            mx = volSize[0];
            my = volSize[1];
            mz = volSize[2];
         }
         double dx = 1.0D;
         double dy = 1.0D;
         double dz = 1.0D;
         if(pixelSize != null){
            dx = pixelSize[0];
            dy = pixelSize[1];
            dz = pixelSize[2];
         }

         boolean hasProps = false;
         xProps props = null;
         int numVoxels;
         double volume;
         int value;
         double[] cgrav;
         double[][] inmat;
         double[] inmom;
         double[][] maxis;
         Object[] parts;
         int unusedBg = -1;
         int[][] bufs = (int[][])null;
         int numObjects;
         if(propss != null && propss.length > 0 && propss[0] != null){
            props = propss[0];
            hasProps = true;
            int ndim = props.getIntProp("ndim");
            if(ndim != 3) System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 3D properties!");
            int[] intArr1Prop = props.getIntArr1Prop("mxyz");
            mx = intArr1Prop[0];
            my = intArr1Prop[1];
            mz = intArr1Prop[2];
            double[] douArr1Prop = props.getDouArr1Prop("dxyz");
            dx = douArr1Prop[0];
            dy = douArr1Prop[1];
            dz = douArr1Prop[2];
            numObjects = props.getIntProp("nlbl");
            // With stored properties the buffer slots stay null, so index 5 of every result is
            // null as well.
            bufs = new int[numObjects][];
            objType = props.getStrProp("otyp");
         }
         else{
            int[] labelsIn = labels;
            // After labelling 0 is the background value to exclude; without labelling
            // backgroundVal is excluded directly.
            if(labelVolume) bufs = xnLabeln.mask2buf(xnLabeln.labeln(mx, my, mz, labels, backgroundVal, false), new int[]{0});
            else bufs = xnLabeln.mask2buf(labelsIn, new int[]{backgroundVal});
            numObjects = bufs.length;
         }
         if((propss != null) && (propss.length > 0) && (props == null)){
            props = propss[0] = new xProps();
            props.setIntProp("ndim", 3);
            props.setIntProp("mxyz", new int[]{mx, my, mz});
            props.setDouProp("dxyz", new double[]{dx, dy, dz});
            props.setIntProp("nlbl", numObjects);
            props.setStrProp("otyp", objType);
         }

         int digits = (int)Math.ceil(Math.log((double)(numObjects-1))/Math.log(10.0D));
         if(minDigits > digits) digits = minDigits;
         Object[] objs = new Object[numObjects];
         int counter = 0;
         int count = 0;
         for(int obj = 0; obj < numObjects; obj++){
            int foundCount = -1;
            double unusedVol = -1.0D;
            int unusedVal = -1;
            String prefix = xFormat.sprintf("%0" + digits + "d", (new xParam()).put(counter++));
            Object unusedO = null;
            Object unusedO1 = null;
            double[][] unusedD2 = (double[][])null;
            Object unusedO2 = null;
            double[][] unusedD2b = (double[][])null;

            double[] size = null;
            if(hasProps){
               // skip label numbers missing from the properties
               while((foundCount < 0) && (counter < Integer.MAX_VALUE))
                  try{
                     foundCount = props.getIntProp(prefix + "vox");
                  }
                  catch(IllegalArgumentException e){
                     if(counter == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than" + numObjects + " labels found!");
                     prefix = xFormat.sprintf("%0" + digits + "d", (new xParam()).put(counter++));
                  }
               numVoxels = props.getIntProp(prefix + "vox");
               volume = props.getDouProp(prefix + "vol");
               value = props.getIntProp(prefix + "val");
               cgrav = props.getDouArr1Prop(prefix + "cgrav");
               inmat = props.getDouArr2Prop(prefix + "inmat");
               inmom = props.getDouArr1Prop(prefix + "inmom");
               maxis = props.getDouArr2Prop(prefix + "maxis");
               if(objType.equals("ell")) size = props.getDouArr1Prop(prefix + "ellsz");
               else if(objType.equals("cub")) size = props.getDouArr1Prop(prefix + "cubsz");
               parts = new Object[]{cgrav, inmat, inmom, maxis, size};
            }
            else{
               numVoxels = bufs[obj].length;
               volume = dx*dy*dz*bufs[obj].length;
               value = labels[bufs[obj][0]];
               parts = eigen(new int[]{mx, my, mz}, new double[]{dx, dy, dz}, bufs[obj], weight, objType);
               cgrav = (double[])parts[0];
               inmat = (double[][])parts[1];
               inmom = (double[])parts[2];
               maxis = (double[][])parts[3];
               size = (double[])parts[4];
               if(props != null){
                  props.setIntProp(prefix + "vox", numVoxels);
                  props.setDouProp(prefix + "vol", volume);
                  props.setIntProp(prefix + "val", value);
                  props.setDouProp(prefix + "cgrav", cgrav);
                  props.setDouProp(prefix + "inmat", inmat);
                  props.setDouProp(prefix + "inmom", inmom);
                  props.setDouProp(prefix + "maxis", maxis);
                  if(objType.equals("ell")) props.setDouProp(prefix + "ellsz", size);
                  else if(objType.equals("cub")) props.setDouProp(prefix + "cubsz", size);
               }

            }

            // sizes in descending order
            double[] sorted = size.clone();
            Arrays.sort(sorted);

            for(int h = 0; h < sorted.length/2; h++){
               double tmp = sorted[sorted.length-1-h];
               sorted[sorted.length-1-h] = sorted[h];
               sorted[h] = tmp;
            }

            Object[] objData = new Object[parts.length+1];
            System.arraycopy(parts, 0, objData, 0, parts.length);
            if(bufs != null) objData[5] = bufs[obj];
            boolean accept = true;
            if((minConditions != null) && (minConditions.length >= 4)){
               // Here the ratio compares the largest with the smallest of the three edges, e.g.
               // edges 20, 8 and 4 give 20/4 = 5.
               accept = (numVoxels > minConditions[0]) && (sorted[0] > minConditions[1]) && (sorted[2] > minConditions[2]) && (sorted[0]/sorted[2] > minConditions[3]);
            }
            if(accept){
               objs[(count++)] = objData;
               String line1 = "";
               String line2 = "";
               String line3 = "";
               for(int c = 0; c < outTypes.length(); c++){
                  String part = "";
                  switch(outTypes.charAt(c)){
                  case 'n':
                     part = xFormat.sprintf("No. %4d,  ", (new xParam()).put(count-1));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 'p':
                     part = part + xFormat.sprintf("# Voxels %8d,  ", (new xParam()).put(numVoxels));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 'a':
                     part = part + xFormat.sprintf("Volume %11.2f,  ", (new xParam()).put(volume));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 'c':
                     part = part + "Centre of gravity" + new xVector(cgrav).toString("%11.4f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 't':
                     part = part + "Inertia matrix" + new xMatrix(inmat).getrow(0).toString("%16.2f") + ",  ";
                     line2 = line2 + "              " + new xMatrix(inmat).getrow(1).toString("%16.2f") + "   ";
                     line3 = line3 + "              " + new xMatrix(inmat).getrow(2).toString("%16.2f") + "   ";
                     break;
                  case 'r':
                     part = part + "Inertia moments" + new xVector(inmom).toString("%14.2f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 'm':
                     part = part + "Main axis system" + new xMatrix(maxis).getrow(0).toString("%12.8f") + ",  ";
                     line2 = line2 + "                " + new xMatrix(maxis).getrow(1).toString("%12.8f") + "   ";
                     line3 = line3 + "                " + new xMatrix(maxis).getrow(2).toString("%12.8f") + "   ";
                     break;
                  case 'e':
                     if(objType.equals("ell")) part = part + "Ellipsoid" + new xVector(size).toString("%12.4f") + ",  ";
                     else if(objType.equals("cub")) part = part + "Cube" + new xVector(size).toString("%12.4f") + ",  ";
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                     break;
                  case 'v':
                     part = part + xFormat.sprintf("Value %10d,  ", (new xParam()).put(value));
                     for(int k = 0; k < part.length(); k++) line2 = line2 + " ";
                     for(int k = 0; k < part.length(); k++) line3 = line3 + " ";
                  }

                  line1 = line1 + part;
               }
               String shown1 = line1.substring(0, line1.length()-3);
               if(line2.length() > 3) line2 = line2.substring(0, line2.length()-3);
               if(line3.length() > 3) line3 = line3.substring(0, line3.length()-3);
               System.out.println(shown1);
               if(line2.trim().length() > 0) System.out.println(line2);
               if(line3.trim().length() > 0) System.out.println(line3);
            }
         }
         Object[] result = new Object[count];
         System.arraycopy(objs, 0, result, 0, count);
         return result;
      }
      catch(Throwable thrown){
         throw rethrow(thrown);
      }
   }

   /**
    * Computes the inertia tensor of one particle and its eigen decomposition, then turns the
    * principal moments into the size of a uniform body of density 1 with the same moments: ellipse
    * or rectangle in 2D, ellipsoid or cuboid in 3D. Returns centroid, tensor, eigenvalues,
    * eigenvector matrix and size in that order. An unknown objType leaves the size all zeros, with
    * a message only in 2D.
    */
   public static Object[] eigen(int[] dims, double[] pixelSize, int[] labels, double weight, String objType){
      Object[] inertia = inertiaTensor(dims, pixelSize, labels, weight);
      double[] cgrav = (double[])inertia[0];
      double[][] inmat = (double[][])inertia[1];

      xEigenvalues eigenvalues = new xEigenvalues(inmat);
      double[] realEigenvalues = eigenvalues.getRealEigenvalues();
      double[][] v = eigenvalues.getV();
      Object unusedO = null;

      double[] result;
      // Two eigenvalues mean a 2D particle; anything else is handled as 3D.
      if(realEigenvalues.length == 2){
         result = new double[2];
         double d1 = realEigenvalues[0];
         double d2 = realEigenvalues[1];

         if(objType.equals("ell")){
            // Inverts d1 = pi a b^3 / 4 and d2 = pi a^3 b / 4 of an ellipse with semi-axes a and
            // b, since 16^(1/8) = sqrt(2); the doubling below turns the semi-axes into full axes.
            result[0] = (Math.sqrt(2.0D)*Math.pow(d2, 0.375D)/(Math.pow(d1, 0.125D)*Math.pow(Math.PI, 0.25D)));
            result[1] = (Math.sqrt(2.0D)*Math.pow(d1, 0.375D)/(Math.pow(d2, 0.125D)*Math.pow(Math.PI, 0.25D)));

            result[0] *= 2.0D;
            result[1] *= 2.0D;
         }
         else if(objType.equals("cub")){
            // Inverts d1 = a b^3 / 12 and d2 = a^3 b / 12 of a rectangle, using sqrt(2) * 3^(1/4)
            // = 12^(1/4). Example: a = 2 and b = 1 give d1 = 1/6 and d2 = 2/3, and the two lines
            // return 2 and 1.
            result[0] = (Math.sqrt(2.0D)*Math.pow(3.0D, 0.25D)*Math.pow(d2, 0.375D)/Math.pow(d1, 0.125D));
            result[1] = (Math.sqrt(2.0D)*Math.pow(3.0D, 0.25D)*Math.pow(d1, 0.375D)/Math.pow(d2, 0.125D));
         }
         else System.out.println("error xParticleMainAxis: wrong object type '" + objType + "'!");
      }
      else{
         result = new double[3];
         double d1 = realEigenvalues[0];
         double d2 = realEigenvalues[1];
         double d3 = realEigenvalues[2];

         if(objType.equals("ell")){
            // For a uniform ellipsoid with I1 = m (b^2 + c^2) / 5, the sum d2 + d3 - d1 isolates
            // the first axis squared, and the difference-of-squares term removes the other two;
            // the factor 2 below again gives full axes.
            result[0] = Math.pow(15.0D, 0.2D)*Math.pow(d2 + d3 - d1, 0.4D)/(Math.pow(2.0D, 0.6D)*Math.pow(-Math.pow(d2 - d3, 2.0D) + Math.pow(d1, 2.0D), 0.1D)*Math.pow(Math.PI, 0.2D));
            result[1] = Math.pow(15.0D, 0.2D)*Math.pow(d3 + d1 - d2, 0.4D)/(Math.pow(2.0D, 0.6D)*Math.pow(-Math.pow(d3 - d1, 2.0D) + Math.pow(d2, 2.0D), 0.1D)*Math.pow(Math.PI, 0.2D));
            result[2] = Math.pow(15.0D, 0.2D)*Math.pow(d1 + d2 - d3, 0.4D)/(Math.pow(2.0D, 0.6D)*Math.pow(-Math.pow(d1 - d2, 2.0D) + Math.pow(d3, 2.0D), 0.1D)*Math.pow(Math.PI, 0.2D));

            result[0] *= 2.0D;
            result[1] *= 2.0D;
            result[2] *= 2.0D;
         }
         else if(objType.equals("cub")){
            // For a cuboid with d1 = m (b^2 + c^2) / 12 and m = a b c, d2 + d3 - d1 = m a^2 / 6
            // and (d2 - d3)^2 - d1^2 = -m^2 b^2 c^2 / 36, so the value under the tenth root is
            // a^10 / 36 and the factor 6^(1/5) leaves a.
            result[0] = Math.pow(6.0D, 0.2D)*Math.pow(-Math.pow(d2 + d3 - d1, 4.0D)/(Math.pow(d2 - d3, 2.0D) - Math.pow(d1, 2.0D)), 0.1D);
            result[1] = Math.pow(6.0D, 0.2D)*Math.pow(-Math.pow(d3 + d1 - d2, 4.0D)/(Math.pow(d3 - d1, 2.0D) - Math.pow(d2, 2.0D)), 0.1D);
            result[2] = Math.pow(6.0D, 0.2D)*Math.pow(-Math.pow(d1 + d2 - d3, 4.0D)/(Math.pow(d1 - d2, 2.0D) - Math.pow(d3, 2.0D)), 0.1D);
         }
      }

      return new Object[]{cgrav, inmat, realEigenvalues, v, result};
   }

   /**
    * Returns the centroid and inertia tensor of a set of linear pixel or voxel indices in an
    * nx-by-ny (by-nz) grid, with positions scaled by the spacing. The weight of each element is
    * split equally over its corners, four in 2D and eight in 3D, which adds the element's own
    * extent to the tensor. Returns null when fewer than two dimensions or spacings are given.
    */
   public static Object[] inertiaTensor(int[] dims, double[] pixelSize, int[] labels, double weight){
      if((dims.length < 2) || (pixelSize.length < 2)) return null;
      int nx = dims[0];
      int ny = dims[1];
      double sx = pixelSize[0];
      double sy = pixelSize[1];

      if((dims.length >= 3) || (pixelSize.length >= 3)){
         int nz = dims[2];
         double sz = pixelSize[2];
         double[] cgrav = new double[3];
         for(int k = 0; k < labels.length; k++){
            // Index to position: x = i % nx, y = (i / nx) % ny and z = i / (nx ny), each times its
            // spacing; with nx = 4 and ny = 3, i = 9 gives x = 1, y = 2, z = 0.
            double px = labels[k] % nx*sx;
            double py = labels[k] / nx % ny*sy;
            double pz = labels[k] / (nx*ny)*sz;
            cgrav[0] += px;
            cgrav[1] += py;
            cgrav[2] += pz;
         }
         // The centroid is the plain mean of element positions, so weight does not move it.
         for(int k = 0; k < cgrav.length; k++) cgrav[k] /= labels.length;
         // each voxel contributes through its corners, offset by half a voxel from its centre
         double[][] inmat = new double[3][3];
         for(int k = 0; k < labels.length; k++){
            double px = labels[k] % nx*sx - cgrav[0];
            double py = labels[k] / nx % ny*sy - cgrav[1];
            double pz = labels[k] / (nx*ny)*sz - cgrav[2];
            // Diagonal terms sum the squared perpendicular distances of the corners, and
            // off-diagonal terms subtract the products of two coordinates; each corner sits half a
            // spacing away from the element centre on every axis.
            inmat[0][0] += (2.0D*((py + sy/2.0D)*(py + sy/2.0D) + (py - sy/2.0D)*(py - sy/2.0D) + (pz + sz/2.0D)*(pz + sz/2.0D) + (pz - sz/2.0D)*(pz - sz/2.0D)));
            inmat[1][0] -= ((px + sx/2.0D)*(py + sy/2.0D) + (px - sx/2.0D)*(py + sy/2.0D) + (px + sx/2.0D)*(py - sy/2.0D) + (px - sx/2.0D)*(py - sy/2.0D));
            inmat[0][1] -= ((py + sy/2.0D)*(px + sx/2.0D) + (py - sy/2.0D)*(px + sx/2.0D) + (py + sy/2.0D)*(px - sx/2.0D) + (py - sy/2.0D)*(px - sx/2.0D));
            inmat[1][1] += (2.0D*((px + sx/2.0D)*(px + sx/2.0D) + (px - sx/2.0D)*(px - sx/2.0D) + (pz + sz/2.0D)*(pz + sz/2.0D) + (pz - sz/2.0D)*(pz - sz/2.0D)));

            inmat[2][0] -= ((px + sx/2.0D)*(pz + sz/2.0D) + (px - sx/2.0D)*(pz + sz/2.0D) + (px + sx/2.0D)*(pz - sz/2.0D) + (px - sx/2.0D)*(pz - sz/2.0D));
            inmat[0][2] -= ((pz + sz/2.0D)*(px + sx/2.0D) + (pz - sz/2.0D)*(px + sx/2.0D) + (pz + sz/2.0D)*(px - sx/2.0D) + (pz - sz/2.0D)*(px - sx/2.0D));
            inmat[2][1] -= ((py + sy/2.0D)*(pz + sz/2.0D) + (py - sy/2.0D)*(pz + sz/2.0D) + (py + sy/2.0D)*(pz - sz/2.0D) + (py - sy/2.0D)*(pz - sz/2.0D));
            inmat[1][2] -= ((pz + sz/2.0D)*(py + sy/2.0D) + (pz - sz/2.0D)*(py + sy/2.0D) + (pz + sz/2.0D)*(py - sy/2.0D) + (pz - sz/2.0D)*(py - sy/2.0D));
            inmat[2][2] += (2.0D*((px + sx/2.0D)*(px + sx/2.0D) + (px - sx/2.0D)*(px - sx/2.0D) + (py + sy/2.0D)*(py + sy/2.0D) + (py - sy/2.0D)*(py - sy/2.0D)));
         }

         // With the factor 2 and the four-term sums, weight/4 amounts to weight/8 per corner; a
         // 1x1x1 voxel at the centroid with weight 1 adds 0.5 to each diagonal entry and 0
         // elsewhere.
         for(int r = 0; r < inmat.length; r++) for(int c = 0; c < inmat.length; c++) inmat[r][c] *= weight/4.0D;
         return new Object[]{cgrav, inmat};
      }

      double[] cgrav = new double[2];
      for(int k = 0; k < labels.length; k++){
         double px = labels[k] % nx*sx;
         // In 2D the row is i / nx without a modulo, since no third dimension follows.
         double py = labels[k] / nx*sy;
         cgrav[0] += px;
         cgrav[1] += py;
      }
      for(int k = 0; k < cgrav.length; k++) cgrav[k] /= labels.length;
      double[][] inmat = new double[2][2];
      for(int k = 0; k < labels.length; k++){
         double px = labels[k] % nx*sx - cgrav[0];
         double py = labels[k] / nx*sy - cgrav[1];
         inmat[0][0] += (2.0D*((py + sy/2.0D)*(py + sy/2.0D) + (py - sy/2.0D)*(py - sy/2.0D)));
         inmat[1][0] -= ((px + sx/2.0D)*(py + sy/2.0D) + (px - sx/2.0D)*(py + sy/2.0D) + (px + sx/2.0D)*(py - sy/2.0D) + (px - sx/2.0D)*(py - sy/2.0D));
         inmat[0][1] -= ((py + sy/2.0D)*(px + sx/2.0D) + (py - sy/2.0D)*(px + sx/2.0D) + (py + sy/2.0D)*(px - sx/2.0D) + (py - sy/2.0D)*(px - sx/2.0D));
         inmat[1][1] += (2.0D*((px + sx/2.0D)*(px + sx/2.0D) + (px - sx/2.0D)*(px - sx/2.0D)));
      }
      // Here each of the four corners carries weight/4; a single 1x1 pixel at the centroid with
      // weight 1 yields diagonal entries 0.25 and off-diagonal entries 0.
      for(int r = 0; r < inmat.length; r++) for(int c = 0; c < inmat.length; c++) inmat[r][c] *= weight/4.0D;
      return new Object[]{cgrav, inmat};
   }

   /**
    * Prints the label and the values on one tab-separated line.
    */
   public static void plot(String label, double[] values){
      System.out.print(label + ":");
      for(int i = 0; i < values.length; i++) System.out.print("\t" + values[i]);
      System.out.println();
   }

   /**
    * Prints one row per line, with the first row on the same line as the label.
    */
   public static void plot(String label, double[][] values){
      System.out.print(label + ":");
      for(int i = 0; i < values.length; i++){
         for(int j = 0; j < values[i].length; j++) System.out.print("\t" + values[i][j]);
         System.out.println();
      }
   }

   // passes any throwable on unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
      // The cast to T is unchecked and erased at run time, so the original throwable object is
      // thrown as it is; the RuntimeException return type only lets callers write throw
      // rethrow(...), and no value is ever returned.
      throw (T)thrown;
   }
}
