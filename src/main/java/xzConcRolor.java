/*
 * Opens an image editor (xConcRolor) on a file named on the command line, or else shows a file
 * chooser that opens it. The nested listeners edit the editor's rectangles, which are kept in the
 * parallel arrays xxa, yya, xxe and yye with count anzRec. Each mouse handler converts pixels to
 * grid units with getGridXY and keeps the last grid point in xxx/yyy, so press, drag and release
 * depend on one another's state. After each edit, paintRects and repaint redraw the view.
 */
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;

public class xzConcRolor
{
 /**
  * Path of the edited image; it comes from the argument or from the chosen file.
  */
 private String           imaFilnam = null;
 /**
  * Stays null until a file is given or chosen, and every listener dereferences it.
  */
 private xConcRolor       imageEditor = null;
 /**
  * Static, so that the chooser action can hide the chooser once a file is picked.
  */
 private static xyJFileChooser frame1;

 /**
  * Only the first argument is used; with no arguments the chooser path is taken.
  */
 public  static void  main( String[] args )
 {
  String  imafilnam = null;
  if( args.length > 0 )
  {
   imafilnam = args[0];
  }
  new xzConcRolor( imafilnam );
 } //end main()

 /**
  * With a file name the constructor opens the editor on it; without one it shows the file
  * chooser, whose action opens the editor.
  */
 public xzConcRolor( String argImaFilnam )
 {
  if( argImaFilnam != null )
  {
   imaFilnam = argImaFilnam;
   imageEditor = new xConcRolor( imaFilnam );
   imageEditor.getViewer().setTitle( imaFilnam );
  } //end if
  else
  {
   try
   {
    class xActio extends xAct
    {
     public void  doAction( Object actObject )
     {
      // The chooser hands the selected entry over as a File, hence the cast.
      File  file = (File)actObject;
      imaFilnam = file.getAbsolutePath();
      // The chooser is hidden before the editor window is created for the chosen path.
      frame1.setVisible(false);
      imageEditor = new xConcRolor( imaFilnam );
      imageEditor.getViewer().setTitle( imaFilnam );
     } //end doAction()
    }
    
    xActio actio = new xActio();
    frame1 = new xyJFileChooser( actio );
    frame1.initComponents();
    frame1.setLocation(0,0);
    frame1.setTitle("Image File Chooser");
    frame1.addFileFilterExtension( null, null );
    frame1.recoverDir(".xpaath");
    frame1.setVisible(true);

    // Closing the chooser ends the whole program, not just this window.
    frame1.addWindowListener( new WindowAdapter()
    {
     public void windowClosing( WindowEvent evt )
     {
      System.exit(0);
     } //end windowClosing()
    } ); 

   }
   catch( Exception e )
   {
    e.printStackTrace();
   } //end try-catch
  } //end else 
 } //end Constructor

 private static class xCompListener extends ComponentAdapter
 {
  xzConcRolor poller = null;
  private xCompListener( xzConcRolor argPoller )
  {
   poller = argPoller;
  } //end Constructor
 
  /**
   * A resize redraws the rectangles, since the viewer's size has changed.
   */
  public void componentResized( ComponentEvent e )
  {
   poller.imageEditor.paintRects();
   poller.imageEditor.getViewer().repaint();
  } //end componentResized()
 } //end class xCompListener

 private static class xMouseAdapter extends MouseAdapter
 {
  xzConcRolor poller = null;
  private xMouseAdapter( xzConcRolor argPoller )
  {
   poller = argPoller;
  } //end Constructor
 
  public void mouseClicked( MouseEvent e )
  {
   System.out.println("mouseClicked");
  } //end mouseClicked()

  public void mouseEntered( MouseEvent e )
  {
   System.out.println("mouseEntered");
   Cursor cursor = new Cursor( Cursor.CROSSHAIR_CURSOR );
   poller.imageEditor.getViewer().setCursor( cursor );
  } //end mouseEntered()
 
  public void mouseExited( MouseEvent e )
  {
   System.out.println("mouseExited");
  } //end mouseExited()

  public void mousePressed( MouseEvent e )
  {
   // The press point becomes the previous point that mouseDragged measures its first move against.
   int[] xy = poller.imageEditor.getGridXY( e.getX(), e.getY() );
   poller.imageEditor.xxx = xy[0];
   poller.imageEditor.yyy = xy[1];
   System.out.println("mousePressed, xxx: "+poller.imageEditor.xxx+", yyy: "+poller.imageEditor.yyy+", mx: "+poller.imageEditor.mx+", my: "+poller.imageEditor.my );
   // Right button deletes a rectangle. Bounds are strict, so a point on a border hits nothing, and
   // the loop stops at the first hit, so the lowest index wins among overlaps.
   if( ( e.getModifiers() & e.BUTTON3_MASK ) > 0 )
   {
    int hitInd = -1;
    for( int i=0; hitInd < 0 && i < poller.imageEditor.anzRec; i++ )
    {
     if( poller.imageEditor.xxa[ i ] < poller.imageEditor.xxx && poller.imageEditor.xxx < poller.imageEditor.xxe[ i ]
      && poller.imageEditor.yya[ i ] < poller.imageEditor.yyy && poller.imageEditor.yyy < poller.imageEditor.yye[ i ] )
     {
      hitInd = i;
     } //end if
    } //end loooking for "hit"

    if( hitInd >= 0 )
    {
     // The count is decremented first, and later entries are shifted down. E.g. anzRec 3 with a
     // hit at 0 gives anzRec 2, copying 1 to 0 and 2 to 1.
     poller.imageEditor.anzRec--;
     for( int i=hitInd; i < poller.imageEditor.anzRec; i++ )
     {
      poller.imageEditor.xxa[ i ] = poller.imageEditor.xxa[ i+1 ];
      poller.imageEditor.yya[ i ] = poller.imageEditor.yya[ i+1 ];
      poller.imageEditor.xxe[ i ] = poller.imageEditor.xxe[ i+1 ];
      poller.imageEditor.yye[ i ] = poller.imageEditor.yye[ i+1 ];
     } //enf for
    } //end if "hit" found
   } //end if

   if( ( e.getModifiers() & e.BUTTON1_MASK ) > 0 )
   {
    // Left button appends a zero-size rectangle at the press point, which dragging then stretches.
    poller.imageEditor.anzRec++;
    int[] xy1 = poller.imageEditor.getGridXY( e.getX(), e.getY() );
    poller.imageEditor.xxa[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.xxe[ poller.imageEditor.anzRec-1 ] = xy1[0];
    poller.imageEditor.yya[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.yye[ poller.imageEditor.anzRec-1 ] = xy1[1];
   } //end if
  } //end mousePressed()
 
  public void mouseReleased( MouseEvent e )
  {
   int[] xy = poller.imageEditor.getGridXY( e.getX(), e.getY() );
   poller.imageEditor.xxx = xy[0];
   poller.imageEditor.yyy = xy[1];
   System.out.println("mouseReleased, xxx: "+poller.imageEditor.xxx+", yyy: "+poller.imageEditor.yyy+", mx: "+poller.imageEditor.mx+", my: "+poller.imageEditor.my );
   if( ( e.getModifiers() & e.BUTTON1_MASK ) > 0 )
   {
    // A rectangle under 10 grid units wide or high is withdrawn. A plain click makes a zero-size
    // one, so it is always dropped here.
    if( ( poller.imageEditor.anzRec > 0
     && ( poller.imageEditor.xxe[ poller.imageEditor.anzRec-1 ] - poller.imageEditor.xxa[ poller.imageEditor.anzRec-1 ] < 10 ) ) //too small
     || ( poller.imageEditor.yye[ poller.imageEditor.anzRec-1 ] - poller.imageEditor.yya[ poller.imageEditor.anzRec-1 ] < 10 ) )
    {
     poller.imageEditor.anzRec--; //retract creation of new rect
    } //end if

    if( poller.imageEditor.anzRec > 0 ) //still valid
    {
     // The search uses inclusive bounds, so a release on the corner of a just-stretched rectangle
     // finds it and adds nothing.
     poller.imageEditor.currItem = -1;
     for( int i=0; poller.imageEditor.currItem < 0 && i < poller.imageEditor.anzRec; i++ )
     {
      if( poller.imageEditor.xxa[ i ] <= poller.imageEditor.xxx && poller.imageEditor.xxx <= poller.imageEditor.xxe[ i ]
       && poller.imageEditor.yya[ i ] <= poller.imageEditor.yyy && poller.imageEditor.yyy <= poller.imageEditor.yye[ i ] )
      {
       poller.imageEditor.currItem = i;
      } //end if
     } //end look for hit-rect

     if( poller.imageEditor.currItem >= 0 ) //do something to hitindex as the selected rect
     {
      if( ! poller.imageEditor.dragged )
      {
      } //end if
     } //end if res found
     else //null-point : create a new rect
     {
      // A release outside every rectangle stamps a copy of the newest one, centred on the point.
      // E.g. width 30, height 16, release at (100,40) gives x 85..115 and y 32..48. An odd width
      // 31 gives 85..116.
      if( poller.imageEditor.anzRec > 0
      && poller.imageEditor.xxe[ poller.imageEditor.anzRec-1 ] - poller.imageEditor.xxa[ poller.imageEditor.anzRec-1 ] >= 10
      && poller.imageEditor.yye[ poller.imageEditor.anzRec-1 ] - poller.imageEditor.yya[ poller.imageEditor.anzRec-1 ] >= 10 )
      {
       poller.imageEditor.anzRec++; //key in new rect
       int width = poller.imageEditor.xxe[ poller.imageEditor.anzRec-2 ] - poller.imageEditor.xxa[ poller.imageEditor.anzRec-2 ];
       int height = poller.imageEditor.yye[ poller.imageEditor.anzRec-2 ] - poller.imageEditor.yya[ poller.imageEditor.anzRec-2 ];
       poller.imageEditor.xxa[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.xxx - width / 2;
       poller.imageEditor.yya[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.yyy - height / 2;
       poller.imageEditor.xxe[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.xxx - width / 2 + width;
       poller.imageEditor.yye[ poller.imageEditor.anzRec-1 ] = poller.imageEditor.yyy - height / 2 + height;
      } //end if
     } //end "null"

     // Resets the move flag that mouseDragged sets, so the next release starts clean.
     poller.imageEditor.dragged = false;
    } //end if
   } //end if

   poller.imageEditor.paintRects();
   poller.imageEditor.getViewer().repaint();
  } //end mouseReleased()
 } //end class xMouseAdapter

 private static class xMouseMotionAdapter extends MouseMotionAdapter
 {
  xzConcRolor poller = null;
  private xMouseMotionAdapter( xzConcRolor argPoller )
  {
   poller = argPoller;
  } //end Constructor
 
  public void mouseMoved( MouseEvent e )
  {
  } //end mouseMoved()

  public void mouseDragged( MouseEvent e )
  {
   // xxx/yyy still hold the previous point here, so the hit test and the move delta are both
   // relative to it.
   int[] xy = poller.imageEditor.getGridXY( e.getX(), e.getY() );
   int nxx = xy[0]; int nyy = xy[1];
   System.out.println("mouseDragged, nxx: "+poller.imageEditor.xxx+", nyy: "+poller.imageEditor.yyy );
   if( poller.imageEditor.anzRec > 0 )
   {
    if( ( e.getModifiers() & e.BUTTON1_MASK ) > 0 )
    {
     int hitInd = -1;
     for( int i=0; hitInd < 0 && i < poller.imageEditor.anzRec; i++ )
     {
      // The hit test uses strict bounds. While a new rectangle is being stretched, the previous
      // point lies on its edge, so it is not moved but keeps growing.
      if( poller.imageEditor.xxa[ i ] < poller.imageEditor.xxx && poller.imageEditor.xxx < poller.imageEditor.xxe[ i ]
       && poller.imageEditor.yya[ i ] < poller.imageEditor.yyy && poller.imageEditor.yyy < poller.imageEditor.yye[ i ] )
      {
       hitInd = i;
      } //end if
     } //end loooking for "hit"

     if( hitInd >= 0 )
     {
      poller.imageEditor.dragged = true;
      // A hit rectangle is moved by the delta. E.g. from (10,10) to (13,8) it shifts by +3 in x
      // and -2 in y.
      poller.imageEditor.xxa[ hitInd ] += nxx - poller.imageEditor.xxx;
      poller.imageEditor.yya[ hitInd ] += nyy - poller.imageEditor.yyy;
      poller.imageEditor.xxe[ hitInd ] += nxx - poller.imageEditor.xxx;
      poller.imageEditor.yye[ hitInd ] += nyy - poller.imageEditor.yyy;
     } //end if "hit" found
     else
     {
      // With no hit, the end corner of the newest rectangle follows the pointer.
      poller.imageEditor.xxe[ poller.imageEditor.anzRec-1 ] = nxx;
      poller.imageEditor.yye[ poller.imageEditor.anzRec-1 ] = nyy;
     } //end else

     poller.imageEditor.paintRects();
     poller.imageEditor.getViewer().repaint();
    } //end if
   } //end if
 
   // The current point becomes the previous point, so the next drag event applies only the new
   // step.
   poller.imageEditor.xxx = nxx;
   poller.imageEditor.yyy = nyy;
  } //end mouseDragged()
 } //end class xMouseMotionAdapter

} //end class xzConcRolor
