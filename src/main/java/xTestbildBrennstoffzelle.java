/*
 * Builds a 100×100 int test image that is zero except for one horizontal bar of value 127, and
 * writes it to a fixed file path with xImageVolIO.writeIma.
 */
import xjava.file.xImageVolIO;

public class xTestbildBrennstoffzelle {
   
    public static void main(String[] argv) {

        String dirpattern = "E:/Data/User/xjava/xDiverse/Brennstoffzelle/x0.tif";

        /* write test image */
        int xdim = 100;
        int ydim = 100;
        int v = 127;
        int[] pixels = new int[xdim*ydim];
            // Integer steps give rows 40 to 59 and columns 10 to 89, so the bar is 20 pixels high
            // and 80 wide.
            for (int y=ydim/10*4; y<ydim/10*6; ++y) {
                for (int x=xdim/10*1; x<xdim/10*9; ++x) {
                    pixels[x+xdim*y] = v;
                }
            }
        xImageVolIO.writeIma(dirpattern, pixels, xdim, ydim);
    }
}
