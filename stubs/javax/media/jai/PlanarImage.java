/*
 * Stand-in for JAI's javax.media.jai.PlanarImage (Java Advanced Imaging is not served by Maven
 * Central or Debian): the common base of RenderedOp and TiledImage here. The image is held whole
 * in one raster (one tile) with its colour model and properties.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.media.jai.codec.StandInCodec;

/**
 * Holds the whole image as one raster, so every tile query reports a single tile covering the
 * image, and getTile hands back that same shared raster whatever tile indices are passed.
 */
public abstract class PlanarImage implements RenderedImage {
    WritableRaster raster;
    ColorModel colorModel;
    Hashtable<String, Object> properties = new Hashtable<String, Object>();

    PlanarImage() {
    }

    PlanarImage(WritableRaster raster, ColorModel colorModel, Hashtable<String, Object> properties) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.properties = properties;
    }

    /** A copy of the whole image data. */
    public WritableRaster copyData() {
        return copyData(null);
    }

    public BufferedImage getAsBufferedImage() {
        return StandInCodec.toBufferedImage(this);
    }

    public void dispose() {
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    public Object getProperty(String name) {
        Object p = properties.get(name);
        return p == null ? Image.UndefinedProperty : p;
    }

    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public SampleModel getSampleModel() {
        return raster.getSampleModel();
    }

    public int getWidth() {
        return raster.getWidth();
    }

    public int getHeight() {
        return raster.getHeight();
    }

    public int getMinX() {
        return raster.getMinX();
    }

    public int getMinY() {
        return raster.getMinY();
    }

    public int getNumXTiles() {
        return 1;
    }

    public int getNumYTiles() {
        return 1;
    }

    public int getMinTileX() {
        return 0;
    }

    public int getMinTileY() {
        return 0;
    }

    public int getTileWidth() {
        return getWidth();
    }

    public int getTileHeight() {
        return getHeight();
    }

    public int getTileGridXOffset() {
        return getMinX();
    }

    public int getTileGridYOffset() {
        return getMinY();
    }

    public Raster getTile(int tileX, int tileY) {
        return raster;
    }

    public Raster getData() {
        return copyData(null);
    }

    public Raster getData(Rectangle rect) {
        WritableRaster r = raster.createCompatibleWritableRaster(rect.x, rect.y, rect.width, rect.height);
        r.setRect(raster);
        return r;
    }

    public WritableRaster copyData(WritableRaster dest) {
        if (dest == null)
            dest = raster.createCompatibleWritableRaster(getMinX(), getMinY(), getWidth(), getHeight());
        dest.setRect(raster);
        return dest;
    }
}
