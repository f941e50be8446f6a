/*
 * Loads a raw image file into a double matrix, guessing its layout from the byte count: 8-bit
 * pixels after a 64-byte header, or 16-bit little-endian pixels. main reads the file in the
 * constructor and writes it as a TIFF using the detected mode. Static helpers convert
 * little-endian shorts and ints, write the matrix back to a raw file, display it, and read a TIFF.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;

public class xETHBilder {
    public static final boolean DEBUG = true;
    /**
     * 1 means 8-bit pixels with a header, 2 means 16-bit pixels; readImage sets it and writeTiff
     * uses it.
     */
    public int mode = 1;
    /**
     * nn is the row count and mm the column count of bild.
     */
    public int nn, mm;
    public String filnam;
    public double[][] bild;

    public static void main(String[] args) {
        String str = "E:/Data/alt/eth/someone/bilder/sample1.bid";
        if (args.length > 0)
            str = args[0];

        xETHBilder eth_bilder = new xETHBilder(str);
        writeTiff(eth_bilder.filnam, eth_bilder.bild, eth_bilder.mode);
    }

    public xETHBilder(String filnam) {
        this.filnam = filnam;
        long start = System.currentTimeMillis();
        bild = readImage(filnam);
        System.out.println("time in milliseconds: "+(System.currentTimeMillis()-start));
    }

    public double[][] readImage(String filnam) {
        try { // to read from disk
            // The buffer is sized from the file length, and a single read fills it; nread is the
            // count actually returned.
            byte[] buffer = new byte[(int)(new File(filnam).length())];
            FileInputStream fip = new FileInputStream(filnam);
            long nread = fip.read(buffer);
            fip.close();
            System.out.println("guess info "+nread+" Bytes, "+filnam);
            // When log2 of sqrt(nread) is not close to a whole number, the file is treated as
            // 16-bit. For 65536 bytes, sqrt is 256 and log2 is exactly 8, so mode stays 1; for
            // 131072 bytes, log2 is 8.5, giving mode 2.
            if (Math.abs(Math.log(Math.sqrt(nread))/Math.log(2)
                    -Math.rint(Math.log(Math.sqrt(nread))/Math.log(2))) > 0x.4p0)
                mode = 2;
            // In mode 1 mm counts the header too, nn does not: with 65600 bytes, mm = 256 and
            // nn = (65600-64)/256 = 256.
            if (mode == 1) { // crude estimation of size
                mm = (int)(Math.sqrt(nread));
                nn = (int)(Math.max(0, nread-64)/mm);
            } else {
                // Mode 2 example: 131072 bytes gives mm = sqrt(65536) = 256 and nn = 131072/512 =
                // 256.
                mm = (int)(Math.sqrt(nread/2));
                nn = (int)(nread/(2*mm));
            }

            System.out.println("# mx: "+mm);
            System.out.println("# my: "+nn);
            System.out.println("mode: "+mode);

            double min = 1e38, max = -1e38;
            bild = new double[nn][mm];
            int k = 0;
            // Mode 1 starts after the 64-byte header; mode 2 starts at byte 0.
            if (mode == 1)
                k = 64;

            for (int i=0; i<nn; i++) {
                for (int j=0; j<mm; j++) {
                    if (mode == 1) { // convert bytes to int
                        bild[i][j] = buffer[k++];
                        if (bild[i][j] < 0)
                            bild[i][j] += 256;
                    } else { // read really a short
                        // Two bytes per pixel, low byte first, so k moves on twice.
                        bild[i][j] = byte2short(buffer, k++);
                        k++;
                    }

                    min = (bild[i][j]<min)?bild[i][j]:min;
                    max = (bild[i][j]>max)?bild[i][j]:max;
                }
            }
        } catch (IOException ex) {
            System.out.println(ex.toString());
            return null;
        }

        return bild;
    }

    public void writeImage(String filnam, double[][] bild) {
        try { // to write to disk
            int mx = bild[0].length;
            int my = bild.length; // and write with header...
            // Two bytes per value plus a 512-byte tail. The width goes at the tail's first byte
            // and the height 28 bytes further on.
            int blocl = 2*(my*mx+256);
            byte[] buffer = new byte[blocl];
            short2byte((short)(mx), buffer, blocl-514+2);
            short2byte((short)(my), buffer, blocl-514+30);
            int k = 0;
            // Rows are written in mx blocks of my/mx rows each, and every block is written last
            // row first.
            for (int ib=0; ib<mx; ib++) {
                for (int i=my/mx-1; i>=0; i--) {
                    for (int j=0; j<mx; j++) {
                        short2byte((short)(bild[i+ib*(my/mx)][j]), buffer, k);
                        k+=2;
                    }
                }
            }

            FileOutputStream fop = new FileOutputStream(filnam);
            fop.write(buffer);
            fop.close();
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Rebuilds the unsigned value of each byte and joins them low byte first: bytes 0x34, 0x12
     * give 0x1234. The short cast makes results from 32768 upward negative.
     */
    public static short byte2short(byte[] data, int pos) {
        short sh = (short)((data[pos]&127)+((data[pos]<0)?128:0)
                +((data[pos+1]&127)+((data[pos+1]<0)?128:0)<<8));

        return sh;
    }

    /**
     * The same low-byte-first join over four bytes.
     */
    public static int byte2int(byte[] data, int pos) {
        int cl = ((data[pos]&127)+((data[pos]<0)?128:0)
                +((data[pos+1]&127)+((data[pos+1]<0)?128:0)<<8)
                +((data[pos+2]&127)+((data[pos+2]<0)?128:0)<<16)
                +((data[pos+3]&127)+((data[pos+3]<0)?128:0)<<24));

        return cl;
    }

    /**
     * Writes the low byte at pos and the high byte at pos+1.
     */
    public static void short2byte(short data, byte[] buff, int pos) {
        buff[pos+0] = (byte)(data&0x0ff);
        buff[pos+1] = (byte)((data&0x0ff00)>>8);
    }

    public static void int2byte(int data, byte[] buff, int pos) {
        buff[pos+0] = (byte)(data&0x0ff);
        buff[pos+1] = (byte)((data&0x0ff00)>>8);
        buff[pos+2] = (byte)((data&0x0ff0000)>>16);
        buff[pos+3] = (byte)((data&0xff000000)>>24);
    }

    /**
     * Flattens the matrix row by row, truncating to int, then sizes the window to 1024x768 for
     * mode 1 and 768x768 otherwise.
     */
    public static xDisplay disp(String text, boolean newd, double[][] matrix, int mode) {
        int nx = matrix[0].length;
        int ny = matrix.length;
        int[] disp_data = new int[nx*ny];
        xDisplay display;

        int k = 0;
        for (int i=0; i<ny; i++)
            for (int j=0; j<nx; j++) {
                double small = matrix[i][j];
                disp_data[k++] = (int)small;
            }

        display = new xDisplay(text); // new xDisplay
        if (newd)
            display.exitOnWindow = true;
        else
            display.exitOnWindow = false;
        display.xdisp(nx, ny, disp_data);
        display.keepRel = false;
        if (mode == 1)
            display.setDim(1024, 768);
        else
            display.setDim(768, 768);

        return display;
    }

    public static double[][] readTiff(String filnam) {
        xImageGrabber ig = new xImageGrabber(filnam);
        int mx = ig.getWidth(), my = ig.getHeight();
        int[] rawdata  = ig.getRawInpPixels();
        double[][] matrix = new double[my][mx];
        for (int i=0; i<my; i++)
            for (int j=0; j<mx; j++)
                if (rawdata[j+i*mx] < 32768)
                    matrix[i][j] = rawdata[j+i*mx];
                else
                    matrix[i][j] = rawdata[j+i*mx];

        return matrix;
    }

    public static void writeTiff(String filnam, double[][] bild, int mode) {
        int mx = bild[0].length, my = bild.length;
        int[] outDataInt = null;

        int mx1 = mx;
        // Mode 1 stretches the width by about 4/3: mx = 256 gives mx1 = 341. Output column 340
        // samples source column ceil(340/1.3334) = 255, the last valid one.
        if (mode == 1) {
            mx1 = (int)(Math.floor(1.3333333333*mx));
            outDataInt = new int[mx1*my];
            for (int i=0; i<my; i++)
                for (int j=0; j<mx1; j++)
                    outDataInt[j+i*mx1] = (int)(bild[i][(int)(Math.ceil(j/1.3334))]);
        } else {
            outDataInt = new int[mx*my];
            for (int i=0; i<my; i++)
                for (int j=0; j<mx; j++)
                    outDataInt[j+i*mx] = (int)(bild[i][j]);
        }

        // Only the name after the last '/' is used. A name without a dot gets ".tif", and
        // otherwise everything from the first dot on is replaced by ".tif".
        String filnam1 = filnam.substring(filnam.lastIndexOf("/")+1);
        System.out.println(mx1+", "+my+", "+filnam1);
        xImageGrabber ig1 = new xImageGrabber();
        ig1.setColorType(6);
        ig1.setSize(mx1, my);
        ig1.setImgType("tiff");
        ig1.setOutPixels(outDataInt, mode);
        if (filnam1.indexOf('.') < 0)
            filnam1 = filnam1+".tif";
        ig1.writeOutImage(filnam1.substring(0, (filnam1.indexOf('.')))+".tif");
    }
}
