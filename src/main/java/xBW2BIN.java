/*
 * Turns each image in a directory into an inverted binary 8-bit single-channel TIFF: pixels below
 * the threshold become 255 and all others 0. Files are written back into the same directory under
 * a prefix plus the last eight characters of the input name. The options are -i for the directory,
 * -p for the prefix and -t for the threshold.
 */
import java.io.FileFilter;

import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

public class xBW2BIN {
    public static void main(String[] args) {
        // Listed paths are cut by dir.length(), so dir must use '/' separators and end with '/',
        // because names are appended to it directly.
        String dir = "E:/Data/User/Bilder/CT_PorousAsphalt/Reko_tif/802/results/";
        if (xInputArgs.getParam(args, "-i") != null) {
            dir = xInputArgs.getParam(args, "-i");
        }
        String prefix = "x";
        if (xInputArgs.getParam(args, "-p") != null) {
            prefix = xInputArgs.getParam(args, "-p");
        }
        int treshold = 0;
        if (xInputArgs.getParam(args, "-t") != null) {
            // parseInt throws NumberFormatException on a non-integer -t value.
            treshold = Integer.parseInt(xInputArgs.getParam(args, "-t"));
        }
        String[] files = xList.listFiles(dir, (FileFilter) null);
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].replace('\\', '/').substring(dir.length());
            // The output name keeps the last 8 characters, e.g. "slice0012.tif" gives
            // "xe0012.tif". Names shorter than 8 characters are kept whole.
            String outName = prefix + files[i].substring(Math.max(0, files[i].length() - 8));
            newWriter(dir, files[i], outName, treshold);
        }
    }

    public static void newWriter(String dir, String name, String outName, int treshold) {
        // The extension check is case-sensitive. A name without a dot is skipped.
        if (name.lastIndexOf('.') < 0) return;
        // Only these nine lowercase extensions pass. Any other file is skipped silently.
        if (!name.substring(name.lastIndexOf('.')).equals(".tif") &&
                !name.substring(name.lastIndexOf('.')).equals(".jpg") &&
                !name.substring(name.lastIndexOf('.')).equals(".bmp") &&
                !name.substring(name.lastIndexOf('.')).equals(".gif") &&
                !name.substring(name.lastIndexOf('.')).equals(".fpx") &&
                !name.substring(name.lastIndexOf('.')).equals(".pnm") &&
                !name.substring(name.lastIndexOf('.')).equals(".pgm") &&
                !name.substring(name.lastIndexOf('.')).equals(".png") &&
                !name.substring(name.lastIndexOf('.')).equals(".ppn")
                ) return;
        System.out.println(name + " --> " + outName);
        xImageGrabber img1 = new xImageGrabber(dir + name);
        int w = img1.getWidth();
        int h = img1.getHeight();
        int[] data1 = img1.getInpPixelsCompact();
        for (int i = 0; i < data1.length; i++) {
            int x = i % w;
            int y = i / w;
            // With threshold 128, a value of 100 becomes 255 and 200 becomes 0, so dark input
            // turns white.
            if (data1[i] < treshold) data1[i] = 255;
            else data1[i] = 0;
        }
        xImageGrabber imgW = new xImageGrabber();
        // The output keeps the input's width and height.
        imgW.setSize(img1.getWidth(), img1.getHeight(), 1, 8);
        imgW.setColorType(6);
        imgW.setImgType("tiff");
        imgW.setOutPixels(data1);
        imgW.writeOutImage(dir + outName);
    }
}
