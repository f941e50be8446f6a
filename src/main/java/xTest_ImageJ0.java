import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class xTest_ImageJ0 implements PlugIn {

    /**
     * imagej interface
     * @param arg
     */
    public void run(String arg)
    {
        // Returns at once when no image is open; only the current ROI is
        // processed, because crop() returns the selection.
        ImagePlus image = WindowManager.getCurrentImage();
        if (image == null) return;
        ImageProcessor ip2 = image.getProcessor().crop();

        // Width and height come from the cropped processor, so the loops below
        // cover exactly the cropped pixel array.
        int xdim = ip2.getWidth();
        int ydim = ip2.getHeight();
        String typ = "";

        Object outPixels = null;
        
        switch (image.getType()) {
            case ImagePlus.GRAY8:
            case ImagePlus.COLOR_256: {
                typ = "GRAY8";

                byte[] pixels = (byte[]) ip2.getPixelsCopy();

                for (int i=0; i<xdim*ydim; i++) {
                    // XOR with all ones flips every bit, so each byte v becomes 255-v as unsigned,
                    // e.g. 10 becomes 245.
                    pixels[i]^=0xffffffff;
                }

                outPixels = pixels;
                
            } break;

            case ImagePlus.GRAY16: {
                typ = "GRAY16";
                
                short[] pixels = (short[]) ip2.getPixelsCopy();

                for (int i=0; i<xdim*ydim; i++) {
                    // The same bit flip on 16-bit data maps v to 65535-v, e.g. 1000 becomes 64535.
                    pixels[i]^=0xffffffff;
                }

                outPixels = pixels;
                
            } break;

            case ImagePlus.GRAY32: {
                typ = "GRAY32";
                
                float[] pixels = (float[]) ip2.getPixelsCopy();
                
                /* get max */
                float max = -Float.MAX_VALUE;
                // Float data has no fixed range, so it is inverted against its own maximum; the
                // brightest pixel ends at 0.
                for (int i=0; i<xdim*ydim; i++)
                    max = (pixels[i]>max) ? pixels[i] : max;
                
                for (int i=0; i<xdim*ydim; i++)
                    pixels[i] = max - pixels[i];
                
                outPixels = pixels;
                
            } break;

            case ImagePlus.COLOR_RGB: {
                // "int" statt "float";
                typ = "RGB";
                
                int[] pixels = (int[]) ip2.getPixelsCopy();

                for (int i=0; i<xdim*ydim; i++) {
                    // Flipping all 32 bits also inverts the alpha byte, not only red, green and
                    // blue.
                    pixels[i]^=0xffffffff;
                }

                outPixels = pixels;
            } break;

            default: {
            } break;
        }
        
            /* show result as new image */
            ImageProcessor ip3 = ip2.duplicate();
            // For any other type outPixels is still null when it reaches setPixels.
            ip3.setPixels(outPixels);
            new ImagePlus("Filtered "+typ, ip3).show();
    }
}
