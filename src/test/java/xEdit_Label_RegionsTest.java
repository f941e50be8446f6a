import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The label editor's Cruft button clears regions of at most Size pixels, Undo brings them back. */
class xEdit_Label_RegionsTest {

	static byte[] pixels(ImagePlus imp) {
		// Returns a copy, so a later press cannot change a snapshot already taken.
		return ((byte[]) imp.getProcessor().getPixels()).clone();
	}

	/** Presses a button of the editor and waits for its worker thread. */
	static void press(xEdit_Label_Regions ed, String command) throws InterruptedException {
		ed.actioner(command, null);
		// The worker thread carries the command's name. join waits at most 10 s; a thread that has
		// already ended is not found, and the loop simply passes.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(command)) t.join(10000);
	}

	@Test
	void cruftClearsSinglePixelRegionsAndUndoRestoresThem() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		byte[] in = {
			50, 50, 80, 0, 0,
			50, 0, 0, 0, 50,
			0, 0, 0, 0, 0};
		// The processor gets a copy, so in stays unchanged for the Undo check.
		ImagePlus imp = new ImagePlus("labels", new ByteProcessor(5, 3, in.clone()));
		imp.show();
		xEdit_Label_Regions ed = new xEdit_Label_Regions();
		try {
			// Size is 1: the lone 50 and the 80 beside the 50s (another label) go, the three 50s stay
			press(ed, "Cruft");
			assertArrayEquals(new byte[] {
				50, 50, 0, 0, 0,
				50, 0, 0, 0, 0,
				0, 0, 0, 0, 0}, pixels(imp));
			press(ed, "Undo");
			assertArrayEquals(in, pixels(imp));
		} finally {
			// Cleared so the next test builds a fresh editor.
			xEdit_Label_Regions.instance = null;
			ed.close();
			// Without this, close would ask whether to save the changed image.
			imp.changes = false;
			imp.close();
		}
	}

	@Test
	void dilateWithSize3GrowsEachGapPixelOnce() {
		// two regions a column apart: every gap pixel is reached from both, the later one in scan order wins
		int[] in = {
			1, 1, 0, 2, 2,
			1, 1, 0, 2, 2,
			1, 1, 0, 2, 2};
		// Size 3, as the Dilate button builds it
		Object[] add = xEdit_Label_Regions.dilate(5, 3, 1, in, in, 0, xEdit_Label_Regions.strelBa(4.0, new double[] {1, 1, 1}));
		assertArrayEquals(new int[] {
			1, 1, 2, 2, 2,
			1, 1, 2, 2, 2,
			1, 1, 2, 2, 2}, in);
		// Three pixels are added: the gap column, each pixel counted once.
		assertEquals(3, ((int[]) add[0]).length);
	}
}
