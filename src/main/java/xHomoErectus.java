/*
 * Interactive image warper: main opens a file chooser, and each chosen file opens a window showing
 * the image plus a small frame with strength and radius sliders. The slider listeners only store
 * kraft and radius. A left click on the image then runs zerrBild centered on the clicked pixel and
 * keeps the previous pixel array in oldImageInts, while a right click puts that saved array back.
 * After every click the current pixels are redisplayed and written to Beat.tif in the working
 * directory.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;

/**
 * Zerrt ein Bild mit "Magnetfeld" auseinander<p>
 * 
 */
public class xHomoErectus extends JFrame 
{

  /**
   * Ausgangsgröße: Maximale Breite/Höhe des Display (default 1000)<p>
   */
  private int         oriwidth=1000;

  /**
   * Bildgröße und Bilddaten
   */
  int xdim;
  int ydim;
  int[] imageInts;
  /**
   * Pixels as they were before the last left click, giving one level of undo; the array is kept
   * after a right click, so repeated right clicks restore the same state.
   */
  int[] oldImageInts;
  
  /**
   * Kraft und Radius der Verzerrung
   */
  double        kraft;
  /**
   * kraft and radius are set only by the slider listeners and both start at 0, so a click before
   * the strength slider moves just copies the image.
   */
  double        radius;

  /**
   * Das Display
   */
  xjava.display.xDisplay pict;

  /**
   * The Form Now Housing the Components
   */
  private javax.swing.JSlider           jKraftSlider;
  private javax.swing.JSlider           jRadiusSlider;
  private javax.swing.JLabel            jKraftLabel;
  private javax.swing.JLabel            jRadiusLabel;
  private javax.swing.JPanel            jKraftPanel;
  private javax.swing.JPanel            jRadiusPanel;

  /**
   * Einstiegsroutine.<p>
   */
  public static void main (String[] args)
    {
    try
      {
      xActio a = new xActio(null);
      xyJFileChooser s = new xyJFileChooser(a);
      s.initComponents();
      s.setLocation(0,0);
      s.setTitle("Image File Chooser");
      s.addFileFilterExtension(null,null);
      s.recoverDir("xHomoErectus.lis");
      s.setVisible(true);
      s.addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){System.exit(0);}});
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  /**
   *  Konstruktor
   */
  public xHomoErectus (String Bild)
    {
    String s;
    // s is the path up to the last '/', or the whole path when there is none, and is handed to the
    // xDisplay constructor.
    if (Bild.lastIndexOf("/")>=0)
      s=Bild.substring(0,Bild.lastIndexOf("/"));
    else
      s=Bild;
    xImageGrabber  im = new xImageGrabber(Bild);
    xdim = im.getWidth();
    ydim = im.getHeight();
    System.out.println("xdim = "+xdim+", ydim = "+ydim);
    imageInts = im.getInpPixelsCompact();
    pict = new xDisplay(s);
    pict.trueColor=true;
    pict.keepRel=true;
    pict.exitOnWindow=true;
    pict.xdisp(xdim,ydim,imageInts);
    pict.setDim(oriwidth,oriwidth);
    // UI initialisieren
    initComponents();
    // Position
    this.setLocation(0,oriwidth);
    // Und sichtbar machen
    this.setVisible(true);
    pict.addMouseListener(new MouseAdapter()
      {
      public void mouseClicked(MouseEvent e)
	{
	pict.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	// Maps the click from window to image pixels by removing fixed border offsets of 5 and 23
	// pixels, 10 and 28 in total; a display 1010 wide showing a 2000-pixel image maps x = 505 to
	// 2000*500/1000 = 1000.
	int x_pix_nr=xdim*(e.getX()-5)/(pict.getWidth()-10);
	int y_pix_nr=ydim*(e.getY()-23)/(pict.getHeight()-28);
	System.out.println("Point ("+e.getX()+", "+e.getY()+")");
	// The left button warps and the right button undoes; any other button only redisplays and
	// rewrites the file.
	if ((e.getModifiers() & InputEvent.BUTTON1_MASK) !=0)
	  {
	  oldImageInts=imageInts;
          imageInts=zerrBild(xdim,ydim,x_pix_nr,y_pix_nr,kraft,radius,imageInts);
	  }
        else
          if ((e.getModifiers() & InputEvent.BUTTON3_MASK) !=0 && oldImageInts!=null)
            imageInts=oldImageInts;
	pict.xdisp(xdim,ydim,imageInts);
	xImageGrabber  jm = new xImageGrabber();
	jm.setColorType(5);
	jm.setSize(xdim, ydim, 3);
	jm.setImgType("tiff");
	jm.setOutPixelsCompact(imageInts);
	// The file is rewritten on every click, undo included, always under the same relative name.
	jm.writeOutImage("Beat.tif");
	pict.setCursor(Cursor.getDefaultCursor());
	}
      });
   }
   
  /**
   * Initializes the Form
   * ----------------------------------------------------------------------------
   */
   public void initComponents ()
   //-----------------------------------------------------------------------------
   {
      jKraftSlider = new javax.swing.JSlider(JSlider.HORIZONTAL,-100,100,0);
      // Radius runs up to half the image width in pixels, while strength is scaled by 1/100 in its
      // listener to the range -1 to 1.
      jRadiusSlider = new javax.swing.JSlider(JSlider.HORIZONTAL,0,xdim/2,0);
      jKraftLabel = new javax.swing.JLabel("0");
      jRadiusLabel = new javax.swing.JLabel("0");
      jKraftPanel = new javax.swing.JPanel(new FlowLayout());
      jRadiusPanel = new javax.swing.JPanel(new FlowLayout());
      jKraftSlider.setSize(new Dimension(350,30));
      jKraftSlider.setMajorTickSpacing(100);
      jKraftSlider.setMinorTickSpacing(10);
      jKraftSlider.setPaintTicks(true);
      jKraftSlider.setVisible(true);
      jKraftLabel.setSize(new Dimension(50,30));
      jKraftLabel.setVisible(true);
      jRadiusSlider.setSize(new Dimension(350,30));
      jRadiusSlider.setMajorTickSpacing(1000);
      jRadiusSlider.setMinorTickSpacing(100);
      jRadiusSlider.setPaintTicks(true);
      jRadiusSlider.setVisible(true);
      jRadiusSlider.setSize(new Dimension(50,30));
      jRadiusSlider.setVisible(true);
      setSize(new Dimension(400,100));
      getContentPane().setLayout(new GridLayout(2,1));
      setTitle("Force & Radius");
      jKraftPanel.add(jKraftSlider);
      jKraftPanel.add(jKraftLabel);
      jRadiusPanel.add(jRadiusSlider);
      jRadiusPanel.add(jRadiusLabel);
      getContentPane().add(jKraftPanel);
      getContentPane().add(jRadiusPanel);
      //  Listener anmelden
      addWindowListener(
        new java.awt.event.WindowAdapter()
           {
           public void windowClosing(WindowEvent e)
                  {
                  // Closing only hides the slider frame; the image display is not touched here.
                  thisWindowClosing(e);
                  }
           }
                  );
      jKraftSlider.addChangeListener(new ChangeListener()
           {
           public void stateChanged(ChangeEvent e)
                  {
                  kraft = jKraftSlider.getValue()/100.;
                  jKraftLabel.setText(""+kraft);
                  }
           }
                  );
      jRadiusSlider.addChangeListener(new ChangeListener()
           {
           public void stateChanged(ChangeEvent e)
                  {
                  radius = jRadiusSlider.getValue();
                  jRadiusLabel.setText(""+radius);
                  }
           }
                  );
   }
   
  /**
   *  Schliessen des Fensters
   *  ----------------------------------------------------------------------------
   */
  public void thisWindowClosing(WindowEvent e)
  //-----------------------------------------------------------------------------
  {
   setVisible(false);
  }
   
  /**
   * Zerrt ein Bild zusammen<p>
   */
  public static int[] zerrBild(int xdim, int ydim, int x_cent, int y_cent, double kraft, double radius, int[] imageInts)
    {
    // Zero strength means no warp, and a copy is returned so the caller can still keep the input
    // as undo state.
    if (kraft==0)
      return imageInts.clone();
    // a is chosen so that |kraft|*exp(-a*radius^2) equals 0.5. With kraft 1 and radius 100, a = ln
    // 2/10000 ≈ 0.0000693, so the factor r below is 0 at the center, 0.5 at distance 100 and tends
    // to 1 far away.
    double a=-1/Math.pow(radius,2)*Math.log(0.5/Math.abs(kraft));
    int xrandl=-1, yradiuss=-1;
    // Walks right from column 0 along the center row until the truncated mapping first moves a
    // column or the center is passed, then steps back one. The next three loops search the other
    // edges toward the center in the same manner, giving the rectangle that is recomputed.
    while (yradiuss==xrandl && xrandl<=x_cent)
      {
      xrandl++;
      yradiuss=(int) ((1-kraft*Math.exp(-a*Math.pow(xrandl-x_cent,2)))*(xrandl-x_cent)+x_cent);
      }
    xrandl--;
    int xrandr=xdim, yradiusl=xdim;
    while (yradiusl==xrandr && xrandr>=x_cent)
      {
      xrandr--;
      yradiusl=(int) ((1-kraft*Math.exp(-a*Math.pow(xrandr-x_cent,2)))*(xrandr-x_cent)+x_cent);
      }
    xrandr++;
    int ymaxt=-1, xradiusl=-1;
    while (xradiusl==ymaxt && ymaxt<=y_cent)
      {
      ymaxt++;
      xradiusl=(int) ((1-kraft*Math.exp(-a*Math.pow(ymaxt-y_cent,2)))*(ymaxt-y_cent)+y_cent);
      }
    ymaxt++;
    int ymaxu=ydim, xradiuss=ydim;
    while (xradiuss==ymaxu && ymaxu>=y_cent)
      {
      ymaxu--;
      xradiuss=(int) ((1-kraft*Math.exp(-a*Math.pow(ymaxu-y_cent,2)))*(ymaxu-y_cent)+y_cent);
      }
    ymaxu++;
    // Pixels outside the rectangle, or whose source falls outside the image, keep their original
    // values from this copy.
    int[] imageInts2 = new int[imageInts.length];
    System.arraycopy(imageInts, 0, imageInts2, 0, imageInts.length);
    for (int y=ymaxt;y<ymaxu;y++)
      for (int x=xrandl;x<xrandr;x++)
        {
        // Each output pixel samples the input at the center plus r times its offset,
        // nearest-neighbour by truncation. Positive kraft gives r below 1 and so enlarges the
        // region around the center, while negative kraft gives r above 1 and shrinks it.
        double r=(1-kraft*Math.exp(-a*(Math.pow(x-x_cent,2)+Math.pow(y-y_cent,2))));
        int xr=(int) (r*(x-x_cent)+x_cent), yr=(int) (r*(y-y_cent)+y_cent); 
        if (0<=xr && xr<xdim && 0<=yr && yr<ydim)
          imageInts2[x+y*xdim]=imageInts[xr+yr*xdim];
        }
    return imageInts2;
    }
  
  /** Aktion für die Dateiauswahl */
  static class xActio extends xAct
    {
    private final xHomoErectus farbwind;
    xActio(xHomoErectus f)
      {
      farbwind=f;
      }
    public void doAction(Object O)
      {
      File f=(File)O;
      // Each chosen file opens a separate warping window.
      new xHomoErectus(f.getAbsolutePath());
      }
    }
    
}
