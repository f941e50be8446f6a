/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException (the JDK's JPEG codec, removed
 * after Java 6): thrown when a stream is no readable JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ImageFormatException(String message) {
        super(message);
    }
}
