/*
 * Runs the xTextFileReader self-test with no arguments while System.out goes into a buffer, then
 * checks the printed rows by their position.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xTextFileReaderTest {

	// The self-test without argument prints its 11 rows, two of them NaN.
	@Test
	void selfTestPrintsAllRowsWithNaN() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// The finally block restores the real stream even if main throws, so later output reaches
		// the console again.
		try {
			xTextFileReader.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] rows = buf.toString().trim().split("\n");
		assertEquals(11, rows.length, buf.toString());
		assertTrue(rows[4].contains("NaN"), rows[4]);
		assertTrue(rows[10].contains("0.69840133"), rows[10]);
	}
}
