package xjava.imagegrabber;

import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.PNMEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.media.jai.JAI;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

/**
 * This is a xImageConverter class which converts images from one format to
 * another. This class uses JJ2000 to decode and encode JPEG2000 images and
 * JAI to access images in many other file formats(TIFF, PNG, BMP, PNM, ...).
 */
public class xImageConverter {
    /** Debug flag */
    @SuppressWarnings("unused")
	private static final boolean DEBUG = false;

    /** The image to convert */
    private RenderedImage image;

    /** the quality of JPEG codec */
    private float quali = 1.0f; // jpeg encoder quality (0.0 - 1.0)

    /**
     * Converts images from one image format to another.
     *
     * @param args args
     */
    public static void main(String[] args) throws IOException {
        // All the work happens in the constructor; the instance itself is not used.
        @SuppressWarnings("unused")
		xImageConverter imgconv = new xImageConverter(args);
    }

    /**
     * Converts images from one created object to chosen fomat
     *
     * @param args args
     */
    public xImageConverter(String[] args) throws IOException, IllegalArgumentException {
        converter(args);
    }

    /**
     * The converter of many formats
     *
     * @param args command line args
     */
    public void converter(String[] args) throws IOException, IllegalArgumentException {
        @SuppressWarnings("unused")
		Exception exc = null;
        // With no arguments the JVM exits with status 1 instead of throwing.
        if (args.length == 0) {
            System.err.println(
                "xImageConverter: use xImageConverter -u to get help\n");
            System.exit(1);
        }

        boolean debug = false;
        // An empty name has no dot, so its extension is "" and it falls through to the generic JAI
        // branch.
        String inputFile = "",
        outputFile = "",
        tmpFile = "";
        float quali = 1.0f; // JPEG codec quality: 0.0-1.0
        // find some arguments
        for (int i = 0; i < args.length; i++) {
            // "-u" only selects the usage text; a value following it is not read.
            if (args[i].equals("-u"))
                debug = true;
            if (args[i].equals("-i") && args.length > i + 1)
                inputFile = args[i + 1];
            if (args[i].equals("-o") && args.length > i + 1)
                outputFile = args[i + 1];
            // A non-numeric value makes Float.valueOf throw NumberFormatException.
            if (args[i].equals("-quali") && args.length > i + 1)
                quali = Float.valueOf(args[i + 1]).floatValue();
        }
        // detect file extensions
        String ins =
            extDot(inputFile) >= 0 ?
            inputFile.substring(extDot(inputFile) + 1).toLowerCase() : "";
        // The extension starts after the last dot of the file name, so "a.b.jp2" yields "jp2".
        String outs =
            extDot(outputFile) >= 0 ?
            outputFile.substring(extDot(outputFile) + 1).toLowerCase() : "";
        // delete "-quali <value>" arguments
        String[] args2 = new String[args.length];
        int pos = 0;
        for (int i = 0; i < args.length; i++) {
            // Drops both "-quali" and the token after it, because the JJ2000 encoder and decoder
            // are given argc and do not take this option.
            if (!args[i].equals("-quali") && (i < 1 || !args[i - 1].equals("-quali")))
                args2[pos++] = args[i];
        }
        String[] argc = new String[pos];
        for (int i = 0; i < pos; i++) argc[i] = args2[i];

        if (debug) {
            System.out.println("Usage:");
            System.out.println("          xImageConverter args...");
            System.out.println();
            System.out.println("    -u [on|off] (default = off)");
            System.out.println(
                "      Prints usage information. If specified all other arguments (except 'v')");
            System.out.println("      are ignored");
            System.out.println("    -o < file name>");
            System.out.println(
                "      Mandatory argument. This option specifies the name of the output file");
            System.out.println(
                "      to which the codestream will be written.");
            System.out.println("    -i <image file>");
            System.out.println(
                "      Mandatory argument. This option specifies the name of the input image file");
            System.out.println(
                "    -quali");
            System.out.println(
                "      Set quality for JPEG compression (interval [0.0 - 1.0]");
            System.out.println();
            // After the usage text the JJ2000 encoder is called as well, so it can print its own
            // options.
            runJJ2000(argc, true);
        }
        else if (ins.equals("jp2")) {
            // Decodes straight to pgm, ppm or pgx; any other output format goes through a
            // temporary ppm that JAI then converts.
            if (outs.equals("pgm") || outs.equals("ppm") || outs.equals("pgx"))
                runJJ2000(argc, false);
            else {
                for (int i = 0; i < argc.length; i++) {
                    if (argc[i].equals("-i") && argc.length > i + 1)
                        argc[i + 1] = argc[i + 1].replace('/', File.separatorChar);
                    if (argc[i].equals("-o") && argc.length > i + 1) {
                        // The decoder writes to a ppm named after the output file; this needs a
                        // dot in its file name, or substring throws.
                        argc[i + 1] =
                            outputFile.substring(0, extDot(outputFile)) +
                            ".ppm";
                        tmpFile = argc[i + 1];
                    }
                }
                runJJ2000(argc, false);
                xImageConverter imgconv = new xImageConverter();
                imgconv.setQuality(quali);
                // Passing outs explicitly makes convertTo keep the real output extension instead
                // of the ppm one.
                imgconv.convertTo(tmpFile, outputFile, outs);
                (new File(tmpFile)).delete();
            }
        }
        else if (outs.equals("jp2")) {
            // JJ2000 reads pgm, ppm or pgx itself; other inputs are first converted to a temporary
            // ppm.
            if (ins.equals("pgm") || ins.equals("ppm") || ins.equals("pgx"))
                runJJ2000(argc, true);
            else {
                for (int i = 0; i < argc.length; i++) {
                    if (argc[i].equals("-i") && argc.length > i + 1) {
                        // The encoder is pointed at the temporary ppm; its name comes from the
                        // output file up to its last dot.
                        argc[i + 1] =
                            outputFile.substring(0, extDot(outputFile)) +
                            ".ppm";
                    }
                    if (argc[i].equals("-o") && argc.length > i + 1) {
                        tmpFile = argc[i + 1];
                        // This uses the last dot, as the name above does, so both match.
                        tmpFile =
                            tmpFile.substring(0, tmpFile.lastIndexOf(".")) +
                            ".ppm";
                    }
                }
                xImageConverter imgconv = new xImageConverter();
                imgconv.setQuality(quali);
                // The temporary ppm has to exist before the encoder runs, so the conversion comes
                // first.
                imgconv.convertTo(inputFile, tmpFile, "ppm");
                runJJ2000(argc, true);
                (new File(tmpFile)).delete();
            }
        }
        else {
            xImageConverter imgconv = new xImageConverter();
            imgconv.setQuality(quali);
            imgconv.convertTo(inputFile, outputFile, outs);
        }
    }

    private static int extDot(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        return dot > sep ? dot : -1;
    }

    /**
     * Runs JJ2000's encoder or decoder on command line arguments, with its defaults, as its
     * command line tools do; but a refusal (e.g. a rate too low) throws an IOException to the
     * caller instead of ending the JVM.
     *
     * @param argc the JJ2000 arguments
     * @param encode true for the encoder, false for the decoder
     */
    private static void runJJ2000(String[] argc, boolean encode) throws IOException {
        String[][] pinfo = encode ? Encoder.getAllParameters() : Decoder.getAllParameters();
        ParameterList defpl = new ParameterList();
        for (int i = pinfo.length - 1; i >= 0; i--)
            if (pinfo[i][3] != null)
                defpl.put(pinfo[i][0], pinfo[i][3]);
        ParameterList pl = new ParameterList(defpl);
        pl.parseArgs(argc);
        int exitCode;
        if (encode) {
            pl.checkList(Encoder.vprfxs, ParameterList.toNameArray(pinfo));
            Encoder enc = new Encoder(pl);
            if (enc.getExitCode() == 0)
                enc.run();
            exitCode = enc.getExitCode();
        }
        else {
            Decoder dec = new Decoder(pl);
            if (dec.getExitCode() == 0)
                dec.run();
            exitCode = dec.getExitCode();
        }
        if (exitCode != 0)
            throw new IOException("JJ2000 " + (encode ? "encoder" : "decoder") +
                                  " failed with exit code " + exitCode);
    }

    /**
     * Image converter constructor.
     */
    public xImageConverter() {
    }

    /**
     * Creates an image from the file of the specified filename.
     *
     * @param filename inp. filename
     */
    public xImageConverter(String filename) {
        image = loadImage(filename);
    }

    /**
     * Converts an image from the first specified filename to the image of the
     * second specified filename.
     *
     * @param inp inp. filename
     * @param out out. filename
     */
    public xImageConverter(String inp, String out) throws IOException {
        convertTo(inp, out);
    }

    /**
     * Converts an image from the first specified filename to the image of the
     * second specified filename of specified format.
     *
     * @param inp inp. filename
     * @param out out. filename
     * @param format file format to convert
     */
    public xImageConverter(String inp, String out, String format) throws
        IOException {
        convertTo(inp, out, format);
    }

    /**
     * Converts an image from the first specified filename to the image of the
     * second specified filename of specified format with the specified
     * encoding quality.
     *
     * @param inp inp. filename
     * @param out out. filename
     * @param format file format to convert
     * @param quali the quality of JPEG encoding
     */
    public xImageConverter(String inp, String out, String format, double quali) throws
        IOException {
        this.quali = (float) quali;
        convertTo(inp, out, format);
    }

    /**
     * Sets the quality of JPEG encoder (the interval [0.0 - 1.0]).
     *
     * @param quali the quality of JPEG encoder
     */
    public void setQuality(float quali) {
        this.quali = quali;
    }

    /**
     * Converts an image from the first specified filename to the image of the
     * second specified filename. The output image format is detected from the
     * file extension.
     *
     * @param inp inp. filename
     * @param out out. filename
     */
    public void convertTo(String inp, String out) throws IOException {
        convertTo(inp, out, "");
    }

    /**
     * Converts an image from the first specified filename to the image of the
     * second specified filename specified format.
     *
     * @param inp inp. filename
     * @param out out. filename
     * @param format file format to convert
     */
    public void convertTo(String inp, String out, String format) throws IOException {
        String ext = format.toLowerCase().trim();
        // An empty format means the extension of out is used; with no dot nothing is written.
        if (ext.length() == 0) { // the format is not specified, try to detect
                                 // it
            // from the extension of the filename
            if (extDot(out) >= 0)
                ext = out.substring(extDot(out) + 1, out.length());
            else
                return;
        }
        // Drops everything from the last dot of the file name, so the written name always ends
        // in the chosen extension.
        if (extDot(out) >= 0)
            out = out.substring(0, extDot(out));

        out += "." + ext;
        // Returns without work when the source and target names match, so the input is not
        // overwritten.
        if (inp.equals(out)) return;
        image = loadImage(inp);
        // An unknown extension loads the image but writes nothing and raises no error.
        if (ext.equals("jpg") || ext.equals("jpeg"))
            saveAsJPEG(out, image, quali);
        else if (ext.equals("tif") || ext.equals("tiff"))
            saveAsTIFF(out, image);
        else if (ext.equals("png"))
            saveAsPNGRGB(out, image);
        else if (ext.equals("pnm") || ext.equals("pbm") || ext.equals("pgm") ||
                 ext.equals("ppm"))
            saveAsPNM(out, image);
        else if (ext.equals("bmp"))
            saveAsBMP(out, image);
    }

    /**
     * Imports image from file
     *
     * @param filename filename
     * @return renderableImage
     */
    public static RenderedImage loadImage(String filename) {
        // JAI's "fileload" operation picks the decoder from the file contents.
        return JAI.create("fileload", filename);
    }

    /**
     * Exports JPEG image to file
     *
     * @param filename
     * @param renderableImage
     * @param quali the quality of JPEG codec
     */
    static public void saveAsJPEG(String filename, RenderedImage renderableImage,
                                  float quali) throws IOException {
        String fn = filename;
        // Without ".jpg" the extension is appended, so "x.jpeg" becomes "x.jpeg.jpg".
        if (!fn.endsWith(".jpg"))
            fn = new String(fn + ".jpg");
        OutputStream out = new FileOutputStream(fn);
        JPEGEncodeParam param = new JPEGEncodeParam();
        // Quality is in 0.0 to 1.0, where 1.0 is the highest.
        param.setQuality(quali);
        ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", out,
            param);
        encoder.encode(renderableImage);
        // If encode throws, this close is skipped and the stream stays open; the other savers do
        // the same.
        out.close();
    }

    /**
     * Exports TIFF image to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsTIFF(String filename,
                                  RenderedImage renderableImage) throws IOException {
        String fn = filename;
        // ".tiff" does not end with ".tif", so such names get ".tif" added on.
        if (!fn.endsWith(".tif"))
            fn = new String(fn + ".tif");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", out,
            new TIFFEncodeParam());
        encoder.encode(renderableImage);
        out.close();

    }

    /**
     * Exports PNG image to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsPNGRGB(String filename,
        RenderedImage renderableImage) throws IOException {
        String fn = filename;
        if (!fn.endsWith(".png"))
            fn = new String(fn + ".png");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("PNG", out,
            new PNGEncodeParam.RGB());
        encoder.encode(renderableImage);
        out.close();
    }

    /**
     * Exports PNG image to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsPNGGray(String filename,
        RenderedImage renderableImage) throws IOException {
        String fn = filename;
        if (!fn.endsWith(".png"))
            fn = new String(fn + ".png");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("PNG", out,
            new PNGEncodeParam.Gray());
        encoder.encode(renderableImage);
        out.close();
    }

    /**
     * Exports PNG image to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsPNGPal(String filename,
        RenderedImage renderableImage) throws IOException {
        String fn = filename;
        if (!fn.endsWith(".png"))
            fn = new String(fn + ".png");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("PNG", out,
            new PNGEncodeParam.Palette());
        encoder.encode(renderableImage);
        out.close();
    }

    /**
     * Exports image in pnm format to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsPNM(String filename,
                                 RenderedImage renderableImage) throws IOException {
        String fn = filename;
        if (!(fn.endsWith(".pnm") || fn.endsWith(".pbm") || fn.endsWith(".pgm") ||
              fn.endsWith(".ppm")))
            fn = new String(fn + ".pnm");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("PNM", out,
            new PNMEncodeParam());
        encoder.encode(renderableImage);
        out.close();
    }

    /**
     * Exports image in pnm format to file. You can specify true value of raw
     * parameters for raw pgm/ppm or false value for ascii pgm/ppm.
     *
     * @param filename the name of output file
     * @param renderableImage the image to export
     * @param raw specifies flag for use raw mode (pgm/ppm) or ascii mode
     */
    static public void saveAsPNM(String filename,
                                 RenderedImage renderableImage,
                                 boolean raw) throws IOException {
        String fn = filename;
        if (!(fn.endsWith(".pnm") || fn.endsWith(".pbm") || fn.endsWith(".pgm") ||
              fn.endsWith(".ppm")))
            fn = new String(fn + ".pnm");
        // Raw mode writes binary samples; false writes ASCII samples.
        PNMEncodeParam param = new PNMEncodeParam();
        param.setRaw(raw);
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(renderableImage);
        pb.add(fn);
        pb.add("pnm");
        pb.add(param);
        // Writes through the JAI "filestore" operation, which opens and closes the file itself.
        JAI.create("filestore", pb);
    }

    /**
     * Exports BMP image to file
     *
     * @param filename
     * @param renderableImage
     */
    static public void saveAsBMP(String filename,
                                 RenderedImage renderableImage) throws IOException {
        String fn = filename;
        if (!fn.endsWith(".bmp"))
            fn = new String(fn + ".bmp");
        OutputStream out = new FileOutputStream(fn);
        ImageEncoder encoder = ImageCodec.createImageEncoder("BMP", out,
            new BMPEncodeParam());
        encoder.encode(renderableImage);
        out.close();
    }
}
