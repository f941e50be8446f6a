/*
 * Stand-in for JAI's javax.media.jai.TiledImage: a writable image of the given bounds, sample
 * model and colour model, held in one raster.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {
    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
                      SampleModel sampleModel, ColorModel colorModel) {
        // Tile grid offsets are ignored, unlike JAI.
        raster = Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(width, height),
                new Point(minX, minY));
        this.colorModel = colorModel;
    }

    /** Copies the samples of r where it overlaps this image. */
    public void setData(Raster r) {
        raster.setRect(r);
    }
}
