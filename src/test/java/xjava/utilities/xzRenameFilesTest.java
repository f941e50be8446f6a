/*
 * Runs xzRenameFiles with -t 1 -r 2 on a folder where a2.tif already exists. It expects both files
 * to keep their own content, so neither is overwritten.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xzRenameFilesTest {

  @Test
  void renameDoesNotOverwriteAnotherFileOfTheNewName(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a1.tif"), "one");
    Files.writeString(dir.resolve("a2.tif"), "two");
    xzRenameFiles.main(new String[] {"-f", dir.toString(), "-t", "1", "-r", "2"});
    assertEquals("one", Files.readString(dir.resolve("a1.tif")));
    assertEquals("two", Files.readString(dir.resolve("a2.tif")));
  }
}
