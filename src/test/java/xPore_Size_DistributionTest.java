import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void eachSliceOfAStackIsWrittenToTheFile(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageStack st = new ImageStack(20, 20);
		for (String label : new String[] {"s1", "s2"}) {
			ByteProcessor bp = new ByteProcessor(20, 20);
			bp.setValue(255);
			bp.fill();
			st.addSlice(label, bp);
		}
		ImagePlus imp = new ImagePlus("st", st);
		xPore_Size_Distribution psd = new xPore_Size_Distribution();
		MacroRun.run("write entire xsize=1 ysize=1 zsize=1 psd=[Continuous PSD] lower=0 upper=127 roi_low=NaN roi_high=NaN "
			+ "pore=0:2 border=none starting=none ending=none grid=1 directory=[" + dir + "] maximal=0 height=0 processes=1 "
			+ "evaluation=[2D PSD, each slice separately]", imp, () -> {
				psd.setup("", imp);
				for (int z = 1; z <= 2; z++) psd.run(st.getProcessor(z));
			});
		// the stack setting is kept for the next run; the other tests run single images
		java.lang.reflect.Field entire = xPore_Size_Distribution.class.getDeclaredField("processStack");
		entire.setAccessible(true);
		entire.set(null, false);
		MacroRun.text("PSD of st");
		String txt = Files.readString(dir.resolve("xPoreSizeDistributionContinuous2D_.txt"));
		assertTrue(txt.contains("# Image: s1\n") && txt.contains("# Image: s2\n"), txt);
	}

	@Test
	void discretePsdGrayImageShowsEachPoreBySize() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// black pores on white: a 5 x 5 and a 10 x 10 square; radii only up to 6, far below the grey levels
		ImageProcessor ip = grayPsdImage("squares", 0, new Roi(4, 4, 5, 5), new Roi(20, 20, 10, 10));
		// grey level 255 * sqrt(area / largest area): 255 for the large square, 128 for the small one
		assertEquals(255, ip.getf(25, 25));
		assertEquals(128, ip.getf(6, 6));
		assertEquals(0, ip.getf(15, 15));
	}

	@Test
	void grayImageGetsItsColorBarRows() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		assertEquals(45, grayPsdImage("bar", 5, new Roi(20, 20, 10, 10)).getHeight());
	}

	/** The grey pore size image of the discrete PSD of black pores on a white 40 x 40 image, with a colour bar of the given height. */
	static ImageProcessor grayPsdImage(String title, int height, Roi... pores) throws Exception {
		ByteProcessor bp = new ByteProcessor(40, 40);
		bp.setValue(255);
		bp.fill();
		bp.setValue(0);
		for (Roi pore : pores) bp.fill(pore);
		MacroRun.filter(new xPore_Size_Distribution(), "psd=[Discrete PSD] gray xsize=1 ysize=1 zsize=1 lower=0 upper=127 "
			+ "roi_low=NaN roi_high=NaN pore=0:6 border=none starting=none ending=none grid=1 output=[] maximal=0 height=" + height
			+ " processes=1", new ImagePlus(title, bp));
		MacroRun.text("PSD of " + title);
		ImagePlus res = WindowManager.getImage("Pore size image");
		assertNotNull(res);
		ImageProcessor ip = res.getProcessor();
		res.changes = false;
		res.close();
		return ip;
	}
}
