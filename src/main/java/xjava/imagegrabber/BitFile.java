package xjava.imagegrabber;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bit writer for the LZW codes of GIF image data: codes are packed least significant bit first
 * and written in data sub-blocks of at most 255 bytes, each preceded by its length. The block
 * terminator (a zero length) is left to the caller.
 */
class BitFile {
    private final OutputStream output;
    private final byte[] block = new byte[255];
    private int blockLen = 0;
    private int bitBuf = 0;
    private int bitCnt = 0;

    BitFile(OutputStream output) {
        this.output = output;
    }

    /** Appends the low numbits bits of bits. */
    void WriteBits(int bits, int numbits) throws IOException {
        // The mask keeps stray high bits of bits out of the buffer before it is shifted above the
        // pending bitCnt bits.
        bitBuf |= (bits & ((1 << numbits) - 1)) << bitCnt;
        bitCnt += numbits;
        // Whole bytes are emitted at once, so bitCnt stays below 8 between calls.
        while (bitCnt >= 8) {
            putByte(bitBuf & 0xff);
            bitBuf >>>= 8;
            bitCnt -= 8;
        }
    }

    /** Writes the last partial byte and the pending sub-block. */
    void Flush() throws IOException {
        if (bitCnt > 0)
            putByte(bitBuf & 0xff);
        bitBuf = 0;
        bitCnt = 0;
        writeBlock();
    }

    private void putByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        // A full block is written right away because one length byte cannot count more than 255.
        if (blockLen == block.length)
            writeBlock();
    }

    private void writeBlock() throws IOException {
        if (blockLen == 0)
            return;
        output.write(blockLen);
        output.write(block, 0, blockLen);
        blockLen = 0;
    }
}
