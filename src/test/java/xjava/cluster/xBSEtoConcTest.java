/*
 * Writes a four-pixel grey BSE image, a matching segment mask, a molar-weight table and a pattern
 * file of substance names and formulas to a temporary folder. It then runs the xBSEtoConc command
 * line on them and reads back the float concentration image. Each pixel is checked against
 * calcConc for the formula its mask value selects. Pixel 0 is also checked against a value rebuilt
 * by hand from backscatteringCoefficient. A second test calls calcConcIma with no pattern file and
 * expects a String in place of an image.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xBSEtoConcTest {

  /**
   * Saves pix as a one-row 8-bit TIFF whose width is pix.length and returns its path.
   */
  static String gray(Path dir, String name, byte[] pix) {
    String path = dir.resolve(name).toString();
    IJ.saveAsTiff(new ImagePlus(name, new ByteProcessor(pix.length, 1, pix)), path);
    return path;
  }

  @Test
  void concentrationImageFollowsTheFormulaOfEachSegment(@TempDir Path dir) throws IOException {
    // The value 200 is cast to a negative Java byte, which ImageJ's ByteProcessor reads back as
    // the unsigned value 200.
    String bse = gray(dir, "bse.tif", new byte[] {100, 110, 120, (byte) 200});
    // The mask values 0 and 255 pair with "-w 0 255" and "Quartz Calcite" below. So pixels 0 and 1
    // are expected to use SiO2 and pixels 2 and 3 CaCO3, as the formula array encodes.
    String seg = gray(dir, "seg.tif", new byte[] {0, 0, (byte) 255, (byte) 255});
    String molw = Files.writeString(dir.resolve("molw.txt"),
        "H 1.008\nHe 4.0026\nLi 6.94\nBe 9.0122\nB 10.81\nC 12.011\nN 14.007\nO 15.999\nF 18.998\n"
        + "Ne 20.180\nNa 22.990\nMg 24.305\nAl 26.982\nSi 28.085\nP 30.974\nS 32.06\nCl 35.45\n"
        + "Ar 39.948\nK 39.098\nCa 40.078\n").toString();
    String pat = Files.writeString(dir.resolve("subst.pat"), "Quartz\tSiO2\nCalcite\tCaCO3\n").toString();
    String out = dir.resolve("conc.tif").toString();

    xBSEtoConc.main(new String[] {"-i", bse, "-m", seg, "-f", molw, "-j", pat, "-o", out,
        "-l", "Quartz Calcite", "-w", "0", "255"});

    // readImaX returns an Object array whose first entry is the pixel array.
    float[] conc = (float[]) xImageVolIO.readImaX(out)[0];
    Object[] mol = xClosestToCluster.readMolWeiFile(molw);
    String[] el = (String[]) mol[0];
    double[] mw = (double[]) mol[2];
    int[] bseVal = {100, 110, 120, 200};
    String[] formula = {"SiO2", "SiO2", "CaCO3", "CaCO3"};
    for (int i = 0; i < conc.length; i++) {
      // SiO2: 60.08 g/mol over the backscattering sum of one Si (Z=14) and two O (Z=8)
      double expected = xBSEtoConc.calcConc(bseVal[i], formula[i], el, mw);
      // The tolerance is relative, 0.1 % of the expected value, so large and small concentrations
      // are held to the same precision.
      assertEquals(expected, conc[i], 1e-3 * expected, "pixel " + i);
    }
    // This check does not rely on calcConc. For pixel 0 (BSE 100, SiO2) the molar weight is 28.085
    // + 2 * 15.999 = 60.083 from the table. It is divided by the backscattering sum of Si (Z=14)
    // and two O (Z=8).
    double sum = xBSEtoConc.backscatteringCoefficient(14) + 2 * xBSEtoConc.backscatteringCoefficient(8);
    assertEquals(100 * 60.083 / sum, conc[0], 1e-3 * conc[0]);
  }

  @Test
  void withoutPatternFileAnErrorMessageIsReturned(@TempDir Path dir) throws IOException {
    String molw = Files.writeString(dir.resolve("molw.txt"), "O 15.999\nSi 28.085\n").toString();
    // Per the test name, null is passed as the pattern file. The failure must come back as a
    // String message, not as an exception, and the message is shown if the check fails.
    Object conc = xBSEtoConc.calcConcIma(new float[] {100, 120}, new float[] {0, 255}, "Quartz Calcite",
        new double[] {0, 255}, molw, null, false);
    assertTrue(conc instanceof String, String.valueOf(conc));
  }
}
