/*
 * Turns text files holding a table of numbers laid out in column blocks into 32-bit TIFF images.
 * main reads the options and lists the .txt files through xEdxFromTxt_ImageFileFilter. For each
 * file it scans the lines twice: once to learn the image size, once to fill pixels. In the second
 * pass each indented header line sets the column span that the following labelled data rows fill.
 * The buffer is then rotated, optionally shown, and written only when an output path was given.
 */
package xjava.cluster;

import java.io.File;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xScanf;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * Convert an Edx data set to TIFF that was given as a text file.
 * 
 *
 */
public class xEdxFromTxt
{
    private static final boolean DEBUG = false;

    /**
     * Main method.  Pass -u as single argument to get usage information.
     * 
     * @param argv  arguments
     */
	static public void main(String argv[])
	{
        String inputPath = null;
        String outPath = null;
        boolean display = false;
        String[] files;
        Object[] argsList;
        boolean verbose = false;

		long totalStartTime;
		String call;

		// With no arguments the usage text is requested instead.
		if (argv.length == 0) argv = new String[]{"-u"};
        
        // command line arguments
        argsList = xArgs.getArgs(argv,"xjava.cluster.xEdxFromTxt",
          "This program reads images given with text files and writes them to TIFF format.",
          new xArgs().put("-i  <inputPath>",'s',"Input text file.  (Default: '"+inputPath+"')")
          .put("-o  <outPath>",'s',"Path for output image.  (Default: '"+outPath+"')")
          .put("-d",'b',"Display images?  (Default: '"+display+"')")
          .put("-v",'b',"Verbose?  (Default: '"+verbose+"')")
        );
        int countArg = 0;
        // xArgs returns one slot per option in the order they were registered; a slot is non-null
        // only when that option was given, and paths get backslashes turned into forward slashes.
        if (argsList[countArg++] != null) inputPath = (String)argsList[countArg-1];
        if (inputPath != null) inputPath = inputPath.replace('\\','/');
        if (argsList[countArg++] != null) outPath = (String)argsList[countArg-1];
        if (outPath != null) outPath = outPath.replace('\\','/');
        // Boolean flags flip their default, so -d and -v switch display and verbose on.
        if (argsList[countArg++] != null) display = !display;
        if (argsList[countArg++] != null) verbose = !verbose;

        call = "java xjava.particle.xParticleMainAxis";
        for (int nbPrm = 0;nbPrm < argv.length;nbPrm++) call += " "+argv[nbPrm];
        if (verbose) System.out.println("Call: "+call);

        files = xList.listFiles(inputPath,new xEdxFromTxt_ImageFileFilter(),false);

        totalStartTime = System.currentTimeMillis();
        if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
        for (int fileNr = 0;fileNr < files.length;fileNr++)
        {
            files[fileNr] = files[fileNr].replace('\\','/');
            if (verbose) System.out.println("Image "+files[fileNr]);

            // dataStr holds one string per text line, and both passes below scan these same
            // strings.
            String[] dataStr = (String[])xTextFileReader.readData(files[fileNr],"%s",null)[0];
            int mx = 0;
            int my = 0;
            // determine image size
            for (int countData = 0;countData < dataStr.length;countData++)
            {
                try
                {
                    // A line starting with an integer is treated as a row label candidate.
                    Object[] ima = xScanf.scanf("%d%s",dataStr[countData]);
                    // Indented column block headers (e.g. "        7 8 9 10 11 12") are no row labels.
                    if (ima != null && !dataStr[countData].startsWith("        "))
                    {
                        // my grows only when the label is exactly one more than the current
                        // height, so labels must run 1, 2, 3 in order; a later block restarting at
                        // 1 leaves my unchanged.
                        if ((Integer)ima[0] == my+1) my = (Integer)ima[0];
                    }
                }
                catch (Exception exc) {}

                try
                {
                    // Header lines with at least four integers raise the width mx to their last
                    // column number when it is larger.
                    Object[] ima = xScanf.scanf("%d %d %d %d",dataStr[countData]);
                    if (ima != null)
                    {
                        if ((Integer)ima[ima.length-1] > mx) mx = (Integer)ima[ima.length-1];
                    }
                }
                catch (Exception exc) {}
            }
            // my is the highest consecutive row label found.
            if (verbose) System.out.println("mx = "+mx+", my = "+my);
            // read the data
            double[] image = new double[mx*my];
            int attInd = 0;
            // xStart and xEnd persist across lines, so the span of the latest header applies to
            // every data row after it until the next header.
            int xStart = 0,xEnd = 0;
            for (int countData = 0;countData < dataStr.length;countData++)
            {
                // read one row
                boolean rowFound = false;
                try
                {
                    String fmtStr = "        %d %d %d %d %d %d";
                    // After a header whose last column is 1020, the next header is read with four
                    // columns instead of six.
                    if (xEnd == 1020) fmtStr = "        %d %d %d %d";
                    Object[] ima = xScanf.scanf(fmtStr,dataStr[countData]);
                    if (ima != null)
                    {
                        xStart = (Integer)ima[0];
                        xEnd = (Integer)ima[ima.length-1];
                        rowFound = true;
                    }
                }
                catch (Exception exc) {}

                if (!rowFound)
                {
                    try
                    {
                        String fmtStr = "%d";
                        // The data format is one integer label plus one float per column of the
                        // current span; a header "7 ... 12" gives n = 6 and "%d %f %f %f %f %f
                        // %f".
                        int n = xEnd-xStart+1;
                        for (int count = 0;count < n;count++) fmtStr += " %f";
                        Object[] ima = xScanf.scanf(fmtStr,dataStr[countData]);
                        if (ima != null)
                        {
                            // Row labels and column numbers are 1-based, so both are shifted down
                            // by one before indexing the row-major buffer x + y*mx.
                            int y = (Integer)ima[0] - 1;
                            int index = 1;
                            for (int x = xStart-1;x < xEnd;x++)
                            {
                                image[x + y*mx] = (Double)ima[index++];
                            }
                        }
                    }
                    catch (Exception exc) {}
                }
            }
            double[] imageHelp = new double[image.length];
            for (int row = 0;row < mx;row++)
            {
                for (int column = 0;column < my;column++)
                {
                    // The raw buffer is rotated into an image my wide and mx high, e.g. with
                    // mx 3 and my 2 output (0,0) takes raw index 0+1*3=3.
                    imageHelp[column + row*my] = image[row + (my-1-column)*mx];
                }
            }
            image = imageHelp;
            int swap = mx;
            mx = my;
            // After the swap mx is the width and my the height of the rotated image, as used for
            // display and writing.
            my = swap;

            // display the image?
            if (display)
            {
                xDisplay.DispIma(mx,my,image,"image",true,2);
            }

            if (verbose) System.out.println("input image: "+files[fileNr]);
            String outFile = files[fileNr];
            // Only the file name is kept; the directory part is dropped.
            if (files[fileNr].indexOf('/') >= 0) outFile = files[fileNr].substring(files[fileNr].lastIndexOf('/')+1);
            if (outPath != null)
            {
                outFile = outPath+"/"+outFile;
                // The extension is replaced by .tif and doubled slashes from joining the paths are
                // collapsed.
                if (outFile.indexOf('.') >= 0) outFile = outFile.substring(0,outFile.lastIndexOf('.'))+".tif";
                while (outFile.indexOf("//") >= 0) outFile = outFile.substring(0,outFile.indexOf("//"))+outFile.substring(outFile.indexOf("//")+1);
                if (verbose) System.out.println("output image: "+outFile);
                File filehelp = new File(outPath);
                // The output directory is created when it does not exist yet.
                if (!filehelp.exists()) filehelp.mkdirs();
            }
            else outFile = null;

            // save the image?
            if (outFile != null)
            {
                if (verbose) System.out.println("write image file to "+outFile);
                // Each file is written as a 32-bit image with the swapped dimensions.
                xImageVolIO.writeIma32(outFile,image,mx,my);
            }
        }
        if (verbose)
        {
            System.out.println("Finished at "+Calendar.getInstance().getTime());
            System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-totalStartTime));
        }
    }
}
