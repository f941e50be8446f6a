package xjava.reko;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.math.xMath;
import xjava.morph.xEucDistTransDxyzF32;
import xjava.morph.xMorphOps;
import xjava.region.xRegGrow2D;
import xjava.utilities.xArgs;
import xjava.utilities.xUnique;

/**
 * performs an interpolation between top and bottom images
 * of a 3D image volume of a capillary.
 * <p>
 * Thresholding is applied to the volume to get a mask of the capillary.
 * This mask is then used to create a mask of everything that is inside the capillary.
 * A distance map from the capillary border is calculated slice by slice
 * for all pixels inside the mask, as well as the angle of each pixel
 * with respect to the location of the largest distance.
 * All intensities with the same rounded distance are averaged
 * and stored in a new volume.
 * Finally, all pixels of this averaged volume are averaged with weights
 * some distance away from the capillary border (given
 * by lower and upper limits for the distance map).
 * The deviation from this average is finally subtracted from the original tomogram.
 * <p>
 * Additionally, a particle segmentation is run by thresholding inside
 * the eroded inside mask of the capillary.
 * The particle mask is then opened / dilated and cleaned from small pores.
 * Based on this particle mask, all particle pixels are excluded
 * from the averaging, which should provide a more robust correction
 * of the original tomogram.
 * <p>
 * The arguments of this program are as follows:
 * <ul>
 *   <li>input  path, the program exits if omitted</li>
 *   <li>output path, the corrected volume is only written,
 *                    if specified</li>
 * </ul>
 *
 * @see xjava.math.xMath
 * @see xjava.morph.xEucDistTransDxyzF32
 * @see xjava.morph.xMorphOps
 * @see xjava.region.xRegGrow2D
 * @see xjava.utilities.xArgs
 * @see xjava.utilities.xUnique
 */
public class xzCapillary
{
  public static void main (String[] argv)
  {
    // declarations
    String inPath          = null, 
           outPath         = null,
           preamble        = "x";
    double thresLow       = 0,
           thresHigh      = Double.MAX_VALUE,
           cropInRad      = 0,
           cropOutRad     = 0,
           erodeC         = 0,
           erodeP         = 0,
           dilateP        = 0,
           partThresLow   = 0,
           partThresHigh  = Double.MAX_VALUE;
    int    shiftX         = 0,
           shiftY         = 0,
           minVox         = 0,
           minPoreVox     = 0,
           openP          = 0;
    float  distLow        = 0,
           distUp         = Float.MAX_VALUE;
    boolean verbose       = false,
            display       = false;

    // scan command line
    if (argv.length == 0) argv = new String [] {"-u"};
    Object [] arg = xArgs.getArgs (
      argv,
      "xjava.reko.xzCapillary",
      "This program performs an interpolation between top and bottom images of a 3D image volume of a capillary.",
      new xArgs ()
      .put (
        "-i  <inPath>", 's', 
        "Input path for volume.  (Default: " + inPath + ")"
      )
      .put (
        "-o  <outputPath>", 's',
        "Output path for image(s).  (Default: " + outPath + ")"
      )
      .put (
        "-p  <preamble>", 's',
        "Preamble for new image(s).  (Default: " + preamble + ")"
      )
      .put (
        "-tc  <thresLow [thresHigh]>", 'd', 
        "Lower and higher threshold for creating a mask of the capillary.  (Default: " 
         + thresLow + ", " + thresHigh + ")",
        0
      )
      .put (
        "-cc  <[inRad] outRad>", 'd', 
        "Crop capillary mask from inside and / or outside by a circular mask of a certain radius."
        + "  Any radius <= 0 is not being considered.  (Default: " 
         + cropInRad + ", " + cropOutRad + ")",
        0
      )
      .put (
        "-sc  <ssx ssy>", 'i', 
        "Displacement from the image centre in (x, y) of circular capillary mask defined by the option -cc."
        + "  (Default: " 
         + shiftX + ", " + shiftY + ")",
        0
      )
      .put (
        "-mc  <minVox>", 'i',
        "Remove masked islands smaller than a specific size from the capillary mask in each single slice."
        + "  (Default: " + minVox + ")"
      )
      .put (
        "-ec  <erodeC>", 'd',
        "Erode capillary mask.  (Default: " + erodeC + ")"
      )
      .put (
        "-dc  <distLow distUp>", 'd', 
        "Lowmost and upmost distance from the capillary for adjustment of the capillary contents."
        + "  (Default: " 
         + distLow + ", " + distUp + ")",
        2
      )
      .put (
        "-ep  <erodeP>", 'd',
        "Amount for eroding inner core before thresholding the particles."
        + "  (Default: " + erodeP + ")"
      )
      .put (
        "-tp  <thresLow [thresHigh]>", 'd', 
        "Lower and higher threshold for creating a mask of the particles."
        + "  (Default: " 
         + partThresLow + ", " + partThresHigh + ")",
        0
      )
      .put (
        "-op  <openP>", 'i',
        "Amount for opening particle mask after particle thresholding."
        + "  (Default: " + openP + ")"
      )
      .put (
        "-dp  <dilateP>", 'd',
        "Amount for dilation of particle mask after opening."
        + "  (Default: " + dilateP + ")"
      )
      .put (
        "-mp  <minVox>", 'i',
        "Remove porosity islands smaller than a specific size from the inside of the particle mask."
        + "  (Default: " + minPoreVox + ")"
      )
      .put (
        "-v",
        'b', 
        "Verbose?  (Default: " + verbose + ")"
      )
      .put (
        "-d",
        'b', 
        "Display images?  (Default: " + display + ")"
      )
    );

    int index = 0;
    // Each argument is taken in the same order as the options were put into xArgs. Inserting or
    // removing an option requires shifting every following read.
    if (arg[index++] != null) inPath = ((String) arg [index-1]).replace ('\\', '/');
    if (inPath == null) System.exit (0);
    if (arg[index++] != null) outPath = ((String) arg [index-1]).replace ('\\', '/');
    if (arg[index++] != null) {preamble = (String) arg [index-1]; if (preamble.startsWith ("-")) preamble = "";}
    // A single value sets only the lower threshold, and the upper stays at Double.MAX_VALUE.
    if (arg[index++] != null) {double [] v = (double []) arg [index-1]; if (v.length>1) {thresLow    = v[0]; thresHigh    = v[1];} else thresLow    = v[0];}
    // A single value is taken as the outer radius, not the inner one.
    if (arg[index++] != null) {double [] v = (double []) arg [index-1]; if (v.length>1) {cropInRad   = v[0]; cropOutRad   = v[1];} else cropOutRad   = v[0];}
    // Both shift components are read, so this option expects two integers.
    if (arg[index++] != null) {int    [] v = (int    []) arg [index-1]; shiftX = v[0]; shiftY = v[1];}
    if (arg[index++] != null) minVox      = (Integer)    arg [index-1];
    if (arg[index++] != null) erodeC      = ((Double)    arg [index-1]).doubleValue ();
    if (arg[index++] != null) {double [] v = (double []) arg [index-1]; distLow   = (float) v[0]; distUp   = (float) v[1];}
    if (arg[index++] != null) erodeP      = ((Double)    arg [index-1]).doubleValue ();
    if (arg[index++] != null) {double [] v = (double []) arg [index-1]; if (v.length>1) {partThresLow    = v[0]; partThresHigh    = v[1];} else partThresLow    = v[0];}
    if (arg[index++] != null) openP       = (Integer)    arg [index-1];
    if (arg[index++] != null) dilateP     = ((Double)    arg [index-1]).doubleValue ();
    if (arg[index++] != null) minPoreVox  = (Integer)    arg [index-1];
    // Flags toggle their default rather than set it to true.
    if (arg[index++] != null) verbose     = !   verbose;
    if (arg[index++] != null) display     = ! display;

    // collect parameters
    String callLine = "java xjava.reko.xSLSrekoF";
    for (int i = 0; i < argv.length; i++)
    {
      callLine = callLine
       + " "
       + argv [i];
    }
    if (verbose) System.out.println ("Call: "
     + callLine);

    // read volume
    if (verbose) System.out.println ("read image volume "
     + inPath);
    Object [] volData = xImageVolIO.readVol (inPath, 'f', false);
    int mx = ((Integer) volData [0]).intValue (),
        my = ((Integer) volData [1]).intValue (),
        mz = ((Integer) volData [2]).intValue ();
    float [] volume = (float []) volData [3];
    int numBits  = 8,
        numBands = 1;
    // Where numBits and numBands sit in volData depends on the length of the returned array. The
    // two branches read different positions.
    if (volData.length >= 9+1)
    {
      numBits  = ((Integer) volData [10]).intValue ();
      numBands = ((Integer) volData [11]).intValue ();
    }
    else
    {
      numBits  = ((Integer) volData [7]).intValue ();
      numBands = ((Integer) volData [8]).intValue ();
    }
    if (verbose) System.out.println ("image: "
           +"mx = "+mx
           +", my = "+my
           +", mz = "+mz 
           +", numBits = "+numBits 
           +", numBands = "+numBands 
    );
    // The copy is taken before cropping. The final correction subtracts from these untouched
    // values, not from the cropped ones.
    float [] original = volume.clone ();

    // display original volume
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        volume,
        "original volume",
        false,
        2
      );
    }

    // crop capillary
    if (cropInRad > 0)
    {
      if (verbose) System.out.println ("crop from inside");

      // cropping inside capillary
      for (int k = 0; k < mz; k++)
      for (int j = 0; j < my; j++)
      for (int i = 0; i < mx; i++)
      {
        // The crop circle is centred at (mx/2+shiftX, my/2+shiftY), using integer division.
        // Example: mx=101 gives a centre x of 50 when shiftX is 0.
        if (
          Math.sqrt (
            Math.pow (i-mx/2-shiftX, 2)
           +Math.pow (j-my/2-shiftY, 2)
          )
          < cropInRad
        )
        {
          // Cropped pixels are set to 0, so a capillary threshold range that includes 0 also keeps
          // them in the mask.
          volume [i+j*mx+k*mx*my] = 0;
        }
      } // end of loops through image matrix
    } // end of capillary cropping
    if (cropOutRad > 0)
    {
      if (verbose) System.out.println ("crop from outside");

      // cropping outside capillary
      for (int k = 0; k < mz; k++)
      for (int j = 0; j < my; j++)
      for (int i = 0; i < mx; i++)
      {
        if (
          Math.sqrt (
            Math.pow (i-mx/2-shiftX, 2)
           +Math.pow (j-my/2-shiftY, 2)
          )
          > cropOutRad
        )
        {
          volume [i+j*mx+k*mx*my] = 0;
        }
      } // end of loops through image matrix
    } // end of capillary cropping

    // find minimal and maximal values
    float  minVal = volume [0],
           maxVal = volume [0];
    for (int i = 0; i < volume.length; i++)
    {
      if (volume [i] < minVal) minVal = volume [i];
      if (volume [i] > maxVal) maxVal = volume [i];
    }
    if (verbose) System.out.println (
      "minimal / maximal image values: "+minVal+", "+maxVal
    );

    // threshold capillary mask
    if (verbose) System.out.println ("threshold capillary");
    boolean [] capMask = new boolean [mx*my*mz];
    for (int i = 0; i < capMask.length; i++)
    {
      // Both thresholds are inclusive.
      if (thresLow <= volume [i]
       &&         volume [i] <= thresHigh
      )
      {
        capMask [i] = true;
      }
    }
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        "thresholded capillary",
        false,
        capMask
    );
    }

    // remove islands within a capillary mask
    if (minVox > 0)
    {
      if (verbose) System.out.println ("remove islands in capillary mask");

      for (int k = 0; k < mz; k++) // over all slices
      {
        // extract slice from volume mask
        boolean [] sliceMask = new boolean [mx*my];
        System.arraycopy (capMask, k*mx*my, sliceMask, 0, mx*my);

        // create morphology object
        xMorphOps xmorph = new xMorphOps (mx, my, sliceMask);

        // remove small islands
        boolean [] cleaned = xmorph.bwareaopen (minVox, 8);

        // write back into volume mask
        System.arraycopy (cleaned, 0, capMask, k*mx*my, mx*my);
      } // end of loops through all slices
      if (display)
      {
        xDisplay.DispVol (
          mx, my, mz, 
          1024, 1024,
          2, 
          "capillary mask, islands removed",
          false,
          capMask
        );
      }
    } // end of island removal

    // get inside of capillary 
    if (verbose) System.out.println ("create mask inside capillary");
    double [] [] gpt = new double [mz] [];
    // insideMask aliases capMask, so every write below also overwrites capMask. This works only
    // because slice k of capMask is read into sliceMask before slice k is written back, and later
    // slices are not touched until their own turn.
    boolean [] insideMask = capMask;
    for (int k = 0; k < mz; k++)
    {
      // extract slice from capillary mask
      boolean [] sliceMask = new boolean [mx*my];
      for (int i = 0; i < sliceMask.length; i++)
      {
        // The negated capillary mask marks everything that is not capillary wall: the cavity, plus
        // whatever lies outside the wall.
        sliceMask [i] = ! capMask [i+k*mx*my];
      }

      // find centre of mask
      gpt [k] = gravityPoint (mx, my, sliceMask);

      // grow region
      int [] grow = xRegGrow2D.reggro2D (
        mx, my, 
        (int) Math.round (gpt [k] [0]) + (int) Math.round (gpt [k] [1])*mx,
        8, 
        sliceMask
      );

      // save back into capillary mask
      boolean [] extract = new boolean [mx*my];
      for (int i = 0; i < grow.length; i++)
      {
        // The grown indices are slice-local (0 to mx*my-1). They are placed into a fresh slice, so
        // pixels the growth did not reach become false.
        extract [grow [i]] = true;
      }
      System.arraycopy (extract, 0, insideMask, k*mx*my, mx*my);
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        "inside capillary mask",
        false,
        insideMask
      );
    }

    // erode capillary inside 
    if (erodeC > 0)
    {
      if (verbose) System.out.println ("erode mask inside capillary");

      for (int k = 0; k < mz; k++)
      {
        // extract slice from capillary mask
        boolean [] sliceMask = new boolean [mx*my];
        System.arraycopy (insideMask, k*mx*my, sliceMask, 0, mx*my);

        // create morphology object
        xMorphOps xmorph = new xMorphOps (mx, my, sliceMask);

        // get structuring element
        xmorph.strelBa (erodeC);

        // main erode
        int [] er = xmorph.erode ();

        // put eroded mask into result
        for (int i = 0; i < er.length; i++)
        {
          sliceMask [er [i]] = false;
        }

        // write slice back into volume
        System.arraycopy (sliceMask, 0, insideMask, k*mx*my, mx*my);
      } // end of loops through all slices

      // display eroded capillary mask
      if (display)
      {
        xDisplay.DispVol (
          mx, my, mz, 
          1024, 1024,
          2, 
          "inside capillary volume eroded",
          false,
          insideMask
        );
      }
    } // end of capillary erosion

    // create new volume with pixels within inside capillary mask
    if (verbose) System.out.println ("create volume inside capillary");
    // contents aliases volume, so volume now holds the cropped values with everything outside
    // insideMask set to minVal. The uncropped data survives only in original.
    float [] contents = volume;
    for (int i = 0; i < volume.length; i++)
    {
      if (insideMask [i]) contents [i] = volume [i];
      else contents [i] = minVal;
    }
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        contents,
        "inside capillary volume",
        false,
        2
      );
    }

// get particles from inside capillary cavity
float  [] particleVol = new float [contents.length];
// Particle detection works on a separate copy, so the erosion below does not change contents.
System.arraycopy (contents, 0, particleVol,  0, contents.length);
// erode capillary inside
if (erodeP > 0)
{
  if (verbose) System.out.println ("erode mask inside capillary for getting particles");

  for (int k = 0; k < mz; k++)
  {
    // extract slice from capillary mask
    boolean [] sliceMask = new boolean [mx*my];
    System.arraycopy (insideMask, k*mx*my, sliceMask, 0, mx*my);

    // create morphology object
    xMorphOps xmorph = new xMorphOps (mx, my, sliceMask);

    // get structuring element
    xmorph.strelBa (erodeP);

    // main erode
    int [] er = xmorph.erode ();

    // set eroded pixels to minimal value
    for (int i = 0; i < er.length; i++)
    {
      // The erode result holds slice-local indices, so the slice offset k*mx*my must be added to
      // address the volume. Eroded border pixels get minVal, which keeps them outside any particle
      // threshold that lies above minVal.
      particleVol [er [i]+k*mx*my] = minVal;
    }

    // write slice back into inside mask
    System.arraycopy (sliceMask, 0, insideMask, k*mx*my, mx*my);
  } // end of loops through all slices

  // display eroded capillary volume
  if (display)
  {
    xDisplay.DispVol (
      mx, my, mz,
      1024, 1024,
      2,
      particleVol,
      "inside capillary volume eroded",
      false,
      2
    );
  }
} // end of capillary volume erosion

// find minimal and maximal values
minVal = particleVol [0];
maxVal = particleVol [0];
for (int i = 0; i < particleVol.length; i++)
{
  if (particleVol [i] < minVal) minVal = particleVol [i];
  if (particleVol [i] > maxVal) maxVal = particleVol [i];
}
if (verbose) System.out.println (
  "minimal / maximal image values inside capillary: "+minVal+", "+maxVal
);

  // threshold particle mask
  if (verbose) System.out.println ("threshold particles inside capillary volume");
  boolean [] particleMask = new boolean [mx*my*mz];
  for (int i = 0; i < particleMask.length; i++)
  {
    if (partThresLow <= particleVol [i]
     &&             particleVol [i] <= partThresHigh
    )
    {
      particleMask [i] = true;
    }
  }
  if (display)
  {
    xDisplay.DispVol (
      mx, my, mz, 
      1024, 1024,
      2, 
      "thresholded particles",
      false,
      particleMask
  );
  }

  // open / dilate particle mask
  if (openP > 0  ||  dilateP > 0)
  {
    if (verbose) System.out.println ("open / dilate particles mask");

    for (int k = 0; k < mz; k++) // over all slices
    {
      // extract slice from volume mask
      boolean [] sliceMask = new boolean [mx*my];
      System.arraycopy (particleMask, k*mx*my, sliceMask, 0, mx*my);

      // create morphology object
      xMorphOps xmorph = new xMorphOps (mx, my, sliceMask);

      // main open
      if (openP > 0)
      {
        xmorph.strelBa (openP);
        xmorph.erode ();
      }

      // dilate particle mask a bit to cover up particle edges
      xmorph.strelBa (openP+dilateP);
      xmorph.dilate ();

      // write back into volume mask
      System.arraycopy (xmorph.msk, 0, particleMask, k*mx*my, mx*my);
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz,
        1024, 1024,
        2,
        "thresholded and opened / dilate particles",
        false,
        particleMask
      );
    }
  } // end of particle opening

  // remove small pores inside particles
  if (minPoreVox > 0)
  {
    if (verbose) System.out.println ("remove islands in capillary mask");

    // negate particle mask
    for (int i = 0; i < particleMask.length; i++) particleMask [i] = ! particleMask [i];

    for (int k = 0; k < mz; k++)
    {
      // extract slice from particle mask
      boolean [] sliceMask = new boolean [mx*my];
      System.arraycopy (particleMask, k*mx*my, sliceMask, 0, mx*my);

      // create morphology object
      xMorphOps xmorph = new xMorphOps (mx, my, sliceMask);

      // remove small islands
      boolean [] cleaned =
        xmorph.bwareaopen (minPoreVox, 8);

      // write back into particle mask
      System.arraycopy (cleaned, 0, particleMask, k*mx*my, mx*my);
    } // end of loops through all slices

    // positive particle mask
    for (int i = 0; i < particleMask.length; i++) particleMask [i] = ! particleMask [i];

    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        "thresholded, opened and island removed particles",
        false,
        particleMask
      );
    }
  } // end of particle mask island removal

// remove particles from inside capillary volume
for (int i = 0; i < particleMask.length; i++)
{
 // Particle pixels get the particle-stage minVal in contents. They are also excluded from the
 // radial sums by the particleMask test below.
 if (particleMask [i]) contents [i] = minVal;
}
if (display)
{
 xDisplay.DispVol (
   mx, my, mz,
   1024, 1024,
   2,
   contents,
   "inside capillary volume, without particles",
   false,
   2
 );
}

    // create distance map from capillary border inside
    float [] distMap = new float [mx*my*mz];
    if (verbose) System.out.println ("distance map from capillary inside");
    for (int k = 0; k < mz; k++) // for all slices
    {
      // extract slice from inside mask
      boolean [] sliceMask = new boolean [mx*my];
      // The distance transform runs per slice on the inside mask, with unit spacing in x and y.
      // Distances are therefore measured in pixels from the cavity border within each slice.
      System.arraycopy (insideMask, k*mx*my, sliceMask, 0, mx*my);

      // create distance transform object
      xEucDistTransDxyzF32 edt = new xEucDistTransDxyzF32 (
        mx, my, 1,
        1., 1., 1.,
        sliceMask
      );

      // distance transform
      edt.calcDist (Runtime.getRuntime().availableProcessors ());

      // copy relevant pixels of distance map
      System.arraycopy (
        edt.result,
        0,
        distMap,
        k*mx*my,
        mx*my
      );
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        distMap,
        "distance map",
        false,
        2
      );
    }

    // get angles from distance map maximum
    if (verbose) System.out.println ("calculate angles from largest distance");
    float  [] angles = new float [volume.length];
    for (int k = 0; k < mz; k++) // for all slices
    {
      // find maximum
      float  maxDist = 0;
      int    locMaxX = 0,
             locMaxY = 0;
      for (int j = 0; j < my; j++)
      for (int i = 0; i < mx; i++)
      {
        // Strict comparison keeps the first maximum in row-major order when several pixels share
        // the largest distance. If the slice has no positive distance, the location stays (0, 0).
        if (distMap [i+j*mx+k*mx*my] > maxDist)
        {
          maxDist = distMap [i+j*mx+k*mx*my];
          locMaxX = i; locMaxY = j;
        }
      }
      
      // calculate angles
      for (int j = 0; j < my; j++)
      for (int i = 0; i < mx; i++)
      {
        if (insideMask [i+j*mx+k*mx*my])
        {
          // The angle is taken around the deepest point of the slice, with y as the first argument
          // to atan.
          angles [i+j*mx+k*mx*my] = (float)
                           xMath.atan (j-locMaxY, i-locMaxX);
        }
      } // end of loops through volume mask
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        angles,
        "angles",
        false,
        2
      );
    }

    // calculate averaged volume along distance map
    if (verbose) System.out.println ("average along distance map function");
    float  [] averaged = new float [volume.length];
    float  [] sliceAvg = new float [mz];
    for (int k = 0; k < mz; k++) // for all slices
    {
      // round distance values to integer numbers
      int [] roundDist = new int [mx*my];
      for (int i = 0; i < roundDist.length; i++)
      {
        // Rounding bins the distances to integers. Example: 2.4 goes into bin 2 and 2.6 into bin
        // 3. Every pixel of the slice, masked or not, is binned.
        roundDist [i] = Math.round (distMap [i+k*mx*my]);
      }

      // extract unique values and indices
      Object [] uniqueInd = xUnique.getUniqueInd (roundDist);
      int    [] uniqueVal = (int []) uniqueInd [0],
                uniqueI   = (int []) uniqueInd [1];

      // sum all intensities
      float  [] sum = new float [uniqueVal.length];
      int    [] num = new int   [uniqueVal.length];
      for (int i = 0; i < mx*my; i++)
      {
        // Particle pixels are left out, so each bin mean reflects only the background inside the
        // capillary.
        if (! particleMask [i+k*mx*my])
        {
          sum [uniqueI [i]] += contents [i+k*mx*my];
          num [uniqueI [i]] ++;
        }
      }

      // divide summed intensities by number
      for (int i = 0; i < uniqueVal.length; i++)
      {
        // A bin whose pixels are all particles has num equal to 0 here.
        if (num [i] > 0) sum [i] /= num [i];
      }

      // put means back into volume mask
      for (int i = 0; i < mx*my; i++)
      {
        if (insideMask [i+k*mx*my])
        {
          // Each inside pixel gets the mean intensity of its distance ring.
          averaged [i+k*mx*my] = sum [uniqueI [i]];
        }
      }

      // average perimeter close to capillary wall
      float  sumWeights = 0;
      for (int i = k*mx*my; i < (k+1)*mx*my; i++)
      {
        if (insideMask [i])
        {
          // The weight rises linearly from 0 at the border to 1 at distLow, then falls linearly to
          // 0 at distUp. Pixels beyond distUp get no weight. Example: with distLow=2 and distUp=6,
          // d=1 gives 0.5, d=2 gives 1, d=4 gives 0.5, and d=6 gives 0.
          if (num [uniqueI [i-k*mx*my]] == 0) continue;
          if (distMap [i] < distLow)
          {
            sumWeights += distMap [i]   /distLow;
            sliceAvg [k] += averaged [i]*distMap [i]   /distLow;
          }
          else if (distMap [i] < distUp)
          {
            sumWeights += (distUp-distMap [i])/(distUp-distLow);
            sliceAvg [k] += averaged [i]*(distUp-distMap [i])/(distUp-distLow);
          }
        } // end of if inside capillary mask
        else averaged [i] = -Float.MAX_VALUE;
      } // end of loops through averaged slice
      // sliceAvg[k] is the weighted mean of the ring means over the band between the border and
      // distUp. It is the per-slice reference level.
      sliceAvg [k] /= sumWeights;
      for (int i = 0; i < mx*my; i++) if (insideMask [i+k*mx*my] && num [uniqueI [i]] == 0) averaged [i+k*mx*my] = sliceAvg [k];
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        averaged,
        "averaged along distance map",
        false,
        2
      );
    }

    // subtract averaged volume from original tomogram
    if (verbose) System.out.println ("create corrected volume");
    float  [] corrected = new float [volume.length];
    for (int k = 0; k < mz; k++) // for all slices
    for (int i = 0; i < mx*my; i++)
    {
      if (insideMask [i+k*mx*my])
      {
        if (distMap [i+k*mx*my] < distLow)
        {
          // The same ramp weights scale the ring's deviation from the slice reference. Full
          // correction applies at d=distLow and fades to none at the border and at distUp.
          corrected [i+k*mx*my] = original [i+k*mx*my]
                                - distMap [i+k*mx*my]  /distLow*(averaged [i+k*mx*my]-sliceAvg [k]);
        }
        else if (distMap [i+k*mx*my] < distUp)
        {
          corrected [i+k*mx*my] = original [i+k*mx*my]
                                - (distUp-distMap [i+k*mx*my])/(distUp-distLow)*(averaged [i+k*mx*my]-sliceAvg [k]);
        }
        else corrected [i+k*mx*my] = original [i+k*mx*my];
      } // end of if pixel is inside capillary mask
      else corrected [i+k*mx*my] = original [i+k*mx*my];
    } // end of loops through all slices
    if (display)
    {
      xDisplay.DispVol (
        mx, my, mz, 
        1024, 1024,
        2, 
        corrected,
        "corrected volume",
        true,
        2
      );
    }

    // write to file
    if (outPath != null)
    {
      if (verbose) System.out.println ("write volume to "+outPath);
      // A 16-bit volume is written only when the input reported 16 bits. Any other bit depth is
      // written with the flag set to false.
      xImageVolIO.writeVol (
        outPath,
        preamble,
        false,
        numBits == 16,
        corrected,
        new int [] {mx, my, mz},
        null
      );
    } // end of writing volume

  } // end of main

  /**
   * get gravity point of binary shape rectangular matrix
   *
   * @param mx     size in x of matrix
   * @param my     size in y of matrix
   * @param vol    (x,y) matrix of binary shape.
   *               <i>true</i> in vol: (x,y) belongs to shape
   *
   * @return       gravity point (x, y), computed with
   *               integer division.
   */
  public static double [] gravityPoint (int mx, int my, boolean [] vol)
  {
    int    numVox  = 0,
           sumX    = 0,
           sumY    = 0;
    for (int i = 0; i < mx*my; i++)
    {
      if (vol [i] == true)
      {
        sumX += i % mx;
        sumY += i / mx;
        numVox ++;
      }
    } // end of loops through all voxels

    // get gravity point
    double  [] gravityPoint = new double  [2];
    // Integer division truncates the centroid. Example: sumX=7 and numVox=2 give 3.0, not 3.5.
    gravityPoint [0] = sumX/numVox;
    gravityPoint [1] = sumY/numVox;

    return gravityPoint;
  } // end of gravityPoint
} // end of class xzCapillary
