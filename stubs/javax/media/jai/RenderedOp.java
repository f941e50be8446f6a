/*
 * Stand-in for JAI's javax.media.jai.RenderedOp: the result of JAI.create. Unlike JAI it is not
 * evaluated lazily; it holds the loaded (or stored) image.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class RenderedOp extends PlanarImage {
    RenderedOp(WritableRaster raster, ColorModel colorModel, Hashtable<String, Object> properties) {
        super(raster, colorModel, properties);
    }

    /** An op over an image that already exists (the source of "filestore"). */
    RenderedOp(RenderedImage im) {
        if (im instanceof PlanarImage) {
            PlanarImage p = (PlanarImage) im;
            raster = p.raster;
            colorModel = p.colorModel;
            properties = p.properties;
        } else {
            raster = im.copyData(null);
            colorModel = im.getColorModel();
            String[] names = im.getPropertyNames();
            if (names != null)
                for (String n : names)
                    properties.put(n, im.getProperty(n));
        }
    }
}
