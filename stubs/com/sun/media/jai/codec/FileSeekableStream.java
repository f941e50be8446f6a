/*
 * Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream (Java Advanced Imaging is not
 * served by Maven Central or Debian). Only the members this project calls: a seekable input
 * stream over a file, read by ImageCodec and JAI.create("stream", ...).
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileSeekableStream extends InputStream {
    private final RandomAccessFile file;

    public FileSeekableStream(String name) throws IOException {
        file = new RandomAccessFile(name, "r");
    }

    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public void close() throws IOException {
        file.close();
    }

    /** The whole file, read from its start; the file pointer is left where it was. */
    byte[] readAll() throws IOException {
        long pos = file.getFilePointer();
        byte[] data = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(data);
        file.seek(pos);
        return data;
    }
}
