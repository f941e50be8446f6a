package xjava.postscript;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ternary phase diagrams of point lists. */
class xzPrintPhaseDiagramTest {

	static Path points(Path dir, String name) throws Exception {
		// Each of the two points has three shares that sum to 1.
		return Files.writeString(dir.resolve(name), " 0.2 0.3 0.5\n 0.6 0.2 0.2\n");
	}

	/** Thirteen files take more than the twelve colours, which start again. */
	@Test
	void moreFilesThanColoursArePlotted(@TempDir Path tmp) throws Exception {
		Path in = Files.createDirectories(tmp.resolve("in"));
		// The names run from pa to pm, so the 13th file is pm and must still be captioned.
		for (int i = 0; i < 13; i++) points(in, "p" + (char) ('a' + i) + ".txt");
		Path out = tmp.resolve("d.eps");
		xzPrintPhaseDiagram.main(new String[] {"-i", in.toString(), "-o", out.toString()});
		assertTrue(Files.readString(out).contains("pm"), "caption of the 13th file");
	}

	/** With -rp and no output name, the name taken from the input lies beside it. */
	@Test
	void relativePathWithoutOutputNameWritesBesideTheInput(@TempDir Path tmp) throws Exception {
		Path in = points(tmp, "a.txt");
		xzPrintPhaseDiagram.main(new String[] {"-i", in.toString(), "-rp"});
		// The output takes the input's name with .eps, in the input's folder.
		assertTrue(Files.exists(tmp.resolve("a.eps")));
	}
}
