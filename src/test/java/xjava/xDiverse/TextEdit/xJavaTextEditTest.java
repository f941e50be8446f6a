package xjava.xDiverse.TextEdit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xJavaTextEditTest {

  // a path with "./" in it, as find gives: the backup is BORI.java beside B.java
  @Test
  void keepsABackupAndCommentsOutOverride(@TempDir Path dir) throws Exception {
    String src = "class B {\n  @Override\n  public String toString() { return \"\"; }\n}\n";
    Files.writeString(dir.resolve("B.java"), src);
    // The "/./" in the path must not change where the backup goes: it still lands beside B.java.
    xJavaTextEdit.main(new String[] {"-i", dir + "/./B.java"});
    // The backup holds the unedited text, so it is written before the file is changed.
    assertEquals(src, Files.readString(dir.resolve("BORI.java")));
    assertEquals(src.replace("  @Override", "//  @Override"), Files.readString(dir.resolve("B.java")));
  }

  // a file without extension in a dotted folder: the backup is NotesORI beside Notes
  @Test
  void backupOfAFileWithoutExtensionInADottedFolder(@TempDir Path dir) throws Exception {
    String src = "@Override\n";
    Path sub = Files.createDirectory(dir.resolve("a.b"));
    Files.writeString(sub.resolve("Notes"), src);
    // The dot in "a.b" must not be taken for an extension of Notes.
    xJavaTextEdit.main(new String[] {"-i", sub + "/Notes"});
    assertEquals(src, Files.readString(sub.resolve("NotesORI")));
    assertEquals("//" + src, Files.readString(sub.resolve("Notes")));
  }
}
