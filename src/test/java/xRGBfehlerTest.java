import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.colorimetry.xColorimetry;

class xRGBfehlerTest {

	/**
	 * Returns the number after key, up to the end of that line.
	 */
	private static double val(String out, String key) {
		String s = out.substring(out.indexOf(key) + key.length());
		return Double.parseDouble(s.substring(0, s.indexOf('\n')).trim());
	}

	/**
	 * A Munsell 1929 table whose 40 hues lie at their own Lab hue angles gives five 72-degree
	 * sectors from 346.5 degrees on. One ring of chroma 10 at L* 50 in steps of 1 radian puts two
	 * samples into sectors R and P, whose deviation around their own mean is sqrt(2)*(max-mean).
	 */
	@Test
	void sectorDeviationIsTakenAroundTheSectorMean(@TempDir Path tmp) throws Exception {
		String[] fam = { "R", "YR", "Y", "GY", "G", "BG", "B", "PB", "P", "RP" };
		StringBuilder t = new StringBuilder("H V C x y Y\n");
		for (int f = 0; f < 10; f++)
			for (int k = 1; k <= 4; k++) {
				// 3.6 * (10 * f + 2.5 * k) maps the 100 hue steps onto 360 degrees: 2.5YR gives
				// 45. Converted to Lab, then XYZ under illuminant C, then xyY.
				xColorimetry c = new xColorimetry(50, 20, 3.6 * (10 * f + 2.5 * k) % 360, "Lch").Lch2Lab().Lab22XYZ("C").XYZ2xyY();
				// Every row is listed as value 5 and chroma 4; only x, y and Y carry the colour.
				t.append(2.5 * k + fam[f] + " 5 4 " + c.get(0) + " " + c.get(1) + " " + c.get(2) + "\n");
			}
		Files.createDirectories(tmp.resolve("Colorimetry"));
		Files.writeString(tmp.resolve("Colorimetry/1929.dat"), t);
		// Saved so the property can be restored afterwards, or cleared if it was unset.
		String old = System.getProperty("XDATA");
		PrintStream sysOut = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The table is looked up as Colorimetry/1929.dat under the XDATA folder.
		System.setProperty("XDATA", tmp.toString());
		System.setOut(new PrintStream(buf, true));
		try {
			xRGBfehler.main(new String[] { "-ci", "sRGB", "-co", "sRGB", "-t", "q", "-cs", "5", "-sl", "50", "-ml", "50", "-sc", "10", "-mc", "10" });
		} finally {
			System.setOut(sysOut);
			if (old == null) System.clearProperty("XDATA"); else System.setProperty("XDATA", old);
		}
		String out = buf.toString();
		for (String s : new String[] { "R", "P" })
			assertEquals(Math.sqrt(2) * (val(out, "max dE 76 sector    " + s + ":") - val(out, "mean dE 76 sector   " + s + ":")),
					val(out, "stddev dE 76 sector " + s + ":"), 1e-9, out);
	}
}
