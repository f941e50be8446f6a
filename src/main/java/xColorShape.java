/*
 * Opens a window that shows ways of filling areas. The paint routine fills a curved shape with a
 * tiled JPEG texture and a copy of it with a cyclic two-colour gradient. It fills two triangles
 * with a colour per corner, an open polygon in black, and a nine-corner polygon whose corner
 * colours are blended by cutting it into triangles. The image is decoded once in the constructor
 * and reused on every repaint. In shapePaint, next3Points picks three consecutive corners and
 * triPaint fills them; the middle corner is then dropped until fewer than three remain.
 */
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import xjava.matrix.xVector;

//.................................................................
// Gradientenfuellung innerhalb einer beliebigen Shape
//.................................................................

//***Main***********************
public class xColorShape extends ApplicationFrame{
   /**
    * ima holds the decoded texture image; tr is its anchor rectangle, built in the constructor.
    */
   private BufferedImage ima;
   private Rectangle2D tr;
 
   public static void main(String[] args) throws Exception{
      xColorShape frame = new xColorShape();
      frame.setTitle("Shape and Color");
      frame.setSize(250,620);
      frame.center();
      frame.setVisible(true);
   }//main
   
   public xColorShape() throws IOException, ImageFormatException{
      // The image is looked up next to this class on the classpath; getResourceAsStream gives null
      // when no such resource exists.
      InputStream is = getClass().getResourceAsStream("hibiscus.jpg");
      JPEGImageDecoder jpg_decoder = JPEGCodec.createJPEGDecoder(is);
      ima = jpg_decoder.decodeAsBufferedImage();
      is.close();

      // Anchor equals the image bounds at the origin, so TexturePaint repeats the image unscaled
      // across the filled shape, aligned to the window's 0,0.
      tr = new Rectangle2D.Double(0,0,ima.getWidth(),ima.getHeight());

   }//xColorShape
   
   public void paint(Graphics g){
      Graphics2D g2d = (Graphics2D)g;
   
      //create some shapes to fill
      GeneralPath p = creaShap(50,50);
      // The three copies of the same outline sit 100 pixels apart vertically: y = 50, 150 and 250.
      GeneralPath q = creaShap(50,150);
      GeneralPath r = creaShap(50,250);

      //Triangle 
      GeneralPath s = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      s.moveTo( 160 , 220 );
      s.lineTo( 100 , 250 );
      s.lineTo( 160 , 280 );
      s.closePath();     //close line automatically
      
      
      //set the paint of the Graphics object as a image
      TexturePaint tpaint = new TexturePaint(ima,tr);
      g2d.setPaint(tpaint);
      
      //fill the shape
      g2d.fill(p);
      
      //draw the border
      g2d.setPaint(Color.black);
      g2d.draw(p);
      
      //create describing of a cyclic paint
      GradientPaint gpaint = 
            new GradientPaint( 75 , 75 , Color.pink , 95 , 95 , Color.yellow , true );
      
      //set the paint of the Graphics object
      g2d.setPaint(gpaint);
      
      //fill the shape
      g2d.fill(q);
      
      //draw the border
      g2d.setPaint(Color.black);
      g2d.draw(q);
      
      //set the paint of the Graphics object,
      //create xTriGradientPaint object on the fly 
      xTriGradientPaint tgpaint = new xTriGradientPaint(160,220, Color.red, 100,250, Color.green, 160,280, Color.blue);
      // The gradient's corner points equal the triangle's vertices, so each vertex shows its own
      // pure colour, blending towards the other two.
      g2d.setPaint(tgpaint);
      
      //fill the shape 
      g2d.fill(s);
      
      //draw the border
      g2d.setPaint(Color.black);
      g2d.draw(s);
      
      // A second corner-coloured triangle 100 pixels lower; triPaint fills it but draws no border.
      triPaint (g2d,160,320, Color.pink, 100,350, Color.yellow, 160,380, Color.cyan);

      //open polygon, filled black
      GeneralPath t = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      // t is never closed; fill closes it implicitly, while draw strokes only the listed segments,
      // so the edge from (70,480) back to (50,400) is not outlined.
      t.moveTo( 50 , 400 );
      t.lineTo( 70 , 394 );
      t.lineTo(100 , 380 );
      t.lineTo(140 , 430 );
      t.lineTo(160 , 430 );
      t.lineTo(190 , 390 );
      t.lineTo(200 , 406 );
      t.lineTo(130 , 480 );
      t.lineTo( 70 , 480 );
      
      g2d.setPaint(Color.black);
      g2d.fill(t);
      g2d.draw(t);

      //polygon with a color per corner
      int x = 50;
      int y = 520;
      xVector[] ePoint = new xVector[9];
               // Nine corners taken in order around the outline; with x = 50 and y = 520,
               // ePoint[2] lies at (100,500) because it adds x to itself.
               ePoint[0] = new xVector(new double[] {x+     0 , y+      0 });
               ePoint[1] = new xVector(new double[] {x+    20 , y-      6 });
               ePoint[2] = new xVector(new double[] {x+     x , y-     20 });
               ePoint[3] = new xVector(new double[] {x+    90 , y+     30 });
               ePoint[4] = new xVector(new double[] {x+   110 , y+     30 });
               ePoint[5] = new xVector(new double[] {x+   140 , y-     10 });
               ePoint[6] = new xVector(new double[] {x+   150 , y+      6 });
               ePoint[7] = new xVector(new double[] {x+    80 , y+     80 });
               ePoint[8] = new xVector(new double[] {x+    20 , y+     80 });

      int[] eColor = new int[9];
            // Identity index list: corner k of the polygon uses ePoint[k] and eColor2[k].
            for(int i=0; i<eColor.length; i++){eColor[i] = i;}
      Color[] eColor2 = new Color[9];
             eColor2[0] = Color.white;
             eColor2[1] = Color.orange;
             eColor2[2] = Color.red;
             eColor2[3] = Color.yellow;
             eColor2[4] = Color.green;
             eColor2[5] = Color.cyan;
             eColor2[6] = Color.blue;
             eColor2[7] = Color.magenta;
             eColor2[8] = Color.black;

      shapePaint(g2d, ePoint, eColor, eColor2);
   }
   
   /**
    * Cuts the polygon into triangles and fills each with blended corner colours; corner holds
    * indices into point, and color gives the colour for each corner position. Both are copied
    * first, so the caller's arrays keep their length. Each pass removes one corner, so n corners
    * give n-2 triangles, for example 7 for the nine-corner polygon painted above.
    */
   public void shapePaint(Graphics2D g2d, xVector[] point, int[] corner, Color[] color){
      if(corner.length!=color.length){
         throw new IllegalArgumentException("the number of edges does not match the number of colors");
      }else{
         int[] corner_clone = new int[corner.length];
         System. arraycopy( corner, 0, corner_clone, 0, corner.length );
         Color[] color_clone = new Color[color.length];
         System. arraycopy( color, 0, color_clone, 0, color.length );

         // Stops once fewer than three corners remain; a list shorter than three paints nothing.
         while(corner_clone.length>=3){
            //Dreieck
            int[] cc = next3Points(point, corner_clone);
            triPaint(g2d, 
            point[corner_clone[cc[0]]].get(0),point[corner_clone[cc[0]]].get(1), color_clone[cc[0]],
            point[corner_clone[cc[1]]].get(0),point[corner_clone[cc[1]]].get(1), color_clone[cc[1]],
            point[corner_clone[cc[2]]].get(0),point[corner_clone[cc[2]]].get(1), color_clone[cc[2]]
            );

            // Removing the middle corner of the triangle just painted leaves the rest of the
            // outline. The colour list is cut at the same position so both lists stay aligned.
            corner_clone = removeEdg(corner_clone, cc[1]);
            color_clone  =  removeCol(color_clone, cc[1]);
         }
      }
   }//shapePaint
   
   /**
    * Scans windows of three consecutive corners, wrapping at the end, starting at position 0. It
    * stops at the first window where vecProd2D of p2-p0 with p1-p0 is at most zero. The return
    * value holds positions in corner, not point indices.
    */
   private int[] next3Points(xVector[] point, int[] corner){
      int i=0;
      boolean noInnerPoint = false;
      int[] next3 = new int[3];
      while(noInnerPoint==false&&i<corner.length){
         xVector p0 = point[corner[i]];
         xVector p1 = point[corner[(i+1)%corner.length]]; 
         xVector p2 = point[corner[(i+2)%corner.length]]; 
         xVector p1p0 = ((xVector)p1.clone()).sub(p0);
                 noInnerPoint = ((xVector)p2.clone()).sub(p0).vecProd2D(p1p0)<=0;
         i++;
      }
      // The loop steps one past the matching window, so i-- restores it; if no window matched, i
      // was corner.length and becomes the last start position, so three positions are returned in
      // every case.
      i--;
      next3[0] = i;
      next3[1] = (i+1)%corner.length;
      next3[2] = (i+2)%corner.length;
      return next3;
   }//next3Points

   /**
    * Returns a copy one shorter with the entry at position edge removed and later entries shifted
    * down, e.g. {0,1,2,3} with edge 1 gives {0,2,3}.
    */
   private int[] removeEdg(int[] corner, int edge){
      int[] corner_neu = new int[corner.length-1] ;
      for(int i=0;   i<edge       ; i++){corner_neu[i]   = corner[i];}
      for(int i=edge+1; i<corner.length; i++){corner_neu[i-1] = corner[i];}
      return corner_neu;
   }//removeEdg

   /**
    * Same removal as removeEdg for the colour list; callers must pass the same position to both to
    * keep corners and colours paired.
    */
   private Color[] removeCol(Color[] color, int edge){
      Color[] color_neu = new Color[color.length-1] ;
      for(int i=0;   i<edge        ; i++){color_neu[i]   = color[i];}
      for(int i=edge+1; i<color.length; i++){color_neu[i-1] = color[i];}
      return color_neu;
   }//removeCol

   /**
    * The outline uses coordinates truncated to int, while the gradient gets the exact doubles. The
    * paint is left black afterwards, so following draw calls stroke in black.
    */
   public void triPaint(Graphics2D g2d, double x1, double y1, Color color1, double x2, double y2, Color color2, double x3, double y3, Color color3){
      //Triangle
      GeneralPath s = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      s.moveTo( (int)x1, (int)y1 );
      s.lineTo( (int)x2, (int)y2 );
      s.lineTo( (int)x3, (int)y3 );
      s.closePath();     //close line automatically
      
      //set the paint of the Graphics object,
      //create xTriGradientPaint object on the fly 
      xTriGradientPaint tgpaint = new xTriGradientPaint(x1,y1, color1, x2,y2, color2, x3,y3, color3);
      g2d.setPaint(tgpaint);
      
      //fill the shape 
      g2d.fill(s);
      
      g2d.setPaint(Color.black);
   }//triPaint

   /**
    * Builds a closed even-odd outline starting at (x,y): a short line, a cubic curve to
    * (x+110,y+30), two lines, then a quadratic curve to (x+20,y+10). closePath adds the last
    * straight edge back to the start.
    */
   public GeneralPath creaShap( int x , int y ){
     GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
     
     path.moveTo( x         , y         );
     path.lineTo( x+20   , y- 6   );
     path.curveTo( x+50   , y-40  , x+90   , y+30  , x+110   , y+30  );
     path.lineTo( x+140  , y- 10);
     path.lineTo( x+150  , y+ 6  );
     path.quadTo( x+50   , y+100 , x+20   , y+10 );
     path.closePath();  
     return path;
  }//creaShap

}//end class xColorShape
