import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.plugin.frame.Recorder;
import ij.text.TextWindow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin with macro options, as ImageJ does from a macro, and reads its report window. */
class xClosest_ClusterTest {

  /**
   * Atomic weights by element symbol, one per line.
   */
  static final String MOLW = "H 1.008\nHe 4.0026\nLi 6.94\nBe 9.0122\nB 10.81\nC 12.011\nN 14.007\nO 15.999\n"
      + "F 18.998\nNe 20.180\nNa 22.990\nMg 24.305\nAl 26.982\nSi 28.085\nP 30.974\nS 32.06\nCl 35.45\n"
      + "Ar 39.948\nK 39.098\nCa 40.078\n";

  @Test
  void findsTheClosestSubstanceOfADataPoint(@TempDir Path dir) throws IOException, InterruptedException {
    Path molw = Files.writeString(dir.resolve("molw.txt"), MOLW);
    Path pat = Files.writeString(dir.resolve("subst.pat"), "Quartz\tSiO2\nAlbite\tNaAlSi3O8\nCalcite\tCaCO3\n");
    // CaCO3 weighs 40.078 + 12.011 + 3 · 15.999 = 100.086, so Ca is 40.0 % and O 48.0 %. The
    // values 0, 24, 20 follow the order Si O Ca.
    ImagePlus imp = IJ.createImage("any", "8-bit black", 8, 8, 1);
    // Calcite is 40.0 Ca, 48.0 O weight %; the data point is calcite measured at half scale
    String options = "find=[Closest substances from chemical pattern list] molar=[" + molw
        + "] considered=[Si O Ca] chemical=[" + pat + "] labels=[] formula=[] pattern=[] values=[0,24,20] "
        + "maximal=-1 number=0 factor plot=[]";
    // ImageJ hands macro options to dialogs on threads named "Run$_..."; with the recorder flag
    // set the plugin takes the blocking dialog, which reads them instead of waiting for a user
    boolean record = Recorder.record;
    Recorder.record = true;
    Thread run = new Thread(() -> {
      Macro.setOptions(Thread.currentThread(), options);
      new xClosest_Cluster().setup("", imp);
    }, "Run$_xClosest_Cluster");
    try {
      run.start();
      // The wait is bounded, so a dialog left waiting for input cannot hang the build; the checks
      // then fail on the missing report.
      run.join(30000);
    } finally {
      // The recorder flag is global to ImageJ, so it is put back whatever the thread did.
      Recorder.record = record;
    }
    TextWindow tw = (TextWindow) WindowManager.getWindow("report info");
    assertNotNull(tw);
    String report = tw.getTextPanel().getText();
    tw.close();
    int calcite = report.indexOf("Calcite"), quartz = report.indexOf("Quartz");
    // The report is ranked, so Calcite must come before Quartz.
    assertTrue(calcite > 0 && calcite < quartz, report);
    assertTrue(report.contains("   1  Calcite"), report);
  }
}
