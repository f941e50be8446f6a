import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import xjava.pointxd.xPoint2D;

class xzColorCheckerMeanTest {

  @Test
  void rectanglesReachingPastTheBorderAverageOnlyPixelsInside() {
    // 4 x 3 image: the top row grey 100, the rest white
    int[] pic = new int[12];
    // 0x646464 is grey 100 in each channel.
    for (int i = 0; i < 12; i++) pic[i] = i < 4 ? 0x646464 : 0xffffff;
    // one rectangle past the right border in the top row, one past the bottom border
    xPoint2D[][] rct = {{new xPoint2D(2, 0), new xPoint2D(5, 0)}, {new xPoint2D(1, 1), new xPoint2D(3, 4)}};
    // Inside the image the first rectangle keeps (2, 0) and (3, 0), both grey, and the second
    // keeps rows 1 and 2, all white.
    Color[] c = xzColorChecker.calcMeanColors(new xRect("f", "sRGB", 4, 3, 0, null, 2, rct, null), pic, 4, 1.0);
    assertEquals(new Color(100, 100, 100), c[0]);
    assertEquals(Color.WHITE, c[1]);
  }
}
