/*
 * Compresses a buffer of color indices with LZW into a variable-width bit stream. Each byte
 * extends the current prefix while the table holds that pair; otherwise the prefix code is
 * written, the pair added, and the byte starts a new prefix. The stream opens with a clear code,
 * widens codes as the table grows, and ends with an end code.
 */
package xjava.imagegrabber;

import java.io.IOException;
import java.io.OutputStream;

class LZWCompressor {
    public static void LZWCompress(OutputStream os,
                          int ColorDepth,
                          byte[] indexBuf)
    throws IOException {
        short Prefix = (short) 0xffff;

        BitFile OutputFile = new BitFile(os);
        LZWStringTable StringTable = new LZWStringTable();

        // With ColorDepth 8, the clear code is 256, the end code 257, the first width 9 bits and
        // MaxCode1 511.
        int RunningCode = 1 << ColorDepth;

        int RunningBits = ColorDepth + 1;
        int MaxCode1 = (1 << RunningBits) - 1;
        int ClearCode = RunningCode;
        int EOFCode = RunningCode + 1;

        StringTable.ClearTable(ColorDepth);

        OutputFile.WriteBits(ClearCode, RunningBits);

        for (int i = 0; i < indexBuf.length; i++) {
            byte c = indexBuf[i];
            short suffix;
            if ((suffix = StringTable.FindCharString(Prefix, c)) != -1)
                Prefix = suffix;
            else {
                OutputFile.WriteBits(Prefix, RunningBits);
                if (StringTable.AddCharString(Prefix, c) > MaxCode1) {
                    RunningBits++;

                    // code width exhausted: emit a clear code and restart the table
                    if (RunningBits > 12) {
                        // The width was already incremented, so the clear code goes out at the old
                        // width of 12.
                        OutputFile.WriteBits(ClearCode, RunningBits - 1);
                        StringTable.ClearTable(ColorDepth);
                        RunningBits = ColorDepth + 1;
                    }
                    MaxCode1 = (1 << RunningBits) - 1;
                }
                // Masking makes the byte unsigned, so -1 becomes 255.
                Prefix = (short) (c & 0xff);
            }
        }
        // Prefix is still -1 only when indexBuf is empty.
        if (Prefix != -1)
            OutputFile.WriteBits(Prefix, RunningBits);
        OutputFile.WriteBits(EOFCode, RunningBits);
        OutputFile.Flush();
    }
}
