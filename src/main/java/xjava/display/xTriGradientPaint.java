/*
 * Paint that fills with a linear three-color gradient spanning a triangle given in user space.
 * createContext maps the three points into device space through the current transform and passes
 * them, with the colors, to xTriGradientContext, which computes each pixel. getTransparency
 * reports whether any of the colors lets the background show through.
 */
package xjava.display;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class xTriGradientPaint
implements Paint
{
  // inits
  protected Point2D mPnt1;
  protected Point2D mPnt2;
  protected Point2D mPnt3;
  protected Color   mCol1;
  protected Color   mCol2;
  protected Color   mCol3;

  // construct
  public xTriGradientPaint(final double x1,final double y1,final Color col1,
                           final double x2,final double y2,final Color col2,
                           final double x3,final double y3,final Color col3)
  {
    mPnt1=new Point2D.Double(x1,y1);
    mPnt2=new Point2D.Double(x2,y2);
    mPnt3=new Point2D.Double(x3,y3);
    mCol1=col1;
    mCol2=col2;
    mCol3=col3;
  }

  public PaintContext createContext(final ColorModel     cm,
                                    final Rectangle      dvcBounds,
                                    final Rectangle2D    userBounds,
                                    final AffineTransform xform,
                                    final RenderingHints  hints)
  {
    // first transf points wrt trfmations in xform
    final Point2D pntA=xform.transform(mPnt1,null);
    final Point2D pntB=xform.transform(mPnt2,null);
    final Point2D pntC=xform.transform(mPnt3,null);
    // The points are transformed because the context evaluates pixels at device coordinates.
    // Passing null makes transform return new points, so the stored user-space points stay
    // unchanged for later contexts.
    final xTriGradientContext cntx=new xTriGradientContext(pntA,mCol1,pntB,mCol2,pntC,mCol3);
    return cntx;
  }

  /**
   * A bitwise AND of three 0..255 alphas equals 255 only when all three are 255, e.g. 255&255&128
   * is 128, which gives TRANSLUCENT.
   */
  public int getTransparency()
  {
    // opaque only if all three colors are opaque
    int insides=(mCol1.getAlpha()&mCol2.getAlpha()&mCol3.getAlpha())==255 ?
                 Transparency.OPAQUE : Transparency.TRANSLUCENT;
    return insides;
  }


}
