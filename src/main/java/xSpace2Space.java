/*
 * Converts every pixel of an image file from one named RGB colour space to another and writes the
 * result to a new file. main either runs a fixed sRGB test batch or hands the command line to the
 * constructor. The constructor calls converter(String[]) to collect paths and space names, then
 * the four-string converter to do the work. That method maps each space name to a primaries object
 * from xColorimetry and a white-point name, loads the image through the inner
 * xImageFiddleArounder, rewrites its sample array in place pixel by pixel, and passes the same
 * array back to that loader to store. The loader's image field is shared state: storeImage reuses
 * its size, colour model and properties, so it must follow a successful load.
 */
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

public class xSpace2Space
{
   /**
    * The debug flag is detected anywhere in args, and its presence replaces the whole command line
    * with the fixed batch below, so other arguments given alongside it are ignored.
    */
   public static void main( String[] args ) throws IOException
   {
      boolean debug = false;
      for (int i=0; i < args.length; i++)
      {
         if (args[i].equals("-DEBUG"))
            debug = true;
      }

      if (debug)
      {
         // One array is reused for three recursive calls, and only the output name and output
         // space change. The three runs read the same file as sRGB and write fruchtsRGB2ECI.tif,
         // fruchtsRGB2Kodak.tif and fruchtsRGB2XYZ.tif. The recursive calls contain no -DEBUG, so
         // each takes the else branch.
         String[] argument = new String[8];
         argument[0] = "-i";
         argument[2] = "-si";
         argument[4] = "-o";
         argument[6] = "-so";

         argument[1] = "N3_1024rgb.tif";

         argument[3] = "sRGB";
         argument[5] = "frucht" + argument[3] + "2ECI.tif";
         argument[7] = "ECI";
         main(argument);

         argument[5] = "frucht" + argument[3] + "2Kodak.tif";
         argument[7] = "Kodak";
         main(argument);

         argument[5] = "frucht" + argument[3] + "2XYZ.tif";
         argument[7] = "XYZ";
         main(argument);
      }
      else
      {
         // real initialization
         new xSpace2Space(args);
      }

   }// main

   /**
    * Construction performs the full conversion, and the class keeps no fields; everything
    * converter needs is built locally.
    */
   public xSpace2Space(String[] args) throws IOException, IllegalArgumentException
   {
      converter(args);
   }

   /**
    * Parses the command line arguments and runs the conversion
    * @param args String[]
    * @throws IOException
    * @throws IllegalArgumentException
    */
   public void converter(String[] args) throws IOException, IllegalArgumentException
   {
      // With no arguments at all the JVM exits with status 1 before any defaults are set, so no
      // exception reaches the caller.
      if (args.length == 0)
      {
         System.err.println("xSpace2Space: use xSpace2Space -u to get help\n");
         System.exit(1);
      }

      // Empty paths are the "not given" marker checked by the four-argument converter, and both
      // spaces default to "CIE" when -si or -so is absent.
      String mizInputPath = "";
      String mizOutputPath = "";
      String mizInputSpace = "CIE";
      String mizOutputSpace = "CIE";

      // Each flag takes the next argument as its value, and a flag in the last position is skipped
      // because of the length check. A flag repeated later wins, so "-i a.tif -i b.tif" reads
      // b.tif. Printing usage for -u does not stop the loop, and the conversion call below still
      // runs with whatever was parsed.
      for (int i=0; i < args.length; i++)
      {
         if (args[i].equals("-u") == true)
         {
            System.out.println("Usage:");
            System.out.println("          xSpace2Space args...");
            System.out.println();
            System.out.println("    -u [on|off] (default = off)");
            System.out.println("      Prints usage information. If specified all other arguments are ignored");
            System.out.println("    -i <image file>");
            System.out.println("      Mandatory argument. This option specifies the name of the input image file");
            System.out.println("    -o < file name>");
            System.out.println("      Mandatory argument. This option specifies the name of the output file");
            System.out.println("    -si <color space>");
            System.out.println("      Mandatory argument. This option specifies the input color space.  Default: \"CIE\"");
            System.out.println("    -so <color space>");
            System.out.println("      Mandatory argument. This option specifies the output color space.  Default: \"CIE\"");
            System.out.println();
            System.out.println("          Color spaces:");
            System.out.println("              - \"AdobeMoni\"");
            System.out.println("              - \"Adobe98\"");
            System.out.println("              - \"Apple\"");
            System.out.println("              - \"ColorMatch\"");
            System.out.println("              - \"sRGB\"");
            System.out.println("              - \"CIE\"");
            System.out.println("              - \"EBU\"");
            System.out.println("              - \"GenericMoni\"");
            System.out.println("              - \"Kodak\"");
            System.out.println("              - \"NEC\"");
            System.out.println("              - \"NTSC\"");
            System.out.println("              - \"PAL\"");
            System.out.println("              - \"SMPTE\"");
            System.out.println("              - \"WideGamut\"");
            System.out.println("              - \"ROMM\"");
            System.out.println("              - \"ECI\"");
            System.out.println("              - \"Kodak\"");
            System.out.println();
         }
         if ((args[i].equals("-i") == true) && (args.length > i+1))
         {
            mizInputPath = args[i+1];
         }
         if ((args[i].equals("-o") == true) && (args.length > i+1))
         {
            mizOutputPath = args[i+1];
         }
         if ((args[i].equals("-si") == true) && (args.length > i+1))
         {
            mizInputSpace = args[i+1];
         }
         if ((args[i].equals("-so") == true) && (args.length > i+1))
         {
            mizOutputSpace = args[i+1];
         }
      }// for

      converter(mizInputPath, mizOutputPath, mizInputSpace, mizOutputSpace);
   }// public void converter(String[] args)

   /**
    * Converter between color spaces
    *
    * @param mizInputPath String
    * @param mizOutputPath String
    * @param mizInputSpace String
    * @param mizOutputSpace String
    * @throws IOException
    * @throws IllegalArgumentException
    */
   public void converter(String mizInputPath, String mizOutputPath, String mizInputSpace, String mizOutputSpace) throws IOException, IllegalArgumentException
   {
      // Rejects empty paths before any colour-space lookup or file access takes place.
      if (mizInputPath.length() == 0)
         throw new IllegalArgumentException("no input image defined");
      if (mizOutputPath.length() == 0)
         throw new IllegalArgumentException("no output image defined");


      xChromRGB tmesInputRGB;
      String tmesInputWhitePt;
      // Names are matched case-insensitively in this order, so "SRGB" and "srgb" both select the
      // sRGB entry, and the first matching branch decides. The white-point string chosen alongside
      // the primaries is what XYZillumCIE is later asked for. A name that matches no branch ends
      // in IllegalArgumentException.
      if (mizInputSpace.equalsIgnoreCase("AdobeMoni") == true)
      {
         tmesInputRGB = xColorimetry.RGB_AdobeMonitor;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("Adobe98") == true)
      {
         tmesInputRGB = xColorimetry.RGB_Adobe1998;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("Apple") == true)
      {
         tmesInputRGB = xColorimetry.RGB_Apple;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("ColorMatch") == true)
      {
         tmesInputRGB = xColorimetry.RGB_ColorMatch;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("sRGB") == true)
      {
         tmesInputRGB = xColorimetry.sRGB_IEC61966_2_1;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("CIE") == true)
      {
         tmesInputRGB = xColorimetry.RGB_CIE;
         tmesInputWhitePt = "E";
      }
      else if (mizInputSpace.equalsIgnoreCase("EBU") == true)
      {
         tmesInputRGB = xColorimetry.RGB_GenericEBUMonitor;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("GenericMoni") == true)
      {
         tmesInputRGB = xColorimetry.RGB_GenericMonitor;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("Kodak") == true)
      {
         tmesInputRGB = xColorimetry.RGB_KODAKOpenInterchange;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("NEC") == true)
      {
         tmesInputRGB = xColorimetry.RGB_NECMultiSyncMonitor;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("NTSC") == true)
      {
         tmesInputRGB = xColorimetry.RGB_NTSC1953;
         tmesInputWhitePt = "C";
      }
      else if (mizInputSpace.equalsIgnoreCase("PAL") == true)
      {
         tmesInputRGB = xColorimetry.RGB_PAL_SECAM;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("SMPTE") == true)
      {
         tmesInputRGB = xColorimetry.RGB_SMPTE_C;
         tmesInputWhitePt = "D65";
      }
      else if (mizInputSpace.equalsIgnoreCase("WideGamut") == true)
      {
         tmesInputRGB = xColorimetry.RGB_WideGamut;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("ROMM") == true)
      {
         tmesInputRGB = xColorimetry.RGB_ROMM;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("ECI") == true)
      {
         tmesInputRGB = xColorimetry.RGB_ECI;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("Kodak") == true)
      {
         tmesInputRGB = xColorimetry.RGB_KODAK_DC;
         tmesInputWhitePt = "D50";
      }
      else if (mizInputSpace.equalsIgnoreCase("XYZ") == true)
      {
         tmesInputRGB = xColorimetry.RGB_XYZ;
         tmesInputWhitePt = "E";
      }
      else
         throw new IllegalArgumentException("invalid input color space defined");


      // Mirrors the input table entry for entry, so any name valid for -si is valid for -so with
      // the same primaries and white point.
      xChromRGB tmesOutputRGB;
      String tmesOutputWhitePt;
      if (mizOutputSpace.equalsIgnoreCase("AdobeMoni") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_AdobeMonitor;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("Adobe98") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_Adobe1998;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("Apple") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_Apple;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("ColorMatch") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_ColorMatch;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("sRGB") == true)
      {
         tmesOutputRGB = xColorimetry.sRGB_IEC61966_2_1;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("CIE") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_CIE;
         tmesOutputWhitePt = "E";
      }
      else if (mizOutputSpace.equalsIgnoreCase("EBU") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_GenericEBUMonitor;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("GenericMoni") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_GenericMonitor;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("Kodak") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_KODAKOpenInterchange;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("NEC") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_NECMultiSyncMonitor;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("NTSC") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_NTSC1953;
         tmesOutputWhitePt = "C";
      }
      else if (mizOutputSpace.equalsIgnoreCase("PAL") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_PAL_SECAM;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("SMPTE") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_SMPTE_C;
         tmesOutputWhitePt = "D65";
      }
      else if (mizOutputSpace.equalsIgnoreCase("WideGamut") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_WideGamut;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("ROMM") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_ROMM;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("ECI") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_ECI;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("Kodak") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_KODAK_DC;
         tmesOutputWhitePt = "D50";
      }
      else if (mizOutputSpace.equalsIgnoreCase("XYZ") == true)
      {
         tmesOutputRGB = xColorimetry.RGB_XYZ;
         tmesOutputWhitePt = "E";
      }
      else
         throw new IllegalArgumentException("invalid output color space defined");


      // Loading happens only after both names are validated, so a bad space name never touches the
      // file.
      System.out.println("read image " + mizInputPath);
      xImageFiddleArounder imageFiddleArounder = new xImageFiddleArounder(mizInputPath);

      int[]  buf = null;
      int miInImageWidth = imageFiddleArounder.getWidth();
      int miInImageHeight = imageFiddleArounder.getHeight();

      // getPixels returns an array of width*height*bands samples copied from the image, in
      // row-major order with each pixel's bands adjacent. Editing it does not change the loaded
      // image until storeImage.
      buf = imageFiddleArounder.getPixels();

      // Both white points are resolved once, outside the pixel loop, since they are the same for
      // every pixel.
      xColorimetry tmesInSpaceWhitePt = xColorimetry.XYZillumCIE(tmesInputWhitePt);
      xColorimetry tmesOutSpaceWhitePt = xColorimetry.XYZillumCIE(tmesOutputWhitePt);

      int Wo = 0;
      // nb samples per pixel (alpha included); a grey image (one colour band) has step d = 0, so
      // its grey value is read as R = G = B and the grey result is written back to it.
      int nb = imageFiddleArounder.getNumBands();
      // getNumColorComponents leaves alpha out while nb counts it. For an RGBA image nb = 4 and d
      // = 1, so pixel 3 uses indices 12, 13 and 14 and leaves alpha at 15. For grey with alpha, nb
      // = 2 and d = 0.
      int d = (imageFiddleArounder.image.getColorModel().getNumColorComponents() == 1) ? 0 : 1;
      // There is one iteration per pixel, not per sample; buf holds width*height*nb values.
      for (int i=0; i < miInImageWidth * miInImageHeight; i++)
      {
         // Samples are interleaved nb per pixel, so pixel i sits at nb*i, nb*i+d and nb*i+2*d; an
         // alpha sample follows the colours and is kept. Wo is a fixed offset added to every index
         // and is zero here.
         xColorimetry out  = new xColorimetry(buf[nb*i+Wo], buf[nb*i+d+Wo], buf[nb*i+2*d+Wo], "RGB")
                               .AnyRGB2XYZ(tmesInputRGB)
                               .bradford(tmesInSpaceWhitePt, tmesOutSpaceWhitePt)
                               .XYZ2AnyRGB(tmesOutputRGB,true);
         // Each pixel goes through AnyRGB2XYZ with the input primaries, bradford with the two
         // white points, and XYZ2AnyRGB with the output primaries. The results are cast to int,
         // which truncates toward zero, so 200.7 is stored as 200. When d is 0 all three writes
         // land on one sample, and the third, out.get(2), is the value that remains.
         buf[nb*i+0+Wo] = (int)out.get(0);
         buf[nb*i+d+Wo] = (int)out.get(1);
         buf[nb*i+2*d+Wo] = (int)out.get(2);
      }// for

      // storeImage receives the same buffer, so its length must still match the loaded image's
      // width, height and band count.
      System.out.println("write image " + mizOutputPath);
      imageFiddleArounder.storeImage(mizOutputPath, buf);
   }// converter







   /**
    * Wraps one loaded JAI image, and every accessor reads the image field, so each depends on the
    * load in the constructor having produced it.
    */
   private class xImageFiddleArounder
   {
      public RenderedOp image = null;

      public xImageFiddleArounder(String miskImageFilePath)
      {
         try
         {
            this.image = JAI.create("fileload", miskImageFilePath);
         }
         catch (IllegalArgumentException e) {}
      }// public xImageFiddleArounder

      public int getWidth(){return image.getWidth();}

      public int getHeight(){return image.getHeight();}

      /**
       * Counts all bands of the sample layout, alpha included, which is the stride used by the
       * conversion loop.
       */
      public int getNumBands(){return image.getSampleModel().getNumBands();}

      public int[] getPixels()
      {
        // Reads the whole image area starting at the origin, and passing null makes the raster
        // allocate the result array.
        return  image.copyData().getPixels(0,0,image.getWidth(),image.getHeight(),(int[])null);
      }// public int[] getPixels()

      // store image
      public void storeImage(String miskImageFilePath, int[] buf)
      {
         // preserve file properties
         String[] mizPropertyNames = this.image.getPropertyNames();
         // Every property of the loaded image is copied into the table that becomes the new
         // image's properties, so the new BufferedImage carries the same property names and values
         // as the source.
         Hashtable<String, Object> miList = new Hashtable<String, Object>();
         for (int i=0; i < mizPropertyNames.length; i++)
         {
           miList.put(mizPropertyNames[i], this.image.getProperty(mizPropertyNames[i]));
         }

         int W = this.image.getWidth();
         int H = this.image.getHeight();
         ColorModel CM = this.image.getColorModel();
         // copyData supplies a writable raster with the source layout, and setPixels then
         // overwrites every sample with buf. buf must therefore hold exactly W*H*bands values in
         // the order getPixels produced.
         WritableRaster R = this.image.copyData();
         R.setPixels(0, 0, W, H, buf);

         // Pairs the source colour model with the rewritten raster, marked as not premultiplied,
         // so the samples are taken as written.
         BufferedImage image = new BufferedImage(CM, R, false, miList);

        // The format name is the text after the last dot, with two short extensions mapped to
        // their long forms: "out.tif" becomes "tiff" and "photo.JPG" becomes "jpeg", while "a.png"
        // passes on as "png". A name with no dot yields the whole file name as the format, because
        // lastIndexOf returns -1 and the substring starts at 0.
        String FormatName  = miskImageFilePath.substring(miskImageFilePath.lastIndexOf('.')+1);
        if (FormatName.equalsIgnoreCase("tif") == true)
          FormatName = "tiff";
        else if (FormatName.equalsIgnoreCase("jpg") == true)
          FormatName = "jpeg";

        // The filestore operation takes the BufferedImage as source 0 and the path and format as
        // parameters, and the op returned by JAI.create is not kept.
        ParameterBlockJAI pb = new ParameterBlockJAI("filestore");
        pb.setParameter("filename", miskImageFilePath);
        pb.setParameter("format", FormatName);
        pb.setSource(image, 0);

        JAI.create("filestore",  pb);
      }// public void storeImage()
   };// private class xImageFiddleArounder

}// public class xSpace2Space
