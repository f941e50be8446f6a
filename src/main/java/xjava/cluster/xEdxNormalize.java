/*
 * Reads EDX images stored with a normalized range (TIFF or JPEG), maps their pixels back to the
 * true data range and writes them as float TIFFs. main takes the images listed through
 * xEdxNormalize_ImageFileFilter. For each image it derives a matching .txt name in the text path
 * and a .tif name in the output path, then reads the pixels and converts them to float. It takes
 * the range from a "datarange" line in that text file, or else from -r, and rescales linearly. A
 * missing text file ends the whole run, while a text file without a usable range skips only that
 * image.
 */
package xjava.cluster;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * Undo the normalization that has been applied to EDX images.
 *
 */
public class xEdxNormalize
{
    private static final boolean DEBUG = false;

    /**
     * Main method.  Pass -u to get usage information.
     * 
     * @param argv  arguments
     */
	static public void main(String argv[])
	{
        String inputPath = null;
        String textPath = null;
        String outPath = null;
        boolean display = false;
        String[] files;
        Object[] args;
        double[] range = null;
        int countArg;
        boolean verbose = false;

		long totalStartTime;
		String call;

		if (argv.length == 0) argv = new String[]{"-u"};
        
        // command line arguments
        args = xArgs.getArgs(argv,"xjava.cluster.xEdxNormalize",
          "This program reverts the normalization that has been achieved to "
          +"EDX images and stores the images to floating point tiff.  "
          +"Edx images are given as 8-bit images plus a text file "
          +"containing a line with the true data range.",
          new xArgs().put("-i  <inputPath>",'s',"Input image.  (Default: '"+inputPath+"')")
          .put("-t  <filePath>",'s',"Path to the text file(s) containing the data ranges.  (Default: '"+
          textPath+"')")
          .put("-o  <outPath>",'s',"Path for output image.  (Default: '"+outPath+"')")
          .put("-r  <minval maxval>",'d',
          "Range of the current normalization, instead of a text file.  (Default: '"+range+
          "')",2)
          .put("-d",'b',"Display images?  (Default: '"+display+"')")
          .put("-v",'b',"Verbose?  (Default: '"+verbose+"')")
        );
        countArg = 0;
        // Options come back in registration order; each slot is non-null only when the option was
        // given, and paths get backslashes replaced by forward slashes.
        if (args[countArg++] != null) inputPath = (String)args[countArg-1];
        if (inputPath != null) inputPath = inputPath.replace('\\','/');
        if (args[countArg++] != null) textPath = (String)args[countArg-1];
        if (textPath != null) textPath = textPath.replace('\\','/');
        if (args[countArg++] != null) outPath = (String)args[countArg-1];
        if (outPath != null) outPath = outPath.replace('\\','/');
        // The -r range is used only without -t, since a text path makes each image reset and
        // reread the range from its own text file.
        if (args[countArg++] != null) range = (double[])args[countArg-1];
        // Boolean flags flip their default, so -d and -v switch display and verbose on.
        if (args[countArg++] != null) display = !display;
        if (args[countArg++] != null) verbose = !verbose;

        call = "java xjava.particle.xParticleMainAxis";
        for (int nbPrm = 0;nbPrm < argv.length;nbPrm++) call += " "+argv[nbPrm];
        if (verbose) System.out.println("Call: "+call);

        files = xList.listFiles(inputPath,new xEdxNormalize_ImageFileFilter(),false);

        totalStartTime = System.currentTimeMillis();
        if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
        for (int fileNr = 0;fileNr < files.length;fileNr++)
        {
            files[fileNr] = files[fileNr].replace('\\','/');
            if (verbose) System.out.println("input image: "+files[fileNr]);

            String outFile = files[fileNr];
            if (files[fileNr].indexOf('/') >= 0) outFile = files[fileNr].substring(files[fileNr].lastIndexOf('/')+1);
            String textFile;
            if (textPath != null)
            {
                // The text file is the image name in the text directory with its extension
                // replaced, e.g. image "a/img01.tif" with text path "t" gives "t/img01.txt".
                textFile = textPath+"/"+outFile;
                if (textFile.indexOf('.') >= 0) textFile = textFile.substring(0,textFile.lastIndexOf('.'));
                textFile += ".txt";
                if (!new File(textFile).exists())
                {
                    System.out.println("text file "+textFile+" does not exist!");
                    // return stops processing of all remaining images, not only the current one.
                    return;
                }
                if (verbose) System.out.println("text file: "+textFile);
            }
            else textFile = null;
            if (outPath != null)
            {
                // The output name keeps the image name with a .tif extension, doubled slashes
                // collapsed, and the directory is created if needed.
                outFile = outPath+"/"+outFile;
                if (outFile.indexOf('.') >= 0) outFile = outFile.substring(0,outFile.lastIndexOf('.'))+".tif";
                while (outFile.indexOf("//") >= 0) outFile = outFile.substring(0,outFile.indexOf("//"))+outFile.substring(outFile.indexOf("//")+1);
                if (verbose) System.out.println("output image: "+outFile);
                File filehelp = new File(outPath);
                if (!filehelp.exists()) filehelp.mkdirs();
            }
            else outFile = null;

            if (verbose) System.out.println("read image "+files[fileNr]);
            // readImaX returns the pixel array first, then {mx, my} and {mz, mt}; the code below
            // handles only the first mx*my values.
            Object[] imageHelp = xImageVolIO.readImaX(files[fileNr]);
            Object image = imageHelp[0];
            int mx = ((int[])imageHelp[1])[0];
            int my = ((int[])imageHelp[1])[1];
            int mz = ((int[])imageHelp[2])[0];
            int mt = ((int[])imageHelp[2])[1];

            // display the original image?
            if (display)
            {
                // With mt equal to 1 the pixels are shown as a grey image, otherwise as RGB from
                // an int array.
                if (mt == 1) xDisplay.DispIma(mx,my,image,"original image",false,2);
                else xDisplay.DispRgbIma(mx,my,(int[])image,"original image",false);
            }

            if (verbose)
            {
                // This statistic reads any primitive pixel array, bytes taken as unsigned.
                double min = Double.MAX_VALUE,max = -Double.MAX_VALUE;
                for (int count = 0;count < mx*my;count++)
                {
                    double val = Array.getDouble(image,count);
                    if (image instanceof byte[] && val < 0) val += 256;
                    if (val < min) min = val;
                    if (val > max) max = val;
                }
                System.out.println("minimum: "+min+", maximum: "+max);
            }
            // convert the input image to a float image
            float[] float_image = new float[mx*my];
            if (image instanceof byte[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    // Java bytes are signed, so negatives get 256 added to restore the 0..255
                    // value, e.g. -16 becomes 240.
                    float_image[count] = ((byte[])image)[count];
                    if (float_image[count] < 0) float_image[count] += 256;
                }
            }
            else if (image instanceof short[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    // Wider integer and floating types are copied with their sign; long and double
                    // values are rounded to float precision.
                    float_image[count] = ((short[])image)[count];
                }
            }
            else if (image instanceof int[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    float_image[count] = ((int[])image)[count];
                }
            }
            else if (image instanceof long[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    float_image[count] = ((long[])image)[count];
                }
            }
            else if (image instanceof float[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    float_image[count] = ((float[])image)[count];
                }
            }
            else if (image instanceof double[])
            {
                for (int count = 0;count < mx*my;count++)
                {
                    float_image[count] = (float)((double[])image)[count];
                }
            }

            // get the original data range
            if (textFile != null)
            {
                String fmt = "%s";
                range = null;
                try
                {
                    String[] readText = (String[])xTextFileReader.readData(textFile,fmt)[0];
                    if (readText != null)
                    {
                        String comp = null;
                        for (int countText = 0;countText < readText.length;countText++)
                        {
                            int indhlp;
                            if ((indhlp = readText[countText].toLowerCase().indexOf("datarange")) >= 0)
                            {
                                // Each matching line overwrites comp, so the last "datarange" line
                                // wins; the text after the keyword is trimmed, e.g. "DataRange
                                // 0.5-12" gives "0.5-12" and the range {0.5, 12}. If no line
                                // matches, comp stays null and the parse below throws, which is
                                // caught.
                                comp = readText[countText].substring(indhlp+(new String("datarange")).length()).trim();
                            }
                        }
                        // A minus sign at the start of the lower bound would make the split fail,
                        // and any parse failure skips this image.
                        range = new double[]{Double.parseDouble(comp.substring(0,comp.indexOf('-'))),
                                             Double.parseDouble(comp.substring(comp.indexOf('-')+1))};
                    }
                }
                catch (Exception exc) {}
                if (range == null)
                {
                    System.out.println("no valid data range in text file "+textFile+"!");
                    // continue skips this image without writing any output for it.
                    continue;
                }
            }
            // undo the normalization
            if (range != null)
            {
                if (verbose) System.out.println("range: ["+range[0]+", "+range[1]+"]");
                for (int count = 0;count < mx*my;count++)
                {
                    // The rescale maps pixel 0 to range[0] and pixel 240 to range[1], e.g. with
                    // range {0.5, 12.5} a pixel of 120 gives 0.5 + 12*120/240 = 6.5. Values above
                    // 240 extrapolate past range[1], so 255 gives 13.25. Without any range the
                    // converted values are written unchanged.
                    float_image[count] = (float)(range[0] + (range[1]-range[0])*float_image[count]/240);
                }
            }

            // save the image?
            if (outFile != null)
            {
                if (verbose) System.out.println("write image file to "+outFile);
                // The float image keeps the input width and height.
                xImageVolIO.writeIma32(outFile,float_image,mx,my);
            }
        }
        if (verbose)
        {
            System.out.println("Finished at "+Calendar.getInstance().getTime());
            System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-totalStartTime));
        }
    }
}
