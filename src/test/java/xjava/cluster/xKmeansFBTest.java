/*
 * Clusters 40 single-channel values, held in an xBigArrFloat2, into two groups and plots them with
 * plotVals1D. It finds the plot window among the AWT frames by title and reads its private text
 * field by reflection. The largest numeric tick label must lie between 180 and 200. The test is
 * skipped without a display.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import xjava.display.xGeomView;
import xjava.utilities.xBigArrFloat2;

class xKmeansFBTest {

  /** 20 values at 100..109.5 and 20 at 190..199.5: the histogram's x axis runs from 100 to below 200. */
  @Test
  void histogramBinsLieAtTheirValues() throws Exception {
    // The plot needs a real window, so a headless run skips the test.
    assumeFalse(GraphicsEnvironment.isHeadless());
    xBigArrFloat2 v = new xBigArrFloat2(40, 1);
    for (int i = 0; i < 20; i++) {
      // Index i gives 100 + 0.5 * i, so the two groups run 100..109.5 and 190..199.5.
      v.set(i, 0, 100 + 0.5f * i);
      v.set(20 + i, 0, 190 + 0.5f * i);
    }
    xKmeansFB km = new xKmeansFB(v, 2);
    km.doLog = 0;
    km.cluster();
    km.plotVals1D(128);
    xGeomView plot = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof xGeomView && f.isDisplayable() && "k-means clustering".equals(f.getTitle())) plot = (xGeomView) f;
    try {
      // the tick labels: x (100..200) first, then the counts (0..3), then the units
      Field text = xGeomView.class.getDeclaredField("text");
      text.setAccessible(true);
      String[] labels = (String[]) text.get(plot);
      double max = 0;
      for (String s : labels)
        if (!s.trim().matches("[xy]")) max = Math.max(max, Double.parseDouble(s.trim()));
      assertTrue(max >= 180 && max < 200, String.join("|", labels));
    } finally {
      // The window is disposed in finally so it does not stay open after the test.
      plot.dispose();
    }
  }
}
