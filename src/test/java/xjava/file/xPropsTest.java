/*
 * Tests that xProps writes each setter's value to its backing file at once. It also checks that
 * numbers, strings and nested int and double arrays read back unchanged, and that an instance
 * without a file is saved only when writePropFile is called. Each check opens a fresh xProps on
 * the same path, so the values must come from the file and not from memory.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xPropsTest {

	@TempDir
	Path tmp;

	@Test
	void settersOfAFilePropsPersistAtOnce() throws Exception {
		String f = tmp.resolve("alfa.txt").toString();
		// Two separate instances write the same key in turn, and the second value replaces the
		// first in the file, so the reread gives 0.75.
		new xProps(f).setDouProp("alfa", -1.0);
		new xProps(f).setDouProp("alfa", 0.75);
		xProps p = new xProps(f);
		assertEquals(0.75, p.getDouProp("alfa"));

		// Ragged shapes, including an empty inner array, check that a three-level structure
		// survives the round trip and not only rectangular data.
		int[][][] filts = {{{1, 2}, {3}}, {{}, {4, 5, 6}}};
		double[][] phis = {{0.5, -1e-7}, {3.0}};
		p.setIntProp("filts", filts);
		p.setDouProp("phis", phis);
		p.setIntProp("n", 7);
		p.setIntProp("mxy", new int[] {4, 5});
		p.setIntProp("neigh", new int[][] {{1}, {2, 3}});
		p.setStrProp("otyp", "ell");
		xProps q = new xProps(f);
		assertArrayEquals(filts, q.getIntArr3Prop("filts"));
		assertArrayEquals(phis, q.getDouArr2Prop("phis"));
		assertEquals(7, q.getIntProp("n"));
		assertArrayEquals(new int[] {4, 5}, q.getIntArr1Prop("mxy"));
		assertArrayEquals(new int[][] {{1}, {2, 3}}, q.getIntArr2Prop("neigh"));
		assertEquals("ell", q.getStrProp("otyp"));
	}

	@Test
	void propsWithoutFileAreWrittenOnRequest() throws Exception {
		xProps p = new xProps();
		p.setDouProp("radii", new double[] {1.5, 2.5});
		p.setIntProp("mx", 3);
		String f = tmp.resolve("psd.txt").toString();
		p.writePropFile(f, "xParticleSizeDistribution");
		assertTrue(Files.readString(Path.of(f)).startsWith("#xParticleSizeDistribution"));
		xProps q = new xProps(f);
		assertArrayEquals(new double[] {1.5, 2.5}, q.getDouArr1Prop("radii"));
		assertEquals(3, q.getIntProp("mx"));
		// missing keys: numbers throw, arrays and strings are null
		assertThrows(IllegalArgumentException.class, () -> q.getIntProp("000pix"));
		assertThrows(IllegalArgumentException.class, () -> q.getDouProp("dx"));
		assertNull(q.getDouArr1Prop("sizes"));
		assertNull(q.getStrProp("rootDir"));
		// Here "mx" exists but holds a single integer, and asking for it as an int array throws as
		// well.
		assertThrows(IllegalArgumentException.class, () -> q.getIntArr1Prop("mx"));
	}
}
