/*
 * Calls xActio.doAction on a new xDelete_Region, first with an existing file and then with a name
 * not yet on disk, and checks the path put into the first text field and whether buttons 15 and 16
 * are enabled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The region deleter's file action: the read button needs an existing file, the write button only a name. */
class xActioTest {

	@Test
	void chosenFileSetsNameAndButtons(@TempDir Path dir) throws Exception {
		// xDelete_Region builds a window, so the test is skipped when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		xDelete_Region fa = new xDelete_Region();
		File there = Files.writeString(dir.resolve("phases.txt"), "1").toFile();
		new xActio(fa).doAction(there);
		assertEquals(there.getAbsolutePath().replace('\\', '/'), fa.textFields[0].getText());
		assertTrue(fa.buttons[15].isEnabled());
		assertTrue(fa.buttons[16].isEnabled());
		new xActio(fa).doAction(dir.resolve("new.txt").toFile());
		assertFalse(fa.buttons[15].isEnabled());
		assertTrue(fa.buttons[16].isEnabled());
	}
}
