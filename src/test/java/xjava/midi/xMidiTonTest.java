package xjava.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xMidiTonTest {

	/** A duration may start with a slash ("/4" is a quarter) or a dot (".5" is a half). */
	@Test
	void readsDurationsStartingWithSlashOrDot() throws Exception {
		// The duration of the note is read back from lengths[1], so the array needs two entries.
		double[] lengths = new double[2];
		xMidiTon.generateMidiEvents("c/4", 120, 0, 0, 100, 0, lengths);
		assertEquals(0.25, lengths[1], 1e-12);
		xMidiTon.generateMidiEvents("d.5", 120, 0, 0, 100, 0, lengths);
		assertEquals(0.5, lengths[1], 1e-12);
	}
}
