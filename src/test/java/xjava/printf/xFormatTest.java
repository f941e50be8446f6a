package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xFormatTest {

  @Test
  // A leading blank stands for the sign of a non-negative double.
  void sprintfTakesTheChainOfPutsInOrder() {
    xParam p = new xParam().put(42).put(7).put(3.14159).put("abc");
    // %5d pads 7 to five places, and %.2f rounds 3.14159 to 3.14.
    assertEquals("n=42 [    7] pi= 3.14 s=abc", xFormat.sprintf("n=%d [%5d] pi=%.2f s=%s", p));
  }

  @Test
  // xVol2Tiff and the reconstructions name their slices this way; the sign goes before the zeros.
  void zeroWidthFlagPadsWithZerosAndPercentIsLiteral() {
    assertEquals("img0003.tif 50%", xFormat.sprintf("img%04d.tif 50%%", new xParam().put(3)));
    // At width 5, -42 becomes "-0042" with the sign in front of the padding.
    assertEquals("-0042", xFormat.sprintf("%05d", new xParam().put(-42)));
  }

  @Test
  void putOfAnArrayElementUsesTheElementType() {
    Object[] data = {new double[] {1.5, 2.25}, new String[] {"a", "b"}, new int[] {10, 20}};
    xParam p = new xParam();
    for (Object column : data) {
      // put(column, 1) takes element 1 of each array, so the row is 2.25, b, 20.
      p = p.put(column, 1);
    }
    assertEquals(" 2.25 b 20", xFormat.sprintf("%.2f %s %d", p));
  }

  @Test
  // xGamut2 and the other gamut programs build their line format this way.
  void percentPairsBeforeAndAfterAFormatterAreLiteral() {
    // "%%" gives "%", so "%%%sf" becomes "%", then the string argument, then "f".
    assertEquals("%4s L=%4.0f, a=%5.1f", xFormat.sprintf("%%4s L=%%%sf, a=%%%sf", new xParam().put("4.0").put("5.1")));
  }

  @Test
  // A negative width, as written for left alignment, gives the string unchanged like "%-5d" does.
  void negativeStringWidthKeepsTheString() {
    assertEquals("ab|", xFormat.sprintf("%-5s|", new xParam().put("ab")));
  }

  @Test
  void exponentFormOfAValueBelowOneStartsWithItsFirstDigit() {
    // Both fields are 10 wide: 0.5 shows four decimals after its first digit, and 1234.5 shows
    // five.
    assertEquals(" 5.0000E-1 1.23450E3", xFormat.sprintf("%10e%10e", new xParam().put(0.5).put(1234.5)));
  }
}
