/*
 * Runs the file-handling command line programs and readers of this package on small volumes and
 * images written into a fresh temporary folder. It then reads the results back through
 * xImageVolIO, xIma or ImageJ and compares them with values traced by hand. Most tests call a
 * program's main in this JVM. The two that pass bare relative names go through runIma instead,
 * which starts a separate java process whose working folder is the temporary folder. Tests that
 * check printed output swap System.out for a buffer and restore it in a finally block.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.io.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xFileProgramsTest {

	/**
	 * JUnit makes a new empty folder for each test and removes it afterwards, so no test sees
	 * another's files.
	 */
	@TempDir
	Path tmp;

	/**
	 * Path of name inside the temporary folder, written with forward slashes on every platform.
	 */
	private String path(String name) {
		return tmp.resolve(name).toString().replace('\\', '/');
	}

	@Test
	void dmpImagesConvertsToDmpAndBack() {
		// The values are chosen so that 1500 maps to 0 and 17884 to exactly 1, since (17884 -
		// 1500) / 16384 = 1, while 0 turns negative.
		int[] pix = {0, 1500, 17884, 40000};
		xImageVolIO.writeIma16(path("a.tif"), pix, 2, 2);
		xDmpImages.main(new String[] {"-i", path("a.tif"), "-t", "dmp"});
		// stored value = real value * 16384 + 1500 (the default upscaling)
		assertArrayEquals(new float[] {-1500f / 16384, 0f, 1f, 38500f / 16384}, (float[])xImageVolIO.readImaF(path("a.dmp"))[0], 1e-6f);
		// Converting the dmp back with -f is expected to restore the original integers, and
		// element 2 of readImaI's result to start with 16.
		xDmpImages.main(new String[] {"-i", path("a.dmp"), "-t", "tif", "-f"});
		Object[] back = xImageVolIO.readImaI(path("a.tif"));
		assertArrayEquals(pix, (int[])back[0]);
		assertEquals(16, ((int[])back[2])[0]);
	}

	@Test
	void divideVolSplitsIntoBlocksWithVoxelSize() {
		// Voxel (x, y, z) sits at index x + 4y + 8z, and each value is ten times its index.
		int[] vol = new int[4 * 2 * 2];
		for (int i = 0; i < vol.length; i++) vol[i] = i * 10;
		xImageVolIO.writeVol(path("v"), "s", vol, new int[] {4, 2, 2}, new double[] {0.5, 0.5, 2});
		// Splitting with -t 2 1 1 halves the x axis into 2 x 2 x 2 blocks; the block checked below
		// is the upper half, x = 2 and 3.
		xzDivideVol.main(new String[] {"-i", path("v"), "-o", path("div"), "-p", "d", "-t", "2", "1", "1"});
		Object[] right = xImageVolIO.readVol(path("div/div2_1_1part1_0_0"));
		assertArrayEquals(new Object[] {2, 2, 2}, new Object[] {right[0], right[1], right[2]});
		// Slice z = 0 gives indices 2, 3 and 6, 7, and slice z = 1 gives 10, 11 and 14, 15, hence
		// 20, 30, 60, 70, 100, 110, 140, 150.
		assertArrayEquals(new int[] {20, 30, 60, 70, 100, 110, 140, 150}, (int[])right[3]);
		// The block is expected to carry the voxel size of the source volume.
		assertArrayEquals(new double[] {0.5, 0.5, 2}, xImageVolIO.readVoxSiz(path("div/div2_1_1part1_0_0")));
	}

	@Test
	void diskVolumeWritesEditedSliceBackAtItsDepth() {
		// Index is x + 2y + 4z, so (0, 1, 1) reads index 6, value 7000, and put(1, 1, 0, ...)
		// changes index 3.
		int[] vol = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000};
		xImageVolIO.writeVol(path("dv"), "s", false, true, vol, new int[] {2, 2, 2}, null);
		xVol v = new xVol(path("dv"), 'i');
		assertEquals(7000, v.geti(0, 1, 1));
		// 40000 does not fit a signed short, so the reread also shows that the value is kept
		// unsigned.
		v.put(1, 1, 0, 40000);
		v.geti(0, 0, 1);  // moving to another slice saves the changed one
		Object[] r = xImageVolIO.readVol(path("dv"));
		assertArrayEquals(new int[] {1000, 2000, 3000, 40000, 5000, 6000, 7000, 8000}, (int[])r[3]);
		assertEquals(16, r[10]);
	}

	@Test
	void imaTakesTheVoxelSizeOfTheVolumeFolder() {
		// A float volume of two 2 x 2 slices with voxel size 0.25, 0.5, 4.
		xImageVolIO.writeVol32(path("fv"), "f", new float[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {2, 2, 2}, new double[] {0.25, 0.5, 4});
		// Reading the folder is expected to give one float array per slice and an ImageJ FileInfo
		// whose pixel width and depth come from the voxel size, with xVoxSiz.txt present in the
		// folder.
		Object[] r = xIma.read(path("fv"), true);
		float[][] data = (float[][])r[0];
		assertEquals(2, data.length);
		assertArrayEquals(new float[] {5, 6, 7, 8}, data[1]);
		FileInfo info = (FileInfo)r[1];
		assertEquals(0.25, info.pixelWidth);
		assertEquals(4.0, info.pixelDepth);
		assertTrue(new File(path("fv/xVoxSiz.txt")).isFile());
	}

	@Test
	void imaPixelPrintsVolumeValuesAtPoints() {
		int[] vol = new int[3 * 2 * 2];
		// Index is x + 3y + 6z, so (1, 1, 1) is index 10, value 1000, and (2, 0, 0) is index 2,
		// value 200.
		for (int i = 0; i < vol.length; i++) vol[i] = i * 100;
		xImageVolIO.writeVol(path("pv"), "s", false, true, vol, new int[] {3, 2, 2}, null);
		// Output is captured so the printed lines can be searched; the finally restores the
		// console even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			xzImaPixel.main(new String[] {"-f", path("pv"), "-p", "1", "1", "1", "2", "0", "0"});
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s.contains("image volume int 3 x 2 x 2"), s);
		assertTrue(s.contains("value at (1, 1, 1): 1000"), s);
		assertTrue(s.contains("value at (2, 0, 0): 200"), s);
	}

	// the README call with a bare folder name, run where that folder lies
	@Test
	void imaWritesAVolumeGivenByABareFolderName() throws Exception {
		// The largest value, 23000, lies at index 11 of slice 2, the last pixel; the test expects
		// it written as 255, the value given with -n, in the 8-bit output.
		int[] vol = new int[4 * 3 * 2];
		for (int i = 0; i < vol.length; i++) vol[i] = i * 1000;
		xImageVolIO.writeVol(path("volDir"), "s", false, true, vol, new int[] {4, 3, 2}, null);
		new File(path("outDir")).mkdir();
		// A bare folder name resolves against the working folder, hence the child process started
		// in tmp.
		runIma("-i", "volDir", "-o", "outDir", "-g", "8", "-n", "255");
		ImagePlus out = new ImagePlus(path("outDir/xvolDir.tif"));
		assertEquals(2, out.getStackSize());
		assertEquals(8, out.getBitDepth());
		assertEquals(255, out.getStack().getProcessor(2).get(11));
	}

	// with -r the output folder lies beside the input file
	@Test
	void imaWritesRelativeToTheFolderOfTheInputFile() throws Exception {
		// The output folder out is taken inside in, beside the input file, and the name gets x in
		// front; pixel 2 keeps its value 200.
		xImageVolIO.writeIma(path("in/g.tif"), new int[] {0, 50, 200, 50}, 2, 2);
		new File(path("in/out")).mkdir();
		runIma("-i", "in/g.tif", "-o", "out", "-r");
		assertEquals(200, new ImagePlus(path("in/out/xg.tif")).getProcessor().get(2));
	}

	// float grey values go to RGB rounded and held to 0..255, as convert() does
	@Test
	void imaWritesFloatDataAsRgbGrey() {
		// Value 100 becomes 0x64 in each of red, green and blue; 300 is held at 255, so every
		// channel is 0xff. The masks below drop the alpha byte.
		xIma.write(path("f24.tif"), "t", "tiff", "24", 2, 1, 1, new float[] {100f, 300f});
		int[] p = (int[])new ImagePlus(path("f24.tif")).getProcessor().getPixels();
		assertEquals(0x646464, p[0] & 0xffffff);
		assertEquals(0xffffff, p[1] & 0xffffff);
	}

	private void runIma(String... args) throws Exception {
		// Uses the running JVM's java binary and class path, so the child sees the same compiled
		// classes; the arguments follow the main class name.
		String[] cmd = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), xIma.class.getName()};
		String[] all = java.util.Arrays.copyOf(cmd, cmd.length + args.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		// inheritIO shows the child's output in the test log, and a nonzero exit code fails the
		// test.
		assertEquals(0, new ProcessBuilder(all).directory(tmp.toFile()).inheritIO().start().waitFor());
	}

	@Test
	void resampleSameSizeKeepsTheColours() {
		int[] pix = new int[8 * 6];
		java.util.Arrays.fill(pix, 0xc86432);
		// Two images of different size in one folder: 8 x 6 filled with one colour, and 10 x 8 all
		// zero.
		xImageVolIO.writeRgbIma(path("rs/a.tif"), pix, 8, 6);
		xImageVolIO.writeRgbIma(path("rs/b.tif"), new int[10 * 8], 10, 8);
		xzResampleSameSize.main(new String[] {"-f", path("rs")});
		// After the run a is expected to be 10 x 8 like b; as every pixel had the same colour,
		// index 35 must still have it.
		int[][] a = xImageVolIO.readIma(path("rs/a.tif"));
		assertArrayEquals(new int[] {10, 8}, a[1]);
		assertEquals(0xc86432, a[0][35] & 0xffffff);
	}

	// -c changes only the listed values, the rest keep theirs
	@Test
	void cropImgChangesOnlyTheListedValues() {
		xImageVolIO.writeIma(path("cc/g.tif"), new int[] {0, 50, 200, 50}, 2, 2);
		new File(path("cco")).mkdir();
		// -c 50 60 turns each 50 into 60 while 0 and 200 stay; the result goes to cco under the
		// input name with x in front.
		xzCropImg.main(new String[] {"-i", path("cc"), "-o", path("cco"), "-c", "50", "60"});
		assertArrayEquals(new int[] {0, 60, 200, 60}, xImageVolIO.readIma(path("cco/xg.tif"))[0]);
	}

	@Test
	void tifInfoReadsGreyLevelsUnsigned() {
		xImageVolIO.writeIma(path("g8.tif"), new int[] {0, 50, 200, 50}, 2, 2);
		xImageVolIO.writeIma16(path("g16.tif"), new int[] {0, 40000, 1500, 0}, 2, 2);
		// Element 3 of getPhaseInfo lists the distinct grey values in ascending order; in the
		// 16-bit image 40000 must come last, which it would not if read as a signed short.
		assertArrayEquals(new int[] {0, 50, 200}, (int[])xTifInfo.getPhaseInfo(path("g8.tif"), new int[] {0xff000000}, false)[3]);
		assertArrayEquals(new int[] {0, 1500, 40000}, (int[])xTifInfo.getPhaseInfo(path("g16.tif"), new int[] {0xff000000}, false)[3]);
	}
}
