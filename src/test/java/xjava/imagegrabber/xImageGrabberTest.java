/*
 * Writes pixel arrays through xImageGrabber in several image formats into a temporary folder, then
 * reads the files back with a second xImageGrabber and compares the pixels. An output grabber
 * needs setSize, pixels from setOutPixels and a type from setImgType before writeOutImage. An
 * input grabber takes a file name and reports size, bands, bit depth, type and pixels. Pixels are
 * interleaved R, G, B samples, one int each, or packed ints from getInpPixelsCompact. The last
 * test runs the class's own main in a child process.
 */
package xjava.imagegrabber;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing pixels with xImageGrabber and reading them back, in the formats it writes. */
class xImageGrabberTest {
    @TempDir
    Path dir;

    /**
     * Image size used by most tests, kept small so the files stay small.
     */
    private static final int W = 24, H = 16;

    /**
     * Interleaved R, G, B for a W x H gradient: red is 10x, green 15y and blue 6(x + y), topping
     * out at 230, 225 and 228, so each sample fits in 8 bits.
     */
    private static int[] rgbTriples() {
        int[] pix = new int[3 * W * H];
        for (int i = 0; i < W * H; i++) {
            pix[3 * i] = (i % W) * 10;
            pix[3 * i + 1] = (i / W) * 15;
            pix[3 * i + 2] = (i % W + i / W) * 6;
        }
        return pix;
    }

    private String write(xImageGrabber img, String type, String name) {
        String f = dir.resolve(name).toString();
        img.setImgType(type);
        // The image type doubles as the failure message.
        assertTrue(img.writeOutImage(f), type);
        return f;
    }

    @Test
    void writesAndReadsRgbInEachFormat() {
        int[] pix = rgbTriples();
        xImageGrabber out = new xImageGrabber();
        out.setSize(W, H, 3, 8);
        assertTrue(out.setOutPixels(pix));

        // tiff, png and pnm must give back the exact samples; jpeg is lossy, so only the mean
        // absolute difference is bounded, below 8 per sample.
        for (String type : new String[] {"tiff", "png", "pnm", "jpeg"}) {
            xImageGrabber in = new xImageGrabber(write(out, type, "rgb." + type));
            assertEquals(W, in.getWidth());
            assertEquals(H, in.getHeight());
            assertEquals(3, in.getNumBands());
            assertEquals(8, in.getNumBits());
            assertEquals(type, in.getImgType());
            int[] back = in.getInpPixels();
            if (type.equals("jpeg")) {
                double d = 0;
                for (int i = 0; i < pix.length; i++)
                    d += Math.abs(pix[i] - back[i]);
                assertTrue(d / pix.length < 8, "jpeg close to the original");
            } else
                assertArrayEquals(pix, back, type);
        }

        xImageGrabber in = new xImageGrabber(dir.resolve("rgb.png").toString());
        // Pixel 1 packed is expected to equal Color.getRGB of its three samples, which includes a
        // fully opaque alpha byte.
        int[] packed = in.getInpPixelsCompact();
        assertEquals(new Color(pix[3], pix[4], pix[5]).getRGB(), packed[1]);
        // getInpPixelsGreen keeps one value per pixel, the green sample, so index 30 matches
        // sample 3 * 30 + 1.
        int[] green = in.getInpPixelsGreen();
        assertEquals(W * H, green.length);
        assertEquals(pix[3 * 30 + 1], green[30]);
    }

    @Test
    void writesSeparateChannelsAndGray() {
        int[] pix = rgbTriples();
        int[] r = new int[W * H], g = new int[W * H], b = new int[W * H];
        for (int i = 0; i < W * H; i++) {
            r[i] = pix[3 * i];
            g[i] = pix[3 * i + 1];
            b[i] = pix[3 * i + 2];
        }
        xImageGrabber rgb = new xImageGrabber();
        rgb.setSize(W, H, 3, 8);
        // Three separate planes must produce the same pixels as the interleaved triples.
        assertTrue(rgb.setOutPixels(r, g, b));
        assertArrayEquals(pix, new xImageGrabber(write(rgb, "png", "sep.png")).getInpPixels());

        xImageGrabber gray = new xImageGrabber();
        gray.setSize(W, H, 1, 8);
        // A one-band gray image; for it both getInpPixels and getInpPixelsCompact are expected to
        // return the plain values.
        gray.setColorType(ColorSpace.TYPE_GRAY);
        assertTrue(gray.setOutPixels(r));
        for (String type : new String[] {"png", "pnm", "tiff"}) {
            xImageGrabber in = new xImageGrabber(write(gray, type, "gray." + type));
            assertEquals(1, in.getNumBands());
            assertEquals(ColorSpace.TYPE_GRAY, in.getColorType());
            assertArrayEquals(r, in.getInpPixels(), type);
            assertArrayEquals(r, in.getInpPixelsCompact(), type);
        }
    }

    @Test
    void expandsPaletteImagesToRgb() throws Exception {
        byte[] red = {0, (byte) 255, 0, 10}, grn = {0, 0, (byte) 255, 20}, blu = {0, 0, 0, (byte) 200};
        // A four-entry palette; pixels 3, 2, 1, 0 pick (10, 20, 200), (0, 255, 0), (255, 0, 0) and
        // (0, 0, 0).
        BufferedImage bi = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, red, grn, blu));
        bi.getRaster().setPixels(0, 0, 4, 1, new int[] {3, 2, 1, 0});
        File f = dir.resolve("pal.png").toFile();
        ImageIO.write(bi, "png", f);

        xImageGrabber in = new xImageGrabber(f.getPath());
        // The file has one band of indices, yet getInpPixels is expected to expand each index to
        // its R, G, B colour, 12 samples for 4 pixels.
        assertEquals(1, in.getNumBands());
        assertArrayEquals(new int[] {10, 20, 200, 0, 255, 0, 255, 0, 0, 0, 0, 0}, in.getInpPixels());
        assertEquals(new Color(10, 20, 200).getRGB(), in.getInpPixelsCompact()[0]);
    }

    @Test
    void writesBackALoadedRgbBitmap() throws Exception {
        int[] pix = rgbTriples();
        BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
        // A TYPE_3BYTE_BGR raster takes its samples in R, G, B band order, so the triples go in
        // unchanged.
        bi.getRaster().setPixels(0, 0, W, H, pix);
        File f = dir.resolve("rgb.bmp").toFile();
        ImageIO.write(bi, "bmp", f);

        xImageGrabber img = new xImageGrabber(f.getPath());
        // The loaded input pixels are handed straight back as output pixels and written again as
        // bmp; the reread must match.
        assertTrue(img.setOutPixels(img.getInpPixels()));
        assertArrayEquals(pix, new xImageGrabber(write(img, "bmp", "back.bmp")).getInpPixels());
    }

    @Test
    void refusesWhatItCannotDo() {
        xImageGrabber img = new xImageGrabber();
        img.setImgType("png");
        // Without size and pixels there is nothing to write.
        assertFalse(img.writeOutImage(dir.resolve("none.png").toString()), "nothing to write yet");
        img.setSize(W, H, 3, 8);
        img.setOutPixels(rgbTriples());
        // gif is not among the written types, so writing fails.
        img.setImgType("gif");
        assertFalse(img.writeOutImage(dir.resolve("x.gif").toString()));
        assertFalse(img.setOutPixels((int[]) null));

        // A failed load is expected to keep the size set before and leave no input pixels.
        assertFalse(img.loadInpImage(dir.resolve("missing.tif").toString()));
        assertEquals(W, img.getWidth());
        assertEquals(null, img.getInpPixels());
    }

    // the demo main with XDATA an absolute path writes its outputs into the working folder; its
    // windows stay open, so the run is stopped once "end" is printed
    @Test
    void mainWritesTheOutputsOfAnAbsoluteInputHere() throws Exception {
        Files.createDirectories(dir.resolve("xd"));
        Files.createDirectories(dir.resolve("Bilder/TIF"));
        Files.createDirectories(dir.resolve("run"));
        ImageIO.write(new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR), "tiff", dir.resolve("Bilder/TIF/flowers.tif").toFile());
        // The child runs main with argument 0 in the run folder, with XDATA pointing to xd and
        // flowers.tif placed under Bilder/TIF beside xd.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), xImageGrabber.class.getName(), "0").directory(dir.resolve("run").toFile());
        pb.environment().put("XDATA", dir.resolve("xd").toString());
        // Output and errors go to log.txt, which is polled every 100 ms, at most 600 times, for a
        // line starting with end.
        Process p = pb.redirectOutput(dir.resolve("log.txt").toFile()).redirectErrorStream(true).start();
        for (int i = 0; i < 600 && !Files.readString(dir.resolve("log.txt")).contains("\nend"); i++)
            Thread.sleep(100);
        // The process is stopped whether or not end appeared; the next assert fails with the log
        // as message if it did not.
        p.destroy();
        assertTrue(Files.readString(dir.resolve("log.txt")).contains("\nend"), Files.readString(dir.resolve("log.txt")));
        // The numbered neuflowers outputs are expected in run, the working folder, and not in xd.
        assertEquals(W, new xImageGrabber(dir.resolve("run/neuflowers0.tif").toString()).getWidth());
        assertTrue(new File(dir.resolve("run").toFile(), "neuflowers5.bmp").length() > 0);
    }
}
