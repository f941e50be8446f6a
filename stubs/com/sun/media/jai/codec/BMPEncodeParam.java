/*
 * Stand-in for JAI's com.sun.media.jai.codec.BMPEncodeParam; the project only uses the defaults.
 */
package com.sun.media.jai.codec;

public class BMPEncodeParam implements ImageEncodeParam {
}
