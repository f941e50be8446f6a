/*
 * Helpers for writing image file data: bits needed for n values, 16-bit words low byte first, and
 * strings as one byte per character.
 */
package xjava.imagegrabber;

import java.io.IOException;
import java.io.OutputStream;

class BitUtils {
    public static byte BitsNeeded(int n) {
        byte ret = 1;
        if (n == 0) {
            return 0;
        }
        // Counts the bits of n-1, so n=5 gives 3.
        n--;

        while ((n >>= 1) != 0) {
            ret++;
        }
        return ret;
    }


    public static void WriteWord(OutputStream f, short w) throws IOException {
        f.write(w & 0xff);
        f.write((w >> 8) & 0xff);
    }


    static void WriteString(OutputStream f, String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            f.write((byte) s.charAt(i));
    }
}
