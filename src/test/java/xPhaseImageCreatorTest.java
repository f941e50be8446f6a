import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xPhaseImageCreatorTest {

	/** A cube of 5 in a volume of 8 (an odd margin of 3) holds 5 * 5 * 5 voxels. */
	@Test
	void cubeHasTheRequestedSize() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// 8 - 5 = 3 leaves a margin that cannot be split evenly on both sides.
			xPhaseImageCreator.main(new String[] { "-m", "8", "-c", "5", "5", "5", "-w", "1" });
		} finally {
			System.setOut(old);
		}
		// 5 * 5 * 5 = 125 voxels.
		assertTrue(buf.toString().contains("Phase 0: 125, val 1,"), buf.toString());
	}
}
