/*
 * Implements a Java2D Paint that fills shapes with a gradient between three coloured points. The
 * constructor stores the points in user space. Each createContext call maps them to device space
 * and hands them to an xTriGradientContext, which computes the pixel colours.
 */
import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class xTriGradientPaint implements Paint {

	protected Point2D mPnt1;
	protected Point2D mPnt2;
	protected Point2D mPnt3;
	protected Color mCol1;
	protected Color mCol2;
	protected Color mCol3;


	public xTriGradientPaint(double xA, double yA, Color colA, double xB, double yB, Color colB, double xC, double yC, Color colC) {
        mPnt1 = new Point2D.Double(xA, yA);
        mPnt2 = new Point2D.Double(xB, yB);
        mPnt3 = new Point2D.Double(xC, yC);
        // All three pairwise distances must be positive, so any repeated point is rejected before
        // the colours are stored.
        if ((mPnt1.distance(mPnt2) > 0) && (mPnt1.distance(mPnt3) > 0) && (mPnt2.distance(mPnt3) > 0) ) {
    		mCol1 = colA;
    		mCol2 = colB;
    		mCol3 = colC;
        } else {
        	throw new IllegalArgumentException("distance must be greater than 0.");
        }
	}


    public PaintContext 
	createContext(ColorModel cm,Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// The context works in device pixel coordinates, so the vertices are mapped through the
		// rendering transform here. Passing null makes transform return new points, and the stored
		// points are left unchanged.
		Point2D transformedPointA = xform.transform(mPnt1, null);
		Point2D transformedPointB = xform.transform(mPnt2, null);
		Point2D transformedPointC = xform.transform(mPnt3, null);
		return new xTriGradientContext(transformedPointA, mCol1, transformedPointB, mCol2, transformedPointC, mCol3);
	}


	public int getTransparency() {
		int a1 = mCol1.getAlpha();
		int a2 = mCol2.getAlpha();
		int a3 = mCol3.getAlpha();
		// Alphas range from 0 to 255, so their bitwise AND equals 0xff only when all three are
		// 255. That case is reported as OPAQUE.
		return (((a1 & a2 & a3) == 0xff) ?
				OPAQUE :
				TRANSLUCENT);
	}
}
