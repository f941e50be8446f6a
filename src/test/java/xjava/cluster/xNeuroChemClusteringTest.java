/*
 * Writes three one-row grey element maps for Si, O and Ca of four pixels each, plus a molar-weight
 * table and a substance pattern file. It runs the xNeuroChemClustering command line on them and
 * reads back the label image. The two quartz-like pixels must share one label and the two
 * calcite-like pixels another, different one.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xNeuroChemClusteringTest {

  static String gray(Path dir, String name, int... pix) {
    byte[] b = new byte[pix.length];
    // Each int is cast to a byte; values over 255 would wrap, but every value here is at most 55.
    for (int i = 0; i < b.length; i++) b[i] = (byte) pix[i];
    String path = dir.resolve(name).toString();
    IJ.saveAsTiff(new ImagePlus(name, new ByteProcessor(pix.length, 1, b)), path);
    return path;
  }

  @Test
  void backPropNetLabelsEdxPixelsByTheirSubstance(@TempDir Path dir) throws IOException {
    // element maps of four pixels: quartz (Si 47, O 53 weight %) left, calcite (Ca 40, C 12,
    // O 48) right, with a little scatter
    String si = gray(dir, "edx_Si.tif", 47, 45, 0, 1);
    // Pixel i of each map describes the same spot, so the maps must share one length and order.
    String o = gray(dir, "edx_O.tif", 53, 55, 48, 47);
    String ca = gray(dir, "edx_Ca.tif", 0, 1, 40, 42);
    Path molw = Files.writeString(dir.resolve("molw.txt"),
        "H 1.008\nHe 4.0026\nLi 6.94\nBe 9.0122\nB 10.81\nC 12.011\nN 14.007\nO 15.999\nF 18.998\n"
        + "Ne 20.180\nNa 22.990\nMg 24.305\nAl 26.982\nSi 28.085\nP 30.974\nS 32.06\nCl 35.45\n"
        + "Ar 39.948\nK 39.098\nCa 40.078\n");
    // Each pattern line is a substance name and its formula, separated by a tab.
    Path pat = Files.writeString(dir.resolve("subst.pat"), "Quartz\tSiO2\nCalcite\tCaCO3\n");
    String out = dir.resolve("labels.tif").toString();

    // "-i" is followed by all three map paths, after which the other flags resume.
    xNeuroChemClustering.main(new String[] {"-i", si, o, ca, "-j", pat.toString(), "-w", molw.toString(),
        "-m", "0", "-o", out});

    // Labels are compared only with each other, since the value assigned to each substance is not
    // fixed.
    int[] lab = xImageVolIO.readIma(out)[0];
    assertEquals(lab[0], lab[1]);
    assertEquals(lab[2], lab[3]);
    assertNotEquals(lab[0], lab[2]);
  }
}
