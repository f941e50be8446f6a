/*
 * Produces raster tiles for a three-colour gradient in which every channel, alpha included, is
 * interpolated linearly over the plane set by three device-space points and their colours.
 * getRaster calls interCol once per channel for each pixel of the requested tile, and interCol
 * solves the plane through the three (x, y, channel) triples on every call.
 */
import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class xTriGradientContext implements PaintContext {

    protected Point2D mPnt1;
    protected Point2D mPnt2;
    protected Point2D mPnt3;
    protected Color mCol1;
    protected Color mCol2;
    protected Color mCol3;


    public xTriGradientContext(Point2D pnt1, Color col1, Point2D pnt2, Color col2, Point2D pnt3, Color col3) {
        mPnt1 = pnt1;
        mCol1 = col1;
        mPnt2 = pnt2;
        mCol2 = col2;
        mPnt3 = pnt3;
        mCol3 = col3;
    }

    /**
     * Release the resources allocated for the paint.  
     */
    public void dispose() {}                 

    /**
     * Return the ColorModel of the output.  
     */
     public ColorModel getColorModel() {return ColorModel.getRGBdefault();}

    /**
     * Evaluates at (w1, w2) the plane through (x0,y0,col1), (x1,y1,col2) and (x2,y2,col3), using
     * Cramer's rule with determinant detA. Example: with points (0,0), (1,0) and (0,1) and channel
     * values 0, 255 and 0, detA is 1, and at (0.5, 0) the first term gives 255·0.5 = 127.5 while
     * the other two give 0, so c = 127.5.
     */
    private double interCol(double col1, double col2, double col3, double w1, double w2) {
         double x0 = mPnt1.getX();
         double y0 = mPnt1.getY();
         double x1 = mPnt2.getX();
         double y1 = mPnt2.getY();
         double x2 = mPnt3.getX();
         double y2 = mPnt3.getY();
         double detA = x2*y0+x0*y1-x2*y1-x0*y2+x1*y2-x1*y0;
         double c= (
                    (col3*(y0-y1)+col1*(y1-y2)+col2*(y2-y0))/detA*w1 + 
                    (col3*(x1-x0)+col2*(x0-x2)+col1*(x2-x1))/detA*w2 + 
                    (col2*x2*y0 + col3*x0*y1 - col1*x2*y1 - col2*x0*y2 + col1*x1*y2 - col3*x1*y0)/detA
                    );
         // Points outside the triangle are extrapolated, so the result is clamped to the 0..255
         // range of a colour sample.
         if (c<0.0) c=0.0;       
         if (c>255.0) c=255.0;     
         // At a pixel that lies exactly on one of the three vertices, the clamped value is
         // replaced by 255 − c.
         if ((w1==x0 && w2==y0) || (w1==x1 && w2==y1) || (w1==x2 && w2==y2)) c=255.0-c;
         /* demo */
        double max0 = ((x0<x1) ? x0 : x1);
        max0 = ((x2<max0) ? x2 : max0);
        double max1 = ((x0>x1) ? x0 : x1);
        max1 = ((x2>max1) ? x2 : max1);
        double max2 = ((y0<y1) ? y0 : y1);
        max2 = ((y2<max2) ? y2 : max2);
        double max3 = ((y0>y1) ? y0 : y1);
        max3 = ((y2>max3) ? y2 : max3);
        
        return c;
     } 
     
    /**
     * Return a Raster containing the colors generated for the graphics operation.
     */
    public Raster getRaster(int x, int y, int w, int h) {
        WritableRaster raster = null;

        // The default RGB model gives a raster with four bands in red, green, blue, alpha order,
        // so data holds four interleaved samples per pixel, laid out row by row.
        raster = getColorModel().createCompatibleWritableRaster(w, h);
        int[] data = new int[w*h*4];
        for (int j = 0; j<h;j++) {
            for (int i = 0; i<w;i++) {
                int base = (i+j*w)*4;
                
                // Pixel (i, j) of the tile is evaluated at device position (x+i, y+j), which is
                // the coordinate space of the vertices handed over by the paint.
                data[base+0] = (int) interCol(mCol1.getRed(),   mCol2.getRed(),   mCol3.getRed(),   x+i, y+j);
                data[base+1] = (int) interCol(mCol1.getGreen(), mCol2.getGreen(), mCol3.getGreen(), x+i, y+j);
                data[base+2] = (int) interCol(mCol1.getBlue(),  mCol2.getBlue(),  mCol3.getBlue(),  x+i, y+j);
                data[base+3] = (int) interCol(mCol1.getAlpha(), mCol2.getAlpha(), mCol3.getAlpha(), x+i, y+j);
            }
        }
        raster.setPixels(0,0, w, h, data);
        return raster;
    }

}
