/*
 * Tests xImageVolIO readers and writers across 8- and 16-bit grey, 32-bit float, packed RGB, PNG
 * and .dmp images. It also covers volumes stored as directories of slice files with voxel sizes,
 * masks, subvolume selection, downsampling, label colours, type names and error returns. Image
 * readers return the data, the width and height, then bits per sample and bands. Volume readers
 * return a longer array that the tests index by position.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.color.ColorSpace;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xImageVolIOTest {

	@TempDir
	Path tmp;

	/**
	 * Gives paths with forward slashes on every platform.
	 */
	private String path(String name) {
		return tmp.resolve(name).toString().replace('\\', '/');
	}

	@Test
	void imagesOfEachDepthReadBackUnchanged() {
		int w = 5, h = 3;
		int[] g8 = new int[w * h], g16 = new int[w * h], rgb = new int[w * h];
		float[] f32 = new float[w * h];
		for (int i = 0; i < w * h; i++) {
			// g8 runs up to 14 * 17 = 238 and g16 up to 56007, so neither needs clipping. rgb
			// packs red i*16, green 255 - i and blue i with opaque alpha.
			g8[i] = i * 17;
			g16[i] = i * 4000 + 7;
			f32[i] = -2.5f + i * 0.125f;
			rgb[i] = 0xff000000 | (i * 16) << 16 | (255 - i) << 8 | i;
		}
		xImageVolIO.writeIma(path("g8.tif"), g8, w, h);
		xImageVolIO.writeIma16(path("g16.tif"), g16, w, h);
		xImageVolIO.writeIma32(path("f32.tif"), f32, w, h);
		xImageVolIO.writeRgbIma(path("rgb.tif"), rgb, w, h);
		xImageVolIO.writeIma(path("g8.png"), g8, w, h);

		int[][] r8 = xImageVolIO.readIma(path("g8.tif"));
		assertArrayEquals(g8, r8[0]);
		assertArrayEquals(new int[] {w, h}, r8[1]);
		// The third entry gives 8 bits per sample and one band.
		assertArrayEquals(new int[] {8, 1}, r8[2]);
		assertArrayEquals(g8, xImageVolIO.readIma(path("g8.png"))[0]);

		Object[] r16 = xImageVolIO.readImaI(path("g16.tif"));
		assertArrayEquals(g16, (int[])r16[0]);
		assertArrayEquals(new int[] {16, 1}, (int[])r16[2]);

		Object[] r32 = xImageVolIO.readImaF(path("f32.tif"));
		assertArrayEquals(f32, (float[])r32[0]);
		assertArrayEquals(new int[] {32, 1}, (int[])r32[2]);
		assertArrayEquals(f32, (float[])xImageVolIO.readImaX(path("f32.tif"))[0]);

		Object[] rc = xImageVolIO.readImaX(path("rgb.tif"));
		assertArrayEquals(rgb, (int[])rc[0]);
		assertArrayEquals(new int[] {w, h}, (int[])rc[1]);
		assertArrayEquals(new int[] {8, 3}, (int[])rc[2]);
		// the float, double and short readers and readImaI(...,true) give the gray mean of colour pixels
		int c = rgb[4];
		// Pixel 4 has red 64, green 251 and blue 4, so the mean is 319 / 3, about 106.33. The int
		// reader truncates this to 106.
		double mean = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3.0;
		assertEquals(mean, ((double[])xImageVolIO.readImaD(path("rgb.tif"))[0])[4], 1e-9);
		assertEquals((int)mean, ((int[])xImageVolIO.readImaI(path("rgb.tif"), true)[0])[4]);
	}

	@Test
	void volumeWithVoxelSizeReadsBackInBothLayouts() {
		int mx = 4, my = 3, mz = 3;
		int[] vol = new int[mx * my * mz];
		for (int i = 0; i < vol.length; i++) vol[i] = i * 1000;
		String dir = path("vol16");
		xImageVolIO.writeVol(dir, "s", false, true, vol, new int[] {mx, my, mz}, new double[] {0.5, 0.5, 2.0});
		// Three slices, one per z, for mz = 3.
		assertEquals(3, new File(dir).list((d, n) -> n.endsWith(".tif")).length);

		Object[] r = xImageVolIO.readVol(dir, 'i', false);
		// readVol returns 12 entries: mx, my, mz, the data, three voxel sizes, minimum, maximum,
		// colour space type, bits and bands.
		assertEquals(12, r.length);
		assertArrayEquals(new Object[] {mx, my, mz}, new Object[] {r[0], r[1], r[2]});
		assertArrayEquals(vol, (int[])r[3]);
		assertArrayEquals(new Object[] {0.5, 0.5, 2.0}, new Object[] {r[4], r[5], r[6]});
		assertEquals(0f, r[7]);
		// The maximum is the last voxel, 35 * 1000 = 35000, reported as a float.
		assertEquals((float)vol[vol.length - 1], r[8]);
		assertEquals(ColorSpace.TYPE_GRAY, r[9]);
		assertEquals(16, r[10]);
		assertEquals(1, r[11]);
		assertArrayEquals(new double[] {0.5, 0.5, 2.0}, xImageVolIO.readVoxSiz(dir));

		float[][] slices = (float[][])xImageVolIO.nreadVol(dir, 'f', false)[3];
		assertEquals(mz, slices.length);
		// nreadVol returns one array per slice, so slices[1][5] is voxel mx*my + 5 = 17, with
		// value 17000.
		assertEquals(vol[mx * my + 5], slices[1][5], 0f);

		// 32-bit volume: readVolX keeps floats and hands on the voxel size
		float[] fvol = new float[mx * my * mz];
		for (int i = 0; i < fvol.length; i++) fvol[i] = i / 3f;
		xImageVolIO.writeVol32(path("vol32"), "f", fvol, new int[] {mx, my, mz}, new double[] {1, 2, 3});
		Object[] x = xImageVolIO.readVolX(path("vol32"));
		assertArrayEquals(fvol, (float[])x[0]);
		assertArrayEquals(new int[] {mx, my, mz}, (int[])x[1]);
		assertArrayEquals(new int[] {32, 1}, (int[])x[2]);
		assertArrayEquals(new double[] {1, 2, 3}, (double[])x[3]);
		assertEquals(mz, ((float[][])xImageVolIO.nreadVolX(path("vol32"))[0]).length);

		// colour volume: packed RGB, colour type and bands
		int[] cvol = new int[mx * my * mz];
		// With i up to 35, blue reaches 3 * 35 = 105, so no channel overflows 8 bits.
		for (int i = 0; i < cvol.length; i++) cvol[i] = 0xff000000 | i << 16 | (2 * i) << 8 | 3 * i;
		xImageVolIO.writeVolRGB(path("volrgb"), "c", cvol, new int[] {mx, my, mz}, null);
		Object[] rc = xImageVolIO.readVol(path("volrgb"));
		assertArrayEquals(cvol, (int[])rc[3]);
		assertEquals(ColorSpace.TYPE_RGB, rc[9]);
		assertEquals(3, rc[11]);
		// Without voxel sizes readVol reports 1.0, while readVoxSiz returns null.
		assertEquals(1.0, rc[4]);
		assertNull(xImageVolIO.readVoxSiz(path("volrgb")));
	}

	@Test
	void grayWritersClipOrScaleAndMasksAreWhite() {
		xImageVolIO.writeIma(path("clip.tif"), new int[] {-5, 100, 300, 255}, 2, 2);
		// -5 clips to 0 and 300 clips to 255.
		assertArrayEquals(new int[] {0, 100, 255, 255}, xImageVolIO.readIma(path("clip.tif"))[0]);
		xImageVolIO.writeIma16(path("clip16.tif"), new double[] {-1, 2.6, 70000, 65535}, 2, 2);
		// 2.6 rounds to 3, and 70000 clips to 65535.
		assertArrayEquals(new int[] {0, 3, 65535, 65535}, xImageVolIO.readIma(path("clip16.tif"))[0]);
		xImageVolIO.writeIma(path("scaled.tif"), new double[] {-1, 0, 1, 3}, 2, 2, true);
		// Scaling maps the range -1..3 onto 0..255. So 0 gives 255/4 = 63.75, rounded to 64, and 1
		// gives 127.5, rounded to 128.
		assertArrayEquals(new int[] {0, 64, 128, 255}, xImageVolIO.readIma(path("scaled.tif"))[0]);
		xImageVolIO.writeIma(path("msk.tif"), new boolean[] {true, false, false, true}, 2, 2, true);
		// true is written as 255 and false as 0.
		assertArrayEquals(new int[] {255, 0, 0, 255}, xImageVolIO.readIma(path("msk.tif"))[0]);
		assertArrayEquals(new boolean[] {true, false, false, true}, (boolean[])xImageVolIO.readMsk(path("msk.tif"))[0]);

		// a .dmp file (xDmpImages) keeps the values unclipped
		xImageVolIO.writeIma(path("v.dmp"), new double[] {-1.5, 0.25, 300, 7}, 2, 2);
		Object[] dmp = xImageVolIO.readImaF(path("v.dmp"));
		assertArrayEquals(new float[] {-1.5f, 0.25f, 300, 7}, (float[])dmp[0]);
		assertArrayEquals(new int[] {32, 1}, (int[])dmp[2]);

		// scaling of a volume uses the range of the whole volume, not of each slice
		xImageVolIO.writeVol(path("sv"), "v", true, new double[] {0, 1, 2, 3, 4, 5, 6, 10}, new int[] {2, 2, 2}, null);
		// The range 0..10 over the whole volume gives 25.5 per unit: 1 gives 25.5 (26), 3 gives
		// 76.5 (77) and 5 gives 127.5 (128).
		assertArrayEquals(new int[] {0, 26, 51, 77, 102, 128, 153, 255}, (int[])xImageVolIO.readVol(path("sv"))[3]);
	}

	@Test
	void maskAndSubvolumeSelection() {
		int mx = 4, my = 4, mz = 4;
		int[] vol = new int[mx * my * mz];
		for (int i = 0; i < vol.length; i++) vol[i] = i;
		String dir = path("sub");
		xImageVolIO.writeVol(dir, "x", vol, new int[] {mx, my, mz}, new double[] {1, 1, 2});

		// Voxels with values 10..20 inclusive are set. The mask result has 9 entries, and m[8] is
		// the z voxel size 2.0.
		Object[] m = xImageVolIO.readMskVol(dir, 10, 20);
		boolean[] msk = (boolean[])m[3];
		for (int i = 0; i < vol.length; i++) assertEquals(10 <= i && i <= 20, msk[i]);
		assertEquals(9, m.length);
		assertEquals(2.0, m[8]);
		boolean[][] nmsk = (boolean[][])xImageVolIO.nreadMskVol(dir, 10, 20)[3];
		// In the per-slice mask, slice 0 index 15 is voxel 15, which is in range, and slice 1
		// index 15 is voxel 31, which is not.
		assertEquals(true, nmsk[0][15]);
		assertEquals(false, nmsk[1][15]);

		// from/to inclusive with steps; voxel size grows with the step
		Object[] s = xImageVolIO.readVol(dir, new int[] {1, 0, 1}, new int[] {3, 3, 3}, new int[] {2, 3, 1});
		assertArrayEquals(new Object[] {2, 2, 3}, new Object[] {s[0], s[1], s[2]});
		int[] sv = (int[])s[3];
		assertEquals(1 + 0 * mx + 1 * mx * my, sv[0]);
		assertEquals(3 + 3 * mx + 3 * mx * my, sv[sv.length - 1]);
		assertEquals(2.0, s[4]);
		assertEquals(3.0, s[5]);
		// an end beyond the volume is cut to its size
		Object[] t = xImageVolIO.readVol(dir, 'i', new int[] {0, 0, 2}, new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, 9}, null);
		assertArrayEquals(new Object[] {mx, my, 2}, new Object[] {t[0], t[1], t[2]});
	}

	@Test
	void downsamplingAndLabelColours() {
		xImageVolIO.writeIma(path("ds.tif"), new int[] {0, 2, 10, 20, 4, 6, 30, 40}, 4, 2);
		// Factor 2 averages 2x2 blocks: (0+2+4+6)/4 = 3 and (10+20+30+40)/4 = 25, giving a 2x1
		// image.
		int[][] d = xImageVolIO.readIma(path("ds.tif"), 2);
		assertArrayEquals(new int[] {3, 25}, d[0]);
		assertArrayEquals(new int[] {2, 1}, d[1]);

		// Label 0 becomes black, equal labels share a colour and different labels get different
		// colours.
		xImageVolIO.writeRgbInd(path("lab.tif"), new int[] {0, 1, 2, 1}, 2, 2);
		int[] c = (int[])xImageVolIO.readImaX(path("lab.tif"))[0];
		assertEquals(0xff000000, c[0]);
		assertEquals(c[1], c[3]);
		assertNotEquals(c[1], c[2]);
		assertNotEquals(0xff000000, c[1]);
	}

	@Test
	void typesAndErrorPaths() {
		// The type is taken from the extension without regard to case.
		assertEquals("tiff", xImageVolIO.getImaType("a/b.TIF"));
		assertEquals("jpeg", xImageVolIO.getImaType(".jpg"));
		assertEquals("dmp", xImageVolIO.getImaType("x.dmp"));
		assertEquals(".tif", xImageVolIO.getExtension("tiff"));
		assertEquals(".png", xImageVolIO.getExtension("png"));

		// Missing files and empty directories give null. readVolX instead returns an array whose
		// data entry is null.
		assertNull(xImageVolIO.readIma(path("missing.tif")));
		assertNull(xImageVolIO.readImaF(path("missing.tif")));
		new File(path("empty")).mkdirs();
		assertNull(xImageVolIO.readVol(path("empty")));
		assertNull(xImageVolIO.readVolX(path("empty"))[0]);
		assertNull(xImageVolIO.readVoxSiz(path("empty")));
		xImageVolIO.writeVol(path("t"), "t", new int[4], new int[] {2, 2, 1}, null);
		// The type character 'q' is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> xImageVolIO.readVol(path("t"), 'q', false));
	}
}
