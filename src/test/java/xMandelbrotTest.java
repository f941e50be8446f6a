/*
 * Starts xMandelbrot, finds its xDisplay frame titled mandelbrot, paints it into an offscreen
 * image, and checks the blue channel at three points of the 256 x 200 picture; it needs a display.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import xjava.display.xDisplay;

class xMandelbrotTest {

	@Test
	void showsTheMandelbrotSet() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		xMandelbrot.main(new String[0]);
		xDisplay d = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof xDisplay && f.isDisplayable() && "mandelbrot".equals(f.getTitle())) d = (xDisplay)f;
		try {
			assertEquals(256, d.getImageWidth());
			assertEquals(200, d.getImageHeight());
			BufferedImage bi = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
			d.paintMethod(bi.getGraphics());
			Insets in = d.getInsets();
			// These factors scale image pixels to the frame's inner area; for example, with an
			// inner width of 512, fx is 2 and image x 150 lands at in.left + 301.
			double fx = (d.getWidth() - in.left - in.right) / 256.0, fy = (d.getHeight() - in.top - in.bottom) / 200.0;
			// c = -0.5 (x 150, y 100) lies in the set: most iterations, white
			assertEquals(255, bi.getRGB(in.left + (int)(150.5 * fx), in.top + (int)(100.5 * fy)) & 0xff);
			// c = -2 - i (corner) escapes at once: darkest
			assertEquals(0, bi.getRGB(in.left + (int)(0.5 * fx), in.top + (int)(0.5 * fy)) & 0xff);
			// c = 0.5 (x 250) escapes after a few steps: grey
			int g = bi.getRGB(in.left + (int)(250.5 * fx), in.top + (int)(100.5 * fy)) & 0xff;
			assertTrue(g > 0 && g < 255, "grey " + g);
		} finally {
			d.dispose();
		}
	}
}
