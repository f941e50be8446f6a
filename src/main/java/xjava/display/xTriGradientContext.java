/*
 * Fills pixel rasters for a three-color triangle gradient. Each color channel of each pixel comes
 * from the plane through the three points, using that channel's value at each point as the height,
 * and is clamped to 0..255. getRaster places each raster pixel at device coordinates by adding the
 * k,l offset and writes RGBA values through the default RGB color model. The points and colors are
 * set only in the constructor.
 */
package xjava.display;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class xTriGradientContext
implements PaintContext
{
  // inits
  protected Point2D mPnt1;
  protected Point2D mPnt2;
  protected Point2D mPnt3;
  protected Color   mCol1;
  protected Color   mCol2;
  protected Color   mCol3;

  // construct
  public xTriGradientContext(final Point2D pnt1,final Color col1,
                             final Point2D pnt2,final Color col2,
                             final Point2D pnt3,final Color col3)
  {
    mPnt1=pnt1;
    mCol1=col1;
    mPnt2=pnt2;
    mCol2=col2;
    mPnt3=pnt3;
    mCol3=col3;
  }

  // dispose
  public void dispose()
  {
  }

  // get colormodel
  public ColorModel getColorModel()
  {
    return ColorModel.getRGBdefault();
  }

  // linear interpolation of a color component at (x,y)
  // over the plane through the 3 given points: c = A*x+B*y+C
  private double interCol(final double c1,final double c2,final double c3,
                          final double x,final double y)
  {
    double det,det1,det2,det3;
    double cPres;

    double x1,x2,x3,y1,y2,y3;
    x1=mPnt1.getX();
    y1=mPnt1.getY();
    x2=mPnt2.getX();
    y2=mPnt2.getY();
    x3=mPnt3.getX();
    y3=mPnt3.getY();
    // det is twice the signed area of the triangle, so it is zero when the three points are
    // collinear.
    det=x3*y1+x1*y2 - x3*y2-x1*y3 + x2*y3-x2*y1;

    det1=c3*(y1-y2)+c1*(y2-y3)+c2*(y3-y1);
    det2=c3*(x2-x1)+c2*(x1-x3)+c1*(x3-x2);
    det3=c2*x3*y1+c3*x1*y2-c1*x3*y2-c2*x1*y3+c1*x2*y3-c3*x2*y1;

    // Example: points (0,0),(10,0),(0,10) with c1=0, c2=255, c3=0 give det=100, det1=2550, det2=0,
    // det3=0, so cPres=25.5*x, which is 0 at the first point, 255 at the second, and 102 at (4,3).
    cPres=(det1/det)*x+(det2/det)*y+(det3/det);

    // clamp to the rgb-interval
    if(cPres<(double)  0)
      cPres=(double)  0;
    if(cPres>(double)255)
      cPres=(double)255;
    return cPres;
  }

  // get raster-pixels for tri-paint--go via java-pixel rgb-model
  public Raster getRaster(int k,int l,int w,int h)
  {
    WritableRaster raster;
    raster=getColorModel().createCompatibleWritableRaster(w,h);
    // Four ints per pixel, red, green, blue and alpha in that order, at index (iy*w+ix)*4 plus the
    // band number.
    final int pxArr[]=new int[w*h*4];

    int ix,iy;
    for(iy=0;iy<h;iy++)
    {
      // Each pixel (ix,iy) is evaluated at its device position (ix+k,iy+l), the same space the
      // context's points were transformed into.
      for(ix=0;ix<w;ix++)
      {
        // pixel rgba components:
        pxArr[(iy*w+ix)*4+0]=(int)interCol(mCol1.getRed()  ,mCol2.getRed()  ,mCol3.getRed()  ,ix+k,iy+l);
        pxArr[(iy*w+ix)*4+1]=(int)interCol(mCol1.getGreen(),mCol2.getGreen(),mCol3.getGreen(),ix+k,iy+l);
        pxArr[(iy*w+ix)*4+2]=(int)interCol(mCol1.getBlue() ,mCol2.getBlue() ,mCol3.getBlue() ,ix+k,iy+l);
        pxArr[(iy*w+ix)*4+3]=(int)interCol(mCol1.getAlpha(),mCol2.getAlpha(),mCol3.getAlpha(),ix+k,iy+l);
      }
    }

    // interpret pixel array
    raster.setPixels(0,0,w,h,pxArr);
    return raster;
  }

}
