package xjava.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeMap;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line programs of the package on images and stacks written to a temp dir. */
class xParticleProgramsTest {

	@TempDir
	Path tmp;

	/**
	 * Both System.out and the program's stream go to one buffer, and both are restored in finally.
	 */
	static String out(Runnable r) {
		PrintStream old = System.out, oldPs = xParticleSizeDistribution.ps;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		System.setOut(ps);
		xParticleSizeDistribution.ps = ps;
		try {
			r.run();
		} finally {
			System.setOut(old);
			xParticleSizeDistribution.ps = oldPs;
		}
		return buf.toString();
	}

	/** 40 x 30 image of value bg with a 12 x 4 and a 6 x 14 rectangle of value fg. */
	static ByteProcessor rectangles(int bg, int fg) {
		ByteProcessor bp = new ByteProcessor(40, 30);
		bp.setValue(bg);
		bp.fill();
		bp.setValue(fg);
		bp.setRoi(4, 4, 12, 4);
		bp.fill();
		bp.setRoi(22, 10, 6, 14);
		bp.fill();
		bp.resetRoi();
		return bp;
	}

	@Test
	void mainAxesOfParticlesOnAWhiteBackground() {
		File dir = tmp.resolve("w").toFile();
		dir.mkdir();
		IJ.saveAsTiff(new ImagePlus("p", rectangles(255, 0)), new File(dir, "p.tif").getPath());
		String txt = out(() -> xParticleMainAxis.main(new String[] {"-i", dir.getPath(), "-b", "255", "-t", "npac"}));
		// the background is no particle: two objects, the 12 x 4 and the 6 x 14 rectangle
		assertTrue(txt.contains("No.    0,  # Pixels       48,  Area       48.00,  Centre of gravity     9.5000     5.50"), txt);
		// The centres are 4 + 11/2 = 9.5 and 4 + 3/2 = 5.5, and 22 + 5/2 = 24.5 and 10 + 13/2 =
		// 16.5.
		assertTrue(txt.contains("No.    1,  # Pixels       84,  Area       84.00,  Centre of gravity    24.5000    16.50"), txt);
		assertEquals(-1, txt.indexOf("No.    2"), txt);
	}

	@Test
	void anImageWithoutParticlesGivesNoMainAxes() {
		File dir = tmp.resolve("e").toFile();
		dir.mkdir();
		// Foreground equal to the background leaves no particle.
		IJ.saveAsTiff(new ImagePlus("e", rectangles(255, 255)), new File(dir, "e.tif").getPath());
		String txt = out(() -> xParticleMainAxis.main(new String[] {"-i", dir.getPath(), "-b", "255", "-t", "npac"}));
		assertEquals(-1, txt.indexOf("No."), txt);
	}

	@Test
	void theSmallestEdgeConditionKeepsOnlyTheWideParticle() {
		// edges 12 x 4 and 14 x 6: only the second has a smallest edge above 5
		File dir = tmp.resolve("c").toFile();
		dir.mkdir();
		IJ.saveAsTiff(new ImagePlus("p", rectangles(255, 0)), new File(dir, "p.tif").getPath());
		String txt = out(() -> xParticleMainAxis.main(new String[] {"-i", dir.getPath(), "-b", "255", "-t", "np", "-c", "0", "0", "5", "0"}));
		// The particle that is kept is numbered from 0.
		assertTrue(txt.contains("No.    0,  # Pixels       84"), txt);
		assertEquals(-1, txt.indexOf("No.    1"), txt);
	}

	/** A folder of a 10 x 10 x 10 stack: a 3 x 3 x 3 and a 4 x 4 x 4 cube of 255 on 0. */
	private File cubes(String name) {
		File dir = tmp.resolve(name).toFile();
		dir.mkdir();
		for (int z = 0; z < 10; z++) {
			ByteProcessor bp = new ByteProcessor(10, 10);
			bp.setValue(255);
			// A 3^3 = 27 cube in slices 1 to 3 and a 4^3 = 64 cube in slices 5 to 8, with empty
			// slices between them, so they never touch.
			if (z >= 1 && z < 4) { bp.setRoi(1, 1, 3, 3); bp.fill(); }
			if (z >= 5 && z < 9) { bp.setRoi(5, 5, 4, 4); bp.fill(); }
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(dir, String.format("s%02d.tif", z)).getPath());
		}
		return dir;
	}

	@Test
	void volumesOfParticlesInAStackAndTheirHistogramFile() {
		File dir = cubes("v");
		String dat = tmp.resolve("psd.dat").toString();
		String txt = out(() -> xParticleSizeDistribution.main(new String[] {"-f", dir.getPath() + "/", "-p", "ivV", "-b", "0", "-o", dat}));
		// Index, volume and running sum: 27, then 27 + 64 = 91.
		assertTrue(txt.replaceAll("[ \t]+", " ").contains("\n 0 27.0 27.0\n 1 64.0 91.0\n"), txt);
		// the particles read back from the histogram file, clustered by volume
		String txt2 = out(() -> xParticleSizeDistribution.main(new String[] {"-i", dat, "-p", "zcv", "-t", "v", "-r", "30,100", "-b", "0"}));
		// With bins 30 and 100, each cube falls into a bin of its own.
		assertTrue(txt2.replaceAll("[ \t]+", " ").contains("\n 30.0 1 27.0\n"), txt2);
		assertTrue(txt2.replaceAll("[ \t]+", " ").contains("\n 100.0 1 64.0\n"), txt2);
	}

	@Test
	void defaultPrintOptionsClusterTypesAndTwoVoxelSizesDoNotCrash() {
		File dir = cubes("v2");
		String f = dir.getPath() + "/";
		// no -p
		String txt = out(() -> xParticleSizeDistribution.main(new String[] {"-f", f}));
		assertTrue(txt.contains("# particles = 2"), txt);
		// border correction 2 (default) without radii
		txt = out(() -> xParticleSizeDistribution.main(new String[] {"-f", f, "-p", "zcv", "-t", "v", "-r", "30,100", "-l", "0"}));
		assertTrue(txt.replaceAll("[ \t]+", " ").contains("\n 100.0 1 64.0\n"), txt);
		// surface clustering without radii and sizes
		txt = out(() -> xParticleSizeDistribution.main(new String[] {"-f", f, "-p", "zc", "-t", "a", "-r", "1000", "-b", "0", "-l", "0"}));
		assertTrue(txt.replaceAll("[ \t]+", " ").contains(" 1000.0 2\n"), txt);
		// border clustering of a histogram file read back, with one bin value and -s dx dy
		String dat = tmp.resolve("psd2.dat").toString();
		out(() -> xParticleSizeDistribution.main(new String[] {"-f", f, "-p", "ivb", "-b", "0", "-o", dat}));
		txt = out(() -> xParticleSizeDistribution.main(new String[] {"-i", dat, "-s", "1", "1", "-p", "zc", "-t", "b", "-r", "1", "-b", "0", "-l", "0"}));
		assertTrue(txt.replaceAll("[ \t]+", " ").contains(" 1.0 2\n"), txt);
	}

	@Test
	void slicesEvaluatedIn2DFromABufferAreFlatParticles() {
		// two 5 x 5 slices, each with a 3 x 3 square in the middle
		int[] buf = new int[50];
		// Slices of 25 values follow each other in the buffer.
		for (int z = 0; z < 2; z++) for (int y = 1; y < 4; y++) for (int x = 1; x < 4; x++) buf[x + 5 * y + 25 * z] = 1;
		xParticleSizeDistribution psd = new xParticleSizeDistribution();
		psd.doLog = 0;
		psd.do2D = true;
		String[] txt = new String[1];
		out(() -> {
			psd.grabParticlesFromBuffer(new int[] {5, 5, 2}, buf);
			txt[0] = String.join("\n", psd.sprintParticlePara("rb", 'n', null));
		});
		// no border, radius of a circle of area 9
		String r = String.valueOf(Math.sqrt(9 / Math.PI));
		// One line per slice: the radius, then border 0.
		assertTrue(txt[0].replaceAll("[ \t]+", " ").contains("\n" + r + " 0\n" + r + " 0"), txt[0]);
	}

	@Test
	void bridgeNaNWritesZeroBesideASingleValue() {
		// Both NaNs next to the single value become 0.
		assertEquals(Arrays.toString(new double[] {0, 1, 0}),
				Arrays.toString(xParticleSizeDistribution.bridgeNaN(new double[] {Double.NaN, 1, Double.NaN})));
	}

	@Test
	void spheresOfTheGivenRadiiEachWithItsLabel() {
		String dir = tmp.resolve("k").toString();
		out(() -> xKugeln.main(new String[] {"-n", "3", "-r", "3", "5", "-k", "-s", "42", "-m", "24", "24", "16", "-o", dir}));
		String[] tifs = new File(dir).list((d, n) -> n.endsWith(".tif"));
		// -m 24 24 16 gives 16 slices.
		assertEquals(16, tifs.length);
		Arrays.sort(tifs);
		TreeMap<Integer, Integer> count = new TreeMap<>();
		for (String t : tifs) {
			ImagePlus imp = IJ.openImage(new File(dir, t).getPath());
			for (int i = 0; i < 24 * 24; i++) count.merge(imp.getProcessor().get(i), 1, Integer::sum);
		}
		// 0 is the background; the 3 labels that are left match -n 3.
		count.remove(0);
		assertEquals(3, count.size(), count.toString());
		// balls of radius 3 to 5, none cut by the border
		for (int n : count.values()) assertTrue(n >= 4 / 3. * Math.PI * 27 * 0.8 && n <= 4 / 3. * Math.PI * 125 * 1.2, count.toString());
	}

	@Test
	void aFibreNearlyAlongZHasItsFullCrossSection() {
		// radius 4, length 16: about pi * 4 * 4 * 16 = 804 voxels (seed 1292: direction 0.15 off z)
		String dir = tmp.resolve("f").toString();
		out(() -> xKugeln.main(new String[] {"-p", "1", "-t", "4", "-l", "16", "-s", "1292", "-m", "32", "32", "32", "-o", dir}));
		int n = 0;
		for (String t : new File(dir).list((d, f) -> f.endsWith(".tif"))) {
			ImagePlus imp = IJ.openImage(new File(dir, t).getPath());
			for (int i = 0; i < 32 * 32; i++) if (imp.getProcessor().get(i) != 0) n++;
		}
		// 804 is expected; the wide range allows for the tilt and the voxel rounding.
		assertTrue(n > 700 && n < 1100, "voxels " + n);
	}
}
