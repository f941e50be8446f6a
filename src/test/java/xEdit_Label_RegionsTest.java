import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The label editor's Cruft button clears regions of at most Size pixels, Undo brings them back. */
class xEdit_Label_RegionsTest {

	static byte[] pixels(ImagePlus imp) {
		return ((byte[]) imp.getProcessor().getPixels()).clone();
	}

	/** Presses a button of the editor and waits for its worker thread. */
	static void press(xEdit_Label_Regions ed, String command) throws InterruptedException {
		ed.actioner(command, null);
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
			xEdit_Label_Regions.instance = null;
			ed.close();
			imp.changes = false;
			imp.close();
		}
	}
}
