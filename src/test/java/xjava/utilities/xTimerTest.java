/*
 * Formats milliseconds as day and time text with three-digit milliseconds, parses it back, and
 * checks the shorter hour form.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xTimerTest {

  @Test
  void millisecondsArePaddedToThreeDigits() {
    assertEquals("00:00:01.005", xTimer.calcDHMS(1005));
    assertEquals("1 days 00:00:00.050", xTimer.calcDHMS(86400050L));
    assertEquals(1005, xTimer.calcMillis(xTimer.calcDHMS(1005)));
    assertEquals("0:00:01.005", xTimer.calcHMS(1005));
  }
}
