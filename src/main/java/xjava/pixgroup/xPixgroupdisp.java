/*
 * Shows the regions found by the xPixgroup base class in an AWT window. display() turns each
 * region's linear pixel indices into a bounding box and traces the first contour of each region
 * with xContour2D. It then shifts the contour so the box starts at the origin and scales it to fit
 * the screen height. The nested Frame turns those contours into closed paths with a numbered green
 * label per region, and on each paint it rescales everything uniformly to the current window size.
 * As main shows, the base class needs an image and a calculate() run before display().
 */
package xjava.pixgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;

import xjava.contour.xContour2D;

public class xPixgroupdisp extends xPixgroup {

    // Raender
    private static final int RAND = 50;
    /**
     * Added only to y coordinates and to the window height, so every figure sits this many pixels
     * lower than the left margin RAND alone would place it.
     */
    private static final int OBER = 22;

    /**
     * Bounding box, in image pixels, over every pixel of every region; display() resets and fills
     * it before building the contours, which are then shifted by minx and miny.
     */
    private int minx, maxx, miny, maxy;
    /**
     * Screen height in pixels, from which display() derives the drawing scale.
     */
    private int dispHeight;

    //-------------------------------------
    // test/demo program for class xPixgroup

    public static void main( String[] args ) {

        // example 3
        int[][] imatr2 = {
            {-1,  0, -1,  0,  1,  0,  0,  1,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  1,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  0,  8,  9,  8,  7,  0,  0,  0,  0,  4,  5,  4,  3,  0,  0},
            { 0,  0,  7,  8,  9,  8,  0,  0,  0,  0,  3,  3,  5,  4,  0,  0},
            { 0, -1,  8,  7,  9,  8,  0,  0,  0,  0,  4,  4,  5,  4,  0,  0},
            { 0,  0,  9,  8,  8,  7,  0,  0,  0,  1,  5,  4,  4,  3,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0, -1,  2,  3,  2,  3, -1,  0,  0,  0, 16, 17, 16, 15,  0,  0},
            { 0,  0,  2,  1,  1,  2,  0,  0,  0,  0, 15, 15, 17, 16,  0,  0},
            { 0,  0,  2,  1,  1,  2,  0,  0,  0,  0, 16, 16, 17, 16,  0,  0},
            { 0,  1,  3,  2,  2,  3,  0,  0,  0,  0, 17, 16, 16, 15,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
            { 0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0},
        };

        // Upscales the 16x16 sample by 8 in each direction into a 128x128 image: each source cell
        // becomes an 8x8 block, so imatr2[2][2]=8 fills rows and columns 16 to 23.
        int[][] imatr = new int[8*imatr2.length][8*imatr2[0].length];
        for( int y=0, yh=imatr2.length; y<yh; y++ )
            for( int yy=0; yy<8; yy++ )
                for( int x=0, xh=imatr2[0].length; x<xh; x++ )
                     for( int xx=0; xx<8; xx++ )
                          imatr[y*8+yy][x*8+xx] = imatr2[y][x];

        // object
        xPixgroupdisp pgd = new xPixgroupdisp();

        pgd.setImage( imatr );
        System.out.println( "mx: " + pgd.getMx() + ", my: " + pgd.getMy() );

        // Region limits handed to the base class before calculate(); the difference and region
        // count printed afterwards come from that run.
        pgd.setMaxdiff( 0.5 );
        pgd.setMaxregions( 8 );

        long time = System.currentTimeMillis();
        pgd.calculate();
        System.out.println( "runtime [msec]:    " + (System.currentTimeMillis() - time) );
        System.out.println( "actual difference: " + pgd.getActualDiff() );
        System.out.println( "number of regions: " + pgd.getAnzRegions() );
        for( int a=0; a<pgd.getAnzRegions(); a++ )
            System.out.println( "region value[" + a + "]:   " + pgd.getPixbufVal(a) );

        // display graphical representation
        pgd.display();

    }

    /**
     * Window holding precomputed shapes: all geometry is built once in the constructor in unscaled
     * window coordinates and only transformed in paint.
     */
    static class xPixgrouppaint extends Frame {
        private int oriwidth, oriheight;

        /**
         * Offsets from the ellipse's top-left corner to the text origin; paint also adds FONTSIZ
         * to y so the baseline lies inside the ellipse.
         */
        private static final int STROFFX = +3;
        private static final int STROFFY = -1;

        // Schriftgroesse
        private static final int FONTSIZ = 12;
        /**
         * Vertical gap, 2 pixels for a 12 point font, between a region's first contour point and
         * its label ellipse.
         */
        private static final int NUMBERRAND = FONTSIZ/6;

        private GeneralPath[] paths;
        private AttributedString[] ass;
        private Ellipse2D[] ees;
        private double[] xx, yy;
        private double[] value;

        // reference to owner
        private final xPixgroupdisp owner;

        /**
         * cont holds one closed outline per region as [x, y] points already shifted to the origin,
         * faktor scales them, and width and height are the unscaled drawing size including
         * margins. The constructor makes the window visible, so creating the object is enough to
         * show it.
         */
        public xPixgrouppaint( xPixgroupdisp owner, int[][][] cont, double[] pbufval, double faktor, int width, int height ) {
            this.owner = owner;

            Font font = new Font( "Serif", Font.PLAIN, FONTSIZ );

            oriwidth = width;
            oriheight = height;
            paths = new GeneralPath[cont.length];
            ass = new AttributedString[cont.length];
            ees = new Ellipse2D[cont.length];
            xx = new double[cont.length];
            yy = new double[cont.length];
            for( int a=0, b; a<cont.length; a++ ) {
                paths[a] = new GeneralPath();
                // Each point is scaled, rounded to whole pixels, then moved right by RAND and down
                // by RAND+OBER; with faktor 2.5 the point (4, 10) becomes (60, 97).
                int px = (int) Math.round( faktor*cont[a][0][0] ) + RAND;
                int py = (int) Math.round( faktor*cont[a][0][1] ) + RAND + OBER;
                paths[a].moveTo( px, py );
                for( b=1; b<cont[a].length; b++ ) {
                    px = (int) Math.round( faktor*cont[a][b][0] ) + RAND;
                    py = (int) Math.round( faktor*cont[a][b][1] ) + RAND + OBER;
                    paths[a].lineTo( px, py );
                }
                paths[a].closePath();
                // Schriftfeld, Randfeld, String
                String text = "" + a;
                // The label box starts at the outline's first point, shifted right by a quarter
                // font size per digit and down by NUMBERRAND; region 0 gets an ellipse 12 wide,
                // region 10 one 18 wide, FONTSIZ plus half a font size per extra digit.
                xx[a] = Math.round( faktor*cont[a][0][0] ) + RAND + (text.length()*FONTSIZ)/4;
                yy[a] = Math.round( faktor*cont[a][0][1] ) + RAND + OBER + NUMBERRAND;
                double ww = FONTSIZ + (text.length()-1)*(FONTSIZ/2);
                double hh = FONTSIZ;
                ees[a] = new Ellipse2D.Double(xx[a], yy[a], ww, hh);
                ass[a] = new AttributedString( text );
                ass[a].addAttribute( TextAttribute.FONT, font );
                ass[a].addAttribute( TextAttribute.FOREGROUND, Color.red );
            }

            // Tables
            value = pbufval;

            setSize( oriwidth, oriheight+OBER );
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window ends the whole program, not just this frame.
                    dispose();
                    System.exit(0);
                }
            } );
            setVisible( true );
        }

        public void paint( Graphics g ) {
            Graphics2D g2d = (Graphics2D) g;

            // Antialiasing
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Rand muss beruecksichtigt werden
            double fx = (double) getSize().width / (double) (oriwidth);
            // Takes the smaller of the two stretch ratios so shapes keep their aspect ratio: for a
            // 400x300 original in an 800x450 window, fx is 2 and fy 1.5, so scale 1.5 and the
            // window is resized to 600x450.
            double fy = (double) getSize().height / (double) (oriheight);
            double f = (fx < fy) ? fx : fy;
            double fff = f;
            setSize( (int) Math.round(f*oriwidth), (int) Math.round(fff*oriheight) );
            AffineTransform at = AffineTransform.getScaleInstance( f, fff );
            g2d.transform( at );

            // Figuren malen
            for( int a=0; a<paths.length; a++ ) {
                // Per region: black outline, then green filled ellipse with black border, then the
                // red number, in that order so the number stays visible over the fill.
                g2d.setPaint( Color.black ); g2d.draw( paths[a] );
                // String
                g2d.setPaint( Color.green ); g2d.fill(ees[a]); g2d.setPaint( Color.black ); g2d.draw(ees[a]); g2d.drawString( ass[a].getIterator(), (int) (xx[a]+STROFFX), (int) (yy[a]+STROFFY+FONTSIZ) );
            }

        }

    }


    public void display() {

        // determine minima/maxima
        minx = Integer.MAX_VALUE; maxx = Integer.MIN_VALUE;
        miny = Integer.MAX_VALUE; maxy = Integer.MIN_VALUE;
        for( int a=0; a<getAnzRegions(); a++ ) {
            int mx = super.getMx();
            super.getMy();
            int[] pb = super.getPixbuf(a);
            for( int b=0; b<pb.length; b++ ) {
                // Pixel buffers hold row-major linear indices, so column is index % mx and row is
                // index / mx; with mx 128, index 2070 is column 22, row 16.
                minx = (pb[b]%mx < minx) ? pb[b]%mx : minx; maxx = (pb[b]%mx > maxx) ? pb[b]%mx : maxx;
                miny = (pb[b]/mx < miny) ? pb[b]/mx : miny; maxy = (pb[b]/mx > maxy) ? pb[b]/mx : maxy;
            }
        }

        int mx = super.getMx();
        int my = super.getMy();

        // erzeugen der Konturen fuer alle Bereiche
        int[][][] cont = new int[getAnzRegions()][][];
        // cont keeps the raw contour coordinates, while cont0 holds the same points moved so the
        // bounding box corner (minx, miny) becomes (0, 0).
        int[][][] cont0 = new int[getAnzRegions()][][];
        for( int a=0; a<getAnzRegions(); a++ ) {
            xContour2D c2d = new xContour2D( mx, my );
            c2d.addPixbuf( super.getPixbuf(a) );
            c2d.toContour();
            // Only the contour at index 0 of each region is drawn.
            cont[a] = c2d.getCont(0);
            // pseudo 0,0
            cont0[a] = new int[cont[a].length][];
            for( int b=0; b<cont[a].length; b++ ) {
                cont0[a][b] = new int[2];
                cont0[a][b][0] = cont[a][b][0] - minx;
                cont0[a][b][1] = cont[a][b][1] - miny;
            }
        }

        // Faktoren
        double f;
        Toolkit tk = Toolkit.getDefaultToolkit();
        dispHeight = tk.getScreenSize().height;
        // The scale is chosen from height alone: usable screen height, less two margins and OBER,
        // divided by the row span, e.g. (1080-100-22)/100 = 9.58; the width follows from the same
        // factor.
        double fffx = (double) (dispHeight-(RAND*2)-OBER) / (double) (maxy-miny);
        f = fffx;

        // The frame shows itself in its constructor, so the reference is not needed afterwards;
        // the size is the scaled box plus margins on both sides, with OBER added to the height.
        xPixgrouppaint dr = new xPixgrouppaint( this, cont0, super.getPixbufVal(), f, (int) Math.round(f*(maxx-minx))+(2*RAND), (int) Math.round(f*(maxy-miny))+(2*RAND)+OBER );
    }

}
