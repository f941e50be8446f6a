/*
 * Stand-in for JAI's javax.media.jai.JAI. Only the operations this project calls, done at once
 * (not deferred as in JAI):
 *   "fileload" (file name) and "stream" (FileSeekableStream): decode an image file;
 *   "filestore" (source image, file name, format, encode param): write it.
 * Decoding and encoding are handed on to javax.imageio (see com.sun.media.jai.codec.StandInCodec).
 * As in JAI, a file that is missing or can't be decoded gives IllegalArgumentException.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.StandInCodec;

/**
 * Reads the whole file or stream into memory and decodes it in one step, so the returned image
 * holds its pixels and never reads the file again; "filestore" encodes and writes the file at once
 * and returns an image wrapping the source.
 */
public final class JAI {
    private JAI() {
    }

    public static RenderedOp create(String opName, Object param) {
        ParameterBlock pb = new ParameterBlock();
        pb.add(param);
        return create(opName, pb);
    }

    public static RenderedOp create(String opName, RenderedImage src, Object param1, Object param2) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(src);
        pb.add(param1);
        pb.add(param2);
        return create(opName, pb);
    }

    public static RenderedOp create(String opName, ParameterBlock pb) {
        String op = opName.toLowerCase();
        byte[] data;
        switch (op) {
            case "fileload": {
                File f = new File((String) pb.getObjectParameter(0));
                if (!f.isFile())
                    throw new IllegalArgumentException("fileload: no such file " + f);
                try {
                    data = Files.readAllBytes(f.toPath());
                } catch (IOException e) {
                    throw new IllegalArgumentException("fileload: cannot read " + f, e);
                }
                break;
            }
            case "stream": {
                try {
                    FileSeekableStream s = (FileSeekableStream) pb.getObjectParameter(0);
                    long p = s.getFilePointer();
                    data = s.readAllBytes();
                    s.seek(p);
                } catch (IOException e) {
                    throw new IllegalArgumentException("stream: cannot read", e);
                }
                break;
            }
            case "filestore": {
                RenderedImage src = pb.getRenderedSource(0);
                String filename = (String) pb.getObjectParameter(0);
                Object format = pb.getNumParameters() > 1 ? pb.getObjectParameter(1) : null;
                Object param = pb.getNumParameters() > 2 ? pb.getObjectParameter(2) : null;
                try (OutputStream out = new FileOutputStream(filename)) {
                    StandInCodec.encode(src, format == null ? "tiff" : (String) format, (ImageEncodeParam) param, out);
                } catch (IOException e) {
                    throw new RuntimeException("filestore: cannot write " + filename + ": " + e.getMessage(), e);
                }
                return new RenderedOp(src);
            }
            default:
                throw new IllegalArgumentException("stand-in JAI: no operation " + opName);
        }
        StandInCodec.Decoded d = StandInCodec.decode(data);
        return new RenderedOp(d.raster, d.colorModel, d.properties);
    }
}
