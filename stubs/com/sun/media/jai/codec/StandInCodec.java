/*
 * Part of the JAI stand-in (not a JAI class): the decoding and encoding behind ImageCodec and
 * javax.media.jai.JAI. TIFF, JPEG, PNG, BMP and GIF go through javax.imageio; PNM (PBM, PGM,
 * PPM, raw and ASCII) is read and written here.
 */
package com.sun.media.jai.codec;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Unlike JAI, whose own codecs decode and encode, everything but PNM is handed to javax.imageio
 * here, so only the formats and sample layouts its readers and writers accept can be read or
 * written; PNM is parsed and written by hand.
 */
public final class StandInCodec {
    private StandInCodec() {
    }

    /** A decoded image: its raster, colour model and JAI-style properties. */
    public static final class Decoded {
        public final WritableRaster raster;
        public final ColorModel colorModel;
        public final Hashtable<String, Object> properties;

        Decoded(WritableRaster raster, ColorModel colorModel, Hashtable<String, Object> properties) {
            this.raster = raster;
            this.colorModel = colorModel;
            this.properties = properties;
        }
    }

    /** The codec name for a format or file-suffix name, or null if there is no such codec. */
    static String formatName(String name) {
        String n = name.toLowerCase().trim();
        switch (n) {
            case "tif": case "tiff": return "tiff";
            case "jpg": case "jpeg": return "jpeg";
            case "png": return "png";
            case "bmp": return "bmp";
            case "gif": return "gif";
            case "pnm": case "pbm": case "pgm": case "ppm": return "pnm";
            default: return null;
        }
    }

    /** The format of an image file from its first bytes, or null. */
    static String formatOf(byte[] b) {
        if (b.length >= 4 && ((b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0)
                || (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42)))
            return "tiff";
        if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
            return "jpeg";
        if (b.length >= 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "png";
        if (b.length >= 2 && b[0] == 'B' && b[1] == 'M')
            return "bmp";
        if (b.length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8')
            return "gif";
        if (b.length >= 2 && b[0] == 'P' && b[1] >= '1' && b[1] <= '6')
            return "pnm";
        return null;
    }

    /** Decodes a whole image file; IllegalArgumentException when it is no readable image. */
    public static Decoded decode(byte[] data) {
        String format = formatOf(data);
        if (format == null)
            throw new IllegalArgumentException("no decoder for this image format");
        try {
            if (format.equals("pnm"))
                return readPNM(data);
            ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                throw new IllegalArgumentException("no decoder for " + format);
            ImageReader reader = readers.next();
            reader.setInput(iis);
            // Only image 0 is read, so a multi-page TIFF gives just its first page, whereas JAI's
            // TIFF decoder can open any page.
            BufferedImage bi = reader.read(0);
            Hashtable<String, Object> props = new Hashtable<String, Object>();
            if (format.equals("tiff"))
                props.put("tiff_directory", new TIFFDirectory(reader.getImageMetadata(0)));
            reader.dispose();
            return new Decoded(bi.getRaster(), bi.getColorModel(), props);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot decode " + format + " image: " + e.getMessage(), e);
        }
    }

    /** The image as a BufferedImage (its raster moved to the origin if it is not there). */
    public static BufferedImage toBufferedImage(RenderedImage im) {
        if (im instanceof BufferedImage)
            return (BufferedImage) im;
        WritableRaster r = im.copyData(null).createWritableTranslatedChild(0, 0);
        ColorModel cm = im.getColorModel();
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        String[] names = im.getPropertyNames();
        if (names != null)
            for (String n : names)
                props.put(n, im.getProperty(n));
        return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), props);
    }

    /** Writes the image in the given format ("tiff", "jpeg", "png", "bmp" or "pnm"). */
    public static void encode(RenderedImage im, String format, ImageEncodeParam param, OutputStream out)
            throws IOException {
        String f = formatName(format);
        if (f == null || f.equals("gif"))
            throw new IllegalArgumentException("no encoder for format " + format);
        if (f.equals("pnm")) {
            writePNM(im, !(param instanceof PNMEncodeParam) || ((PNMEncodeParam) param).getRaw(), out);
            return;
        }
        BufferedImage bi = toBufferedImage(im);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(f);
        ImageWriter writer = null;
        while (writers.hasNext() && writer == null) {
            ImageWriter w = writers.next();
            if (w.getOriginatingProvider().canEncodeImage(bi))
                writer = w;
        }
        if (writer == null)
            throw new IOException("cannot write this image (" + bi.getSampleModel().getNumBands()
                    + " bands) as " + f);
        ImageWriteParam wp = writer.getDefaultWriteParam();
        if (f.equals("jpeg")) {
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionQuality(param instanceof JPEGEncodeParam
                    ? ((JPEGEncodeParam) param).getQuality() : 0.75f);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(bi, null, null), wp);
        writer.dispose();
        ios.flush();
        ios.close();
    }

    // ---- PNM ----

    /** Reads the header numbers and ASCII samples of a PNM file. */
    private static final class PnmIn {
        final byte[] d;
        int pos;

        PnmIn(byte[] d, int pos) {
            this.d = d;
            this.pos = pos;
        }

        int nextInt() {
            while (true) {
                if (d[pos] == '#')
                    while (d[pos] != '\n' && d[pos] != '\r')
                        pos++;
                else if (Character.isWhitespace(d[pos]))
                    pos++;
                else
                    break;
            }
            int v = 0;
            while (pos < d.length && d[pos] >= '0' && d[pos] <= '9')
                v = 10 * v + (d[pos++] - '0');
            return v;
        }
    }

    private static Decoded readPNM(byte[] d) {
        PnmIn in = new PnmIn(d, 2);
        int kind = d[1] - '0';
        int w = in.nextInt(), h = in.nextInt();
        int max = (kind == 1 || kind == 4) ? 1 : in.nextInt();
        if (w <= 0 || h <= 0 || max <= 0 || max > 65535)
            throw new IllegalArgumentException("bad PNM header");
        in.pos++; // the single white space after the header
        int bands = (kind == 3 || kind == 6) ? 3 : 1;
        boolean ascii = kind <= 3;
        if (kind == 1 || kind == 4) {
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
            WritableRaster r = bi.getRaster();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int bit;
                    if (ascii) {
                        while (d[in.pos] != '0' && d[in.pos] != '1')
                            in.pos++;
                        bit = d[in.pos++] - '0';
                    } else
                        bit = (d[in.pos + y * ((w + 7) / 8) + x / 8] >> (7 - x % 8)) & 1;
                    r.setSample(x, y, 0, 1 - bit); // PBM: 1 is black
                }
            return new Decoded(r, bi.getColorModel(), new Hashtable<String, Object>());
        }
        int type = max > 255 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
        WritableRaster r = Raster.createInterleavedRaster(type, w, h, bands, new Point(0, 0));
        int[] pix = new int[w * h * bands];
        for (int i = 0; i < pix.length; i++) {
            if (ascii)
                pix[i] = in.nextInt();
            else if (max > 255) {
                pix[i] = ((d[in.pos] & 0xff) << 8) | (d[in.pos + 1] & 0xff);
                in.pos += 2;
            } else
                pix[i] = d[in.pos++] & 0xff;
        }
        r.setPixels(0, 0, w, h, pix);
        ColorSpace cs = ColorSpace.getInstance(bands == 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
        ColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, type);
        return new Decoded(r, cm, new Hashtable<String, Object>());
    }

    /** PBM for 1-bit images, PGM for gray, PPM for RGB and palette images. */
    private static void writePNM(RenderedImage im, boolean raw, OutputStream out) throws IOException {
        Raster r = im.getData();
        ColorModel cm = im.getColorModel();
        int w = r.getWidth(), h = r.getHeight(), x0 = r.getMinX(), y0 = r.getMinY();
        int bands = r.getNumBands();
        int bits = r.getSampleModel().getSampleSize(0);
        boolean palette = bands == 1 && bits > 1 && cm instanceof IndexColorModel;
        PrintStream ps = new PrintStream(out, false, "US-ASCII");
        if (bands == 1 && bits == 1) {
            ps.print((raw ? "P4" : "P1") + "\n" + w + " " + h + "\n");
            for (int y = 0; y < h; y++) {
                int acc = 0;
                for (int x = 0; x < w; x++) {
                    int s = r.getSample(x0 + x, y0 + y, 0);
                    int rgb = cm == null ? (s == 0 ? 0 : 0xffffff) : cm.getRGB(s);
                    int black = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 384 ? 1 : 0;
                    if (raw) {
                        acc |= black << (7 - x % 8);
                        if (x % 8 == 7 || x == w - 1) {
                            ps.write(acc);
                            acc = 0;
                        }
                    } else
                        ps.print(black + (x == w - 1 ? "\n" : " "));
                }
            }
            ps.flush();
            return;
        }
        int outBands;
        if (palette || bands == 3)
            outBands = 3;
        else if (bands == 1)
            outBands = 1;
        else
            throw new IllegalArgumentException("PNM needs 1 or 3 bands, not " + bands);
        int max = palette ? 255 : (1 << Math.min(bits, 16)) - 1;
        ps.print((outBands == 3 ? (raw ? "P6" : "P3") : (raw ? "P5" : "P2")) + "\n" + w + " " + h + "\n" + max + "\n");
        int[] pix = r.getPixels(x0, y0, w, h, (int[]) null);
        int n = 0;
        for (int i = 0; i < w * h; i++) {
            for (int b = 0; b < outBands; b++) {
                int v;
                if (palette) {
                    IndexColorModel icm = (IndexColorModel) cm;
                    v = b == 0 ? icm.getRed(pix[i]) : b == 1 ? icm.getGreen(pix[i]) : icm.getBlue(pix[i]);
                } else
                    v = pix[i * outBands + b];
                if (raw) {
                    if (max > 255)
                        ps.write(v >> 8);
                    ps.write(v);
                } else
                    ps.print(v + (++n % 12 == 0 ? "\n" : " "));
            }
        }
        if (!raw)
            ps.print("\n");
        ps.flush();
    }
}
