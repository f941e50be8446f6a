package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Roundness, size and diameter of connected regions in images and volumes (xRoundness). */
class xRoundnessTest {

	@Test
	void programRatesDiscRoundAndSquareLess(@TempDir Path tmp) {
		// a disc of radius 10 around (20,20) and a 16 x 16 square from (40,40)
		int w = 64, h = 64;
		int[] im = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.hypot(x - 20, y - 20) <= 10 || (x >= 40 && x < 56 && y >= 40 && y < 56)) im[x + y * w] = 255;
		String in = tmp.resolve("shapes.tif").toString();
		xImageVolIO.writeIma(in, im, w, h);
		xRoundness.main(new String[] {"-i", in, "-o", tmp.toString()});
		float[] rnd = (float[]) xImageVolIO.readImaF(tmp.resolve("xshapes.tif").toString())[0];
		assertEquals(1.0, rnd[20 + 20 * w], 0.15);
		// square: corner pixels 7.5 * sqrt 2 from the centre, 4 * 256 / (PI * 450)
		assertEquals(4 * 256 / (Math.PI * 450), rnd[47 + 47 * w], 1e-5);
		// Every pixel of a region carries the region's value.
		assertEquals(rnd[40 + 40 * w], rnd[55 + 55 * w]);
		// Background pixels stay 0.
		assertEquals(0, rnd[2 + 60 * w]);
	}

	@Test
	void volumeRegionsGetTheirSizeAndDiameter() {
		// a 3 x 3 x 3 cube and a lone voxel in a 10 x 8 x 6 volume, flat and per slice
		int w = 10, h = 8, d = 6;
		boolean[] flat = new boolean[w * h * d];
		boolean[][] sl = new boolean[d][w * h];
		for (int z = 1; z < 4; z++)
			for (int y = 1; y < 4; y++)
				for (int x = 1; x < 4; x++) { flat[x + y * w + z * w * h] = true; sl[z][x + y * w] = true; }
		flat[8 + 6 * w + 5 * w * h] = true;
		sl[5][8 + 6 * w] = true;
		// Mode 1 gives the voxel count of each region and mode 2 its diameter. Inputs are cloned
		// because the call clears the mask it gets.
		float[] size = xRoundness.roundness(w, h, d, flat.clone(), 1);
		float[][] sizeN = xRoundness.roundness(w, h, d, new boolean[][] {sl[0].clone(), sl[1].clone(), sl[2].clone(), sl[3].clone(), sl[4].clone(), sl[5].clone()}, 1);
		assertEquals(27, size[2 + 2 * w + 2 * w * h]);
		assertEquals(27, sizeN[2][2 + 2 * w]);
		assertEquals(1, size[8 + 6 * w + 5 * w * h]);
		assertEquals(1, sizeN[5][8 + 6 * w]);
		// diameter: twice the distance from the centre to a corner voxel
		float[] dia = xRoundness.roundness(w, h, d, flat.clone(), 2);
		float[][] diaN = xRoundness.roundness(w, h, d, sl, 2);
		// Voxel centres run from 1 to 3 around centre 2, so a corner is sqrt 3 away and the
		// diameter is 2 * sqrt 3.
		assertEquals(2 * Math.sqrt(3), dia[1 + w + w * h], 1e-5);
		assertEquals(2 * Math.sqrt(3), diaN[3][3 + 3 * w], 1e-5);
		float[] rnd = xRoundness.roundness(w, h, d, flat);
		// In 3D, roundness is 6 * volume / (PI * d^3).
		assertEquals((float) (6 * 27 / (Math.PI * Math.pow(2 * Math.sqrt(3), 3))), rnd[2 + 2 * w + 2 * w * h], 1e-5);
		assertEquals(2.546479F, rnd[8 + 6 * w + 5 * w * h]);
		// The call without a mode has cleared every voxel of the mask passed in.
		for (boolean b : flat) assertTrue(!b);
	}
}
