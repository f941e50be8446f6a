import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The pore size plug-in run with macro options on a white image with two round black pores. */
class xPore_Size_DistributionTest {

	@Test
	void pluginTabulatesTheContinuousPoreSizeDistribution() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// pores of radius 4 around (12,12) and radius 8 around (38,38)
		int w = 64, h = 64, small = 0, big = 0;
		ByteProcessor bp = new ByteProcessor(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean s = Math.hypot(x - 12, y - 12) <= 4, b = Math.hypot(x - 38, y - 38) <= 8;
				bp.set(x, y, s || b ? 0 : 255);
				if (s) small++;
				if (b) big++;
			}
		ImagePlus imp = new ImagePlus("pores", bp);
		MacroRun.filter(new xPore_Size_Distribution(), "xsize=1 ysize=1 zsize=1 psd=[Continuous PSD] intrusion=[0 (x, at low y)] "
			+ "lower=0 upper=127 roi_low=NaN roi_high=NaN pore=0:999 border=none starting=none ending=none "
			+ "operation=[all connections from starting to ending face] grid=1 output=[] maximal=0 height=0 processes=1", imp);
		String txt = MacroRun.text("PSD of pores");
		assertNotNull(txt);
		assertTrue(txt.replaceAll(" +", " ").contains("# Total # pore voxels []: " + (small + big) + "\n"), txt);
		// rows: radius, number of pixels at least that far from the solid, pore area reached by discs of that radius
		double[] vol = new double[20];
		int last = -1;
		for (String line : txt.split("\n")) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.trim().split("\\s+");
			int r = (int) Double.parseDouble(f[0]);
			vol[r] = Double.parseDouble(f[2]);
			if (Integer.parseInt(f[1]) > 0) last = r;
		}
		// discs of radius 4 fill both pores, discs of radius 5 only the big one
		assertEquals(small + big, vol[4], txt);
		assertEquals(big, vol[5], txt);
		assertEquals(0, vol[last + 1], txt);
		assertEquals(8, last, txt);
	}
}
