/*
 * Checks conversion of digit strings between bases: base-62 digits, hex and binary with and
 * without explicit null alphabets, and a minus sign carried over. It also covers own target and
 * source alphabets, and NumberFormatException for a digit outside the source base or a fraction.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xConvertBaseTest {

  @Test
  void maskDigitsInBase62() {
    // xPrintMask prints value%62 as one base-62 digit
    assertEquals("0", xConvertBase.xConvertBaseN("0", 10, 62, null, null));
    assertEquals("9", xConvertBase.xConvertBaseN("9", 10, 62, null, null));
    // 10 is the first lowercase letter and 36 the first capital, so 61 is Z and 62 carries into
    // two digits.
    assertEquals("a", xConvertBase.xConvertBaseN("10", 10, 62, null, null));
    assertEquals("A", xConvertBase.xConvertBaseN("36", 10, 62, null, null));
    assertEquals("Z", xConvertBase.xConvertBaseN("61", 10, 62, null, null));
    assertEquals("10", xConvertBase.xConvertBaseN("62", 10, 62, null, null));
  }

  @Test
  void hexAndBinaryAsTheirCallersUseThem() {
    assertEquals("ffffff", xConvertBase.xConvertBaseN("16777215", 10, 16));
    assertEquals("1000000", xConvertBase.xConvertBaseN("16777216", 10, 16));
    assertEquals("101", xConvertBase.xConvertBaseN("5", 10, 2, null, null));
    assertEquals("255", xConvertBase.xConvertBaseN("ff", 16, 10));
    assertEquals("-11", xConvertBase.xConvertBaseN("-3", 10, 2));
  }

  @Test
  void ownAlphabetsAndForeignDigits() {
    // With ab as digits 0 and 1, 2 = binary 10 prints as ba; with xy as source digits, yyx is
    // binary 110 = 6.
    assertEquals("ba", xConvertBase.xConvertBaseN("2", 10, 2, null, "ab"));
    assertEquals("6", xConvertBase.xConvertBaseN("yyx", 2, 10, "xy", null));
    assertThrows(NumberFormatException.class, () -> xConvertBase.xConvertBaseN("12", 2, 10));
    assertThrows(NumberFormatException.class, () -> xConvertBase.xConvertBaseN("1.5", 10, 2));
  }
}
