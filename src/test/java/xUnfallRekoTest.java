import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xUnfallRekoTest {

    /**
     * The ray (0,0)-(2,4) crosses pixel x=1, y=2 over a length of sqrt(1.25); with only that pixel
     * at 100 in felix.tif, the printed ray sum is 111.80.
     */
    @Test
    void raySumReadsPixelAtXY(@TempDir Path dir) throws Exception {
        ShortProcessor ip = new ShortProcessor(8, 8);
        ip.set(1, 2, 100);
        new FileSaver(new ImagePlus("felix", ip)).saveAsTiff(dir.resolve("felix.tif").toString());
        // headless: the sum is printed before the windows would open
        File log = new File(dir.toFile(), "log.txt");
        // This is a separate headless JVM whose working directory is dir, so felix.tif is found by
        // its bare name; stderr goes to the same log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "xUnfallReko").directory(dir.toFile())
                .redirectOutput(log).redirectErrorStream(true).start();
        // The wait ends after 60 s, and the process is not killed.
        p.waitFor(60, TimeUnit.SECONDS);
        List<String> l = Files.readAllLines(log.toPath());
        // The ray sum is the line just before "xprojekt:"; if the marker is missing, indexOf gives
        // -1 and get(-2) throws.
        int i = l.indexOf("xprojekt:");
        assertEquals(100 * Math.sqrt(1.25), Double.parseDouble(l.get(i - 1)), 1e-6, String.join("\n", l));
    }
}
