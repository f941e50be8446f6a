import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The particle size plug-in run with macro options on an 8-bit image of three squares. */
class xParticle_Size_DistributionTest {

	/** 64 x 64: squares of 4 x 4 at (5, 5), 6 x 6 at (20, 20) and 10 x 10 at (x, y), pixels of 255 on 0. */
	static ImagePlus squares(String title, int x, int y) {
		ByteProcessor bp = new ByteProcessor(64, 64);
		bp.setValue(255);
		bp.setRoi(5, 5, 4, 4); bp.fill();
		bp.setRoi(20, 20, 6, 6); bp.fill();
		bp.setRoi(x, y, 10, 10); bp.fill();
		bp.resetRoi();
		return new ImagePlus(title, bp);
	}

	@Test
	void pluginListsAreaAndRadiusOfEachParticle() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = squares("parts", 40, 40);
		MacroRun.filter(new xParticle_Size_Distribution(), "xsize=1 ysize=1 zsize=1 features=irvV border=none "
			+ "cumulation=[starting from small particles] cluster=none intervals=[] sigma=[] read=none file=[] output=[]", imp);
		String txt = MacroRun.text("Particle size distribution of parts");
		assertNotNull(txt);
		assertTrue(txt.contains("# particles = 3"), txt);
		assertTrue(txt.contains("# Total # particle voxels []:          152"), txt);
		// id, radius of the circle of the same area, area, cumulated area; small particles first
		String[] rows = {"0 " + Math.sqrt(16 / Math.PI) + " 16.0 16.0", "1 " + Math.sqrt(36 / Math.PI) + " 36.0 52.0",
			"2 " + Math.sqrt(100 / Math.PI) + " 100.0 152.0"};
		String squeezed = txt.replaceAll("[ \t]+", " ");
		for (String row : rows) assertTrue(squeezed.contains("\n " + row + "\n") || squeezed.contains("\n" + row + "\n"), row + " in " + txt);
	}

	// another window made active before the dialog is confirmed: the image given to setup is evaluated
	@Test
	void pluginReadsTheImageItWasSetUpFor() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = squares("own", 40, 40);
		xParticle_Size_Distribution psd = new xParticle_Size_Distribution();
		MacroRun.run("xsize=1 ysize=1 zsize=1 features=irvV border=none cumulation=[starting from small particles] cluster=none "
			+ "intervals=[] sigma=[] read=none file=[] output=[]", new ImagePlus("other", new ByteProcessor(64, 64)), () -> {
				psd.setup("", imp);
				psd.run(imp.getProcessor());
			});
		String txt = String.valueOf(MacroRun.text("Particle size distribution of own"));
		assertTrue(txt.contains("# Single image: own\n") && txt.contains("# particles = 3"), txt);
	}

	// with no features for printing the table keeps its header
	@Test
	void pluginWithoutFeaturesCountsTheParticles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		MacroRun.filter(new xParticle_Size_Distribution(), "xsize=1 ysize=1 zsize=1 features=[] border=none "
			+ "cumulation=[starting from small particles] cluster=none intervals=[] sigma=[] read=none file=[] output=[]", squares("none", 40, 40));
		assertTrue(String.valueOf(MacroRun.text("Particle size distribution of none")).contains("# particles = 3"));
	}

	// a selection does not cut the image: all three squares are found
	@Test
	void pluginReadsTheWholeImageUnderASelection() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = squares("sel", 40, 40);
		imp.setRoi(0, 0, 30, 30);
		MacroRun.filter(new xParticle_Size_Distribution(), "xsize=1 ysize=1 zsize=1 features=irvV border=none "
			+ "cumulation=[starting from small particles] cluster=none intervals=[] sigma=[] read=none file=[] output=[]", imp);
		assertTrue(String.valueOf(MacroRun.text("Particle size distribution of sel")).contains("# particles = 3"));
	}

	// a voxel size in exponent notation is read whole, not cut at the 'e'
	@Test
	void pluginReadsAVoxelSizeWithAnExponent() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		MacroRun.filter(new xParticle_Size_Distribution(), "xsize=1e-3 ysize=2.5E-3nm zsize=1 features=irvV border=none "
			+ "cumulation=[starting from small particles] cluster=none intervals=[] sigma=[] read=none file=[] output=[]", squares("exp", 40, 40));
		String txt = String.valueOf(MacroRun.text("Particle size distribution of exp"));
		assertTrue(txt.contains("xsize=0.001 ysize=0.0025 zsize=1.0"), txt);
	}

	@Test
	void pluginOmitsTheBorderParticles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// squares (x, y, side) of 4 x 4 and 6 x 6 inside, one of 5 x 5 on the left border
		byte[] px = new byte[32 * 32];
		for (int[] sq : new int[][] {{5, 5, 4}, {20, 20, 6}, {0, 20, 5}})
			for (int y = sq[1]; y < sq[1] + sq[2]; y++) Arrays.fill(px, sq[0] + y * 32, sq[0] + sq[2] + y * 32, (byte) 255);
		MacroRun.filter(new xParticle_Size_Distribution(), "border=[omit border particles] xsize=1 ysize=1 zsize=1 features=irvV "
			+ "cumulation=[starting from small particles] cluster=none intervals=[] sigma=[] read=none file=[] output=[]",
			new ImagePlus("bord", new ByteProcessor(32, 32, px)));
		String txt = String.valueOf(MacroRun.text("Particle size distribution of bord"));
		// the rows after the header: only the two inner squares, small first, areas cumulated
		assertTrue(txt.replaceAll("[ \t]+", " ").endsWith("\n 0 " + Math.sqrt(16 / Math.PI) + " 16.0 16.0\n 1 "
			+ Math.sqrt(36 / Math.PI) + " 36.0 52.0\n"), txt);
	}

	/** The table of the plug-in clustering the squares by the borders they touch, the 10 x 10 one on the left border. */
	static String borderClasses(String title, String features, String intervals) throws Exception {
		MacroRun.filter(new xParticle_Size_Distribution(), "xsize=1 ysize=1 zsize=1 features=" + features + " border=none "
			+ "cumulation=[starting from small particles] cluster=[particle borders] intervals=" + intervals
			+ " sigma=[] read=none file=[] output=[]", squares(title, 0, 40));
		return String.valueOf(MacroRun.text("Particle size distribution of " + title)).replaceAll("[ \t]+", " ");
	}

	@Test
	void pluginClustersByBordersWithTheClassNumberAsMean() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// one row per border class 0..6: the class, its mean (the class number), count, summed area, radius
		String txt = borderClasses("bcl", "bmcvr", "1");
		assertTrue(txt.contains("\n 0 0.0 2 52.0 " + (Math.sqrt(16 / Math.PI) + Math.sqrt(36 / Math.PI)) / 2 + "\n 1 1.0 1 100.0 "), txt);
		for (int k = 2; k < 7; k++) assertTrue(txt.contains("\n " + k + " " + k + ".0 0 0.0 NaN\n"), txt);
		// without radii: the class, summed area, border number, cluster mean
		txt = borderClasses("bnr", "ivbm", "1:10");
		assertTrue(txt.contains("\n 0 52.0 0 0.0\n 1 100.0 1 1.0\n 2 0.0 2 2.0\n"), txt);
	}
}
