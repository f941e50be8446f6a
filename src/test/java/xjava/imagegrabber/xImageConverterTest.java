/*
 * Tests xImageConverter on a 48x32 colour gradient saved as TIFF: conversion to PNG, PNM and JPEG
 * through the constructors, and to and from JPEG 2000 through main. It also covers extensions when
 * folder or file names contain dots, a JPEG 2000 rate that is refused, and cases where nothing is
 * written. Lossless formats must give back identical pixels, and JPEG only a small mean
 * difference.
 */
package xjava.imagegrabber;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversions of xImageConverter between TIFF, PNG, JPEG, PNM and JPEG 2000. */
class xImageConverterTest {
    @TempDir
    Path dir;

    /**
     * Set by makeTiff, which each test calls before using it.
     */
    private String tif;

    private String makeTiff() throws Exception {
        BufferedImage bi = new BufferedImage(48, 32, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++)
                bi.setRGB(x, y, (x * 5) << 16 | (y * 7) << 8 | ((x + y) * 3));
        tif = dir.resolve("in.tif").toString();
        ImageIO.write(bi, "tiff", new File(tif));
        return tif;
    }

    private static int[] pixels(String file) {
        RenderedImage im = xImageConverter.loadImage(file);
        // With null, the raster allocates the array and returns every band's samples interleaved
        // per pixel.
        return im.getData().getPixels(0, 0, im.getWidth(), im.getHeight(), (int[]) null);
    }

    private static double meanAbsDiff(int[] a, int[] b) {
        assertEquals(a.length, b.length);
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += Math.abs(a[i] - b[i]);
        return s / a.length;
    }

    @Test
    void convertsTiffToPngPnmAndJpeg() throws Exception {
        int[] orig = pixels(makeTiff());
        String out = dir.resolve("out").toString();

        new xImageConverter(tif, out + ".png");
        assertArrayEquals(orig, pixels(out + ".png"));

        // the format argument wins over the extension of the output name
        new xImageConverter(tif, out + ".xyz", "ppm");
        assertArrayEquals(orig, pixels(out + ".ppm"));

        // saveAsPNM gets the name without an extension, and the file appears with ".pnm" added.
        xImageConverter.saveAsPNM(out + "A", xImageConverter.loadImage(tif), false);
        assertArrayEquals(orig, pixels(out + "A.pnm"));

        // The JPEG is made from the PNG rather than the TIFF, which also checks PNG as an input.
        // With 0.95 as the last argument, the mean absolute difference per sample must stay below
        // 4.
        new xImageConverter(out + ".png", out + ".jpg", "jpg", 0.95);
        assertTrue(meanAbsDiff(orig, pixels(out + ".jpg")) < 4);
    }

    @Test
    void convertsToAndFromJpeg2000() throws Exception {
        int[] orig = pixels(makeTiff());
        String jp2 = dir.resolve("x.jp2").toString();
        String back = dir.resolve("back.tif").toString();

        // -quali is the converter's own option and must not reach the JPEG 2000 encoder
        xImageConverter.main(new String[] {"-i", tif, "-o", jp2, "-quali", "0.5", "-lossless", "on"});
        assertTrue(new File(jp2).length() > 0);
        assertFalse(new File(dir.toFile(), "x.ppm").exists(), "temporary ppm is removed");

        xImageConverter.main(new String[] {"-i", jp2, "-o", back});
        // The lossless JPEG 2000 round trip gives back exactly the original pixels.
        assertArrayEquals(orig, pixels(back));
        assertFalse(new File(dir.toFile(), "back.ppm").exists(), "temporary ppm is removed");
    }

    @Test
    void takesTheExtensionFromTheFileNameOnly() throws Exception {
        makeTiff();
        // A folder named "a.b" checks that the extension comes from the file name, not from the
        // whole path, and "y.z.png" checks that only the last dot counts.
        File sub = dir.resolve("a.b").toFile();
        sub.mkdir();
        String jp2 = new File(sub, "x.jp2").getPath();
        xImageConverter.main(new String[] {"-i", tif, "-o", jp2, "-lossless", "on"});
        assertTrue(new File(jp2).length() > 0);

        new xImageConverter(tif, new File(sub, "y.z.png").getPath());
        assertArrayEquals(pixels(tif), pixels(new File(sub, "y.z.png").getPath()));
    }

    @Test
    void refusedJpeg2000RateThrowsToTheCaller() throws Exception {
        makeTiff();
        // 0.01 bpp of 48x32 pixels is 2 bytes, below the header: JJ2000 refuses it
        assertThrows(IOException.class, () -> xImageConverter.main(
            new String[] {"-i", tif, "-o", dir.resolve("low.jp2").toString(), "-rate", "0.01"}));
    }

    @Test
    void leavesFilesAloneWhenNothingToDo() throws Exception {
        makeTiff();
        long len = new File(tif).length();
        new xImageConverter(tif, tif);
        assertEquals(len, new File(tif).length());

        new xImageConverter(tif, dir.resolve("o").toString());
        new xImageConverter(tif, dir.resolve("o.abc").toString());
        // Output names without an extension or with an unknown one write nothing, so the folder
        // still holds only the input TIFF.
        assertEquals(1, dir.toFile().list().length);

        // A missing input makes loadImage throw IllegalArgumentException instead of returning
        // null.
        assertThrows(IllegalArgumentException.class,
            () -> xImageConverter.loadImage(dir.resolve("missing.tif").toString()));
    }
}
