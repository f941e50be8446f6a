/*
 * Displays an image in an xViewer window and lets the user edit overlays on it with mouse and
 * keys: points in mode 0, rectangles in mode 1, or a binary mask painted with a circular brush in
 * mode 2. Brush mode keeps three boolean masks of size mx*my: original, add and remove. The shown
 * result is original plus add minus remove, with add taking precedence, and after each edit the
 * masks are traced into contour polygons through xContour2D and handed to the viewer. Mouse
 * positions pass through getGridXY into image coordinates, and drawn items pass through
 * getWindowXY back to window coordinates. initialize must run before any painting or repainting
 * setter, because those use the viewer it creates. The listener classes work directly on the
 * editor's fields, including the last mouse position xxx,yyy that the drag handling depends on.
 */
package xjava.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.io.File;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import xjava.contour.xContour2D;
import xjava.file.xImageVolIO;
import xjava.geometry.xVect;
import xjava.imagegrabber.xImageGrabber;
import xjava.region.xRegGrow3D;
import xjava.utilities.xArgs;

/** The class xImaEditor displays an image, a mask and allows to add, subtract contours.
    <br><br> Use instance variables
    <table cellspacing='1' border='1'>
    <tr><td valign='top'><b>DEBUG</b></td>    <td valign='top'> Flag for monitoring                                  </td></tr>
    <tr><td valign='top'><b>BASICSTROKE</b></td><td valign='top'> Pen for the scheme for line drawing                </td></tr>
    <tr><td valign='top'><b>WIDESTROKE</b>    </td><td valign='top'> Alternative pen for scheme for line drawing      </td></tr>
    <tr><td valign='top'><b>DASH</b>        </td><td valign='top'> Array to store dash scheme, e.g. {10,4,2,4}      </td></tr>
    <tr><td valign='top'><b>DASHEDSTROKE</b> </td><td valign='top'> Pen for the scheme for dashed line drawing        </td></tr>
    <tr><td valign='top'><b>COLSADD</b>    </td><td valign='top'> Colors for representing "add" areas             </td></tr>
    <tr><td valign='top'><b>COLSREM</b>    </td><td valign='top'> Colors for representing "remove" areas          </td></tr>
    <tr><td valign='top'><b>BACKCOLSPOSADD</b></td><td valign='top'> Colors for representing positive "add" areas       </td></tr>
    <tr><td valign='top'><b>BACKCOLSNEGADD</b></td><td valign='top'> Colors for representing negative "add" areas       </td></tr>
    <tr><td valign='top'><b>BACKCOLSPOSREM</b></td><td valign='top'> Colors for representing positive "remove" areas    </td></tr>
    <tr><td valign='top'><b>BACKCOLSNEGREM</b></td><td valign='top'> Colors for representing negative "remove" areas    </td></tr>
    </table>
    <br><br> Use instance methods
    <table cellspacing='1' border='1'>
    <tr><td valign='top'><b>xImaEditor</b></td><td valign='top'>Constructor for image editor   </td></tr>
    </table>
**/
public class xImaEditor {

  /** Flag for monitoring **/
  public static final int DEBUG=0;

  /** Pen for the scheme for line drawing **/
  public static final BasicStroke BASICSTROKE=new BasicStroke(1f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);

  /** Alternative pen for scheme for line drawing **/
  public static final BasicStroke WIDESTROKE=new BasicStroke(2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);

  /**
   * Fixed capacity of the point and rectangle buffers pnts and rects; setPnt, setRec and mouse
   * additions write into these arrays without growing them.
   */
  private static final int MAXPNT=8192;
  private static final int MAXRECT=8192;
  /**
   * Tolerance in image pixels: a right-click deletes a point only when both coordinate differences
   * are below it, and a newly drawn rectangle narrower or lower than it is dropped on release.
   */
  private static final int MINSIZE=10;

  /** Colors for representing positive "add" areas **/
  public Color BACKCOLSPOSADD=new Color(0f,1f,0f,0.2f);
  /** Colors for representing negative "add" areas **/
  public Color BACKCOLSNEGADD=new Color(0f,0f,1f,0.2f);
  /** Colors for representing positive "remove" areas **/
  public Color BACKCOLSPOSREM=new Color(1f,0f,0f,0.2f);
  /** Colors for representing negative "remove" areas **/
  public Color BACKCOLSNEGREM=new Color(0f,0f,1f,0.2f);
  /** Colors for representing "add" areas **/
  public Color COLSADD=new Color(0f,1f,0f);
  /** Colors for representing "remove" areas **/
  public Color COLSREM=new Color(1f,0f,0f);

  /** Array to store dash scheme, e.g. {10,4,2,4} **/
  public static final float[] DASH={10f,4f,2f,4f};

  /** Pen for the scheme for dashed line drawing **/
  public static final BasicStroke DASHEDSTROKE=
    new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f,DASH,0f);

  /**
   * When false, Ctrl+S writes no mask file.
   */
  private              boolean            writable=true;

  /**
   * doRem selects the brush target in mode 2: true paints into the remove mask with a red cursor,
   * false into the add mask with a blue one. dragged is set while a point or rectangle is moved as
   * a whole and cleared on release. addScrollBars picks the scaling formula in getGridXY and, when
   * false, makes initialize request a viewer without scroll bar.
   */
  private              boolean            doRem,dragged,addScrollBars=true;

  /**
   * mode is 0 for points, 1 for rectangles and 2 for the mask brush; toggleView (0..4, starting at
   * 4) picks which polygons the key handler shows in mode 2; currSiz is the side of the cursor
   * image; anzPnt and anzRec are the used lengths of pnts and rects; sizx,sizy is the last viewer
   * size seen by the resize listener; currItem and currPoint hold the selected item and grabbed
   * vertex or corner, -1 for none; xxx,yyy is the last mouse position in image coordinates.
   */
  private              int                mode=0,toggleView=4,currSiz=32,anzPnt=0,anzRec=0,mx=0,my=0,sizx,sizy,currItem,currPoint,xxx,yyy;
  /**
   * Brush footprint built by adjustCursor: one (dx,dy) offset per row, each inside the brush
   * radius, stamped by addToMask.
   */
  private              int[][]            cursBuf;
  /**
   * imaData holds the image pixels read in initialize, addressed as x+y*mx and sampled for
   * contrast colours; pntsizs is passed to the viewer unchanged.
   */
  private              int[]              imaData=null,pntsizs=null;
  /**
   * Brush radius in image pixels, changed by the mouse wheel and kept between 1 and (currSiz-1)/2.
   */
  private              double             currRad=8.0;

  /**
   * Each mask is mx*my long and addressed x+y*mx. mskAdd and mskRem are allocated empty in
   * initialize; mskOri stays null until setMask or setCont supplies it, and getResultMsk treats
   * null as all false.
   */
  private              boolean[]          mskOri=null,mskAdd=null,mskRem=null;
                       /**
                        * pnts holds x in row 0 and y in row 1; rects holds the first corner
                        * (x0,y0) in rows 0 and 1 and the second corner (x1,y1) in rows 2 and 3,
                        * with either corner possibly the larger. Only the first anzPnt or anzRec
                        * columns are live.
                        */
                       int[][]            pnts=new int[2][MAXPNT],rects=new int[4][MAXRECT];
                       /**
                        * Cached polygons in [polygon][0=x,1=y][point] format, polysOriAdd for the
                        * shown add side and polysRem for the remove mask; setPaintMode and
                        * resizing redraw from these, so they must be rebuilt after mask changes to
                        * stay current.
                        */
                       int[][][]          polysOriAdd=null,polysRem=null;
  /**
   * imaFilnam is read by initialize; mskOutFilnam is the Ctrl+S target, and null disables saving.
   */
  private              String             imaFilnam=null,mskOutFilnam=null;
  /**
   * When pntcols is null or autoPntCols is set, paintPoints regenerates the point colours from the
   * image; rectcols is filled once by paintRects when null.
   */
  private              Color[]            pntcols=null,rectcols=null;
  private              boolean            autoPntCols=false;
  private              xViewer            viewer=null;

  /**
   * Command-line entry: parses the options, derives the mask path, opens the editor in brush mode
   * and, when a mask path is known, loads that file as the original mask. Returns without opening
   * a window when the image path is not an existing file.
   */
  public static void main(String [] argv)
    {
      Object [] oobj;
      String imaFilnam,mskFilnam,preamble="";
      boolean invert,logOnly,inputPathRelative,isReadonly;

      imaFilnam=mskFilnam=null;invert=logOnly=inputPathRelative=false;
      isReadonly=true;
      // With no arguments the parser still gets a list holding a single -u.
      if (argv.length==0) argv=new String[]{"-u"};
      // Results come back in oobj in the order the options are put, so oobj[0] belongs to -i and
      // oobj[6] to -uu; a non-null entry means the option was given.
      oobj=xArgs.getArgs(argv,"xjava.display.xImaEditor",
         "Display image together with a black and white mask.\n",
         new xArgs().
         put("-i  <inputPath>",'s',"Input path for image.  (Default: '"+imaFilnam+"')").
         put("-m  <maskPath>",'s',"Input path for black and white mask (with option -r, can be relative to the input path).  (Default: '"+mskFilnam+"')").
         put("-p  <preamble>",'s',"Preamble for the mask image name.  (Default: '"+preamble+"')").
         put("-n",'b',"Invert mask.  (Default: "+invert+")").
         put("-r",'b',"Assume path to be relative to the input path.  (Default: "+inputPathRelative+")").
         put("-e",'b',"Allow mask to be writable.  (Default: "+!isReadonly+")").
         put("-uu",'b',"Log paramters only, dont run program.  (Default: "+logOnly+")"));
      // Backslashes become slashes so the split on '/' below also handles Windows-style paths.
      if (oobj[0]!=null) imaFilnam=((String)oobj[0]).replace('\\','/');
      if (oobj[1]!=null) mskFilnam=((String)oobj[1]).replace('\\','/');
      if (oobj[2]!=null) preamble=(String)oobj[2];
      // Boolean options flip their default; -e, for example, turns isReadonly from true to false
      // so the mask becomes writable.
      if (oobj[3]!=null) invert=!invert;
      if (oobj[4]!=null) inputPathRelative=!inputPathRelative;
      if (oobj[5]!=null) isReadonly=!isReadonly;
      if (oobj[6]!=null) logOnly=!logOnly;
      if (!(new File(imaFilnam)).exists()||!(new File(imaFilnam)).isFile()) return;
      String foldr,filnam;
      filnam=imaFilnam;foldr="./";
      // Splits the image path into folder (with trailing slash) and file name: "data/img/a.png"
      // gives "data/img/" and "a.png"; a path without a slash gets the folder "./".
      if (imaFilnam.indexOf('/')>=0)
        {
          filnam=imaFilnam.substring(imaFilnam.lastIndexOf('/')+1);
          foldr=imaFilnam.substring(0,imaFilnam.lastIndexOf('/')+1);
        }
      // With -r the mask path is taken relative to the image folder, and without -m the image
      // folder itself becomes the mask path.
      if (inputPathRelative)
        {
          if (mskFilnam==null) mskFilnam=foldr;
          else mskFilnam=foldr+mskFilnam;
        }
      // A directory as mask path is completed with preamble plus image file name: -i
      // data/img/a.png -r -p m_ yields data/img/m_a.png.
      if (mskFilnam!=null&&(new File(mskFilnam)).exists()&&(new File(mskFilnam)).isDirectory())
        mskFilnam+=preamble+filnam;
      // -uu only prints the resolved settings and exits before any window is created.
      if (logOnly)
        {
          System.out.println("image:    "+imaFilnam);
          System.out.println("mask:     "+mskFilnam);
          System.out.println("preamble: "+preamble);
          System.out.println("invert:   "+invert);
          System.out.println("relative: "+inputPathRelative);
          System.out.println("editable: "+!isReadonly);
          System.exit(0);
        }
      xImaEditor edt;
      // The path constructor runs initialize, which creates the viewer used on the following
      // lines.
      if (imaFilnam!=null) edt=new xImaEditor(imaFilnam);
      else edt=new xImaEditor();
      edt.setMskWritable(!isReadonly);
      edt.getViewer().setTitle("xImaEditor");
      edt.setMskOutFilnam(mskFilnam);
      edt.getViewer().addWindowListener(new XImaEditorWindowListener(edt));
      // Brush mode is set before the mask is loaded; setMask repaints later with the fainter
      // colours assigned below.
      edt.setPaintMode(2);
      // Overwrites the instance colours with alpha 0.05 instead of 0.2, so the polygon borders in
      // this window are fainter.
      edt.BACKCOLSPOSADD=new Color(0f,1f,0f,0.05f);
      edt.BACKCOLSNEGADD=new Color(0f,0f,1f,0.05f);
      edt.BACKCOLSPOSREM=new Color(1f,0f,0f,0.05f);
      edt.BACKCOLSNEGREM=new Color(0f,0f,1f,0.05f);
      if (mskFilnam!=null)
        {
          xImageGrabber grb;
          grb=new xImageGrabber(mskFilnam);
          int ww,hh;
          ww=grb.getWidth();hh=grb.getHeight();
          int [] dat;
          // One int per pixel; single-band values are compared with 127 directly, other images are
          // decoded as RGB colours.
          dat=grb.getInpPixelsCompact();
          int band;
          boolean [] msk;
          msk=new boolean[ww*hh];
          band=grb.getNumBands();
          // Single-band masks: without -n dark pixels (value <= 127) become true, with -n bright
          // pixels (> 127) become true. For multi-band input a pixel is true when any of red,
          // green or blue is above zero.
          if (invert)
            {
              if (band==1)
                for (int i=0;i<msk.length;i++)
                  {
                    if (dat[i]>127) msk[i]=true;
                  }
              else
                for (int i=0;i<msk.length;i++)
                  {
                    if (new Color(dat[i]).getRed()>0||new Color(dat[i]).getGreen()>0||new Color(dat[i]).getBlue()>0) msk[i]=true;
                  }
            }
          else
            {
              if (band==1)
                for (int i=0;i<msk.length;i++)
                  {
                    if (dat[i]<=127) msk[i]=true;
                  }
              else
                for (int i=0;i<msk.length;i++)
                  {
                    if (new Color(dat[i]).getRed()>0||new Color(dat[i]).getGreen()>0||new Color(dat[i]).getBlue()>0) msk[i]=true;
                  }
            }
          // setMask ignores arrays shorter than mx*my, so a mask smaller than the image is not
          // loaded.
          edt.setMask(0,msk);
        }
      return;
    }

  /** Constructor for image editor **/
  public xImaEditor(String imaFilnam)
    {
      // Stores the path and runs initialize immediately, so the window opens during construction.
      this.imaFilnam=imaFilnam;
      initialize();
    }

  /** Constructor for image editor, use {@link #setImaFilnam} to set the path of the image and {@link #initialize} to initialize **/
  public xImaEditor()
    {
    }

  /** Return image width **/
  public int getWidth()
    {
      // Zero until initialize has read the image.
      return(mx);
    }

  /** Return image height **/
  public int getHeight()
    {
      return(my);
    }

  /** Return handle to {@link xViewer}-object, which displays and manipulates the contours **/
  public xViewer getViewer()
    {
      return(viewer);
    }

    /**
  	 * Return the contours of the given mask.<br> 
  	 * <pre>
  	 * int[][][] getCont(int masknum)
  	 * </pre>
  	 * -> Returned format: <b>[#contours][#points][2]</b><br>
  	 * @param masknum index of mask
  	 *                  -> 0=Original mask, 1=Add mask, 2=Subtract mask,<br> 
  	 *                      otherwise result mask (add mask and original mask minus subtract mask)
  	 * 
  	 * @return Array [#contours][#points][2] of contour points<br>
  	 *         -> First index is contour number
  	 *         -> Second index points to individual points in the contour
  	 *         -> Third index 0 is the x-coordinate, 1 the y-coordinate
  	 */
  	public int[][][] getCont(int masknum)
  	{
  		xContour2D cnt;
  		
  		switch(masknum)
  		{
  			// Contours are traced anew on each call, so the result follows the current masks; the
  			// default case works on the combined mask from getResultMsk.
  			case 0:  cnt=new xContour2D(mx,my,mskOri);
  					 break;
  			case 1:  cnt=new xContour2D(mx,my,mskAdd);
  					 break;
  			case 2:  cnt=new xContour2D(mx,my,mskRem);
  					 break;
  			default: cnt=new xContour2D(mx,my,getResultMsk());
  					 break;
  		}
  		
  		// toContour has to run before getCont, which reads the traced result.
  		cnt.toContour();
  		return(cnt.getCont());
  	}

    /**
	 * Return a copy of the polygons for the given mask.<br> 
	 * <pre>
	 * int[][][] getPoly(int masknum)
	 * </pre>
	 * -> Returned format: <b>[#polygons][2][#polypoints]</b><br>
	 * @param masknum index of mask
	 *                  -> 0=Displayed polygons of original and added area, 1=Add mask, 2=Subtract mask
	 * @return Array [#contours][2][#points] of contour polygons<br>
	 *         -> First index is contour number
	 *         -> Second index 0 points to array of x-coordinates
	 *         -> Second index 1 points to array of y-coordinates
	 *         -> Third index points to individual points in the contour.
	 */
	public int[][][] getPoly(int masknum)
	{
		int [][][] polys;
		int [][][] tmp;
		
		polys=null;
		// Case 0 returns the cached polysOriAdd and case 2 the cached polysRem as last computed by
		// a repaint or mask change, while case 1 traces the add mask now. Any other masknum, or a
		// null cache, gives an empty array.
		switch(masknum)
		{
			case 0: polys=polysOriAdd;break;
			case 1: polys=msk2poly(mx,my,mskAdd);break;
			case 2: polys=polysRem;break;
			default: break;
		}
		
		if (polys==null) return(new int[0][][]);
		// Every x and y array is copied, so callers can change the result without altering the
		// polygons the viewer redraws.
		tmp=new int[polys.length][2][];
		for(int i=0;i<tmp.length;i++)
		{
			tmp[i][0]=new int[polys[i][0].length];
			System.arraycopy(polys[i][0],0,tmp[i][0],0,polys[i][0].length);
			tmp[i][1]=new int[polys[i][1].length];
			System.arraycopy(polys[i][1],0,tmp[i][1],0,polys[i][1].length);
		}
		
		return(tmp);
	}

  /** Return {@link #mskOri}, {@link #mskAdd}, {@link #mskRem} or the result mask **/
  public boolean[] getMask(int type)
	{
	  	// Cases 0 to 2 hand out the live arrays, so writes by the caller change the editor's masks
	  	// directly; only the default case builds a new array.
	  	switch(type)
	  	{
	  		case 0:  return(mskOri);
	  		case 1:  return(mskAdd);
	  		case 2:  return(mskRem);
	      default: return(getResultMsk());
      }
	}

  /** Return copy of the point coordinates **/
  public int[][] getPnt()
	{
		int [][] res;
		
		// The copy is sized to the live columns, e.g. [2][0] when there are no points.
		res=new int[2][anzPnt];
		System.arraycopy(pnts[0],0,res[0],0,anzPnt);
		System.arraycopy(pnts[1],0,res[1],0,anzPnt);
		return(res);
	}

  /** Return copy of the rectangle corner coordinates **/
  public int[][] getRec()
	{
		int [][] res;
		
		res=new int[4][anzRec];
		System.arraycopy(rects[0],0,res[0],0,anzRec);
		System.arraycopy(rects[1],0,res[1],0,anzRec);
		System.arraycopy(rects[2],0,res[2],0,anzRec);
		System.arraycopy(rects[3],0,res[3],0,anzRec);
		return(res);
	}

  /** Return {@link #pntcols} **/
  public Color[] getPntCols()
	{
		return(pntcols);
	}

  /** Return {@link #rectcols} **/
  public Color[] getRectCols()
	{
		return(rectcols);
	}

  /** Return number of points **/
  public int getAnzPnt()
	{
		return(anzPnt);
	}

  /** Return number of rectangles **/
  public int getAnzRec()
	{
		return(anzRec);
	}

  /** Set whether the mask may be saved **/
  public void setMskWritable(boolean flg)
  {
	  writable=flg;
  }

  /** Set display mode **/
  public void setPaintMode(int mde)
  {
      // The viewer must exist, so call after initialize. A mode other than 0 to 2 leaves the
      // previous overlay in the viewer.
      mode=mde;
      adjustCursor(currRad,currSiz);
      if (mode==0) paintPoints();
      else if (mode==1) paintRects();
      else if (mode==2) paintPolys(polysOriAdd,polysRem);
      viewer.repaint();
  }

  /** Specify path of image to process - Call before {@link #initialize}() method has been called **/
  public void setImaFilnam(String imaFilnam)
  	{
		this.imaFilnam=imaFilnam;
	}

  /** Set the file name of the file, to which the result will be saved as binary image **/
  public void setMskOutFilnam(String filnam)
  {
	  mskOutFilnam=filnam;
  }

    /** Transfer array of contours to the mask selected by type **/
	public void setCont(int type,int [][][] polys)
	{
		xContour2D cnt;
		boolean [] bsk;
		
		// Rasterizes contours in the [contour][point][2] form of getCont into a new mask that
		// replaces the chosen one; null or empty input changes nothing, and an unknown type
		// computes the mask but discards it.
		if (polys==null||polys.length==0) return;
		cnt=new xContour2D(mx,my);
		cnt.setCont(polys);
		cnt.toMask();
		bsk=cnt.getMask1();
		
		switch(type)
		{
			case 0: mskOri=bsk;break;
			case 1: mskAdd=bsk;break;
			case 2: mskRem=bsk;break;
			default: break;
		}
		// Only brush mode rebuilds the polygon caches and redraws here; in the other modes the
		// caches are refreshed at the next mask edit.
		if (mode==2)
		{
			bsk=getResultMsk();
			polysOriAdd=msk2poly(mx,my,bsk);
			polysRem=msk2poly(mx,my,mskRem);
			paintPolys(polysOriAdd,polysRem);
			viewer.repaint();
		}
	}

  /** Set {@link #mskOri}, {@link #mskAdd} or {@link #mskRem} **/
  public void setMask(int type,boolean [] msk)
    {
      // The array itself is stored, not copied, so later changes by the caller show up in the
      // masks.
      if (msk==null||msk.length<mx*my) return;
      switch(type)
        {
        case 0: mskOri=msk;
                if (mskOri!=null)
                  {
                    polysOriAdd=msk2poly(mx,my,mskOri);
                    paintPolys(polysOriAdd,polysRem);
                    viewer.repaint();
                  }
          break;
        // For the add mask, polysOriAdd is rebuilt from mskAdd alone, and only once an original
        // mask exists.
        case 1: mskAdd=msk;
                if (mskOri!=null)
                  {
                    polysOriAdd=msk2poly(mx,my,mskAdd);
                    paintPolys(polysOriAdd,polysRem);
                    viewer.repaint();
                  }
          break;
        case 2: mskRem=msk;
                if (mskOri!=null)
                  {
                    polysRem=msk2poly(mx,my,mskRem);
                    paintPolys(polysOriAdd,polysRem);
                    viewer.repaint();
                  }
          break;
        default: break;
        }
      // The redraw for the current mode follows in every case, also for an unknown type.
      if (mode==0) paintPoints();
      else if (mode==1) paintRects();
      else if (mode==2) paintPolys(polysOriAdd,polysRem);
      viewer.repaint();
    }

  /** Transfer array of (x,y)-points to {@link #pnts} **/
  public void setPnt(int [][] pnt)
  	{
		// The count comes from the x row, and each row must fit into MAXPNT (8192) entries or
		// arraycopy throws. pnt = {{5,9},{7,3}} gives anzPnt 2 with the points (5,7) and (9,3).
		if (pnt==null||pnt.length<2) return;
		anzPnt=pnt[0].length;
		if (pnt[0]!=null) System.arraycopy(pnt[0],0,pnts[0],0,pnt[0].length);
		if (pnt[1]!=null) System.arraycopy(pnt[1],0,pnts[1],0,pnt[1].length);
		if (mode==0) paintPoints();
	  	else if (mode==1) paintRects();
	  	else if (mode==2) paintPolys(polysOriAdd,polysRem);
	  	viewer.repaint();
	}

  /** Transfer array of rectangles to {@link #rects} **/
  public void setRec(int [][] rec)
	{
		// Rows 0 and 1 are the first corner and rows 2 and 3 the second; the count comes from row
		// 0 and must not exceed MAXRECT.
		if (rec==null||rec.length<4) return;
		anzRec=rec[0].length;
		if (rec[0]!=null) System.arraycopy(rec[0],0,rects[0],0,rec[0].length);
		if (rec[1]!=null) System.arraycopy(rec[1],0,rects[1],0,rec[1].length);
		if (rec[2]!=null) System.arraycopy(rec[2],0,rects[2],0,rec[2].length);
		if (rec[3]!=null) System.arraycopy(rec[3],0,rects[3],0,rec[3].length);
		if (mode==0) paintPoints();
	  	else if (mode==1) paintRects();
	  	else if (mode==2) paintPolys(polysOriAdd,polysRem);
	  	viewer.repaint();
	}

  /** Set {@link #pntcols} **/
  public void setPointCols(Color [] col)
    {
      // Clearing autoPntCols keeps paintPoints from replacing these colours; the array needs at
      // least anzPnt entries.
      pntcols=col;
      autoPntCols=false;
    }

  /** Set {@link #rectcols} **/
  public void setRectCols(Color [] col)
    {
      rectcols=col;
    }

  /** Switch between display with scroll bars and display scaled to the window **/
  public void toggleScrollBar()
  {
    JScrollPane pane;
    JScrollBar bar;

    // Only a viewer whose component is a JScrollPane can switch; for any other component the cast
    // fails and nothing changes.
    try
      {
        pane=(JScrollPane)viewer.cpnt;
      }
    catch(Exception e)
      {
        return;
      }
    // Scroll positions are reset to zero before switching, so the scroll values the mouse handlers
    // add to event positions start from the origin.
    bar=pane.getHorizontalScrollBar();
    bar.setValue(0);
    pane.setHorizontalScrollBar(bar);
    bar=pane.getVerticalScrollBar();
    bar.setValue(0);
    pane.setVerticalScrollBar(bar);
    viewer.setScrollBar(!viewer.getScrollBar());
    if (viewer.getScrollBar())
      {
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      }
    else
      {
        // Entering the scaled view refits the window to the image aspect and redraws with
        // window-scaled coordinates.
        xcomponentResized();
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
      }
    // The cursor is rebuilt because adjustCursor scales the radius differently in the two views.
    adjustCursor(currRad,currSiz);
    viewer.repaint();
  }

  /** Create image and window and put object on the screen **/
  public void initialize()
  {
	  Object [] oobj;
	  
      // readImaI delivers the pixels in oobj[0] and width and height in oobj[1]; mx and my set
      // here size every mask and drive each coordinate conversion.
      oobj=xImageVolIO.readImaI(imaFilnam);
      imaData=(int[])oobj[0];
      mx=((int[])oobj[1])[0];my=((int[])oobj[1])[1];
      // Add and remove masks start empty so getResultMsk and the brush can index them at once; the
      // original mask stays null.
      mskAdd=new boolean[mx*my];
      mskRem=new boolean[mx*my];
	  viewer=new xViewer();
	  if (!addScrollBars) viewer.setAddScrollBar(false);
	  viewer.loadAndDisplay(new String[]{imaFilnam});
	  // Mouse and resize listeners go on the content component and the key listener on the viewer
	  // window; all of them work on this editor's fields.
	  viewer.cpnt.addComponentListener(new xCompListener(this));
	  viewer.cpnt.addMouseListener(new xMouseAdapter(this));
	  viewer.cpnt.addMouseMotionListener(new xMouseMotionAdapter(this));
	  viewer.cpnt.addMouseWheelListener(new xMouseWheelListener());
	  viewer.addKeyListener(new xKeyAdapter(this));

  }

  /** Display points **/
  public void paintPoints()
    {
      int [][] dpnts;
      boolean automatic;
      int col,r,g,b,rr,gg,bb;
      int [] wxy;
      Color c;

      // Without given colours, or in automatic mode, each point gets a colour contrasting with the
      // image pixel under it: every channel above 127 becomes 0, otherwise 255, so a pixel
      // (200,50,128) gives (0,255,0).
      dpnts=new int[anzPnt][];
      automatic=true;
      if (pntcols==null||autoPntCols)
        {
          automatic=false;
          autoPntCols=true;
          pntcols=new Color[anzPnt];
        }
      for (int i=0;i<anzPnt;i++)
        {
          if (!automatic)
            {
              // The index x+y*mx is clamped to the pixel array, so points outside the image still
              // get a colour.
              col=pnts[0][i]+pnts[1][i]*mx;
              col=col>0?col:0;col=col<imaData.length-1?col:imaData.length-1;
              r=new Color(imaData[col]).getRed();
              g=new Color(imaData[col]).getGreen();
              b=new Color(imaData[col]).getBlue();
              rr=r>127?0:255;gg=g>127?0:255;bb=b>127?0:255;
              c=new Color(rr,gg,bb);
              pntcols[i]=c;
            }
          // Positions are converted to window coordinates so the points line up in the scaled
          // view.
          wxy=getWindowXY(pnts[0][i],pnts[1][i]);
          dpnts[i]=new int[] {wxy[0],wxy[1]};
        }

      viewer.setPoints(dpnts,pntcols,pntsizs);
    }

  /** Display rectangles **/
  public void paintRects()
    {
      int [][] drecs;
      boolean automatic;
      int col,r,g,b,rr,gg,bb;
      int [] wxy,wxy1;
      Color c;
      BasicStroke [] ss;

      drecs=new int[anzRec][];
      automatic=true;
      // Contrast colours are computed only while rectcols is null; once filled the array is reused
      // on later calls.
      if (rectcols==null)
        {
          automatic=false;
          rectcols=new Color[anzRec];
        }
      ss=new BasicStroke[anzRec];
      for (int i=0;i<anzRec;i++)
        {
          if (!automatic)
            {
              col=rects[0][i]+rects[1][i]*mx;
              col=col>0?col:0;col=col<imaData.length-1?col:imaData.length-1;
              r=new Color(imaData[col]).getRed();
              g=new Color(imaData[col]).getGreen();
              b=new Color(imaData[col]).getBlue();
              rr=r>127?0:255;gg=g>127?0:255;bb=b>127?0:255;
              c=new Color(rr,gg,bb);
              rectcols[i]=c;
            }
          // Stroke per rectangle: solid when x0 < x1, dashed otherwise, so a rectangle drawn
          // leftwards shows dashed.
          for (int ii=0;ii<anzRec;ii++)
            {
              if (rects[0][ii]<rects[2][ii]) ss[ii]=BASICSTROKE;
              else ss[ii]=DASHEDSTROKE;
            }
          wxy=getWindowXY(rects[0][i],rects[1][i]);
          wxy1=getWindowXY(rects[2][i],rects[3][i]);
          // g, b, rr and gg are reused here as window corner coordinates.
          g=wxy[0];b=wxy[1];
          rr=wxy1[0];gg=wxy1[1];
          // Corners are ordered into {left,top,right,bottom} for the viewer: window corners
          // (50,40) and (10,20) give {10,20,50,40}.
          if (g<rr)
            {
              if (b<gg) drecs[i]=new int[] {g,b,rr,gg};
              else drecs[i]=new int[] {g,gg,rr,b};
            }
          else
            {
              if (b<gg) drecs[i]=new int[] {rr,b,g,gg};
              else drecs[i]=new int[] {rr,gg,g,b};
            }
        }
      viewer.setRects(drecs,rectcols,ss);
    }

  /** Display polygons **/
  public void paintPolys(int [][][] polys1, int [][][] polys2)
    {
	  Color colAdd,posberaddback,posbeladdback;
	  Color colRem,posberemback,posbelremback;

      colAdd=COLSADD;colRem=COLSREM;
      posberaddback=BACKCOLSPOSADD;posbeladdback=BACKCOLSNEGADD;
      posberemback=BACKCOLSPOSREM;posbelremback=BACKCOLSNEGREM;
      
      int [][][] dpolys;
      BasicStroke [] stcs;
      Color[] fillcols,bordercols;
      int polnum1,polnum2;
      int [] rx;
      boolean [] poly1posneg,poly2posneg;
      
      // Both lists are merged into one array, polys1 first and polys2 from offset polnum1; either
      // may be null and then contributes nothing.
      polnum1=polnum2=0;
      if (polys1!=null) polnum1+=polys1.length;
      if (polys2!=null) polnum2+=polys2.length;

      dpolys=new int[polnum1+polnum2][2][];
      fillcols=new Color[polnum1+polnum2];
      stcs=new BasicStroke[polnum1+polnum2];
      bordercols=new Color[polnum1+polnum2];

      poly1posneg=new boolean[polnum1+polnum2];
      poly2posneg=new boolean[polnum1+polnum2];

      if (polys1!=null)
        {
          for (int i=0;i<polnum1;i++)
            {
              dpolys[i][0]=new int[polys1[i][0].length];
              dpolys[i][1]=new int[polys1[i][1].length];
              // posneg on the image-coordinate vertices picks which of the two background colours
              // the polygon's border gets.
              poly1posneg[i]=posneg(polys1[i][0],polys1[i][1]);
              for (int ii=0;ii<polys1[i][0].length;ii++)
                {
                  rx=getWindowXY(polys1[i][0][ii],polys1[i][1][ii]);
                  dpolys[i][0][ii]=rx[0];
                  dpolys[i][1][ii]=rx[1];
                }
              // Add-side polygons take COLSADD as fill colour; every polygon gets a null stroke.
              fillcols[i]=colAdd;stcs[i]=null;
              if (poly1posneg[i]) bordercols[i]=posberaddback;
              else bordercols[i]=posbeladdback;
            }
        }
      if (polys2!=null)
        {
          for (int i=0;i<polnum2;i++)
            {
              dpolys[i+polnum1][0]=new int[polys2[i][0].length];
              dpolys[i+polnum1][1]=new int[polys2[i][1].length];
              poly2posneg[i+polnum1]=posneg(polys2[i][0],polys2[i][1]);
              for (int ii=0;ii<polys2[i][0].length;ii++)
                {
                  rx=getWindowXY(polys2[i][0][ii],polys2[i][1][ii]);
                  dpolys[i+polnum1][0][ii]=rx[0];
                  dpolys[i+polnum1][1][ii]=rx[1];
                }
              // Remove-side polygons take COLSREM and the remove background colours.
              fillcols[i+polnum1]=colRem;stcs[i+polnum1]=null;
              if (poly2posneg[i+polnum1]) bordercols[i+polnum1]=posberemback;
              else bordercols[i+polnum1]=posbelremback;
            }
        }
      viewer.setPolys(dpolys,fillcols,stcs,bordercols);
    }

  /**  Compares two two-dimensional arrays **/
  public static boolean isEqual(int [][] p1,int [][] p2)
    {
      // Deep comparison: both null counts as equal, one null as different, rows are compared by
      // length and then element by element, so {{1,2},null} equals {{1,2},null} but not
      // {{1,2},{}}.
      if (p1!=null&&p2!=null)
        {
          if (p1.length!=p2.length) return(false);
          for (int i=0;i<p1.length;i++)
            {
              if (p1[i]!=null&&p2[i]!=null)
                {
                  if (p1[i].length!=p2[i].length) return(false);
                  for (int ii=0;ii<p1[i].length;ii++)
                    {
                      if (p1[i][ii]!=p2[i][ii]) return(false);
                    }
                }
              else
                if (p1[i]!=null||p2[i]!=null) return(false);
            }
        }
      else
        if (p1!=null||p2!=null) return(false);
      return(true);
    }

  /**  Compares two three-dimensional arrays **/
  public static boolean isEqual(int [][][] p1,int [][][] p2)
    {
      // Same rules as the two-dimensional version, one level deeper.
      if (p1!=null&&p2!=null)
        {
          if (p1.length!=p2.length) return(false);
          for (int i=0;i<p1.length;i++)
            {
              if (p1[i]!=null&&p2[i]!=null)
                {
                  if (p1[i].length!=p2[i].length) return(false);
                  for (int ii=0;ii<p1[i].length;ii++)
                    {
                      if (p1[i][ii]!=null&&p2[i][ii]!=null)
                        {
                          if (p1[i][ii].length!=p2[i][ii].length) return(false);
                          for (int iii=0;iii<p1[i][ii].length;iii++)
                            {
                              if (p1[i][ii][iii]!=p2[i][ii][iii]) return(false);
                            }
                        }
                      else
                        if (p1[i][ii]!=null||p2[i][ii]!=null) return(false);
                    }
                }
              else
                if (p1[i]!=null||p2[i]!=null) return(false);
            }
        }
      else
        if (p1!=null||p2!=null) return(false);
      return(true);
    }

  /** Return true if the summed turning angle of the polygon is not positive **/
  public static boolean posneg(int [] x,int [] y)
    {
      int nxt,nnxt,out,back;
      double a1,a2,sum;
      xVect v1,v2;

      // Sums the turn at every vertex of the closed polygon, wrapping indices with modulo so the
      // last vertices pair with the first. Vertices with a zero-length neighbour edge, as from
      // repeated points, add nothing, and an empty polygon sums to 0 and returns true.
      sum=0d;
      for (int i=0;i<x.length;i++)
        {
          nxt=(i+1)%x.length;nnxt=(nxt+1)%x.length;
          v1=new xVect(x[i]-x[nxt],y[i]-y[nxt],0d);
          v2=new xVect(x[nnxt]-x[nxt],y[nnxt]-y[nxt],0d);

          if (v1.len()>0&&v2.len()>0)
            {
              // v1 points back to the previous vertex and v2 forward to the next, so a straight
              // continuation has angle pi and contributes 0.
              a1=Math.PI-v1.angle(v2);
              // Almost straight angle: widen the neighbourhood until the turn direction is decided
              if (Math.abs(a1)>=3.1415925535897933)
                {
                  // The probe pair moves one vertex further out on each side per step, and the
                  // sign of the first clearly bent pair sets the sign of a1.
                  out=nnxt;back=i;
                  do
                    {
                      out=(out+1)%x.length;
                      back=(back-1+x.length)%x.length;
                      a2=Math.PI-(new xVect(x[back]-x[nxt],y[back]-y[nxt],0d)).angle(new xVect(x[out]-x[nxt],y[out]-y[nxt],0d));
                    }
                  while (Math.abs(a2)>=3.1415925535897933);
                  if (a2>0) a1=Math.abs(a1);
                  else a1=-Math.abs(a1);
                }
              sum+=a1;
            }
        }

      // A sum of exactly zero also returns true.
      if (sum<=0) return(true);
      else return(false);
    }


  // Display methods

  /** Linear conversion of a point coordinates to identical window coordinates **/
  public int [] getWindowXY(double x, double y)
  {
    double ax,ay,xx,yy;

    // With scroll bars the image is shown unscaled, so image and window coordinates coincide after
    // rounding.
    if (viewer.getScrollBar())
      return(new int[] {(int)Math.round(x),(int)Math.round(y)});
    else
      {
        try
          {
            // ax,ay is the offset of the inner component within the viewer window; the rest of the
            // window minus a 4-pixel margin is scaled linearly. Viewer width 1028, ax 0, mx 512: x
            // 256 maps to 1024*256/512 = 512.
            ax=viewer.viewer.getLocationOnScreen().x-viewer.getLocationOnScreen().x;
            ay=viewer.viewer.getLocationOnScreen().y-viewer.getLocationOnScreen().y;
            xx=((viewer.getWidth()-ax-4)*x/mx);
            yy=((viewer.getHeight()-ay-4)*y/my);
            return(new int[] {(int)Math.round(xx),(int)Math.round(yy)});
          }
        catch(Exception e)
          {
            // Reached when the screen location cannot be read, e.g. before the window is shown;
            // the unscaled coordinates are used then.
            return(new int[] {(int)Math.round(x),(int)Math.round(y)});
          }
      }
  }

  /** Linear conversion of a point coordinates to identical grid coordinates **/
  public int [] getGridXY(double x, double y)
  {
    double ax,ay,sx,sy;

    if (viewer.getScrollBar())
      return(new int[] {(int)Math.round(x),(int)Math.round(y)});
    else
      {
        ax=viewer.viewer.getLocationOnScreen().x-viewer.getLocationOnScreen().x;
        ay=viewer.viewer.getLocationOnScreen().y-viewer.getLocationOnScreen().y;
        // Inverse mapping for mouse positions. With addScrollBars set the position is scaled by
        // the content component size, so x 300 on a 600-wide component with mx 512 gives 256;
        // otherwise the getWindowXY formula is inverted.
        if (addScrollBars)
          {
            sx=x*mx/viewer.cpnt.getWidth();
            sy=y*my/viewer.cpnt.getHeight();
          }
        else
          {
            sx=(x-ax)*mx/(viewer.getWidth()-ax-4);
            sy=(y-ay)*my/(viewer.getHeight()-ay-4);
          }
        return(new int[] {(int)Math.round(sx),(int)Math.round(sy)});
      }
  }

  /** Adjust display of cursor, if mouse enter or if mouse wheel was turned **/
  public void adjustCursor(double rad, int siz)
  {
    int [] dat,wxy;
    Image img;
    Cursor cur;
    Toolkit kit;
    double angle;
    int px,py,rgb;
    boolean [] pix;

    // In the scaled view, the radius is converted from image pixels to window pixels. For example, rad 8 with a
    // content width of 1024 and mx 512 gives 16.
    if (!viewer.getScrollBar()) rad=rad*viewer.getContentPane().getWidth()/mx;
    // Cursor image of siz*siz ARGB pixels, transparent (zero) except on a circle of radius rad,
    // red while removing and blue while adding, with the hot spot at its centre.
    dat=new int[siz*siz];
    if (doRem) rgb=Color.red.getRGB();
    else rgb=Color.blue.getRGB();
    // Samples the circle at small fixed angle steps and colours each rounded pixel.
    for (angle=0d;angle<2d*Math.PI;angle+=0.01227184630308513)
      {
        px=(int)Math.round(rad*Math.cos(angle));py=(int)Math.round(rad*Math.sin(angle));
        // The bound |px| < siz/2 keeps the index inside the image: for siz 32, px+16 lies in
        // 1..31, and circle points at 16 or more from the centre are left out.
        if (Math.abs(px)<siz/2&&Math.abs(py)<siz/2)
          dat[px+siz/2+(py+siz/2)*siz]=rgb;
      }
    img=viewer.getContainer().createImage(new MemoryImageSource(siz,siz,dat,0,siz));
    kit=Toolkit.getDefaultToolkit();
    cur=kit.createCustomCursor(img,new Point(siz/2,siz/2),"circle");
    viewer.getContainer().setCursor(cur);
    // Footprint: each offset in [-siz/2, siz/2] on both axes whose window-mapped distance is below
    // rad is kept; a first pass marks and counts them, a second fills cursBuf of exactly that
    // length. In scroll view with rad 8 this yields about pi*64, roughly 200 offsets.
    pix=new boolean[(siz+1)*(siz+1)];
    int ii;
    ii=0;
    for (int j=-siz/2;j<=siz/2;j++)
      for (int i=-siz/2;i<=siz/2;i++)
        {
          wxy=getWindowXY(i,j);
          px=wxy[0];
          py=wxy[1];
          if (Math.sqrt(px*px+py*py)<rad)
            {
              pix[i+siz/2+(j+siz/2)*(siz+1)]=true;ii++;
            }
        }
    cursBuf=new int[ii][2];
    ii=0;
    for (int j=-siz/2;j<=siz/2;j++)
      for (int i=-siz/2;i<=siz/2;i++)
        {
          if (pix[i+siz/2+(j+siz/2)*(siz+1)])
            {
              cursBuf[ii][0]=i;cursBuf[ii][1]=j;ii++;
            }
        }
  }

  // Handle mask

  /** Add cursor shape along the line from (x,y) to (xx,yy) **/
  public static void addToMask(int x,int y,int xx,int yy,int [][] buf,int w,int h,boolean [] msk)
  {
    int xxx,yyy,line;

    // The loop runs along the longer axis one pixel per step and rounds the interpolated other
    // coordinate, so the stroke has no gaps: from (0,0) to (4,2), x runs 0..4 and y = round(2*x/4)
    // gives 0,1,1,2,2.
    if (buf==null||msk==null) return;
    // When start and end coincide both differences are zero, this branch runs once with line = y,
    // and the footprint is stamped a single time; mousePressed relies on this for one dab.
    if (Math.abs(x-xx)>=Math.abs(y-yy))
      {
        if (xx>=x)
          {
            for (int j=x;j<=xx;j++)
              {
                if (xx!=x) line=(int)Math.round(y+(double)(yy-y)*(j-x)/(xx-x));
                else line=y;
                for (int i=0;i<buf.length;i++)
                  {
                    // Every footprint offset is stamped around the line point; pixels outside w by
                    // h are skipped, so strokes at the border are clipped rather than failing.
                    xxx=j+buf[i][0];yyy=line+buf[i][1];
                    if (0<=xxx&&xxx<w&&0<=yyy&&yyy<h)
                      msk[xxx+yyy*w]=true;
                  }
              }
          }
        else
          for (int j=xx;j<=x;j++)
            {
              if (xx!=x) line=(int)Math.round(yy+(double)(y-yy)*(j-xx)/(x-xx));
              else line=y;
              for (int i=0;i<buf.length;i++)
                {
                  xxx=j+buf[i][0];yyy=line+buf[i][1];
                  if (0<=xxx&&xxx<w&&0<=yyy&&yyy<h)
                    msk[xxx+yyy*w]=true;
                }
            }
      }
    else
      {
        // Steep lines: y is the running coordinate and x is interpolated.
        if (yy>=y)
          {
            for (int j=y;j<=yy;j++)
              {
                if (yy!=y) line=(int)Math.round(x+(double)(xx-x)*(j-y)/(yy-y));
                else line=x;
                for (int i=0;i<buf.length;i++)
                  {
                    xxx=line+buf[i][0];yyy=j+buf[i][1];
                    if (0<=xxx&&xxx<w&&0<=yyy&&yyy<h)
                      msk[xxx+yyy*w]=true;
                  }
              }
          }
        else
          {
            for (int j=yy;j<=y;j++)
              {
                if (yy!=y) line=(int)Math.round(xx+(double)(x-xx)*(j-yy)/(y-yy));
                else line=x;
                for (int i=0;i<buf.length;i++)
                  {
                    xxx=line+buf[i][0];yyy=j+buf[i][1];
                    if (0<=xxx&&xxx<w&&0<=yyy&&yyy<h)
                      msk[xxx+yyy*w]=true;
                  }
              }
          }
      }
  }

  /** Convert a mask to polygons describing its area(s) **/
  public static int[][][] msk2poly(int w,int h,boolean [] msk)
    {
      xContour2D cnt;
      int [][][] polys,pnts;

      // Traces the mask's contours and reshapes each from [point][x,y] into [0=x,1=y][point], the
      // format paintPolys and the caches use.
      cnt=new xContour2D(w,h,msk);
      cnt.toContour();
      pnts=cnt.getCont();
      polys=new int[pnts.length][][];
      for (int i=0;i<pnts.length;i++)
        {
          polys[i]=new int[2][pnts[i].length];
          for (int ii=0;ii<pnts[i].length;ii++)
            {
              polys[i][0][ii]=pnts[i][ii][0];
              polys[i][1][ii]=pnts[i][ii][1];
            }
        }
      return(polys);
    }

  /** Convert array of polygons to mask **/
  public static boolean[] poly2msk(int w, int h, int [][][] pnts)
    {
      xContour2D cnt;
      boolean [] msk;
      int [][][] pointuse;
      
      // Reverse reshape from [x,y][point] to [point][x,y] before rasterizing; each y row needs at
      // least as many entries as its x row.
      pointuse=new int[pnts.length][][];
      for (int i=0;i<pnts.length;i++)
      {
    	  pointuse[i]=new int[pnts[i][0].length][2];
    	  for (int y=0;y<pnts[i][0].length;y++)
    	  {
    		  pointuse[i][y][0]=pnts[i][0][y];
    		  pointuse[i][y][1]=pnts[i][1][y];
    	  }
      }
      cnt=new xContour2D(w,h);
      cnt.setCont(pointuse);
      cnt.toMask();
      msk=cnt.getMask1();
      return(msk);
    }

  /** Return result of ori+add-rem **/
  public boolean[] getResultMsk()
    {
      boolean[] msks;

      // Starts from a copy of the original, or all false when none is set, so no stored mask is
      // changed here. Add wins over remove: ori true, add false, rem true gives false, and add
      // true gives true whatever rem holds. mskAdd and mskRem must be as long as the start array.
      if (mskOri==null) msks=new boolean[mx*my];
      else msks=mskOri.clone();
      for (int i=0;i<msks.length;i++)
        {
          if (mskAdd[i]) msks[i]=true;
          else if (mskRem[i]) msks[i]=false;
        }
      return(msks);
    }

  /** Manage display and transform coordinates when graphic object is resized **/
  public void xcomponentResized()
    {
      double xxx,yyy;

      // Shrinks the relatively larger side so the window keeps the image aspect: 800x400 with a
      // 512x512 image gives ratios 1.5625 and 0.78125, so sizx becomes round(0.78125*512) = 400
      // and the viewer is set to 400x400.
      xxx=(double)sizx/mx;yyy=(double)sizy/my;
      if (xxx>yyy) sizx=(int)Math.round(yyy*mx);
      else sizy=(int)Math.round(xxx*my);
      viewer.setSize(sizx,sizy);
      if (mode==0) paintPoints();
      if (mode==1) paintRects();
      else if (mode==2) paintPolys(polysOriAdd,polysRem);
      viewer.repaint();
    }

  /** Listens for resize events of the display component **/
  private static class xCompListener
  extends ComponentAdapter
  {
    private xImaEditor that;

    private xCompListener(xImaEditor ref)
    {
        that=ref;
    }

    public void componentResized(ComponentEvent ev)
      {
        int oldx,oldy;
        Dimension dim;

        // Stores the new size and refits only in scaled view when it changed; the setSize inside
        // xcomponentResized triggers another event, which stops here once the size stays the same.
        oldx=that.sizx;oldy=that.sizy;
        dim=that.viewer.getSize();
        that.sizx=dim.width;that.sizy=dim.height;
        if (!that.viewer.getScrollBar())
          {
            if (that.sizx!=oldx||that.sizy!=oldy) that.xcomponentResized();
          }
      }
  }

  /** Listens for key events: switching the view, inverting, saving the mask and toggling the scroll bars **/
  private static class xKeyAdapter
  extends KeyAdapter
  {
    private xImaEditor that;

    private xKeyAdapter(xImaEditor ref)
    {
        that=ref;
    }

    public void keyPressed(KeyEvent evnt)
      {
        boolean [] msks;
        switch(evnt.getKeyCode()) {
        // Up and Down cycle toggleView through 0..4; adding 4 modulo 5 steps back, so 0 goes to 4.
        case KeyEvent.VK_UP: that.toggleView=(that.toggleView+1)%5;
                               evnt.consume();
                               break;
        case KeyEvent.VK_DOWN: that.toggleView=(that.toggleView+4)%5;
                               evnt.consume();
                               break;
        // R inverts the combined result and stores it as the new original; add and remove masks
        // stay as they are and still apply on top.
        case KeyEvent.VK_R:    msks=that.getMask(3);
                               for (int i=0;i<msks.length;i++)
                                 msks[i]=!msks[i];
                               that.setMask(0,msks);
                               break;
        // Ctrl+S writes the result mask to mskOutFilnam, inverted when Shift is also held; without
        // a path, or when not writable, nothing is written.
        case KeyEvent.VK_S:    if (evnt.isControlDown())
                                 if (that.mskOutFilnam!=null&&that.writable)
                                   {
                                     msks=that.getMask(3);
                                     if (evnt.isShiftDown())
                                       for (int i=0;i<msks.length;i++)
                                         msks[i]=!msks[i];
                                     xImageVolIO.writeIma(that.mskOutFilnam,msks,that.mx,that.my,true);
                                     System.out.println("Mask image saved to "+that.mskOutFilnam);
                                   }
                               evnt.consume();
                               break;
        case KeyEvent.VK_T:    if (evnt.isControlDown())
                                 that.toggleScrollBar();
                               evnt.consume();
                               break;
        // Keys not handled above return before the redraw.
        default: return;
        }

        if (that.mode==0) that.paintPoints();
        else
          if (that.mode==1) that.paintRects();
          else if (that.mode==2)
            {
              int [][] [] p;
              // View per toggleView: 0 no polygons, 1 original only, 2 add and remove, 3 result
              // only, 4 result and remove. Views 2 and 4 also update the caches other redraws
              // reuse.
              switch (that.toggleView) {
              case 0: that.viewer.setPolys(null,null,null,null); break;
              case 1: p=xImaEditor.msk2poly(that.mx,that.my,that.mskOri);
                that.paintPolys(p,null);break;
              case 2: p=xImaEditor.msk2poly(that.mx,that.my,that.mskAdd);
                that.polysRem=xImaEditor.msk2poly(that.mx,that.my,that.mskRem);
                that.paintPolys(p,that.polysRem);break;
              case 3: boolean [] m=that.getResultMsk();
                p=xImaEditor.msk2poly(that.mx,that.my,m);
                that.paintPolys(p,null);break;
              default: m=that.getResultMsk();
                that.polysOriAdd=xImaEditor.msk2poly(that.mx,that.my,m);
                that.polysRem=xImaEditor.msk2poly(that.mx,that.my,that.mskRem);
                that.paintPolys(that.polysOriAdd,that.polysRem);break;
              }
            }
        that.viewer.repaint();
      }
  }

  /** Listens for events relating to mouse manipulation of the image **/
  private static class xMouseAdapter
  extends MouseAdapter
  {
    private xImaEditor that;

    private xMouseAdapter(xImaEditor ref)
    {
        that=ref;
    }

    public void mouseClicked(MouseEvent evnt)
      {
        if (that.mode==0)
          {
            // Right click removes the first point within MINSIZE of xxx,yyy, the position stored
            // by the preceding press and release, and shifts later points down one slot.
            if ((evnt.getModifiers()&InputEvent.BUTTON3_MASK)>0)
              {
                that.currItem=-1;
                for (int i=0;that.currItem<0&&i<that.anzPnt;i++)
                  {
                    if (Math.abs(that.pnts[0][i]-that.xxx)<MINSIZE
                        &&Math.abs(that.pnts[1][i]-that.yyy)<MINSIZE)
                      that.currItem=i;
                  }
                if (that.currItem>=0)
                  {
                    that.anzPnt--;
                    for (int j=that.currItem;j<that.anzPnt;j++)
                      {
                        that.pnts[0][j]=that.pnts[0][j+1];that.pnts[1][j]=that.pnts[1][j+1];
                      }
                  }
                that.paintPoints();
                that.viewer.repaint();
              }
          }
        else
          if (that.mode==1)
            {
              if ((evnt.getModifiers()&InputEvent.BUTTON3_MASK)>0)
                {
                  that.currItem=-1;
                  // A rectangle is hit when the position lies strictly inside it, with either
                  // corner order accepted.
                  for (int i=0;that.currItem<0&&i<that.anzRec;i++)
                    {
                      if (that.rects[0][i]<that.xxx&&that.xxx<that.rects[2][i]
                          &&that.rects[1][i]<that.yyy&&that.yyy<that.rects[3][i]
                          ||that.rects[2][i]<that.xxx&&that.xxx<that.rects[0][i]
                          &&that.rects[3][i]<that.yyy&&that.yyy<that.rects[1][i])
                        that.currItem=i;
                    }
                  if (that.currItem>=0)
                    {
                      that.anzRec--;
                      for (int j=that.currItem;j<that.anzRec;j++)
                        {
                          that.rects[0][j]=that.rects[0][j+1];that.rects[1][j]=that.rects[1][j+1];
                          that.rects[2][j]=that.rects[2][j+1];that.rects[3][j]=that.rects[3][j+1];
                        }
                    }
                  that.paintRects();
                  that.viewer.repaint();
                }
            }
          else if (that.mode==2)
            {
              if ((evnt.getModifiers()&InputEvent.BUTTON2_MASK)>0)
                {
                  // Middle click swaps between adding and removing and recolours the cursor.
                  that.doRem=!that.doRem;
                  that.adjustCursor(that.currRad,that.currSiz);
                }
              else if ((evnt.getModifiers()&InputEvent.BUTTON3_MASK)>0)
                {
                  int pos,scrollX,scrollY,conn;
                  int [] gxy,reg;
                  scrollX=0;scrollY=0;
                  // Scroll offsets are added so the event position refers to the whole image; for
                  // a component other than a scroll pane they stay 0.
                  try {
                    scrollX=((JScrollPane)that.viewer.cpnt).getHorizontalScrollBar().getValue();
                    scrollY=((JScrollPane)that.viewer.cpnt).getVerticalScrollBar().getValue();
                  }
                  catch(Exception e) {}
                  gxy=that.getGridXY(evnt.getX()+scrollX,evnt.getY()+scrollY);
                  that.xxx=gxy[0];
                  that.yyy=gxy[1];
                  // Clicks outside the image are ignored.
                  if (that.xxx<0||that.xxx>=that.mx||that.yyy<0||that.yyy>=that.my) return;
                  pos=that.xxx+that.yyy*that.mx;
                  // The 8-connected region under the click is cleared from the add mask when the
                  // pixel is set there, otherwise from the remove mask; a click on neither changes
                  // nothing but still redraws.
                  conn=8;
                  // Clear the connected added or removed region under the cursor
                  if (that.mskAdd[pos])
                    {
                      reg=xRegGrow3D.reggro2D(that.mx,that.my,pos,conn,that.mskAdd);
                      if (reg!=null)
                        {
                          for (int i=0;i<reg.length;i++)
                            that.mskAdd[reg[i]]=false;
                        }
                    }
                  else if (that.mskRem[pos])
                    {
                      reg=xRegGrow3D.reggro2D(that.mx,that.my,pos,conn,that.mskRem);
                      if (reg!=null)
                        {
                          for (int i=0;i<reg.length;i++)
                            that.mskRem[reg[i]]=false;
                        }
                    }
                  boolean [] m=that.getResultMsk();
                  that.polysOriAdd=xImaEditor.msk2poly(that.mx,that.my,m);
                  that.polysRem=xImaEditor.msk2poly(that.mx,that.my,that.mskRem);
                  that.paintPolys(that.polysOriAdd,that.polysRem);
                  that.viewer.repaint();
                }
            }
      }

    public void mouseEntered(MouseEvent evnt)
      {
        // Points and rectangles use a crosshair, while brush mode rebuilds the circle cursor.
        if (that.mode==0||that.mode==1)
            that.viewer.getContainer().setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        else if (that.mode==2)
            that.adjustCursor(that.currRad,that.currSiz);
      }

    public void mouseExited(MouseEvent evnt)
      {
      }

    public void mousePressed(MouseEvent evnt)
      {
        int scrollX,scrollY;
        int [] gxy;
        double dist,mind;
        scrollX=0;scrollY=0;
        try {
          scrollX=((JScrollPane)that.viewer.cpnt).getHorizontalScrollBar().getValue();
          scrollY=((JScrollPane)that.viewer.cpnt).getVerticalScrollBar().getValue();
        }
        catch(Exception e) {}
        gxy=that.getGridXY(evnt.getX()+scrollX,evnt.getY()+scrollY);
        that.xxx=gxy[0];
        that.yyy=gxy[1];
        if (that.mode==0)
          {
            if ((evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
              {
                // The first loop picks a point within 4 pixels on both axes for moving as a whole;
                // the second picks one within a Euclidean distance of 4 and marks it grabbed with
                // currPoint 0. Without a hit a new point is appended at the press position.
                that.currItem=-1;
                for (int i=0;that.currItem<0&&i<that.anzPnt;i++)
                  {
                    if (Math.abs(that.pnts[0][i]-that.xxx)<4
                        &&Math.abs(that.pnts[1][i]-that.yyy)<4)
                      that.currItem=i;
                  }
                mind=4;
                that.currPoint=-1;
                for (int i=0;that.currPoint<0&&i<that.anzPnt;i++)
                  {
                    dist=Math.sqrt((that.pnts[0][i]-that.xxx)*(that.pnts[0][i]-that.xxx)+(that.pnts[1][i]-that.yyy)*(that.pnts[1][i]-that.yyy));
                    if (dist<mind)
                      {
                        that.currItem=i;
                        that.currPoint=0;
                      }
                  }
                if (that.currItem==-1)
                  {
                    that.anzPnt++;
                    that.pnts[0][that.anzPnt-1]=that.xxx;
                    that.pnts[1][that.anzPnt-1]=that.yyy;
                  }
              }
          }
        else
          if (that.mode==1)
            {
              if ((evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
                {
                  that.currItem=-1;
                  for (int i=0;that.currItem<0&&i<that.anzRec;i++)
                    {
                      if (that.rects[0][i]<that.xxx&&that.xxx<that.rects[2][i]
                          &&that.rects[1][i]<that.yyy&&that.yyy<that.rects[3][i]
                          ||that.rects[2][i]<that.xxx&&that.xxx<that.rects[0][i]
                          &&that.rects[3][i]<that.yyy&&that.yyy<that.rects[1][i])
                        that.currItem=i;
                    }
                  // Corner grabbing: currPoint 0 to 3 name the corners (x0,y0), (x0,y1), (x1,y1)
                  // and (x1,y0); within one rectangle a later corner in range overrides an earlier
                  // one.
                  mind=4;
                  that.currPoint=-1;
                  for (int i=0;that.currPoint<0&&i<that.anzRec;i++)
                    {
                      dist=Math.sqrt((that.rects[0][i]-that.xxx)*(that.rects[0][i]-that.xxx)+(that.rects[1][i]-that.yyy)*(that.rects[1][i]-that.yyy));
                      if (dist<mind)
                        {
                          that.currItem=i;
                          that.currPoint=0;
                        }
                      dist=Math.sqrt((that.rects[0][i]-that.xxx)*(that.rects[0][i]-that.xxx)+(that.rects[3][i]-that.yyy)*(that.rects[3][i]-that.yyy));
                      if (dist<mind)
                        {
                          that.currItem=i;
                          that.currPoint=1;
                        }
                      dist=Math.sqrt((that.rects[2][i]-that.xxx)*(that.rects[2][i]-that.xxx)+(that.rects[3][i]-that.yyy)*(that.rects[3][i]-that.yyy));
                      if (dist<mind)
                        {
                          that.currItem=i;
                          that.currPoint=2;
                        }
                      dist=Math.sqrt((that.rects[2][i]-that.xxx)*(that.rects[2][i]-that.xxx)+(that.rects[1][i]-that.yyy)*(that.rects[1][i]-that.yyy));
                      if (dist<mind)
                        {
                          that.currItem=i;
                          that.currPoint=3;
                        }
                    }
                  // No hit starts a new rectangle with both corners at the press position;
                  // dragging then moves the second corner.
                  if (that.currItem==-1)
                    {
                      that.anzRec++;
                      that.rects[0][that.anzRec-1]=that.rects[2][that.anzRec-1]=that.xxx;
                      that.rects[1][that.anzRec-1]=that.rects[3][that.anzRec-1]=that.yyy;
                    }
                }
            }
          else
            if (that.mode==2)
              {
                // A left press in brush mode stamps the footprint once at the press point.
                if ((evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
                  if (that.doRem)
                    xImaEditor.addToMask(that.xxx,that.yyy,that.xxx,that.yyy,that.cursBuf,that.mx,that.my,that.mskRem);
                  else xImaEditor.addToMask(that.xxx,that.yyy,that.xxx,that.yyy,that.cursBuf,that.mx,that.my,that.mskAdd);
              }
      }

    public void mouseReleased(MouseEvent evnt)
      {
        boolean [] m;
        int scrollX,scrollY;
        int [] gxy;
        scrollX=0;scrollY=0;
        try {
          scrollX=((JScrollPane)that.viewer.cpnt).getHorizontalScrollBar().getValue();
          scrollY=((JScrollPane)that.viewer.cpnt).getVerticalScrollBar().getValue();
        }
        catch(Exception e) {}
        gxy=that.getGridXY(evnt.getX()+scrollX,evnt.getY()+scrollY);
        that.xxx=gxy[0];
        that.yyy=gxy[1];
        if (that.mode==0)
          {
            if ((evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
              {
                if (that.anzPnt>0)
                  {
                    that.currItem=-1;
                    for (int j=0;that.currItem<0&&j<that.anzPnt;j++)
                      {
                        if (Math.abs(that.pnts[0][j]-that.xxx)<4
                            &&Math.abs(that.pnts[1][j]-that.yyy)<4)
                          that.currItem=j;
                      }
                    if (that.currItem>=0&&!that.dragged)
                      {
                      }
                    // The drag flag is reset for the next press.
                    that.dragged=false;
                  }
              }
            that.paintPoints();
          }
        else
          if (that.mode==1)
            {
              if ((evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
                {
                  if (that.anzRec>0)
                    {
                      // The newest rectangle is discarded when the release lies within it in this
                      // corner order, or when it is narrower or lower than MINSIZE, which drops
                      // clicks that did not span a real rectangle.
                      if (that.rects[0][that.anzRec-1]<=that.xxx&&that.xxx<=that.rects[2][that.anzRec-1]
                          &&that.rects[3][that.anzRec-1]<=that.yyy&&that.yyy<=that.rects[1][that.anzRec-1]
                          ||that.rects[2][that.anzRec-1]<=that.xxx&&that.xxx<=that.rects[0][that.anzRec-1]
                          &&that.rects[1][that.anzRec-1]<=that.yyy&&that.yyy<=that.rects[3][that.anzRec-1]
                          ||Math.abs(that.rects[2][that.anzRec-1]-that.rects[0][that.anzRec-1])<MINSIZE
                          ||Math.abs(that.rects[3][that.anzRec-1]-that.rects[1][that.anzRec-1])<MINSIZE)
                        that.anzRec--;
                    }
                  if (that.anzRec>0)
                    {
                      that.currItem=-1;
                      for (int j=0;that.currItem<0&&j<that.anzRec;j++)
                        {
                          if (that.rects[0][j]<=that.xxx&&that.xxx<=that.rects[2][j]
                              &&that.rects[1][j]<=that.yyy&&that.yyy<=that.rects[3][j]
                              ||that.rects[2][j]<=that.xxx&&that.xxx<=that.rects[0][j]
                              &&that.rects[3][j]<=that.yyy&&that.yyy<=that.rects[1][j])
                            that.currItem=j;
                        }
                      if (that.currItem>=0)
                        {
                          if (!that.dragged)
                            {}
                        }
                      else
                        if (that.anzRec>0&&that.currPoint<0
                            &&Math.abs(that.rects[2][that.anzRec-1]-that.rects[0][that.anzRec-1])>=MINSIZE
                            &&Math.abs(that.rects[3][that.anzRec-1]-that.rects[1][that.anzRec-1])>=MINSIZE)
                          {
                            that.anzRec++;
                            int dw,dh;
                            dw=that.rects[2][that.anzRec-2]-that.rects[0][that.anzRec-2];
                            dh=that.rects[3][that.anzRec-2]-that.rects[1][that.anzRec-2];
                            that.rects[0][that.anzRec-1]=that.xxx-dw/2;
                            that.rects[1][that.anzRec-1]=that.yyy-dh/2;
                            that.rects[2][that.anzRec-1]=that.xxx-dw/2+dw;
                            that.rects[3][that.anzRec-1]=that.yyy-dh/2+dh;
                          }
                      that.dragged=false;
                    }
                }
              that.paintRects();
            }
          else
            if (that.mode==2)
              {
                // After a stroke, pixels set in the active mask are cleared from the other one, so
                // the last stroke decides overlapping pixels; the caches are rebuilt afterwards.
                if (that.doRem)
                  for (int i=0;i<that.mskRem.length;i++)
                    {
                      if (that.mskRem[i]) that.mskAdd[i]=false;
                    }
                else
                  for (int i=0;i<that.mskAdd.length;i++)
                    {
                      if (that.mskAdd[i]) that.mskRem[i]=false;
                    }
                m=that.getResultMsk();
                that.polysOriAdd=msk2poly(that.mx,that.my,m);
                that.polysRem=msk2poly(that.mx,that.my,that.mskRem);
                that.paintPolys(that.polysOriAdd,that.polysRem);
              }
        that.viewer.repaint();
      }
  }

  /** Listens for events relating to mouse movement over the image **/
  private static class xMouseMotionAdapter
  extends MouseMotionAdapter
  {
    private xImaEditor that;

    private xMouseMotionAdapter(xImaEditor ref)
    {
        that=ref;
    }

    public void mouseMoved(MouseEvent evnt) {}

    public void mouseDragged(MouseEvent evnt)
      {
        int xxx,yyy,scrollX,scrollY;
        int [] gxy;
        scrollX=0;scrollY=0;
        try {
          scrollX=((JScrollPane)that.viewer.cpnt).getHorizontalScrollBar().getValue();
          scrollY=((JScrollPane)that.viewer.cpnt).getVerticalScrollBar().getValue();
        }
        catch(Exception e) {}
        gxy=that.getGridXY(evnt.getX()+scrollX,evnt.getY()+scrollY);
        xxx=gxy[0];
        yyy=gxy[1];

        if (that.mode==0)
          {
            if (that.anzPnt>0&&(evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
              {
                if (that.currItem>=0)
                  {
                    // A grabbed point is set to the position stored at the previous event; a point
                    // picked as a whole moves by the difference between current and previous
                    // positions.
                    if (that.currPoint>=0)
                      {
                        that.pnts[0][that.currItem]=that.xxx;that.pnts[1][that.currItem]=that.yyy;
                      }
                    else
                      {
                        that.dragged=true;
                        that.pnts[0][that.currItem]+=xxx-that.xxx;
                        that.pnts[1][that.currItem]+=yyy-that.yyy;
                      }
                  }
                that.paintPoints();
                that.viewer.repaint();
              }
          }
        else
          if (that.mode==1)
            {
              if (that.anzRec>0&&(evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
                {
                  if (that.currItem>=0)
                    {
                      // A grabbed corner updates the x and y rows named in mousePressed; a whole
                      // rectangle moves by the position difference.
                      if (that.currPoint>=0)
                        {
                          switch(that.currPoint) {
                          case 0: that.rects[0][that.currItem]=that.xxx;that.rects[1][that.currItem]=that.yyy;break;
                          case 1: that.rects[0][that.currItem]=that.xxx;that.rects[3][that.currItem]=that.yyy;break;
                          case 2: that.rects[2][that.currItem]=that.xxx;that.rects[3][that.currItem]=that.yyy;break;
                          case 3: that.rects[2][that.currItem]=that.xxx;that.rects[1][that.currItem]=that.yyy;break;
                          }
                        }
                      else
                        {
                          that.dragged=true;
                          that.rects[0][that.currItem]+=xxx-that.xxx;that.rects[1][that.currItem]+=yyy-that.yyy;
                          that.rects[2][that.currItem]+=xxx-that.xxx;that.rects[3][that.currItem]+=yyy-that.yyy;
                        }
                    }
                  else
                    if (xxx>that.rects[0][that.anzRec-1]&&yyy>that.rects[1][that.anzRec-1]
                        ||xxx<that.rects[0][that.anzRec-1]&&yyy<that.rects[1][that.anzRec-1])
                      {
                        that.rects[2][that.anzRec-1]=xxx;that.rects[3][that.anzRec-1]=yyy;
                      }
                  that.paintRects();
                  that.viewer.repaint();
                }
            }
          else
            if (that.mode==2&&(evnt.getModifiers()&InputEvent.BUTTON1_MASK)>0)
              {
                // Stamps from the previous to the current position so quick drags leave a
                // continuous stroke.
                if (that.doRem)
                  xImaEditor.addToMask(that.xxx,that.yyy,xxx,yyy,that.cursBuf,that.mx,that.my,that.mskRem);
                else xImaEditor.addToMask(that.xxx,that.yyy,xxx,yyy,that.cursBuf,that.mx,that.my,that.mskAdd);
              }

        // The current position is stored as the start of the next event's difference and line.
        that.xxx=xxx;that.yyy=yyy;
      }
  }

  /** Changes the cursor radius with the mouse wheel **/
  public class xMouseWheelListener
  implements MouseWheelListener
  {
    static final String newline="\n";

    /**
     * Unlike the other listeners this is an inner class and reads mode, currRad and currSiz of the
     * enclosing editor directly.
     */
    public void mouseWheelMoved(MouseWheelEvent evnt)
      {
        int notches;
        if (mode==2)
          {
            notches=evnt.getWheelRotation();
            // Each notch changes the radius by one pixel, clamped to 1 and (currSiz-1)/2, which is
            // 15 for currSiz 32, so the circle still fits the cursor image.
            currRad+=(double)notches;
            if (currRad<1d) currRad=1d;
            else if (currRad>(currSiz-1)/2) currRad=(currSiz-1)/2;
            adjustCursor(currRad,currSiz);
          }
      }

  }

}
