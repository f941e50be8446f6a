package xjava.imagegrabber;

import java.util.HashMap;

/**
 * String table of the GIF LZW compressor. A string is a known prefix code followed by one byte.
 * Single bytes are their own codes; after the clear and end codes, new strings get the codes
 * (1 << codeSize) + 2 up to 4095.
 */
class LZWStringTable {
    private static final int MAX_CODES = 4096;
    private final HashMap<Integer, Short> codes = new HashMap<Integer, Short>();
    private int nextCode;

    /** Forgets all multi-byte strings. */
    void ClearTable(int codeSize) {
        codes.clear();
        nextCode = (1 << codeSize) + 2;
    }

    /** The code of prefix followed by b, or -1 if the table lacks it; a prefix of -1 means none. */
    short FindCharString(short prefix, byte b) {
        // With no prefix, the string is the single byte b, and its code is the byte value itself.
        if (prefix == -1)
            return (short) (b & 0xff);
        Short code = codes.get(key(prefix, b));
        return code == null ? -1 : code;
    }

    /** Adds prefix followed by b and returns its code, or 0xFFFF when all 4096 codes are taken. */
    int AddCharString(short prefix, byte b) {
        // GIF codes have at most 12 bits, so only codes 0..4095 exist.
        if (nextCode >= MAX_CODES)
            return 0xFFFF;
        codes.put(key(prefix, b), (short) nextCode);
        return nextCode++;
    }

    private static int key(short prefix, byte b) {
        // The prefix sits above the byte, giving a unique key. E.g. prefix 258 and byte 65 give
        // 258 * 256 + 65 = 66113.
        return ((prefix & 0xffff) << 8) | (b & 0xff);
    }
}
