/*
 * Lets a user place four corner crosses and then draw, move, stamp and delete rectangles on a
 * displayed image, and attach X, Y, Z numbers to each rectangle. editRectangles loads the image
 * and calls readRectangleFile, which fills the shared coordinate arrays and counts. The mouse
 * adapters then edit those arrays in place, and storeRectangles compacts them, rewrites the
 * marker-prefixed keys and saves the file on every release and on some presses. paint draws the
 * current state using getWindowX/Y, while the adapters map mouse positions back to image pixels
 * with getGridX/Y. Rectangles can only be created or moved once all four corners exist.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Properties;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.ModalDialog;
import xjava.jcomponents.xyJTextField;

/**
   RECTANGLE SELECTING TOOL:
   In this program you can mark four corner crosses and rectangular areas
   on an image and give each rectangle X, Y, Z color values. The data is
   saved in a parameter file whose keys carry a marker prefix, so several
   sets can be stored in the same file. The image filename is kept in
   property 'ImageFileName'.
*/
public class xColorChecker extends xDisplay
{

   /**
    * Slot count of the rectangle and colour arrays; readRectangleFile expects RectangleCount to be
    * no larger than this.
    */
   private static final int MAXRECT=8192;
   /**
    * Minimum extent in image pixels: storeRectangles drops rectangles narrower than this, and a
    * release drops a just-started rectangle smaller than this in width or height.
    */
   private static final int MINSIZE=10;
   /**
    * Half length in image pixels of each cross arm, and the per-axis distance within which a right
    * click deletes a corner.
    */
   private static final int CROSSSIZ=20;
   /**
    * Empty by default; it must be set before readRectangleFile or storeRectangles, because both
    * build every key from it.
    */
   private String marker="";
   /**
    * readRectangleFile overwrites this with the file's ImageFileName, which is null when that key
    * is absent.
    */
   private String imagFilnam=null;
   /**
    * storeRectangles writes nothing while this is null; only the two-argument editRectangles sets
    * it.
    */
   private String rectFilnam=null;
   private String imageRGB="";
   /**
    * mx and my are the image width and height and also the row stride in paint; anzCrn counts the
    * valid corners, from 0 to 4.
    */
   private int mx, my, anzCrn=0;
   private int[] xxc=new int[4], yyc=new int[4];
   /**
    * Number of valid leading entries in the seven arrays below; the entries after it are stale.
    */
   private int anzRec=0;
   /**
    * Top-left x; yya is top-left y, and xxe/yye are the bottom-right x/y. getMask treats both
    * edges as inclusive.
    */
   private int[] xxa=new int[MAXRECT];
   private int[] yya=new int[MAXRECT];
   private int[] xxe=new int[MAXRECT];
   private int[] yye=new int[MAXRECT];
   /**
    * X, Y, Z values per rectangle, kept parallel to the coordinate arrays by every shift and
    * compaction.
    */
   double[] colX=new double[MAXRECT];
   double[] colY=new double[MAXRECT];
   double[] colZ=new double[MAXRECT];
   /**
    * Index of the first rectangle containing the release point, or -1 when none does.
    */
   int currItem;
   /**
    * Packed RGB pixels in row-major order with row width mx; paint samples the colour under each
    * mark from it.
    */
   private int[] imageInts=null;
   /**
    * Last properties read or stored; mousePressed replaces it with storeRectangles' return value.
    */
   Properties rects;

	/**
	 * Test entry that opens a sample image for editing its rectangles.
	 */
   public static void main(String[] argum)
   {
      String yDir="D:/Data/Sample/Bilder/";
      String title="";
      String filna="";
      // The selector is the constant 0x01, so only the first case runs.
      switch (0x01)
      {
	 case 0x01:
	    filna="ColorChecker/Dsc_0001.jpg";
	    title="Color Checker"; break;
	 case 0x02:
	    filna="RGB_Sample/Dsc_0002.jpg";
	    title="Color Checker"; break;
      }
      // Example: "ColorChecker/Dsc_0001.jpg" becomes "Dsc_0001.jpg" and then "Dsc_0001.txt", a
      // path relative to the working directory.
      String rectFile=filna.replace('\\','/');
      if (rectFile.indexOf('/')>=0) rectFile=rectFile.substring(rectFile.lastIndexOf('/')+1);
      if (rectFile.indexOf('.')>=0) rectFile=rectFile.substring(0,rectFile.lastIndexOf('.'))+".txt";
      else rectFile=rectFile+".txt";
      xColorChecker nur=new xColorChecker();
      nur.editRectangles(yDir+filna,rectFile);
      nur.getMask();
   }

	/**
	 * This part of the body is executed at object creation. It sets
	 * the mouse adapters.
	 */
   public xColorChecker()
   {
      // mosad and mosmoad are field initializers, which Java runs before this body, so both are
      // set here even though they are declared further down.
      addMouseListener(mosad);
      addMouseMotionListener(mosmoad);
   }

   public String getImageFilnam()
   {
      return imagFilnam;
   }

   public String getRectFilnam()
   {
      return rectFilnam;
   }

   public String getRGB()
   {
      return imageRGB;
   }

   public int[] getImageDims()
   {
      // Fresh array {width, height}; both stay 0 until an image or a file holding dimensions has
      // been read.
      return new int[]{mx,my};
   }

   public int[][] getRectangles()
   {
      // Returns the internal arrays themselves, so later edits show through; each has MAXRECT
      // slots, of which only the first anzRec are valid.
      return new int[][]{xxa,yya,xxe,yye};
   }

   /**
    * This method creates a boolean mask that is true for all pixels
    * inside the rectangles.
    */
   public boolean[][] getMask()
   {
      // The mask is indexed [y][x], and both rectangle borders are inclusive. Parts of a rectangle
      // outside the image are skipped.
      boolean[][] mask=new boolean[my][mx];
      for (int i=0; i<anzRec; i++)
      {
         // Clamping example: a rectangle spanning x 5..8 in an image 7 pixels wide fills only x 5
         // and 6.
         for (int yi=Math.max(yya[i],0); yi<=Math.min(yye[i],my-1); yi++)
         {
	    for (int xi=Math.max(xxa[i],0); xi<=Math.min(xxe[i],mx-1); xi++)
	    {
	       mask[yi][xi]=true;
	    }
         }
      }
      return mask;
   }

   public void setMarker(String marker)
   {
      // Keys already stored under the previous prefix remain in rects.
      this.marker=marker;
   }

   public void setRGB(String rgb)
   {
      imageRGB=rgb;
   }

   /**
    * The user can use a pre-generated array to overlay the image window
    * @param rectfil = filename of rectangles file and calling class can store the data itself
    * @param title = title of edit window
    * @param ix = width of image
    * @param iy = height of image
    * @param intImg = array of pixel values
    * @param marker = marker string inside rectangles file
    * @param f = factor to rescale the coordinates read from the rectangles file
    */
   public void editRectangles(String rectfil, String title,
   int ix, int iy, int[] intImg, String marker, double f)
   {
      // Set before readRectangleFile, which builds its keys from the marker.
      this.marker=marker;
      // rectFilnam is not set here, so storeRectangles saves nothing unless an earlier call set
      // it.
      rects=readRectangleFile(rectfil,f);
      // The given size replaces any DimensionX/Y just read from the file.
      mx=ix; my=iy;
      imageInts=intImg;
      setTitle(title);
      trueColor=true;
      exitOnWindow=true;
      keepRel=true;
      xdisp(ix,iy,intImg);
      setSize(600,600);
   }

   /**
    * The user can provide a filename to display and modify the rectangles
    * @param imfilnam = image filename
    * @param rectfil = filename of rectangles file
    */
   public void editRectangles(String imfilnam, String rectfil)
   {
      // Reset here because readRectangleFile leaves the counts untouched when the file is missing,
      // so a new file starts empty.
      anzCrn=0; anzRec=0;
      rectFilnam=rectfil;
      rects=readRectangleFile(rectfil,1.);
      // imagFilnam now holds the name from the rectangles file, or its earlier value if no file
      // was read. Only base names are compared, so "D:/a/x.jpg" and "x.jpg" match without a
      // warning.
      if (imagFilnam!=null)
      {
         String a=imfilnam.replace('\\','/');
         if (a.indexOf('/')>=0) a=a.substring(a.lastIndexOf('/')+1);
         String b=imagFilnam.replace('\\','/');
         if (b.indexOf('/')>=0) b=b.substring(b.lastIndexOf('/')+1);
         if (!a.equals(b))
         {
            System.out.println("Warning: image file in rectangles file is '"+
		    b+"' and does not match image to edit '"+a+"'");
         }
      }
      imagFilnam=imfilnam;
      xImageGrabber yReader=new xImageGrabber(imagFilnam);
      mx=yReader.getWidth();
      my=yReader.getHeight();
      imageInts=yReader.getInpPixelsCompact();
      // With no pixels an error dialog is shown and the window is not displayed; the rectangles
      // just read stay in the fields.
      if (imageInts==null)
      {
         ModalDialog errorMessage=new ModalDialog(frame,"Error:","File "+imfilnam+" not found!","Ok");
         errorMessage.setLocation(frame.getX()+frame.getWidth()/2,
            frame.getY()+frame.getHeight()/2);
         // The dialog widens with the name, e.g. a 20-character name gives 100+7*20=240 pixels.
         errorMessage.setSize(100+7*imfilnam.length(),80);
         errorMessage.setVisible(true);
         return;
      }
      setTitle("edit rectangles of "+imfilnam);
      trueColor=true;
      exitOnWindow=true;
      keepRel=true;
      xdisp(mx,my,imageInts);
      setSize(600,600);
   }

   /**
    * Returns null when the name is null or the file is missing, leaving every field as it was.
    * Otherwise it overwrites the image name, RGB string, dimensions, counts and the leading array
    * entries from keys prefixed with marker.
    */
   public Properties readRectangleFile(String rectFile, double f)
   {
      if (rectFile==null) return null;
      Properties rects=readParameterFile(rectFile);
      if (rects!=null)
      {
	 imagFilnam=rects.getProperty(marker+"ImageFileName");
	 imageRGB=rects.getProperty(marker+"ImageRGB");
	 mx=0;
	 // An absent dimension or count key gives 0.
	 if (rects.getProperty(marker+"DimensionX")!=null)
	   mx=Integer.parseInt(rects.getProperty(marker+"DimensionX"));
	 my=0;
	 if (rects.getProperty(marker+"DimensionY")!=null)
	   my=Integer.parseInt(rects.getProperty(marker+"DimensionY"));
	 anzCrn=0;
	 if (rects.getProperty(marker+"CornerCount")!=null)
	    anzCrn=Integer.parseInt(rects.getProperty(marker+"CornerCount"));
	 anzRec=0;
	 if (rects.getProperty(marker+"RectangleCount")!=null)
	   anzRec=Integer.parseInt(rects.getProperty(marker+"RectangleCount"));
	 // At most four corners fit the arrays. A counted corner with no key makes Integer.parseInt
	 // throw NumberFormatException.
	 for (int i=0; i<anzCrn; i++)
	 {
	    // Coordinates are scaled and then rounded with Math.rint, which rounds halves to even:
	    // f=0.5 on a stored 101 gives 50.5, which becomes 50.
	    xxc[i]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	       (marker+"CornerX"+i)));
	    yyc[i]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	       (marker+"CornerY"+i)));
	 }
	 // Rectangle indexes are padded to four digits (7 gives "TopLeftX0007"), while corner indexes
	 // are not ("CornerX3").
	 DecimalFormat fmt=new DecimalFormat("0000");
	 for (int itrap=0; itrap<anzRec; itrap++)
	 {
	    xxa[itrap]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	      (marker+"TopLeftX"+fmt.format(itrap))));
	    yya[itrap]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	      (marker+"TopLeftY"+fmt.format(itrap))));
	    xxe[itrap]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	      (marker+"BottomRightX"+fmt.format(itrap))));
	    yye[itrap]=(int)Math.rint(f*Integer.parseInt(rects.getProperty
	      (marker+"BottomRightY"+fmt.format(itrap))));
	    // Colour values are taken as stored and are not scaled by f.
	    colX[itrap]=Double.parseDouble(rects.getProperty
	      (marker+"ColorX"+fmt.format(itrap)));
	    colY[itrap]=Double.parseDouble(rects.getProperty
	      (marker+"ColorY"+fmt.format(itrap)));
	    colZ[itrap]=Double.parseDouble(rects.getProperty
	      (marker+"ColorZ"+fmt.format(itrap)));
         }
      }
      return rects;
   }

   /**
    * Returns null without writing when rectFilnam is null. Otherwise it edits the given Properties
    * in place (or a new one), compacts the arrays to match, and saves the file.
    */
   public Properties storeRectangles(Properties rects)
   {
      if (rectFilnam==null) return null;
      if (rects==null) rects=new Properties();
      // A null name or RGB string is stored as the text "null".
      rects.setProperty(marker+"ImageFileName",imagFilnam+"");
      rects.setProperty(marker+"ImageRGB",imageRGB+"");
      rects.setProperty(marker+"DimensionX",mx+"");
      rects.setProperty(marker+"DimensionY",my+"");
      rects.setProperty(marker+"CornerCount",anzCrn+"");
      for (int j=0; j<anzCrn; j++)
      {
	 rects.setProperty(marker+"CornerX"+j,xxc[j]+"");
	 rects.setProperty(marker+"CornerY"+j,yyc[j]+"");
      }
      // The loop clears the key at index anzCrn and then ends, which removes the pair left over
      // after a corner deletion lowers the count by one.
      for (int j=anzCrn; rects.getProperty(marker+"CornerX"+j)!=null; )
	rects.remove(marker+"CornerX"+j);
      for (int j=anzCrn; rects.getProperty(marker+"CornerY"+j)!=null; )
	rects.remove(marker+"CornerY"+j);
      DecimalFormat fmt=new DecimalFormat("0000");
      int itrap=0;
      // Rectangles narrower than MINSIZE are removed from the properties, and the arrays are
      // compacted, so anzRec counts only the kept rectangles.
      for (int i=0; i<anzRec; i++)
      {
         // Only the width is tested: with xxa=100 and xxe=105 the difference is 5, so that
         // rectangle is dropped whatever its height.
         if (xxe[i]-xxa[i]>=MINSIZE)
         {
            xxa[itrap]=xxa[i]; yya[itrap]=yya[i]; xxe[itrap]=xxe[i]; yye[itrap]=yye[i];
            colX[itrap]=colX[i]; colY[itrap]=colY[i]; colZ[itrap]=colZ[i];
	    rects.setProperty(marker+"TopLeftX"+fmt.format(itrap),xxa[itrap]+"");
	    rects.setProperty(marker+"TopLeftY"+fmt.format(itrap),yya[itrap]+"");
	    rects.setProperty(marker+"BottomRightX"+fmt.format(itrap),xxe[itrap]+"");
	    rects.setProperty(marker+"BottomRightY"+fmt.format(itrap),yye[itrap]+"");
	    rects.setProperty(marker+"ColorX"+fmt.format(itrap),colX[itrap]+"");
	    rects.setProperty(marker+"ColorY"+fmt.format(itrap),colY[itrap]+"");
	    rects.setProperty(marker+"ColorZ"+fmt.format(itrap),colZ[itrap]+"");
            itrap++;
         }
         else
         {
            rects.remove(marker+"TopLeftX"+fmt.format(itrap));
            rects.remove(marker+"TopLeftY"+fmt.format(itrap));
            rects.remove(marker+"BottomRightX"+fmt.format(itrap));
            rects.remove(marker+"BottomRightY"+fmt.format(itrap));
            rects.remove(marker+"ColorX"+fmt.format(itrap));
            rects.remove(marker+"ColorY"+fmt.format(itrap));
            rects.remove(marker+"ColorZ"+fmt.format(itrap));
         }
      }
      // Later rectangles shift down: with rectangles 0..2 where 1 is too narrow, the old 2 becomes
      // 1, so array indexes held elsewhere can change.
      anzRec=itrap;
      rects.setProperty(marker+"RectangleCount",anzRec+"");
      // Same single-index clearing as for corners, at the first index past the new count.
      for (int j=anzRec; rects.getProperty(marker+"TopLeftX"+fmt.format(j))!=null; )
	rects.remove(marker+"TopLeftX"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"TopLeftY"+fmt.format(j))!=null; )
	rects.remove(marker+"TopLeftY"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"BottomRightX"+fmt.format(j))!=null; )
	rects.remove(marker+"BottomRightX"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"BottomRightY"+fmt.format(j))!=null; )
	rects.remove(marker+"BottomRightY"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"ColorX"+fmt.format(j))!=null; )
	rects.remove(marker+"ColorX"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"ColorY"+fmt.format(j))!=null; )
	rects.remove(marker+"ColorY"+fmt.format(j));
      for (int j=anzRec; rects.getProperty(marker+"ColorZ"+fmt.format(j))!=null; )
	rects.remove(marker+"ColorZ"+fmt.format(j));
      writeParameters(rects,rectFilnam);
      return rects;
   }

   /**
    * Returns null only when the file is missing; any other read error returns whatever had been
    * loaded so far, possibly nothing.
    */
   public static Properties readParameterFile(String filna)
   {
      Properties propy=new Properties();
      InputStream in;
      try {
         in=new BufferedInputStream(new FileInputStream(filna));
         propy.load(in);
      }
      catch (FileNotFoundException e)
      {
	 System.err.println("An old rectangle file '"+filna+"' is not present, create new one");
	 return null;
      }
      catch (IOException e)
      {
	 System.err.println("An error ocurred while reading from "+filna);
	 return propy;
      }
      try { in.close(); }
      catch (IOException e)
      {
	 System.out.println("[WARNING] Could not close the argument file"+
	    filna+" after reading");
      }
      return propy;
   }

   /**
    * Any open or write failure is only printed, and the caller gets no signal.
    */
   public static void writeParameters(Properties props, String filna)
   {
      OutputStream fileFlow;
      try
      {
	 fileFlow=new BufferedOutputStream(new FileOutputStream(filna));
	 props.store(fileFlow,"xColorChecker rectangles");
      }
      catch (IOException e)
      {
	 System.err.println("An error ocurred while writing to "+filna);
	 return;
      }
      try { fileFlow.close(); }
      catch (IOException e1)
      {
	 System.out.println("[WARNING] Could not close the argument file"+filna+
	    " after writing");
      }
   }

   public void paint(Graphics g)
   {
      // Marks are drawn after paintMethod, so they appear over whatever it paints.
      paintMethod(g);
      for (int i=0; i<anzCrn; i++)
      {
	 // Row-major pixel index, clamped to 0..length-1 so a mark outside the image still reads a
	 // valid pixel.
	 int xi=xxc[i]+yyc[i]*mx;
	 int icol=imageInts[xi>0?(xi<imageInts.length-1?xi:imageInts.length-1):0];
	 int redg=(new Color(icol)).getRed();
	 int greg=(new Color(icol)).getGreen();
	 int blag=(new Color(icol)).getBlue();
	 // Each channel is pushed to the opposite extreme, e.g. a pixel (200,50,130) gives a drawing
	 // colour of (0,255,0).
	 redg=redg>127?0:255;
	 greg=greg>127?0:255;
	 blag=blag>127?0:255;
	 g.setColor(new Color(redg,greg,blag));
	 // Each arm reaches CROSSSIZ image pixels from the corner, scaled into window coordinates.
	 g.drawLine(getWindowX(xxc[i]-CROSSSIZ),getWindowY(yyc[i]),getWindowX(xxc[i]+CROSSSIZ),getWindowY(yyc[i]));
	 g.drawLine(getWindowX(xxc[i]),getWindowY(yyc[i]-CROSSSIZ),getWindowX(xxc[i]),getWindowY(yyc[i]+CROSSSIZ));
      }
      for (int i=0; i<anzRec; i++)
      {
         // A rectangle is drawn in the contrast colour of the pixel at its top-left corner.
         int xi=xxa[i]+yya[i]*mx;
         int icol=imageInts[xi>0?(xi<imageInts.length-1?xi:imageInts.length-1):0];
         int redg=(new Color(icol)).getRed();
         int greg=(new Color(icol)).getGreen();
         int blag=(new Color(icol)).getBlue();
         redg=redg>127?0:255;
         greg=greg>127?0:255;
         blag=blag>127?0:255;
         g.setColor(new Color(redg,greg,blag));
         g.drawRect(getWindowX(xxa[i]),getWindowY(yya[i]),getWindowX(xxe[i])-getWindowX(xxa[i]),getWindowY(yye[i])-getWindowY(yya[i]));
      }
   }

   public int getWindowX(int ix)
   {
      // Image-to-window mapping with integer arithmetic: with display width 609, image width 1200
      // and ix=600, the result is 4+600*600/1200=304.
      return 4+(getDisplayWidth()-9)*ix/getImageWidth();
   }

   public int getWindowY(int iy)
   {
      // With display height 628, image height 900 and iy=450, the result is 23+600*450/900=323.
      return 23+(getDisplayHeight()-28)*iy/getImageHeight();
   }

   public int getGridX(int rx)
   {
      // Inverse of getWindowX: 1200*(304-4)/600 gives back 600. Division truncates, so other round
      // trips can be off by one, and positions left of the offset give negative values.
      return getImageWidth()*(rx-4)/(getDisplayWidth()-9);
   }

   public int getGridY(int ry)
   {
      // Inverse of getWindowY: 900*(323-23)/600 gives 450.
      return getImageHeight()*(ry-23)/(getDisplayHeight()-28);
   }

   private xMouseAdapter mosad=new xMouseAdapter(this);

   /**
    * Nested in the same top-level class, so it can reach the checker's private fields through nur.
    */
   static class xMouseAdapter extends MouseAdapter
   {

      final xColorChecker nur;

      private xMouseAdapter(xColorChecker n)
      {
	 nur=n;
      }

      public void mouseClicked(MouseEvent e)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
	 Cursor cur=new Cursor(Cursor.CROSSHAIR_CURSOR);
	 nur.setCursor(cur);
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
/* Pressing the left button sets the four corners and then starts new
 rectangles. If the right button is pushed, the rectangle under the cursor
 or else a corner near the cursor is deleted.
*/
	 nur.xxx=nur.getGridX(e.getX())+1; nur.yyy=nur.getGridY(e.getY())+1;
	 // The press that adds the fourth corner also reaches the rectangle start further down,
	 // because anzCrn is then 4.
	 if (nur.anzCrn<4&&(e.getModifiers()&InputEvent.BUTTON1_MASK)>0)
	 {
	    nur.xxc[nur.anzCrn]=nur.xxx;
	    nur.yyc[nur.anzCrn]=nur.yyy;
	    nur.anzCrn++;
	    nur.rects=nur.storeRectangles(nur.rects);
	 }
	 else if ((e.getModifiers()&InputEvent.BUTTON3_MASK)>0)
	 {
	    int cand=-1;
	    // Strict bounds, so a click exactly on a border selects nothing; the lowest index wins
	    // when rectangles overlap.
	    for (int i=0; cand<0&&i<nur.anzRec; i++)
	    {
	       if (nur.xxa[i]<nur.xxx&&nur.xxx<nur.xxe[i]&&
		   nur.yya[i]<nur.yyy&&nur.yyy<nur.yye[i]) cand=i;
	    }
	    if (cand>=0)
	    {
	       // Deletes by shifting every later entry down one slot, then saves.
	       nur.anzRec--;
	       for (int i=cand; i<nur.anzRec; i++)
	       {
		  nur.xxa[i]=nur.xxa[i+1]; nur.yya[i]=nur.yya[i+1];
		  nur.xxe[i]=nur.xxe[i+1]; nur.yye[i]=nur.yye[i+1];
		  nur.colX[i]=nur.colX[i+1]; nur.colY[i]=nur.colY[i+1]; nur.colZ[i]=nur.colZ[i+1];
	       }
	       nur.storeRectangles(nur.rects);
	    }
	    else
	    {
	       for (int i=0; cand<0&&i<nur.anzCrn; i++)
	       {
		  // A hit needs a distance below CROSSSIZ on both axes: corner (100,100) is hit by a click
		  // at (115,88) but not at (120,100).
		  if (Math.abs(nur.xxc[i]-nur.xxx)<CROSSSIZ&&Math.abs(nur.yyc[i]-nur.yyy)<CROSSSIZ) cand=i;
	       }
	       if (cand>=0)
	       {
		  nur.anzCrn--;
		  for (int i=cand; i<nur.anzCrn; i++)
		  {
		     nur.xxc[i]=nur.xxc[i+1];
		     nur.yyc[i]=nur.yyc[i+1];
		  }
		  nur.storeRectangles(nur.rects);
	       }
	    }
	 }

         nur.xxx=nur.getGridX(e.getX())+1;
         nur.yyy=nur.getGridY(e.getY())+1;
         // Starts a zero-sized rectangle at the cursor for mouseDragged to grow; a release removes
         // it if it is still below MINSIZE.
         if (nur.anzCrn==4&&(e.getModifiers()&InputEvent.BUTTON1_MASK)>0)
         {
             nur.anzRec++;
             nur.xxa[nur.anzRec-1]=nur.xxe[nur.anzRec-1]=nur.getGridX(e.getX())+1;
             nur.yya[nur.anzRec-1]=nur.yye[nur.anzRec-1]=nur.getGridY(e.getY())+1;
         }
      }

      public void mouseReleased(MouseEvent e)
      {
         // Same +1 grid offset as the press and drag handlers, so positions compare consistently.
         nur.xxx=nur.getGridX(e.getX())+1; nur.yyy=nur.getGridY(e.getY())+1;
         if (nur.anzCrn==4&&(e.getModifiers()&InputEvent.BUTTON1_MASK)>0)
         {
            // A plain click never grows the rectangle started on the press, so it is discarded
            // here.
            if (nur.anzRec>0&&nur.xxe[nur.anzRec-1]-nur.xxa[nur.anzRec-1]<MINSIZE||
		nur.yye[nur.anzRec-1]-nur.yya[nur.anzRec-1]<MINSIZE) nur.anzRec--;
             if (nur.anzRec>0)
             {
                 nur.currItem=-1;
                 // Inclusive bounds, unlike the press, so releasing on the corner of a just-drawn
                 // rectangle selects a rectangle containing that point.
                 for (int i=0; i<nur.anzRec&&nur.currItem<0; i++)
                 {
                     if (nur.xxa[i]<=nur.xxx&&nur.xxx<=nur.xxe[i]&&nur.yya[i]<=nur.yyy&&nur.yyy<=nur.yye[i])
                     {
                         nur.currItem=i;
                     }
                 }
                 if (nur.currItem>=0)
                 {
                     // dragged is true after a move, so a move never opens the value editor.
                     if (!nur.dragged)
                     {
                         try 
			 {
				// A new editor is built each time and prefilled as "index: X, Y, Z", and the main
				// window is disabled while it is shown. Exceptions while building it are ignored.
				nur.textField1 = new xyJTextField();
				nur.textField1.initComponents();
				nur.textField1.setTitle("Set 'X, Y, Z' values of rectangle "+nur.currItem+
				   " and cancel window");
				// The editor is placed at the window position plus the click offset.
				nur.ix=nur.frame.getX()+e.getX();
				nur.iy=nur.frame.getY()+e.getY();
				nur.textField1.setLocation(nur.ix,nur.iy);
				nur.textField1.setSize(400,50);
                                nur.textField1.jTextField1.setText(nur.currItem+": "+nur.colX[nur.currItem]+", "+
                                        nur.colY[nur.currItem]+", "+nur.colZ[nur.currItem]);
				nur.textField1.setVisible(true); nur.frame.setEnabled(false);
				nur.textField1.addWindowListener(new XColorCheckerTextFieldWindowListener(this));
                         } catch (Exception exc){}
                     }
                 }
                 else
                 {
                     // A click outside every rectangle stamps a copy of the last one centred on
                     // the cursor: a 40 by 30 rectangle and a click at (500,400) give x 480..520
                     // and y 385..415.
                     if (nur.anzRec > 0
                             && (nur.xxe[nur.anzRec-1] - nur.xxa[nur.anzRec-1]) >= MINSIZE
                             && (nur.yye[nur.anzRec-1] - nur.yya[nur.anzRec-1]) >= MINSIZE)
                     {
                         nur.anzRec++;
                         int w = nur.xxe[nur.anzRec-2] - nur.xxa[nur.anzRec-2];
                         int h = nur.yye[nur.anzRec-2] - nur.yya[nur.anzRec-2];
                         nur.xxa[nur.anzRec - 1] = nur.xxx-w/2;
                         nur.yya[nur.anzRec - 1] = nur.yyy-h/2;
                         nur.xxe[nur.anzRec - 1] = nur.xxx-w/2+w;
                         nur.yye[nur.anzRec - 1] = nur.yyy-h/2+h;
                     }
                 }
                 // Cleared here so the next click on a rectangle can open the editor again.
                 nur.dragged=false;
             }
         }

         // Every release repaints and saves, whichever button was used.
         nur.repaint();
         nur.storeRectangles(nur.rects);
      }
   }

   /**
    * Set when a drag moves an existing rectangle; it stops that release from opening the editor.
    */
   private boolean dragged;
   /**
    * Screen position at which the value editor is placed.
    */
   int ix,iy;
   xyJTextField textField1=null;

   /**
    * Alias for this, used to position dialogs and to disable the window while the editor is open.
    */
   xColorChecker frame=this;
   /**
    * Last cursor position in image pixels, written by press, drag and release; the drag handler
    * uses it as the previous point for move deltas.
    */
   private int xxx,yyy;

   private xMouseMotionAdapter mosmoad=new xMouseMotionAdapter(this);

   private static class xMouseMotionAdapter extends MouseMotionAdapter
   {
      private final xColorChecker nur;

      private xMouseMotionAdapter(xColorChecker n)
      {
        nur=n;
      }

      public void mouseDragged(MouseEvent e)
      {
         int xx=nur.getGridX(e.getX())+1;
         int yy=nur.getGridY(e.getY())+1;
         // Acts only once all four corners exist, at least one rectangle exists and the left
         // button is held.
         if (nur.anzRec>0&&nur.anzCrn==4&&(e.getModifiers()&InputEvent.BUTTON1_MASK)>0)
         {
	    int cand=-1;
	    // A drag that starts strictly inside a rectangle moves it; the lowest index wins.
	    for (int i=0; cand<0&&i<nur.anzRec; i++)
	    {
	       if (nur.xxa[i]<nur.xxx&&nur.xxx<nur.xxe[i]&&
		   nur.yya[i]<nur.yyy&&nur.yyy<nur.yye[i]) cand=i;
	    }
	    if (cand>=0)
            {
                nur.dragged=true;
	       // The move is per event: from x 300 to 305, all four edges shift by +5.
	       nur.xxa[cand]+=xx-nur.xxx; nur.yya[cand]+=yy-nur.yyy;
	       nur.xxe[cand]+=xx-nur.xxx; nur.yye[cand]+=yy-nur.yyy;
	    }
	    else
            {
                // Otherwise the bottom-right of the newest rectangle follows the cursor; dragging
                // up or left makes the size negative, and the release then drops it.
                nur.xxe[nur.anzRec - 1] = xx;
	       nur.yye[nur.anzRec - 1] = yy;
	    }
            nur.repaint();
         }
         // Updated on every drag event, even when nothing changes, so the next delta starts from
         // here.
         nur.xxx = xx;
         nur.yyy = yy;
      }

      public void mouseMoved(MouseEvent e)
      {
      }

   }

}
