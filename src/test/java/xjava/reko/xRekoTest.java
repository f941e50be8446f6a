package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xRekoTest {

	@TempDir
	Path tmp;

	/** The parallel projections (a sinogram in a directory) of a disc of radius 20 (unit density) are reconstructed to the disc. */
	@Test
	void mainReconstructsDiscFromSinogram() throws Exception {
		int mm = 64, nn = 90;
		// c = 31.5 is the detector centre between samples 31 and 32.
		double r = 20, c = (mm - 1) / 2.;
		float[] sino = new float[mm * nn];
		for (int p = 0; p < nn; p++)
			for (int i = 0; i < mm; i++) {
				double s = i - c;
				sino[i + p * mm] = (float)(Math.abs(s) < r ? 2 * Math.sqrt(r * r - s * s) : 0);
			}
		// a directory is read through its sinogram files; other files are left alone
		Path dir = tmp.resolve("sino");
		Files.createDirectories(dir);
		xImageVolIO.writeIma32(dir.resolve("disc.tif").toString(), sino, mm, nn);
		// A non-sinogram file in the directory must be skipped, not read.
		Files.writeString(dir.resolve("notes.txt"), "not a sinogram");

		xReko.main(new String[] {"-i", dir.toString(), "-o", tmp.toString(), "-p", "r"});

		Object[] out = xImageVolIO.readImaF(tmp.resolve("rdisc.tif").toString());
		assertArrayEquals(new int[] {mm, mm}, (int[])out[1]);
		float[] img = (float[])out[0];
		// inside the disc the image is flat, outside it is near zero, and the disc has radius r
		double sum = 0, sum2 = 0, outMax = 0;
		int nin = 0;
		for (int y = 0; y < mm; y++)
			for (int x = 0; x < mm; x++) {
				double d = Math.hypot(x - c, y - c), v = img[x + y * mm];
				// A ring of 3 pixels around the edge is left out: there the image passes from disc
				// to background.
				if (d < r - 3) { sum += v; sum2 += v * v; nin++; }
				else if (d > r + 3 && d < c) outMax = Math.max(outMax, Math.abs(v));
			}
		double mean = sum / nin, sd = Math.sqrt(sum2 / nin - mean * mean);
		assertTrue(mean > 0 && sd < 0.03 * mean, mean + " +- " + sd);
		assertTrue(outMax < 0.1 * mean, "outside " + outMax + ", inside " + mean);
		int area = 0;
		for (float v : img) if (v > mean / 2) area++;
		// Pi * 20^2 is about 1257 pixels, within 3 %.
		assertEquals(Math.PI * r * r, area, 0.03 * Math.PI * r * r);
	}

	/** xSLSrekoF writes the images reconstructed from a sinogram under '-w i'. */
	@Test
	void slsRekoFWritesReconstructedImages() throws Exception {
		int mm = 64, nn = 90;
		double r = 20, c = (mm - 1) / 2.;
		// sinogram of a disc of density 0.05, stored as 2^14 * value + upscale 1500
		int[] sino = new int[mm * nn];
		for (int k = 0; k < mm * nn; k++) {
			double s = Math.abs(k % mm - c);
			// The peak is 1500 + 16384 * 0.05 * 40 = 34268, within 16 bits.
			sino[k] = 1500 + (int)Math.round(16384 * 0.05 * (s < r ? 2 * Math.sqrt(r * r - s * s) : 0));
		}
		Path dir = tmp.resolve("in"), out = tmp.resolve("out");
		Files.createDirectories(dir);
		xImageVolIO.writeIma16(dir.resolve("disc.tif").toString(), sino, mm, nn);

		xSLSrekoF.main(new String[] {"-i", dir + "/", "-o", out.toString(), "-t", "s", "-p", "0", "-w", "i"});

		// The output name begins with the input base disc.
		File[] rec = out.toFile().listFiles((d, n) -> n.startsWith("disc_rec"));
		assertTrue(rec != null && rec.length == 1, "no image written to " + out);
		float[] img = (float[])xImageVolIO.readImaF(rec[0].getPath())[0];
		// the disc is bright, the corner outside it dark
		float mid = img[mm / 2 + mm / 2 * mm];
		assertTrue(mid > 0 && Math.abs(img[0]) < 0.1 * mid, mid + " " + img[0]);
	}

	/** Under -in the mean over neighbouring projections keeps a constant set of corrected projections (value 1) at 1, for even and odd sizes. */
	@Test
	void slsRekoNoiseFilterKeepsConstantProjections() throws Exception {
		Path dir = tmp.resolve("raw");
		Files.createDirectories(dir);
		// slice 0 dark, slices 1 and 2 flats, slices 3 to 5 projections that correct to -ln(3679/10000) = 1
		int[] vals = {0, 10000, 10000, 3679, 3679, 3679};
		for (int k = 0; k < vals.length; k++) {
			int[] ima = new int[64];
			java.util.Arrays.fill(ima, vals[k]);
			xImageVolIO.writeIma16(dir.resolve("p00" + k + ".tif").toString(), ima, 8, 8);
		}
		// Sizes 2, 3 and 4 cover even and odd; f = 0 runs xSLSreko, f = 1 xSLSrekoF.
		for (String num : new String[] {"2", "3", "4"})
			for (int f = 0; f < 2; f++) {
				Path out = tmp.resolve("out" + f + num);
				String[] args = {"-i", dir + "/", "-o", out.toString(), "-t", "r", "-d", "0", "-f", "1:2", "-p", "3:5", "-ig", "0", "-in", num, "-w", "p"};
				if (f == 0) xSLSreko.main(args);
				else xSLSrekoF.main(args);
				File[] files = out.toFile().listFiles();
				assertEquals(3, files.length, out.toString());
				// Value 1 is stored as 16384 * 1 + 1500, within 2.
				for (File p : files) assertEquals(16384 + 1500, xImageVolIO.readIma(p.getPath())[0][0], 2, p + ", size " + num);
			}
	}

	/** Parallel projections of a centred disc of radius r (unit density), nn angles of mm samples. */
	private static double[][] discProj(int nn, int mm, double r) {
		double c = (mm - 1) / 2.;
		double[][] proj = new double[nn][mm];
		for (int p = 0; p < nn; p++)
			for (int i = 0; i < mm; i++) proj[p][i] = Math.abs(i - c) < r ? 2 * Math.sqrt(r * r - (i - c) * (i - c)) : 0;
		return proj;
	}

	/** With centres set, strategies 0 and 6 reconstruct on a fresh instance as without centres. */
	@Test
	void rekoWithCentresUnderStrategies0And6() {
		for (int strategy : new int[] {0, 6}) {
			// Two fresh instances, so neither reuses state from the other reconstruction.
			xReko reko = new xReko(90, 64, discProj(90, 64, 20)), plain = new xReko(90, 64, discProj(90, 64, 20));
			reko.strategy = plain.strategy = strategy;
			// All 90 centres are 0.
			reko.putCentres(new double[90]);
			reko.reko();
			assertArrayEquals(plain.ntotreko(), reko.bild, "strategy " + strategy);
		}
	}

	/** Projection by projection, the image is scaled once to the number of projections, as by ntotreko. */
	@Test
	void totrekoScalesAsNtotreko() {
		xReko a = new xReko(90, 64, discProj(90, 64, 20)), b = new xReko(90, 64, discProj(90, 64, 20));
		double[][] tot = a.totreko(), ntot = b.ntotreko();
		for (int y = 0; y < 64; y++) assertArrayEquals(ntot[y], tot[y], 1e-9, "row " + y);
	}

	/** A dot in a directory name is kept: the extension is added to the file name only. */
	@Test
	void writeTiffKeepsDotInDirectory() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("a.b"));
		xReko.writeTiff(dir.resolve("img").toString(), new double[4][4], 0, 1.);
		// Both the default and the 32-bit overload must keep a.b whole.
		xReko.writeTiff(dir.resolve("flt").toString(), new double[4][4], 0, 1., 32);
		assertTrue(Files.exists(dir.resolve("img.tif")) && Files.exists(dir.resolve("flt.tif")));
	}

	/** Sinogram files named by digits only are reconstructed by xSLSreko and xSLSrekoF; the output has no name base. */
	@Test
	void slsRekoTakesDigitOnlyFileNames() throws Exception {
		Path dir = tmp.resolve("digits");
		Files.createDirectories(dir);
		int[] sino = new int[16 * 12];
		java.util.Arrays.fill(sino, 1500);
		xImageVolIO.writeIma16(dir.resolve("0001.tif").toString(), sino, 16, 12);
		for (int f = 0; f < 2; f++) {
			Path out = tmp.resolve("out" + f);
			String[] args = {"-i", dir + "/", "-o", out.toString(), "-t", "s", "-p", "0", "-w", "i"};
			if (f == 0) xSLSreko.main(args);
			else xSLSrekoF.main(args);
			File[] files = out.toFile().listFiles();
			// The base of 0001 is empty, so the name starts with _rec.
			assertTrue(files != null && files.length == 1 && files[0].getName().startsWith("_rec"), out.toString());
		}
	}
}
