/*
 * Lets the user mark axis-aligned rectangles with the mouse on an image shown in a viewer. A left
 * press starts a rectangle, and dragging sizes it, moves an existing one or pulls one of its
 * corners; a right press deletes the rectangle under the pointer. Corners are kept in image pixel
 * coordinates in four parallel arrays, with anzRec entries in use. The listeners share and change
 * these arrays and the last pointer position xxx,yyy. After each change paintRects maps the
 * rectangles to window coordinates with contrasting colours and hands them to the viewer.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;

import xjava.display.xViewer;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;

//.................................................................
// Erkennt Konzentrische Rollorschatten
//.................................................................

public class xConcRolor{
  /**
   * Capacity of the four corner arrays.
   */
  private static final int MAXRECT   =  8192;
  /**
   * Least width and height, in image pixels, that a newly drawn rectangle must reach when the
   * button is released, or it is discarded.
   */
  private static final int MINSIZE   =    10;
  int anzRec       =     0;
  int mx            =     0;
  int my            =     0;
  /**
   * Packed RGB pixels of the image; paintRects reads the pixel at x,y as index x + y*mx.
   */
  private int[] imaData    =  null;
  /**
   * Entry i spans from the start corner (xxa[i],yya[i]) to the end corner (xxe[i],yye[i]) in image
   * pixels; only entries below anzRec are in use.
   */
  int[] xxa         = new int[MAXRECT];
  int[] yya         = new int[MAXRECT];
  int[] xxe         = new int[MAXRECT];
  int[] yye         = new int[MAXRECT];
  /**
   * Index of the rectangle under the pointer at the last press or release, or -1; currPoint is the
   * grabbed corner 0..3, or -1 when none is within reach.
   */
  int currItem;
  private int currPoint;
  private String imaFilnam =  null;
  private xViewer viewer   =  null;
  /**
   * Pointer position of the previous press, release or drag, in image coordinates; moves are
   * computed as the difference from it.
   */
  int     xxx,yyy;
  /**
   * Set while a rectangle is being moved and cleared on a left release that leaves at least one
   * rectangle.
   */
  boolean dragged;

  public static void main(String[] args) {
     new xConcRolor( "C:/Data/Sample/Bilder/JPG/xStern.jpg" );
  }//main
  public xConcRolor()                    {}

  /**
   * Loads and wires everything at once; with the no-argument constructor, setImaFilnam and then
   * initialize must be called before the viewer is used.
   */
  public xConcRolor(String x_ImaFilnam) {
     imaFilnam = x_ImaFilnam;
     initialize();
  }//Konstruktor

  public xViewer getViewer() {return viewer;}
  
  public void setImaFilnam(String x_ImaFilnam){
     imaFilnam = x_ImaFilnam;
  }//setImaFilnam

  /**
   * Rectangle window positions are recomputed after the scroll bar is switched, then the viewer
   * repaints.
   */
  public void toggleScrollBar() {
     viewer.setScrollBar(!viewer.getScrollBar());
     paintRects();
     viewer.repaint();
  }//toggleScrollBar

  public void initialize(){
         // Size and pixels are read first, because paintRects and both coordinate mappings divide
         // by mx and my and index imaData.
         xImageGrabber imageGrabber = new xImageGrabber(imaFilnam);
               mx = imageGrabber.getWidth();
               my = imageGrabber.getHeight();
           imaData= imageGrabber.getInpPixelsCompact();

         viewer = new xViewer();
         viewer.setScrollBar(false);
         viewer.loadAndDisplay(new String[]{imaFilnam});
         // Listeners are attached only after the image is displayed; each keeps a reference to
         // this object and changes its fields directly.
         viewer.addComponentListener(new xCompListener(this));
         viewer.addMouseListener(new xMouseAdapter(this));
         viewer.addMouseMotionListener(new xMouseMotionAdapter(this));
  }//initialize

  /**
   * For each rectangle, samples the pixel at its start corner and inverts every channel around
   * 127, so a pixel of (200,100,130) gives an outline colour of (0,255,0). Both corners are then
   * mapped to window coordinates.
   */
  public void paintRects(){
         int[][] rects = new int[anzRec][];
         Color[]  color= new Color[anzRec];
         for(int i=0; i<anzRec; i++){
            //Kontrastfarben ermitteln:
            int index0 = (xxa[i] + yya[i] * mx);
            // Clamps the index to 0..length-1, so a corner dragged outside the image still reads a
            // valid pixel.
            index0 = index0>0  ? index0 : 0;
            int index  = index0<imaData.length-1 ? index0 : imaData.length-1;
            int red    = new Color(imaData[index]).getRed();
            int green  = new Color(imaData[index]).getGreen();
            int blue   = new Color(imaData[index]).getBlue();
            red  = red  > 127 ? 0 : 255;
            green= green> 127 ? 0 : 255;
            blue = blue > 127 ? 0 : 255;
            color[i] = new Color(red,green,blue);

            int[] xy0 = getWindowXY(xxa[i], yya[i]);
            int[] xy1 = getWindowXY(xxe[i], yye[i]);
            rects[i] = new int[]{xy0[0], xy0[1], xy1[0], xy1[1]};
         }
         viewer.setRects(rects,color);
  }//paintRects

  public int[] getWindowXY(double x, double y){
         // Scales by the viewer size less 8 horizontally and 34 vertically; with a width of 408
         // and mx = 800, x = 400 maps to 400*400/800 = 200.
         double px = (viewer.getWidth() -  8) * x/mx;
         double py = (viewer.getHeight()- 34) * y/my;
         return new int[]{(int)Math.round(px), (int)Math.round(py)};
  }//getWindowXY
 
  public int[] getGridXY(double x, double y){
         // Subtracts 4 and 30 before scaling by the image size; with a width of 408 and mx = 800,
         // a pointer x of 204 gives 200*800/400 = 400.
         double px = (x- 4) *  mx/(viewer.getWidth() -  8);
         double py = (y-30) *  my/(viewer.getHeight()- 34);
         return new int[]{(int)Math.round(px), (int)Math.round(py)};
  }//getGridXY

  /**
   * Shared chooser, created lazily by getFilFram.
   */
  private static xyJFileChooser filFram = null;

  /**
   * The image file chooser; each chosen file opens in a viewer (xActio), after which the chooser is
   * shown again. It is made on first use.
   */
  static xyJFileChooser getFilFram() {
     if (filFram == null) {
        filFram = new xyJFileChooser(new xActio());
        filFram.initComponents();
        filFram.setLocation(0,0);
        filFram.setTitle("Image File Chooser");
        filFram.addFileFilterExtension(null, null);
     }
     return filFram;
  }//getFilFram

  private static class xActio extends xAct{
      public void doAction(Object fl) {
         String[] filename = new String[1];
         // The chosen object is cast to File, so doAction expects a File.
         filename[0] = ((File)fl).getAbsolutePath();

         xViewer viewer = new xViewer(false);
         viewer.loadAndDisplay(filename);
         getFilFram().setVisible(true);
         viewer.setTitle(filename[0]);
      }//doAction
   }//xActio

  private static class xMouseAdapter extends MouseAdapter{
     private final xConcRolor rolor;
     private xMouseAdapter(xConcRolor rolor){
          this.rolor = rolor;
     }
     public void mouseClicked( MouseEvent e ){
     }//mouseClicked
           
     public void mouseEntered( MouseEvent e ){
          Cursor cursor = new Cursor(java.awt.Cursor.CROSSHAIR_CURSOR);
          rolor.viewer.setCursor(cursor);
     }//mouseEntered
     public void mouseExited(  MouseEvent e ){
     }//mouseExited

     /**
      * Converts the pointer to image coordinates and takes the first rectangle strictly containing
      * it; a right press removes that rectangle, shifting later entries down. Corners within 4
      * image pixels are then looked for, numbered 0=(xxa,yya), 1=(xxa,yye), 2=(xxe,yye) and
      * 3=(xxe,yya).
      */
     public void mousePressed( MouseEvent e ){
        //mouseDown
        int[] gridXY = rolor.getGridXY(e.getX(),e.getY());
              rolor.xxx=gridXY[0];
              rolor.yyy=gridXY[1];
        rolor.currItem = -1;
        for(int i=0; rolor.currItem<0 && i<rolor.anzRec; i++){
           if(rolor.xxa[i]<rolor.xxx && rolor.xxx<rolor.xxe[i] &&
              rolor.yya[i]<rolor.yyy && rolor.yyy<rolor.yye[i] ){
              rolor.currItem = i;
           }
        }
        boolean rightClick = (e.getModifiers() & e.BUTTON3_MASK) > 0;
        if(rightClick && rolor.currItem>=0){
           rolor.anzRec--;
           for(int i=rolor.currItem; i<rolor.anzRec; i++){
              rolor.xxa[i] = rolor.xxa[i+1];
              rolor.yya[i] = rolor.yya[i+1];
              rolor.xxe[i] = rolor.xxe[i+1];
              rolor.yye[i] = rolor.yye[i+1];
           }
        }
        int maxdiff = 4;
        rolor.currPoint = -1;
        // The search ends at the first rectangle with a corner in reach; within it, a later corner
        // test overrides an earlier one.
        for(int i=0; rolor.currPoint<0 && i<rolor.anzRec; i++){
           double ecke0 = Math.sqrt(Math.pow(rolor.xxa[i]-rolor.xxx,2)+
                                    Math.pow(rolor.yya[i]-rolor.yyy,2));
           if(ecke0<maxdiff){rolor.currItem = i; rolor.currPoint = 0;}
           double ecke1 = Math.sqrt(Math.pow(rolor.xxa[i]-rolor.xxx,2)+
                                    Math.pow(rolor.yye[i]-rolor.yyy,2));
           if(ecke1<maxdiff){rolor.currItem = i; rolor.currPoint = 1;}
           double ecke2 = Math.sqrt(Math.pow(rolor.xxe[i]-rolor.xxx,2)+
                                    Math.pow(rolor.yye[i]-rolor.yyy,2));
           if(ecke2<maxdiff){rolor.currItem = i; rolor.currPoint = 2;}
           double ecke3 = Math.sqrt(Math.pow(rolor.xxe[i]-rolor.xxx,2)+
                                    Math.pow(rolor.yya[i]-rolor.yyy,2));
           if(ecke3<maxdiff){rolor.currItem = i; rolor.currPoint = 3;}
        }
        // A left press always appends a zero-size rectangle at the pointer. It grows only when the
        // drag targets no existing rectangle, and a release drops it while it is still below
        // MINSIZE.
        boolean leftClick = (e.getModifiers() & e.BUTTON1_MASK) > 0;
        if(leftClick){
           rolor.anzRec++;
           rolor.xxa[rolor.anzRec-1] = rolor.xxe[rolor.anzRec-1] = rolor.xxx;
           rolor.yya[rolor.anzRec-1] = rolor.yye[rolor.anzRec-1] = rolor.yyy;
        }
     }//mousePressed

     public void mouseReleased( MouseEvent e ){
        //mouseUp
        int[] gridXY = rolor.getGridXY(e.getX(),e.getY());
              rolor.xxx=gridXY[0];
              rolor.yyy=gridXY[1];

        boolean leftClick = (e.getModifiers() & e.BUTTON1_MASK) > 0;
        if(leftClick){
           // Drops the newest rectangle when its width or height is below MINSIZE. A plain click
           // leaves a width of 0, and a rectangle drawn up or left gets a negative size, so both
           // are removed.
           if(rolor.anzRec>0 && rolor.xxe[rolor.anzRec-1] - rolor.xxa[rolor.anzRec-1]<MINSIZE ||
                                rolor.yye[rolor.anzRec-1] - rolor.yya[rolor.anzRec-1]<MINSIZE ) rolor.anzRec--;
           if(rolor.anzRec>0){
              //ist ein Rechteck 
                 rolor.currItem = -1;
                 // Inclusive bounds here, unlike the press test, so a release exactly on an edge
                 // still counts as on the rectangle.
                 for(int i=0; rolor.currItem<0 && i<rolor.anzRec; i++){
                    if(rolor.xxa[i]<=rolor.xxx && rolor.xxx<=rolor.xxe[i] &&
                       rolor.yya[i]<=rolor.yyy && rolor.yyy<=rolor.yye[i] ) rolor.currItem = i;
                 }
              if(rolor.currItem>=0){
                 //ist auf einem Rechteck gedropped
                 if (!rolor.dragged) {
                 }
              }else{
                 //Fadenkreuz fuer ein neues Rechteck
                 if( rolor.anzRec>0 && rolor.currPoint<0 &&
                     rolor.xxe[rolor.anzRec-1] - rolor.xxa[rolor.anzRec-1] >= MINSIZE &&
                     rolor.yye[rolor.anzRec-1] - rolor.yya[rolor.anzRec-1] >= MINSIZE ){
                    //es gibt ein voriges Rechteck
                    //neues Rechteck, diesselbe Groesse
                    rolor.anzRec++;
                    // anzRec was already raised, so anzRec-2 is the previous newest rectangle. A
                    // click outside all rectangles stamps a copy of its size centred on the
                    // pointer: a 40x20 rectangle and a click at (100,60) give (80,50)-(120,70).
                    int w = rolor.xxe[rolor.anzRec-2] - rolor.xxa[rolor.anzRec-2];
                    int h = rolor.yye[rolor.anzRec-2] - rolor.yya[rolor.anzRec-2];
                    rolor.xxa[rolor.anzRec-1] = rolor.xxx - w/2;
                    rolor.yya[rolor.anzRec-1] = rolor.yyy - h/2;
                    rolor.xxe[rolor.anzRec-1] = rolor.xxx - w/2 + w;
                    rolor.yye[rolor.anzRec-1] = rolor.yyy - h/2 + h;
                 }
              }

              rolor.dragged = false;
           }//anzRec>0
        }//leftClick
        // Runs after every release, whatever the button, so deletions by right press are shown
        // too.
        rolor.paintRects();
        rolor.viewer.repaint();

     }//mouseReleased
  }//inner class xMouseAdapter

  private static class xMouseMotionAdapter extends MouseMotionAdapter{
     private final xConcRolor rolor;
     private xMouseMotionAdapter(xConcRolor rolor){
          this.rolor = rolor;
     }
     /**
      * Acts only on left drags while rectangles exist. A grabbed corner moves, a rectangle picked
      * without a corner is shifted, and otherwise the newest rectangle's end corner follows the
      * pointer.
      */
     public void mouseDragged( MouseEvent e ){
        int[] gridXY = rolor.getGridXY(e.getX(),e.getY());
        int x = gridXY[0];
        int y = gridXY[1];
        boolean leftClick = (e.getModifiers() & e.BUTTON1_MASK) > 0;
        if(rolor.anzRec>0 && leftClick){
           if(rolor.currItem>=0){
              if(rolor.currPoint>=0){
                  //Eckpunktansaetze ziehen
                  switch(rolor.currPoint){
                     // The corner is set to xxx,yyy, the position stored at the previous press or
                     // drag event.
                     case 0: rolor.xxa[rolor.currItem] = rolor.xxx;
                             rolor.yya[rolor.currItem] = rolor.yyy;
                             break;
                     case 1: rolor.xxa[rolor.currItem] = rolor.xxx;
                             rolor.yye[rolor.currItem] = rolor.yyy;
                             break;
                     case 2: rolor.xxe[rolor.currItem] = rolor.xxx;
                             rolor.yye[rolor.currItem] = rolor.yyy;
                             break;
                     case 3: rolor.xxe[rolor.currItem] = rolor.xxx;
                             rolor.yya[rolor.currItem] = rolor.yyy;
                             break;
                   }//switch
              }else{
                  //Rechteck muss geschoben werden
                  rolor.dragged = true;
                  // All four coordinates move by the step since the last event; with xxx = 100 and
                  // x = 103, both x edges shift by 3.
                  rolor.xxa[rolor.currItem] += x-rolor.xxx;
                  rolor.yya[rolor.currItem] += y-rolor.yyy;
                  rolor.xxe[rolor.currItem] += x-rolor.xxx;
                  rolor.yye[rolor.currItem] += y-rolor.yyy;
              }
           }else{
              //Fadenkreuz fuer ein neues Rechteck
              rolor.xxe[rolor.anzRec-1] = x;
              rolor.yye[rolor.anzRec-1] = y;
           }
           rolor.paintRects();
           rolor.viewer.repaint();
        }
        // Updated on every drag event, even without the left button, so the next step is measured
        // from here.
        rolor.xxx=x;
        rolor.yyy=y;
     }//mouseDragged

     public void mouseMoved(  MouseEvent e ){
     }//mouseMoved
  }//inner class xMouseMotionAdapter
 
  private static class xCompListener extends ComponentAdapter{
      private final xConcRolor rolor;
      private xCompListener(xConcRolor rolor){
          this.rolor = rolor;
      }
      /**
       * The window mapping depends on the viewer size, so the rectangles are recomputed on every
       * resize.
       */
      public void componentResized(ComponentEvent e){
            rolor.paintRects();
            rolor.viewer.repaint();
      }//componentResized
  }//xCompListener

}//end class xConcRolor
