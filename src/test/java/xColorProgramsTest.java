import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.colorimetry.xColorimetry;
import xjava.display.xGeomView;
import xjava.pointxd.xPoint3D;

class xColorProgramsTest {

	private interface Job { void run() throws Exception; }

	private static String[] out(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString().split("\\R");
	}

	private static double[] nums(String line) {
		String[] t = line.split(",");
		double[] d = new double[t.length];
		for (int i = 0; i < t.length; i++) d[i] = Double.parseDouble(t[i].trim());
		return d;
	}

	/** The chroma the max-chroma programs print in their "h / L" table at lightness 50 for hue h. */
	private static double chroma50(String[] l, double h) {
		int head = 0;
		while (!l[head].startsWith(" h / L")) head++;
		int col = Arrays.asList(l[head].substring(9).trim().split("\\s+")).indexOf("50.0");
		String hue = String.format(Locale.ROOT, "%6.1f  |", h);
		String row = Arrays.stream(l, head + 2, l.length).filter(r -> r.startsWith(hue)).findFirst().get();
		return Double.parseDouble(row.substring(9 + 8 * col, 17 + 8 * col).trim());
	}

	/**
	 * xMaxChroma reads ./Quellen: a Lab sphere of radius 40 round L* 50, a* 20 has chroma 60 at
	 * hue 0 and 20 at hue 180 in the plane L* 50.
	 */
	@Test
	void maxChromaPrintsTheChromaOfEachHue(@TempDir Path dir) throws Exception {
		StringBuilder f = new StringBuilder();
		int n = 0;
		for (int t = 0; t <= 180; t += 10)
			for (int p = 0; p < (t % 180 == 0 ? 1 : 360); p += 10) {
				double th = Math.toRadians(t), ph = Math.toRadians(p);
				f.append(String.format(Locale.ROOT, "%d %.6f %.6f %.6f%n", n++, 50 + 40 * Math.cos(th),
						20 + 40 * Math.sin(th) * Math.cos(ph), 40 * Math.sin(th) * Math.sin(ph)));
			}
		Files.createDirectories(dir.resolve("Quellen"));
		Files.writeString(dir.resolve("Quellen/ell.txt"), f);
		// headless: the table is printed before the window would open
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "xMaxChroma").directory(dir.toFile())
				.redirectOutput(new File(dir.toFile(), "log.txt")).redirectErrorStream(true).start();
		p.waitFor(60, TimeUnit.SECONDS);
		String[] l = Files.readAllLines(dir.resolve("log.txt")).toArray(new String[0]);
		assertEquals(60, chroma50(l, 0), 0.5);
		assertEquals(20, chroma50(l, 180), 0.5);
	}

	/**
	 * The optimal colours of D50 (CIE 1931 2 degree) at L* 50 have chroma 97.6 at hue 0 and 149.2 at
	 * hue 180. The tracked surface bridges the dent of the solid near hue 0, so it reads up to 6 more
	 * there.
	 */
	@Test
	void maxChroma2PrintsTheOptimalChromaOfEachHue() throws Exception {
		String[] l = out(() -> xMaxChroma2.main(new String[0]));
		assertEquals(97.6, chroma50(l, 0), 6);
		assertEquals(149.2, chroma50(l, 180), 4);
	}

	/** The same optimal colours through xMaxChroma3's own slicing. */
	@Test
	void maxChroma3PrintsTheOptimalChromaOfEachHue() throws Exception {
		String[] l = out(() -> new xMaxChroma3(new xGeomView("xMaxChroma3"), "Optimal", "D50", 2, 0., 2).calculate());
		assertEquals(97.6, chroma50(l, 0), 6);
		assertEquals(149.2, chroma50(l, 180), 4);
	}

	/** The same optimal colours through xMaxChroma4's own slicing; it prints its table on request. */
	@Test
	void maxChroma4TabulatesTheOptimalChromaOfEachHue() throws Exception {
		xMaxChroma4 m = new xMaxChroma4(new xGeomView("xMaxChroma4"), "Optimal", "D50", 2, 0., 2);
		String[] l = out(() -> { m.calculate(0); m.printLch(); });
		assertEquals(97.6, chroma50(l, 0), 6);
		assertEquals(149.2, chroma50(l, 180), 4);
	}

	/**
	 * xMaxChroma5 cuts the optimal colours in the L* b* plane through black; the ray from there
	 * along +L* (hue 0 of its table) meets white at 100.
	 */
	@Test
	void maxChroma5TabulatesTheHitAheadOfEachRay() throws Exception {
		xMaxChroma5 m = new xMaxChroma5(new xGeomView("xMaxChroma5"), "Optimal", "D50", 2, 0., 2);
		String[] l = out(() -> { m.calculate(); m.printLch(); });
		String row = Arrays.stream(l).filter(r -> r.startsWith("   0.0  |")).findFirst().get();
		assertEquals(100, Double.parseDouble(row.substring(9).trim()), 0.5);
	}

	/** Tracked in 2D, the optimal colours have no surface and no bounds; the run still ends. */
	@Test
	void maxChroma5TracksIn2D() throws Exception {
		xMaxChroma5 m = new xMaxChroma5(new xGeomView("xMaxChroma5"), "Optimal", "D50", 2, 0., 2);
		m.setTrack3D(false);
		out(() -> m.calculate());
	}

	/** The edge lengths of the tracked surface, from the "mindist: ... maxdist: ..." line. */
	private static double[] minMaxDist(String[] l) {
		String line = Arrays.stream(l).filter(r -> r.startsWith("mindist:")).findFirst().get();
		String[] t = line.split("\\s+");
		return new double[] { Double.parseDouble(t[1]), Double.parseDouble(t[3]) };
	}

	/** A 3x3x3 grid, L* 20/50/80, a* and b* -40/0/40, as "index L a b" or, through D50, "index X Y Z". */
	private static Path labGrid(Path dir, boolean xyz) throws Exception {
		StringBuilder f = new StringBuilder();
		int n = 0;
		for (int L = 20; L <= 80; L += 30)
			for (int a = -40; a <= 40; a += 40)
				for (int b = -40; b <= 40; b += 40) {
					xColorimetry c = new xColorimetry(L, a, b, "Lab");
					if (xyz) c = c.Lab22XYZ("D50");
					f.append(n++ + " " + c.get(0) + " " + c.get(1) + " " + c.get(2) + "\n");
				}
		return Files.writeString(dir.resolve("grid.txt"), f);
	}

	/**
	 * Lab points are turned into XYZ with the light source (D50) and back into Lab with it: the
	 * surface round the grid has the grid's edges, 30 up to the diagonal 80 * sqrt(2).
	 */
	@Test
	void maxChroma5KeepsTheLightSourceForPointFiles(@TempDir Path dir) throws Exception {
		xMaxChroma5 m = new xMaxChroma5(new xGeomView("xMaxChroma5"), labGrid(dir, false).toString(), "D50", 1, 0.02, 1);
		double[] d = minMaxDist(out(() -> m.calculate()));
		assertEquals(30, d[0], 0.01);
		assertEquals(80 * Math.sqrt(2), d[1], 0.01);
	}

	/** xMaxChroma4 reads its points as XYZ and turns them into Lab with the light source's white. */
	@Test
	void maxChroma4KeepsTheLightSourceForPointFiles(@TempDir Path dir) throws Exception {
		xMaxChroma4 m = new xMaxChroma4(new xGeomView("xMaxChroma4"), labGrid(dir, true).toString(), "D50", 1, 0.02, 2);
		double[] d = minMaxDist(out(() -> m.calculate(1)));
		assertEquals(30, d[0], 0.05);
		assertEquals(80 * Math.sqrt(2), d[1], 0.05);
	}

	/** xColorShape fills its first shape with the texture it loads from its class resources. */
	@Test
	void colorShapeOpensWithItsTexture() throws Exception {
		xColorShape.main(new String[0]);
		Frame shown = Arrays.stream(Frame.getFrames()).filter(f -> "Shape and Color".equals(f.getTitle()) && f.isVisible())
				.findFirst().get();
		shown.dispose();
	}

	@Test
	void rgbColsPrintsXyYTableOfTheRgbGrid() throws Exception {
		String[] l = out(() -> xRGBCols.main(new String[] { "sRGB", "5" }));
		assertEquals(126, l.length);
		assertEquals("5.0, 5.0, 5.0, 5.0", l[0]);
		double[] red = nums(l[5]), white = nums(l[125]);
		assertEquals(4, red[0]);
		assertEquals(0.64, red[1], 1e-9);
		assertEquals(0.33, red[2], 1e-9);
		assertEquals(21.26, red[3], 0.01);
		assertEquals(0.3127, white[1], 1e-9);
		assertEquals(0.3290, white[2], 1e-9);
		assertEquals(100, white[3], 1e-9);
	}

	@Test
	void rgbColsLabPrintsD50LabOfTheGrid() throws Exception {
		// a D50 space: its white is neutral in D50 Lab
		String[] l = out(() -> xRGBColsLab.main(new String[] { "ColorMatch", "2" }));
		double[] last = nums(l[l.length - 1]);
		assertEquals(8, l.length);
		assertEquals(100, last[1], 0.05);
		assertEquals(0, Math.hypot(last[2], last[3]), 0.5);
	}

	@Test
	void rgbColsXyYUsesTheGivenGamma() throws Exception {
		// the program sets the gamma on the shared space constant, so it is put back afterwards
		double gamma = xColorimetry.RGB_NTSC1953.gamma;
		String[] own = out(() -> xRGBColsxyY.main(new String[] { "NTSC", "3" }));
		String[] lin;
		try {
			lin = out(() -> xRGBColsxyY.main(new String[] { "NTSC", "3", "1.0" }));
		} finally {
			xColorimetry.RGB_NTSC1953.gamma = gamma;
		}
		// grey 127.5 of a linear space has half the white's Y, with gamma 2.2 far less
		double lin13 = nums(lin[lin.length - 14])[3], own13 = nums(own[own.length - 14])[3];
		assertEquals(50, lin13, 1e-6);
		assertEquals(100 * Math.pow(0.5, 2.2), own13, 1e-6);
	}

	@Test
	void grauachseReportsSmallGreyAxisErrors() throws Exception {
		String[] l = out(() -> xGrauachse.main(new String[0]));
		String srgb = l[l.length - 4];
		assertTrue(srgb.startsWith("sRGB"), srgb);
		double mean = Double.parseDouble(srgb.replaceAll(".*Mean \\(\\s*([0-9.]+).*", "$1"));
		assertTrue(mean < 0.01, srgb);
	}

	@Test
	void labGridPrintsXyYOfLightness50() throws Exception {
		String[] l = out(() -> xLabGrid.main(new String[0]));
		assertEquals(1 + 40 * 45, l.length);
		assertEquals(18.42, nums(l[1])[3], 0.01);
	}

	@Test
	void templateColorTransformRoundTrips() throws Exception {
		String[] l = out(() -> xTemplateColorTransform.main(new String[0]));
		String all = String.join("\n", l);
		assertTrue(all.contains("ECI RGB to Lab:     Lab(50.60"), all);
		assertTrue(all.contains("...back to ECI RGB: RGB(-2."), all);
	}

	/** xSpace2Space steps over the alpha band of an RGBA image and converts a grey image as R = G = B. */
	@Test
	void space2SpaceConvertsRgbaAndGreyImages(@TempDir Path dir) throws Exception {
		BufferedImage c = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		c.setRGB(0, 0, 0xffc86432);
		c.setRGB(1, 0, 0xffc86432);
		ImageIO.write(c, "png", dir.resolve("c.png").toFile());
		ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), "png", dir.resolve("g.png").toFile());
		new xSpace2Space(new String[] { "-i", dir + "/c.png", "-si", "sRGB", "-o", dir + "/co.png", "-so", "Adobe98" });
		new xSpace2Space(new String[] { "-i", dir + "/g.png", "-si", "sRGB", "-o", dir + "/go.png", "-so", "Adobe98" });
		// sRGB (200, 100, 50) is Adobe RGB (178, 99, 53)
		assertEquals(0xffb26335, ImageIO.read(dir.resolve("co.png").toFile()).getRGB(1, 0));
		assertEquals(0, ImageIO.read(dir.resolve("go.png").toFile()).getRaster().getSample(1, 0, 0));
	}

	/** xImageRW writes its TIFF files as .tif, also for a folder given relative to the working directory. */
	@Test
	void imageRWWritesTifFilesBesideTheSources(@TempDir Path dir) throws Exception {
		ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), "png", dir.resolve("scan_0012.png").toFile());
		xImageRW.main(new String[] { "-i", Path.of("").toAbsolutePath().relativize(dir).toString() });
		assertTrue(Files.isRegularFile(dir.resolve("x0012.tif")));
	}

	@Test
	void hullUtilitiesAny2anyConvertsPointsInPlace() {
		xPoint3D[] p = { new xPoint3D(255, 0, 0), new xPoint3D(255, 255, 255) };
		xPoint3D[] lab = xHullUtilities.any2any(p, "D65", "sRGB", "Lab", 0, 0);
		assertTrue(lab == p);
		assertEquals(53.24, p[0].x, 0.03);
		assertEquals(80.09, p[0].y, 0.03);
		assertEquals(100, p[1].x, 0.05);
		// ECI RGB is a D50 space: its white in D50 Lab is neutral
		xPoint3D[] w = xHullUtilities.any2any(new xPoint3D[] { new xPoint3D(255, 255, 255) }, "D50", "RGB_ECI", "Lab", 0, 0);
		assertEquals(0, Math.hypot(w[0].y, w[0].z), 0.05);
	}
}
