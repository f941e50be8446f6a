/*
 * Tests of the display classes check what the user would see or read. They do this by painting
 * windows into off-screen images and sampling pixels, by sending mouse presses and capturing what
 * is printed, and by calling the grey and colour scaling helpers directly. Windows are always
 * disposed in finally so later tests start without them. Tests that open windows are skipped on
 * headless machines; the scaling and colour-table tests are not.
 */
package xjava.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.pointxd.xPoint2D;
import xjava.volimag.xVolImag;

class xDisplayTest {

	/** Grey value shown at the centre of image pixel (x, y) of the window. */
	static int shownGrey(xDisplay d, int x, int y) {
		// The image is as large as the whole window, so painting fills the content area inside the
		// insets as on screen.
		BufferedImage bi = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
		d.paintMethod(bi.getGraphics());
		Insets in = d.getInsets();
		// cw and ch are the content size without the window borders; the centre of image pixel x
		// lies at (x + 0.5) * cw / imageWidth, for example 1.5 * 400 / 4 = 150 for x = 1.
		int cw = d.getWidth() - in.left - in.right, ch = d.getHeight() - in.top - in.bottom;
		// The low byte is the blue channel, which equals the grey value for a grey pixel.
		return bi.getRGB(in.left + (int)((x + 0.5) * cw / d.getImageWidth()),
			in.top + (int)((y + 0.5) * ch / d.getImageHeight())) & 0xff;
	}

	@Test
	void dispImaShowsTheStretchedImage() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		double[] data = {10, 20, 30, 60, 35, 10, 60, 10};
		xDisplay d = xDisplay.DispIma(4, 2, data, "test", false, 2);
		try {
			assertEquals(4, d.getImageWidth());
			assertEquals(2, d.getImageHeight());
			int[] shown = new int[8];
			for (int i = 0; i < 8; i++) shown[i] = shownGrey(d, i % 4, i / 4);
			// Mode 2 stretches min 10 to max 60 onto 0..255: 20 gives 10 * 255 / 50 = 51, and 35
			// gives 127.5, shown as 128.
			assertArrayEquals(new int[] {0, 51, 102, 255, 128, 0, 255, 0}, shown);
		} finally {
			d.dispose();
		}
	}

	@Test
	void scalingModes() {
		// Worked values for the modes below: mode 1 with max 300 maps 100 to 85; mode 2 with range
		// -20..300 maps 0 to 20 * 255 / 320 = 15.9, shown as 16.
		int[] v = {-20, 0, 100, 200, 300};
		// 0: as they are, clipped to 0..255
		assertArrayEquals(new int[] {0, 0, 100, 200, 255}, xDisplay.toGrey(v, 0, false));
		// 1: 255*v/max
		assertArrayEquals(new int[] {0, 0, 85, 170, 255}, xDisplay.toGrey(v, 1, false));
		// 2: min..max to 0..255
		assertArrayEquals(new int[] {0, 16, 96, 175, 255}, xDisplay.toGrey(v, 2, false));
		// a constant image has no range to stretch
		assertArrayEquals(new int[] {0, 0}, xDisplay.toGrey(new float[] {7, 7}, 2, false));
		// unsigned reading (DispImaU): byte -1 is 255, the maximum
		assertArrayEquals(new int[] {0, 128, 255}, xDisplay.toGrey(new byte[] {0, (byte)128, (byte)255}, 1, true));
		// Read signed, the bytes are 0, 127 and -128, so the range -128..127 puts 0 at 128 and
		// -128 at 0.
		assertArrayEquals(new int[] {128, 255, 0}, xDisplay.toGrey(new byte[] {0, 127, (byte)128}, 2, false));
		// masks are black and white in every mode
		assertArrayEquals(new int[] {255, 0}, xDisplay.toGrey(new boolean[] {true, false}, 0, false));
	}

	@Test
	void colorScaleWithPowerPicksTheLinearColourOfThePoweredFraction() {
		// Both tables have 11 entries; the linear one starts at pure blue.
		Color[] lin = xDisplay.makeColorLutCC(11);
		Color[] sq = xDisplay.makeColorLutCC(11, 2.);
		assertEquals(lin[0], sq[0]);
		assertEquals(lin[3], sq[5]);   // (5/10)^2*10 = 2.5 -> 3
		assertEquals(lin[10], sq[10]);
		assertEquals(new Color(0, 0, 255), lin[0]);
	}

	@Test
	void viewerDrawsEachImageInItsOwnCell(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// two images, each red on its left half and blue on its right half
		String[] files = new String[2];
		for (int i = 0; i < 2; i++) {
			BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 30; y++) img.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
			files[i] = dir.resolve("v" + i + ".png").toString();
			ImageIO.write(img, "png", new File(files[i]));
		}
		xViewer v = new xViewer();
		v.loadAndDisplay(files);
		try {
			Container cp = v.getContainer();
			// lay the cells out now rather than whenever the event thread gets to it
			cp.validate();
			// The container is painted directly into the image, so what is checked does not depend
			// on the screen.
			BufferedImage bi = new BufferedImage(cp.getWidth(), cp.getHeight(), BufferedImage.TYPE_INT_RGB);
			cp.paint(bi.getGraphics());
			// The samples assume the two cells share the width equally, each at a quarter and
			// three quarters of its own width.
			int cell = cp.getWidth() / 2, y = cp.getHeight() / 2;
			// both halves of both images are shown
			assertEquals(0xff0000, bi.getRGB(cell / 4, y) & 0xffffff);
			assertEquals(0x0000ff, bi.getRGB(cell * 3 / 4, y) & 0xffffff);
			assertEquals(0xff0000, bi.getRGB(cell + cell / 4, y) & 0xffffff);
			assertEquals(0x0000ff, bi.getRGB(cell + cell * 3 / 4, y) & 0xffffff);
		} finally {
			v.dispose();
		}
	}

	@Test
	void volumeMosaicClickPrintsTheVoxel() throws Exception {
		short[] vol = new short[40 * 30 * 4];
		for (int i = 0; i < vol.length; i++) vol[i] = (short) i;
		// Since each voxel holds its linear index, voxel (9, 9, 1) holds 9 + 9 * 40 + 1 * 40 * 30
		// = 1609.
		assertEquals("xx: 9, yy: 9, zz: 1, val: " + (9 + 9 * 40 + 40 * 30), clickVoxel9x9x1(vol));
	}

	@Test
	void bigArrayVolumeClickPrintsTheVoxel() throws Exception {
		xjava.utilities.xBigArrShort vol = new xjava.utilities.xBigArrShort(40 * 30 * 4);
		// The loop writes every index into arr[0], so that block holds all 4800 values here.
		for (int i = 0; i < vol.length; i++) vol.arr[0][i] = (short) i;
		assertEquals("xx: 9, yy: 9, zz: 1, val: " + (9 + 9 * 40 + 40 * 30), clickVoxel9x9x1(vol));
	}

	/** Shows a 40 x 30 x 4 volume as a mosaic, clicks voxel (9,9,1) and gives what is printed. */
	private static String clickVoxel9x9x1(Object vol) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		xDisp d = new xDisp(40, 30, 4, vol, 1, 2, "vol");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// The empty task lets the event thread finish pending work on the new window before
			// coordinates are read from it.
			SwingUtilities.invokeAndWait(() -> {});
			// the mosaic pixel of voxel (9,9,1): tiles carry a border of 2
			int[] p = new xVolImag(40, 30, 4, 512, 512, 2).getXY(9 + 2, 9 + 2, 1);
			Insets in = d.getInsets();
			// getXY gives a position in a 512 x 512 mosaic, scaled here to the displayed size and
			// moved past the window border.
			int x = in.left + (int) Math.round(p[0] * d.dispWid / 512.0);
			int y = in.top + (int) Math.round(p[1] * d.dispHei / 512.0);
			// Output is captured only around the press, so only the click's line is returned.
			System.setOut(new PrintStream(buf, true));
			SwingUtilities.invokeAndWait(() -> d.dispatchEvent(
				new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
		} finally {
			System.setOut(out);
			d.dispose();
		}
		return buf.toString().trim();
	}

	@Test
	void packedPixelsShowThroughTheComponentModelOfAnIccProfile(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// xzTestIcc's model: the space of an (here sRGB) profile file, four 8-bit components, TYPE_INT
		Path icc = dir.resolve("sRGB.icc");
		// The sRGB profile is written to a file and read back, so the colour space comes from a
		// profile file.
		Files.write(icc, ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
		ComponentColorModel cm = new ComponentColorModel(new ICC_ColorSpace(ICC_Profile.getInstance(icc.toString())),
			new int[] {8, 8, 8, 8}, false, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_INT);
		// packed ARGB as the PixelGrabber gives them: left half red, right half blue
		int[] pix = new int[8 * 4];
		for (int i = 0; i < pix.length; i++) pix[i] = i % 8 < 4 ? 0xffff0000 : 0xff0000ff;
		xDisplay d = new xDisplay("icc");
		d.xdisp(8, 4, pix, cm);
		try {
			BufferedImage bi = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
			d.paintMethod(bi.getGraphics());
			Insets in = d.getInsets();
			int cw = d.getWidth() - in.left - in.right, ch = d.getHeight() - in.top - in.bottom;
			// The sample points are the centres of the left and right halves of the shown image.
			assertEquals(0xff0000, bi.getRGB(in.left + cw / 4, in.top + ch / 2) & 0xffffff);
			assertEquals(0x0000ff, bi.getRGB(in.left + cw * 3 / 4, in.top + ch / 2) & 0xffffff);
		} finally {
			d.dispose();
		}
	}

	@Test
	void clickInAScaledWindowPrintsThePixelUnderIt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int[] img = new int[100 * 100];
		// Each pixel holds 1000 * row + column, so the printed value names its position.
		for (int i = 0; i < img.length; i++) img[i] = 1000 * (i / 100) + i % 100;
		xDisp d = new xDisp(100, 100, img, 1, 2, "scaled");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			Insets in = d.getInsets();
			d.setSize(200 + in.left + in.right, 200 + in.top + in.bottom);
			// The resize is applied asynchronously; this polls up to 100 times with 50 ms pauses
			// for the displayed width to reach 200.
			for (int i = 0; i < 100 && d.dispWid != 200; i++) Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals(200, d.dispWid);
			// 101 px in from the insets is the right half of displayed pixel 50
			System.setOut(new PrintStream(buf, true));
			// At a scale of 2, an offset of 101 falls into displayed pixel 101 / 2 = 50 on both
			// axes, whose value is 50 * 1000 + 50 = 50050.
			SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, 0,
				in.left + 101, in.top + 101, 1, false, MouseEvent.BUTTON1)));
		} finally {
			System.setOut(out);
			d.dispose();
		}
		assertEquals("xx: 50, yy: 50, val: 50050", buf.toString().trim());
	}

	@Test
	void volumeViewerMainPrintsTheVoxelValue(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 6x4x4 16-bit volume, value 100x+1000y+10z+5
		int[][] vol = new int[4][6 * 4];
		for (int z = 0; z < 4; z++)
			for (int p = 0; p < 24; p++) vol[z][p] = 100 * (p % 6) + 1000 * (p / 6) + 10 * z + 5;
		String path = dir.resolve("vol16").toString();
		xjava.file.xImageVolIO.writeVol16(path, "v", vol, new int[] {6, 4, 4}, null);
		// xDispVol prints through its static stream ps, which is swapped for a buffer here and
		// restored in finally.
		PrintStream ps = xDispVol.ps;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		xDispVol.ps = new PrintStream(buf, true);
		try {
			xDispVol.main(new String[] {path});
		} finally {
			xDispVol.ps = ps;
			// Frames titled vol16 are closed, since main returns without handing back its window.
			for (java.awt.Frame fr : java.awt.Frame.getFrames()) if ("vol16".equals(fr.getTitle())) fr.dispose();
		}
		// the cursor starts at the centre voxel (3, 2, 2)
		assertTrue(buf.toString().contains("x=3, y=2, z=2, val=2325.0"), buf.toString());
	}

	@Test
	void dispShowsBytesUnsignedAndLongVolumes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// left half 10, right half 200, shown as they are (no normalisation)
		byte[] img = new byte[64 * 32];
		// The byte 200 is -56 as a signed byte, so seeing 200 shows the pixels are read unsigned.
		for (int i = 0; i < img.length; i++) img[i] = (byte) (i % 64 < 32 ? 10 : 200);
		xDisp d = new xDisp(64, 32, img, 1, 0, "bytes");
		try {
			// With forceRGB set, the grabber returns packed ARGB ints whose low byte is the blue
			// channel.
			PixelGrabber pg = new PixelGrabber(d.xima, 0, 0, -1, -1, true);
			pg.grabPixels();
			int[] px = (int[]) pg.getPixels();
			// The last pixel lies in the right half of the bottom row.
			assertEquals(200, px[px.length - 1] & 0xff);
		} finally {
			d.dispose();
		}
		// a long volume is tiled like the other types
		new xDisp(4, 3, 2, new long[4 * 3 * 2], 1, 2, "long").dispose();
	}

	@Test
	void viewerWithoutAnyLoadableImageShowsNothing(@TempDir Path dir) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		xViewer v = new xViewer();
		try {
			v.loadAndDisplay(new String[] {dir.resolve("missing.png").toString()});
			// With no image loaded, the viewer is never shown.
			assertFalse(v.isShowing());
		} finally {
			v.dispose();
		}
	}

	@Test
	void geomViewPlotsColumnMajorLinesAndOutlivesAnUnopenablePlotFile(@TempDir Path dir) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// three segments, given as a row of start points and a row of end points
		xPoint2D[][] vv = {{new xPoint2D(0, 0), new xPoint2D(1, 0), new xPoint2D(2, 0)},
			{new xPoint2D(0, 1), new xPoint2D(1, 1), new xPoint2D(2, 1)}};
		xGeomView gv = new xGeomView(200, 100, dir.resolve("l.png").toString());
		gv.addLines(vv, true);
		// plotNow writes the PNG file named in the constructor.
		gv.plotNow();
		assertTrue(Files.exists(dir.resolve("l.png")));
		// a folder that does not exist: the error is printed and nothing is written
		xGeomView eps = new xGeomView(200, 100, dir.resolve("none/l.eps").toString());
		eps.addLines(vv, true);
		eps.plotNow();
		// Plotting to a folder that does not exist returns without throwing and does not create
		// the folder.
		assertFalse(Files.exists(dir.resolve("none")));
	}
}
