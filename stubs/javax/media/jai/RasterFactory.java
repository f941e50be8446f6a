/*
 * Stand-in for JAI's javax.media.jai.RasterFactory: the one factory method this project calls.
 */
package javax.media.jai;

import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

public class RasterFactory {
    /** Bands interleaved in each pixel, in band order, rows without padding. */
    public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height, int numBands) {
        int[] offsets = new int[numBands];
        for (int b = 0; b < numBands; b++)
            offsets[b] = b;
        return new PixelInterleavedSampleModel(dataType, width, height, numBands, width * numBands, offsets);
    }
}
