import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.text.TextWindow;

/**
 * Runs a plug-in as ImageJ runs it from a macro: on a "Run$_" thread that carries the macro options,
 * with the image as the current one; the recorder flag makes the plug-ins take the blocking dialog,
 * which reads the options instead of waiting for a user.
 */
final class MacroRun {

	static void run(String options, ImagePlus imp, Runnable plugin) throws InterruptedException {
		boolean record = Recorder.record;
		Recorder.record = true;
		Thread run = new Thread(() -> {
			Macro.setOptions(Thread.currentThread(), options);
			// This is set inside the new thread, which is the thread the plug-in then runs on.
			if (imp != null) WindowManager.setTempCurrentImage(imp);
			plugin.run();
		}, "Run$_plugin");
		try {
			run.start();
			// Waits 30 seconds at most. A plug-in still running after that is left behind, and the
			// caller goes on.
			run.join(30000);
		} finally {
			// Recorder.record is global. It is restored even when start or join throws.
			Recorder.record = record;
		}
	}

	/** A filter on a single image: setup, then run on its processor. */
	static void filter(PlugInFilter plugin, String options, ImagePlus imp) throws InterruptedException {
		run(options, imp, () -> {
			plugin.setup("", imp);
			plugin.run(imp.getProcessor());
		});
	}

	/** The text of a result window, which is closed; null if there is none. */
	static String text(String title) {
		// Throws ClassCastException when the window with this title is not a TextWindow.
		TextWindow tw = (TextWindow) WindowManager.getWindow(title);
		if (tw == null) return null;
		String txt = tw.getTextPanel().getText();
		// Closed so that a later call with the same title does not find this text again.
		tw.close();
		return txt;
	}
}
