/*
 * Builds a volume of sZ slices of sX by sY pixels. Each slice starts at the background value, and
 * every voxel within rad1 of any given center gets the sphere value. Each slice is written as
 * BallNNN.tif, and the middle slice is also shown in a window. Without options the volume is 128³
 * and holds one sphere of radius 50 at its middle.
 */
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xArgs;

/**
 * Creates a stack of images containing one or more sphere shaped objects.
 */
//======================================================
public class xBall
//======================================================
{

    public static void main(String[] arg) {
        String outPath = "./";

        int sX = 128;
        int sY = 128;
        int sZ = 128;
        double rad1 = 50;
        int wl1 = 0;
        int wu1 = 255;
        int[] pos1 = null;
        // The results come back in the order of the put calls. The index i below walks them in the
        // same order, so the two must stay aligned.
        Object[] params = xArgs.getArgs(arg, "xBall", // program name
                "This program creates images containing a sphere shaped object", // description
                new xArgs()
                        .put("-o <outputPath>", 's', "Output path for images")
                        .put("-m <mx [my mz]>", 'i', "Volume size in x, y, z", 0)
                        .put("-r <rad>", 'd', "Sphere radius")
                        .put("-w <[upVal] lowVal>", 'i', "Eventually lower and upper image value", 0)
                        .put("-z <z1x [z1y z1z z2x z2y z2z...]>", 'i', "One or more ball centers", 0)
        );

        int i = 0;

        if (params[i++] != null) outPath = (String) params[i - 1];
        if (outPath.endsWith("/") == false) outPath += "/";

        if (params[i++] != null) {
            int[] n = (int[]) params[i - 1];
            // "-m 64" gives 64³, "-m 64 32" gives 64×32×32, and three values set each axis.
            if (n.length >= 1) sX = sY = sZ = n[0];
            if (n.length >= 2) sY = sZ = n[1];
            if (n.length >= 3) sZ = n[2];
        }
        if (params[i++] != null) rad1 = (Double) params[i - 1];
        if (params[i++] != null) {
            int[] u = (int[]) params[i - 1];
            // The first value is the background and the second the sphere value. The defaults are
            // 0 and 255.
            if (u.length >= 1) wl1 = u[0];
            if (u.length >= 2) wu1 = u[1];
        }
        if (params[i++] != null) pos1 = (int[]) params[i - 1];
        else pos1 = new int[]{sX / 2, sY / 2, sZ / 2};

        for (int k = 0; k < sZ; k++) {
            int[] d = new int[sX * sY];
            java.util.Arrays.fill(d, wl1);
            // Centers are read in groups of three, so "-z 10 20" gives (10,20,20).
            for (int l = 0; l < pos1.length; l += 3) {
                double x1 = pos1[l + 0];
                // missing center coordinates fall back to the previous one
                double y1 = x1;
                if (l + 1 < pos1.length) y1 = pos1[l + 1];
                double z1 = y1;
                if (l + 2 < pos1.length) z1 = pos1[l + 2];
                for (int j = 0; j < sY; j++) {
                    for (int m = 0; m < sX; m++) {
                        double x = m - x1;
                        double y = j - y1;
                        double z = (k - z1);
                        // The boundary is inclusive. Overlapping spheres merge because they all
                        // write the same value.
                        if (x * x + y * y + z * z <= rad1 * rad1) d[m + j * sX] = wu1;
                    }
                }
            }
            xImageGrabber imgW = new xImageGrabber();
            imgW.setColorType(6);
            imgW.setSize(sX, sY, 1, 8);
            imgW.setImgType("tiff");
            imgW.setOutPixels(d);
            String s = "00000000000000000000000000000000";
            s = s + k;
            // Keeps three digits, e.g. k = 7 gives "007". Indexes above 999 keep only their last
            // three digits.
            s = s.substring(s.length() - 3);
            imgW.writeOutImage(outPath + "Ball" + s + ".tif");

            // Displays slice sZ / 2, e.g. slice 64 of 128.
            if (k == sZ / 2) {
                xDisplay vi = new xDisplay("output");
                vi.trueColor = false;
                vi.keepRel = true;
                vi.exitOnWindow = true;
                vi.xdisp(sX, sY, d);
            }

        }
    }
}
