package xjava.imagegrabber;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes a BufferedImage as GIF: one global colour table and one LZW compressed image.
 * Images with at most 256 colours keep their colours exactly; images with more colours are
 * reduced to a fixed palette of 8 red, 8 green and 4 blue levels.
 */
public class GIFencoder {
    private short width, height;
    private int depth;
    private byte[] colors;
    private byte[] pixels;

    public GIFencoder(BufferedImage image) {
        // Sizes are stored as short for WriteWord; the & 0xffff reads keep sizes up to 65535
        // positive.
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        int[] rgb = image.getRGB(0, 0, width & 0xffff, height & 0xffff, null, 0, width & 0xffff);
        pixels = new byte[rgb.length];

        HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
        // Counting stops at the 257th distinct colour; table.size() > 256 then selects the fixed
        // palette.
        for (int i = 0; i < rgb.length && table.size() <= 256; i++) {
            Integer c = rgb[i] & 0xffffff;
            if (!table.containsKey(c))
                table.put(c, table.size());
        }
        int ncolors;
        if (table.size() <= 256) {
            ncolors = table.size();
            // This always holds 256 entries so that writing 2^depth entries fits; unused entries
            // stay 0, that is black.
            colors = new byte[3 * 256];
            for (Integer c : table.keySet()) {
                int ind = table.get(c);
                colors[3 * ind] = (byte) (c >> 16);
                colors[3 * ind + 1] = (byte) (c >> 8);
                colors[3 * ind + 2] = (byte) (int) c;
            }
            for (int i = 0; i < rgb.length; i++)
                pixels[i] = (byte) (int) table.get(rgb[i] & 0xffffff);
        } else {
            ncolors = 256;
            colors = new byte[3 * 256];
            for (int i = 0; i < 256; i++) {
                // Index bits are rrrgggbb. Red level i >> 5, green (i >> 2) & 7 and blue i & 3 are
                // scaled to 0..255, e.g. i = 0xE0 gives red 255.
                colors[3 * i] = (byte) ((i >> 5) * 255 / 7);
                colors[3 * i + 1] = (byte) (((i >> 2) & 7) * 255 / 7);
                colors[3 * i + 2] = (byte) ((i & 3) * 255 / 3);
            }
            for (int i = 0; i < rgb.length; i++) {
                int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
                // Pixels use the same bit layout as the palette, e.g. r = 200 gives round(5.49) =
                // 5, so the red bits are 101.
                pixels[i] = (byte) ((Math.round(r * 7 / 255f) << 5) | (Math.round(g * 7 / 255f) << 2)
                    | Math.round(b * 3 / 255f));
            }
        }
        // the LZW code size of GIF is at least 2
        depth = Math.max(2, BitUtils.BitsNeeded(ncolors));
    }

    public void Write(OutputStream output) throws IOException {
        BitUtils.WriteString(output, "GIF87a");

        // logical screen descriptor with a global colour table of 2^depth entries
        BitUtils.WriteWord(output, width);
        BitUtils.WriteWord(output, height);
        // The packed field holds table present (0x80), colour resolution depth - 1 and table size
        // 2^depth. E.g. depth 3 gives 0x80 | 0x20 | 0x02 = 0xA2.
        output.write(0x80 | ((depth - 1) << 4) | (depth - 1));
        output.write(0);
        output.write(0);
        // Each entry takes 3 bytes, so depth up to 8 stays within the 768-byte colors array.
        output.write(colors, 0, 3 * (1 << depth));

        // image descriptor: whole screen, no local colour table, not interlaced
        output.write(',');
        BitUtils.WriteWord(output, (short) 0);
        BitUtils.WriteWord(output, (short) 0);
        BitUtils.WriteWord(output, width);
        BitUtils.WriteWord(output, height);
        output.write(0);

        // The minimum LZW code size equals the colour table depth.
        output.write(depth);
        LZWCompressor.LZWCompress(output, depth, pixels);
        // This zero-length sub-block terminates the image data.
        output.write(0);

        output.write(';');
        output.flush();
    }
}
