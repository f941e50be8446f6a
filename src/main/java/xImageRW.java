import java.io.File;

import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xUtil;

/** Rewrites all images of a directory as TIFF files
 * named with the given prefix.
 */
public class xImageRW
{
    static public void main(String args[])
    {
        // listFiles gives absolute paths, so the folder is made absolute too (ending in "/").
        String indName = new File(xUtil.getParam(args, "-i")).getAbsolutePath().replace('\\', '/') + "/";
        String nam = "x";

        String outnam = xUtil.getParam(args, "-p", 2);
        if (outnam != null)
            nam = xUtil.getParam(args, "-p");


        String [] tmpDatFiles = xUtil.listFiles (indName, null);

        for (int ii=0; ii<tmpDatFiles.length; ii++)
        {
            tmpDatFiles[ii] = tmpDatFiles[ii].replace('\\', '/');
            // Strips the directory part, assuming each listed path begins with indName.
            tmpDatFiles[ii] = tmpDatFiles[ii].substring( indName.length() );
            // Keeps only the last 8 characters after the prefix, with the extension made ".tif"
            // for the TIFF data, so "scan_0012.png" with prefix "x" becomes "x0012.tif". Names
            // shorter than 8 characters are kept whole.
            String nams = nam + tmpDatFiles[ii].substring(Math.max(0, tmpDatFiles[ii].length() - 8)).replaceFirst("\\.[^./]*$", "") + ".tif";
            System.out.println(tmpDatFiles[ii] + ", " + nams);

            xImageRW.newWriter(indName, tmpDatFiles[ii], nams);
        }
    }



    public static void newWriter(String dirName, String inName, String outName)
    {
        xImageGrabber grabi = new xImageGrabber(dirName + inName);
        int [] pixRGB = grabi.getInpPixelsCompact();

        xImageGrabber grabo = new xImageGrabber();
        grabo.setSize(grabi.getWidth(), grabi.getHeight(), 1, 8);
        grabo.setColorType(6); 
        grabo.setImgType("tiff");
        grabo.setOutPixels(pixRGB);
        // Writes into the input directory, next to the source files.
        grabo.writeOutImage(dirName + outName);
    }
}
