import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** xesRGBvolume's -t option names the RGB space whose primaries are used. */
class xesRGBvolumeTest {

	@Test
	void esRGBSelectsTheSRGBPrimaries() {
		xesRGBvolume vol = new xesRGBvolume();
		vol.getParameters(new String[] {"-t", "esRGB"});
		// 0.64 is the x chromaticity of the sRGB red primary.
		assertEquals(0.64, vol.getTypeRGB().getRedxy()[0], 1e-9);
	}
}
