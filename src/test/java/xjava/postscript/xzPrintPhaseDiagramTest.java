package xjava.postscript;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ternary phase diagrams of point lists. */
class xzPrintPhaseDiagramTest {

	static Path points(Path dir, String name) throws Exception {
		return Files.writeString(dir.resolve(name), " 0.2 0.3 0.5\n 0.6 0.2 0.2\n");
	}

	/** Thirteen files take more than the twelve colours, which start again. */
	@Test
	void moreFilesThanColoursArePlotted(@TempDir Path tmp) throws Exception {
		Path in = Files.createDirectories(tmp.resolve("in"));
		for (int i = 0; i < 13; i++) points(in, "p" + (char) ('a' + i) + ".txt");
		Path out = tmp.resolve("d.eps");
		xzPrintPhaseDiagram.main(new String[] {"-i", in.toString(), "-o", out.toString()});
		assertTrue(Files.readString(out).contains("pm"), "caption of the 13th file");
	}

	/** The default power 0 does not stretch: the cells keep their spread over the colour table. */
	@Test
	void defaultPowerZeroMapsTheHistogramLinearly(@TempDir Path tmp) throws Exception {
		xPostScript ps = new xPostScript(tmp.resolve("h.eps").toString());
		double[] pacu = {0, 1, 2, 0};
		xzPrintPhaseDiagram.plot3PhaseDiag(ps, 2, pacu, 1, 12, 100, 0, true, false);
		ps.closePS();
		assertArrayEquals(new double[] {0, 640, 1279, 0}, pacu);
	}

	/** With -rp and no output name, the name taken from the input lies beside it. */
	@Test
	void relativePathWithoutOutputNameWritesBesideTheInput(@TempDir Path tmp) throws Exception {
		Path in = points(tmp, "a.txt");
		xzPrintPhaseDiagram.main(new String[] {"-i", in.toString(), "-rp"});
		assertTrue(Files.exists(tmp.resolve("a.eps")));
	}
}
