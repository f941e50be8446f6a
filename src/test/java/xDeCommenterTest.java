/*
 * Runs xDeCommenter on a one-file source directory and compares the rewritten file with the source
 * minus its block comment.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xDeCommenterTest {

	@Test
	void keepsTheCodeAfterALineCommentAndAfterABlockCommentWithAQuote(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectory(dir.resolve("src"));
		Files.writeString(src.resolve("A.java"), String.join("\n",
			"class A {",
			"    int a; // see /* here",
			"    int b;",
			"    /* a comment",
			"       with a \" quote */",
			"    int c;",
			"}", ""));
		xDeCommenter.main(new String[] {src.toString(), dir.resolve("out").toString()});
		// Line endings are normalised, so the comparison also holds where the output uses CRLF.
		assertEquals(String.join("\n", "class A {", "    int a; // see /* here", "    int b;", "    int c;", "}", ""),
			Files.readString(dir.resolve("out/A.java")).replace("\r\n", "\n"));
	}
}
