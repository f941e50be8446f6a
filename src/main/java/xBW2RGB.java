/*
 * For each image in a directory, keeps a centered disc and blackens everything outside it. The
 * result is written as a TIFF under a prefix plus the last eight characters of the input name. The
 * options are -i for the directory, -p for the prefix and -r, which shrinks the disc radius from
 * half the width. Files are filtered by extension just as in xBW2BIN.
 */
import java.awt.Color;
import java.io.FileFilter;

import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

/**
 * This class converts binary images to RGB images.
 * Pixels inside the circle of radius w/2 - r keep their gray value with alpha 0,
 * all pixels outside are set to opaque black.
*/
//=========================================================
public class xBW2RGB
//=========================================================
{

    public static void main(String[] args) {
        String dir = "E:/Data/User/Bilder/CT_PorousAsphalt/Reko_tif/802/results/";
        if (xInputArgs.getParam(args, "-i") != null) {
            dir = xInputArgs.getParam(args, "-i");
        }
        String prefix = "x";
        if (xInputArgs.getParam(args, "-p") != null) {
            prefix = xInputArgs.getParam(args, "-p");
        }
        // The default of 0 gives a disc radius of w / 2, and larger values shrink it by that many
        // pixels.
        int radius = 0;
        if (xInputArgs.getParam(args, "-r") != null) {
            radius = Integer.parseInt(xInputArgs.getParam(args, "-r"));
        }
        String[] files = xList.listFiles(dir, (FileFilter) null);
        for (int i = 0; i < files.length; i++) {
            // As in xBW2BIN, the path must start with dir; names shorter than 8 characters are
            // kept whole.
            files[i] = files[i].replace('\\', '/').substring(dir.length());
            String outName = prefix + files[i].substring(Math.max(0, files[i].length() - 8));
            newWriter(dir, files[i], outName, radius);
        }
    }

    public static void newWriter(String dir, String name, String outName, int radius) {
        if (name.lastIndexOf('.') < 0) return;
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
        // Each value becomes the gray level of all three channels. It must lie in 0..255, or the
        // Color constructor throws IllegalArgumentException.
        int[] data1 = img1.getInpPixels();
        for (int i = 0; i < data1.length; i++) {
            int x = i % w;
            int y = i / w;
            // The center and limit use integer division, and the limit depends on the width only.
            // Example with w = h = 100 and radius 10: the center is (50,50) and the limit 40, so
            // (50,85) at distance 35 is kept and (50,95) at distance 45 turns black.
            if (Math.sqrt(Math.pow(x - w / 2, 2) + Math.pow(y - h / 2, 2)) < w / 2 - radius) {
                Color d = new Color(data1[i], data1[i], data1[i], 0);
                // getRGB packs the color as ARGB with an alpha byte of 0.
                data1[i] = d.getRGB();
            } else data1[i] = (new Color(0, 0, 0, 255)).getRGB();
        }
        xImageGrabber imgW = new xImageGrabber();
        imgW.setSize(img1.getWidth(), img1.getHeight(), 3, 8);
        imgW.setColorType(5);
        imgW.setImgType("tiff");
        // The packed ARGB ints are handed over as compact pixels for the three-channel, 8-bit
        // output.
        imgW.setOutPixelsCompact(data1);
        imgW.writeOutImage(dir + outName);
    }

}
