/*
 * Tests of xViewerApp cover four cases. One loads a JPEG 2000 file made by xImageConverter from a
 * TIFF. One checks that a missing file leaves the content pane empty. One checks the
 * aspect-keeping layout inside xAppletFrame. One checks that xImaPermApp shows a red and a blue
 * image after one click. tif writes flat 64 x 64 test images into the per-test temporary
 * directory. finally blocks delete the copies that conversions leave in the working directory. The
 * GUI tests find their frames by title among Frame.getFrames(), and the click test samples the
 * screen with Robot, so these tests need a display.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.imagegrabber.xImageConverter;

/** xViewerApp: JPEG 2000 paths and new image pairs, alone and under xImaPermApp in xAppletFrame. */
class xViewerAppTest {
	@TempDir
	Path dir;

	/**
	 * tif fills a 64 x 64 image without alpha with one colour, writes it as TIFF into dir and
	 * returns its path.
	 */
	private String tif(String name, int rgb) throws Exception {
		BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				bi.setRGB(x, y, rgb);
		File f = dir.resolve(name + ".tif").toFile();
		ImageIO.write(bi, "tiff", f);
		return f.getPath();
	}

	@Test
	void opensJpeg2000GivenWithForwardSlashes() throws Exception {
		String jp2 = dir.resolve("xViewerAppTestB.jp2").toString();
		xImageConverter.main(new String[] {"-i", tif("b", 0x3050a0), "-o", jp2, "-lossless", "on"});
		try {
			BufferedImage im = xViewerApp.loadImage(jp2);
			assertNotNull(im);
			assertEquals(64, im.getWidth());
		} finally {
			new File("xViewerAppTestB.ppm").delete(); // the decoded copy is put in the working directory
		}
	}

	@Test
	void permAppShowsTheNextPairAfterAClick() throws Exception {
		String red = tif("permA", 0xc81e1e), blue = tif("permB", 0x1e1ec8);
		Files.write(dir.resolve("p.par"), ("Image1=" + red + "\nImage2=" + blue + "\nThreeDisp=false\nLoopNum=1\n"
			+ "Cmp1_0=jpeg2000, 2.0\nCmp1_1=jpeg2000, 3.0\nCmp1_2=jpeg2000, 4.0\nCmp2_0=tiff, 1.0\n").getBytes());
		try {
			JFrame frame = clickPermApp(dir, "Anna", "Muster");
			xImaPermApp app = (xImaPermApp) frame.getContentPane().getComponent(0);
			// Exactly one result file may exist, named from the first three letters of the family
			// name and then of the first name ("Mus" + "Ann").
			assertEquals(1, dir.toFile().list((d, n) -> n.startsWith("MusAnn")).length);

			Container cp = app.getContentPane();
			Robot robot = new Robot();
			// The one-second delay gives the images time to paint before the screen is sampled.
			robot.delay(1000);
			Point p = cp.getLocationOnScreen();
			// One sample is taken at mid-height in each half of the content pane, at a quarter and
			// three quarters of its width.
			Color left = robot.getPixelColor(p.x + cp.getWidth() / 4, p.y + cp.getHeight() / 2);
			Color right = robot.getPixelColor(p.x + 3 * cp.getWidth() / 4, p.y + cp.getHeight() / 2);
			// The frame is disposed before the assertions, so a failing check does not leave it
			// open.
			frame.dispose();
			// one red and one blue image, in either order, where a blank applet shows its grey
			assertTrue(Math.abs(left.getRed() - right.getRed()) > 100, left + " " + right);
			assertTrue(Math.abs(left.getBlue() - right.getBlue()) > 100, left + " " + right);
		} finally {
			for (File f : new File(".").listFiles((d, n) -> n.startsWith("ViewerpermA") || n.startsWith("ViewerpermB")))
				f.delete(); // the converted copies are put in the working directory
		}
	}

	/** Starts xImaPermApp in xAppletFrame on dir/p.par with results in dir, clicks it once and gives its frame. */
	static JFrame clickPermApp(Path dir, String firstName, String familyName) throws Exception {
		// The frame is 400 x 200, and the par file and result directory both lie in dir.
		xAppletFrame.main(new String[] {"xImaPermApp", "parafile=" + dir.resolve("p.par"), "resultdir=" + dir,
			"firstname=" + firstName, "familyname=" + familyName, "width=400", "height=200"});
		JFrame frame = null;
		// If several visible frames are titled "xImaPermApp", the last one in Frame.getFrames() is
		// used.
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("xImaPermApp") && f.isVisible()) frame = (JFrame) f;
		xImaPermApp app = (xImaPermApp) frame.getContentPane().getComponent(0);
		// invokeAndWait dispatches a single click at (10,10) on the event thread and returns only
		// after the handler has run.
		SwingUtilities.invokeAndWait(() -> app.dispatchEvent(new MouseEvent(app, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), 0, 10, 10, 1, false)));
		return frame;
	}

	@Test
	void showsNothingWhenNoImageLoads() {
		xViewerApp app = new xViewerApp();
		app.loadAndDisplay(new String[] {dir.resolve("missing.tif").toString()});
		assertEquals(0, app.getContentPane().getComponentCount());
	}

	@Test
	void keepsTheAspectOfAnImageInAWiderCell() throws Exception {
		// The two empty imafil values get the image paths appended below, giving one image 150 and
		// one 190 pixels wide, both 100 high.
		String[] args = {"xViewerApp", "imafil0=", "imafil1=", "width=800", "height=200"};
		int[] widths = {150, 190};
		for (int i = 0; i < 2; i++) {
			File f = dir.resolve("w" + widths[i] + ".tif").toFile();
			ImageIO.write(new BufferedImage(widths[i], 100, BufferedImage.TYPE_3BYTE_BGR), "tiff", f);
			args[i + 1] += f.getPath();
		}
		xAppletFrame.main(args);
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("xViewerApp") && f.isVisible()) {
				xViewerApp app = (xViewerApp) ((JFrame) f).getContentPane().getComponent(0);
				xViewerApp.ImagePanel first = (xViewerApp.ImagePanel) app.getContentPane().getComponent(0);
				// The frame is disposed before the assertions so that it closes whatever the
				// outcome.
				f.dispose();
				// cells of 190 x 100: the 150 x 100 image fills the height and leaves 40 pixels beside it
				assertEquals(40, first.restx);
				assertEquals(0, first.resty);
				return;
			}
		// This line is reached only when no visible frame titled "xViewerApp" exists.
		throw new AssertionError("no xViewerApp frame");
	}
}
