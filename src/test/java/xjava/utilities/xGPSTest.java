/*
 * Parses G7T track lines whose weekday Mo or month Okt is outside the name tables, and checks the
 * altitude is still read.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xGPSTest {

  @Test
  void weekdayAndMonthNamesOutsideTheTablesAreRead() {
    assertEquals(1500, new xGPS("T  N46 2.6478 E007 30.0000 Mo Jul 05 10:00:00 2004;1500;", "T", "a").hoehe);
    assertEquals(1500, new xGPS("T  N46 2.6478 E007 30.0000 Mon Okt 05 10:00:00 2004;1500;", "T", "a").hoehe);
  }
}
