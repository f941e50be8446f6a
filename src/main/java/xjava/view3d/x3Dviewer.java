package xjava.view3d;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingLeaf;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Applet showing Java 3D groups in a 3D view canvas.
 * <p>The groups are placed under a TransformGroup that can be
 * modified by dragging with the mouse.
 * A button below the canvas saves the canvas as JPEG file.
 */
public class x3Dviewer extends Applet
   implements ActionListener {
   /* set the z distance from eye to a node */
   static final int ZTRANSFORMDIST= 50;

   public static final Color3f WHITE= new Color3f( 1f, 1f, 1f);

   /** <p>vector of a BranchGroup-or-TransformGroup
    * to contain the node.
    * Can be more than 1 component - conglomerate of all
    */
   Group[] groups= null;
   /** maximum dimension of the object */
   float dimmax= 0f;
   /** width of the canvas 3D within visible area */ 
   int width=400;
   /** height of the canvas 3D within visible area */
   int height=400;

   Button button;

   int capNum = 0;

	xCanvas3D canvas3D;
	
	Panel canvContainer;
	
   /** the group node to be transformed interactively */
   TransformGroup transformGroup =null;

   /** background color: default = dark bluish gray */
   Color3f    bgColor = new Color3f(0.05f, 0.05f, 0.2f);
   /** color(s) of ambient white light,
    * default: 1 source:
    * vector of source colors from which to create ambients lights */
   Color3f[]  ambCol = { WHITE };
   /** color(s) of directional white light,
    * default: 1 source:
    * vector of source colors from which to create directional lights */
   Color3f[]  dirCol = { WHITE };
   /** default 1 source at upper right: vector of source directions */
   Vector3f[] dir  = { new Vector3f(-1f, -1f, -1f) };
   /** initial mouse picking transformation matrix filename (default = null) */
   String transformFilnam = null;
   /** whether to do anti-aliasing */
   boolean antialiasing = false;
   /** whether to do perspective view */
   boolean perspective = false;
   /** automatically view branches created = initialize() */
   private SimpleUniverse universe = null;
   /** name of file to write image buffer into JPEG, PNG, TIFF, GIF, PNM */
   String imaFilnam = null;
   /** format to write images out JPEG, PNG, TIFF, GIF, PNM, BMP */
   String imType = "TIFF";
   /** whether to stop immediately after image write */
   boolean doWriteExit = false;

   /** constructor */
   public x3Dviewer() {
   }

   /** constructor
    * @param groups collection of Group objects to add under
    *   the interactive mouse pick node */
   public x3Dviewer(Group[] groups) {
      this.groups= groups;
   } /** constructor
    * @param groups collection of Group objects to add under
    *   the interactive mouse pick node */
   public x3Dviewer(Group[] groups, float dimmax) {
      this.groups= groups;
      this.dimmax= dimmax;
   } /** constructor
    * @param groups collection of Group objects to add under
    *   the interactive mouse pick node
    * @param width of canvas
    * @param height of canvas
    * */
   public x3Dviewer(Group[] groups, float dimmax
      , int width, int height) {
      this.groups= groups;
      this.dimmax= dimmax;
      this.width= width;
      this.height= height;
   }

   /** return collection of node Group objects */
   public Group[] getGroups() { return this.groups; }
   /** return maximum object dimension */
   public float getDimMax() { return this.dimmax; }
   /** set node Group objects plotted to the XY view
    * @param groups collection of Group objects to add under
    *   the interactive mouse pick node */
   public void setGroups(Group[] groups) {
      this.groups= groups;
   }
   /** set maximum object dimension */
   public void setDimMax(float dimmax) {
      this.dimmax= dimmax;
   }
   /** set background red/green/blue color (default = (0.05,0.05,0.2))
    * @param rgb array of 3 vector length with color values 0 .. 1 */
   public void setBGcolor(double[] rgb){
      // rgb needs at least three entries. Values are not clamped to 0..1.
      bgColor= new Color3f( (float)rgb[0]
                          , (float)rgb[1], (float)rgb[2]);
   }
   /** set colors of ambient lights
    * @param colors vector of source colors from which to create lights */
   public void setAmbLights(double[][] colors) {
      // An empty colors array leaves the scene with no ambient light.
      ambCol= new Color3f[colors.length];
      for (int i= 0; i < colors.length; i++) {
         ambCol[i]= new Color3f( (float)colors[i][0]
                               , (float)colors[i][1]
                               , (float)colors[i][2]);
      }
   }
   /** set colors of directional lights and sets their source directions
    * @param colors vector of source colors from which to create lights
    * @param directions vector of source directions */
   public void setDirLights(double[][] colors, double[][] directions) {
      // Both arrays are sized by directions, not colors. When colors is shorter, the later lights
      // reuse its last row: 3 directions and 1 color give three lights that all use colors[0].
      // colors must hold at least one row.
      dirCol= new Color3f[directions.length];
      dir   = new Vector3f[directions.length];
      for (int i= 0; i < dir.length; i++) {
         int colInd=
                   Math.min(i, colors.length - 1);
         dirCol[i]= new Color3f( (float)colors[colInd][0]
                               , (float)colors[colInd][1]
                               , (float)colors[colInd][2]);
         dir[i]= new Vector3f( (float)directions[i][0]
                             , (float)directions[i][1]
                             , (float)directions[i][2]);
      }
   }
   /** set whether anti-aliasing is to be done */
   public void setAntialiasing(boolean antialiasing) {
      this.antialiasing = antialiasing;
   }
   /** set whether to do perspective viewingPlatform to the scene */
   public void setPerspective(boolean perspective) {
      this.perspective = perspective;
   }
   /** set the Group containing the Java 3D node to display
    * @param transformGroup group to be transformed interactively */
   public void setTransformGroup(TransformGroup transformGroup) {
      this.transformGroup = transformGroup;
   }
   /** set whether image file write is to be done
    * @param imaFilnam name of file to write image buffer into
    * JPEG, PNG, TIFF, GIF, PNM
    * (filename extension recognized .tif/.tiff/.jpg/.jpeg/.gif/.bmp/.png/.pnm */
   public void setImaFilnam(String imaFilnam) {
      this.imaFilnam = imaFilnam;
      // Only the text after the last dot of the file name counts as the extension, so
      // "scene.v2.jpg" yields "jpg". An unrecognised or missing match leaves imType at its
      // previous value.
      if (imaFilnam != null) { // interpret filename for image type
         String imExt = "tif"; // default
         int dotPos= imaFilnam.lastIndexOf('.');
         if (dotPos > Math.max(imaFilnam.lastIndexOf('/'), imaFilnam.lastIndexOf(File.separatorChar))) {
            imExt= imaFilnam.substring(dotPos+1).toLowerCase();
         }
         if (imExt.equals("tif") || imExt.equals("tiff")) {
            imType= "TIFF";
         } else if (imExt.equals("jpg") || imExt.equals("jpeg")) {
            imType= "JPEG";
         } else if (imExt.equals("gif")) {
            imType= "GIF";
         } else if (imExt.equals("bmp")) {
            imType= "BMP";
         } else if (imExt.equals("png")) {
            imType= "PNG";
         } else if (imExt.equals("pnm")) {
            imType= "PNM";
         }
      }
   }
   /** set the image format
    * @param imType format to write the image buffer in:
    * JPEG, PNG, TIFF, GIF, PNM, BMP */
   public void setImageType(String imType) {
      this.imType= imType;
   }
   /** set whether to exit after the image write */
   public void setWriteExit(boolean doWriteExit) {
      this.doWriteExit= doWriteExit;
   }
   /** set the filename to read and write the
    * transformation matrix
    * @param transformFilnam filename */
   public void setTransformFile(String transformFilnam) {
      this.transformFilnam = transformFilnam;
   }
   /** read transformation matrix from file
    * @param filename */
   public void readTransform(String filename) {
      // The 16 values are taken as a 4x4 matrix for Transform3D.set(double[]). A TransformGroup
      // created here is reused by createScene3D rather than replaced, so the loaded transform
      // becomes the initial view.
      double[] m= xPickDragBehavior.readTransform(filename);
      Transform3D trans= new Transform3D();
      trans.set( m );
      if (this.transformGroup == null) {
         this.transformGroup= new TransformGroup();
      }
      this.transformGroup.setTransform( trans );
   }
   /** write transformation matrix to file
    * @param filename */
   public void writeTransform(String filename) {
      Transform3D trans= new Transform3D();
      // transformGroup must already exist, either from setTransformGroup, readTransform or
      // initialize, or this call throws.
      this.transformGroup.getTransform( trans );
      double[] m= new double[4*4];
      trans.get( m );
      xPickDragBehavior.writeTransform(filename, m);
   }
   /**
    	* initialize x3Viewer builds the applet GUI
    	* with the 3D canvas and a save button.
    	*/
   public void initialize() {
      setBackground(new Color(200, 200, 200));
      GraphicsConfiguration config =
         SimpleUniverse.getPreferredConfiguration();
      // Without a usable 3D configuration the whole process exits with status 0.
      if (config == null) {
         System.out.println("Error x3Dviewer: no preferred graphics configuration");
         System.exit(0);
      }
      // The filename variant is used only when setImaFilnam supplied a name. Both variants take
      // imType and the write-and-exit flag.
      if (imaFilnam == null) {
         canvas3D = new xCanvas3D(config,imType
            , this.doWriteExit);
      } else {
         canvas3D= new xCanvas3D(config, imaFilnam
            , imType, this.doWriteExit);
      }
      canvas3D.setSize(width, height);
      canvas3D.setLocation(5, 5);
      // Create a simple scene and attach it to the virtual universe
      BranchGroup scene = createScene3D();
      universe = new SimpleUniverse(canvas3D);
      universe.addBranchGraph(scene);
      // parallel or perspective projection
      View view= universe.getViewer().getView();
      if (perspective) {
         view.setProjectionPolicy( View.PERSPECTIVE_PROJECTION );
      } else {
         view.setProjectionPolicy( View.PARALLEL_PROJECTION );
      }
      if (antialiasing) view.setSceneAntialiasingEnable(true);
      // set initial viewingPlatform scale and distance 8 * ZTRANSFORMDIST
      TransformGroup vpTransform = universe.getViewingPlatform().getViewPlatformTransform();
      Transform3D t3d = new Transform3D();
      // Uniform scale 65 with the viewing platform pulled back along +z by ZTRANSFORMDIST * 8 = 50
      // * 8 = 400 units.
      t3d.set(65f, new Vector3f(0f, 0f, (float) ZTRANSFORMDIST * 8f));
      vpTransform.setTransform(t3d);
      canvContainer= new Panel();
      canvContainer.setSize(width, height);
      canvContainer.setLocation(0,0);
      canvContainer.setVisible(true);
      canvContainer.setLayout(new BorderLayout());
	   add(canvContainer);
  	   canvContainer.add(canvas3D);

      // The applet lays out its children by hand from here on, through the resize listener.
      setLayout(null);
      button= new Button("Save canvas as JPEG");
      button.setVisible(true);
      button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               writeImage(null);
            }
      });
      canvContainer.add(button, BorderLayout.SOUTH);
      // fit canvas and button to the new applet size
      addComponentListener(new ComponentAdapter() {
           public void componentResized(ComponentEvent e) {
              Dimension dim= getSize();
              width= (int)dim.getWidth();
              height= (int)dim.getHeight();
              canvContainer.setSize(width, height);
              // Leaves a 20-pixel strip at the bottom for the button.
              canvas3D.setSize(width, height-20);
              button.setSize(canvas3D.getWidth(), 20);
              button.setLocation(new Point(0,height-20));
              // The button takes the background color, and its text the complement of it: the
              // default (0.05,0.05,0.2) gives text (0.95,0.95,0.8).
              button.setBackground(new Color(bgColor.x, bgColor.y
            		  , bgColor.z));
             button.setForeground(new Color(1f-bgColor.x
            		 , 1f-bgColor.y
            		 , 1f-bgColor.z));
           }
      });

      // The 11 extra pixels are a margin around the canvas container.
      setSize(width+11, height+11);
   }

  static class killAdapter extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            System.exit(0);
        }
    }


    /**
    	* destroy() removes all locales of the universe
    	*/
    public void destroy() {
          // Valid only after initialize has created the universe.
          universe.removeAllLocales();
    }
   /**
    	* createScene3D() creates a 3D scene tree.
    	* the tree contains:
    	* <pre>
      *   BranchGroup                   // scene
      *   + BoundingLeaf
      *   + Background
      *   + ambient and directional lights
      *   +--TransformGroup (mouse pick drag)
      *      + List of required points/shape3D/groups
      *      + xPickDragBehavior
      * </pre>
      */
  public BranchGroup createScene3D() {
    BranchGroup objRoot = new BranchGroup();
    
    // A single sphere of radius 1000 at the origin bounds the background, all lights and the
    // behavior. Nothing acts outside it.
    BoundingSphere bounds=
    new BoundingSphere(new Point3d(0.0d,0.0d,0.0d)
    ,1000.0d);
    BoundingLeaf aWrapNode= new BoundingLeaf(bounds);
    objRoot.addChild(aWrapNode);
    // set default background
    Background background = new Background(bgColor);
    background.setApplicationBounds(bounds);
    objRoot.addChild(background);
    // ambient light
    for (int i= 0; i < ambCol.length; i++) {
       // Create the ambient light
       AmbientLight aLgt = new AmbientLight(ambCol[i]);
       aLgt.setInfluencingBounds(bounds);
       objRoot.addChild(aLgt);
    }
    // directional light
    for (int i= 0; i < dirCol.length; i++) {
       DirectionalLight dirlight=
          new DirectionalLight(dirCol[i], dir[i]);
       dirlight.setInfluencingBounds(bounds);
       objRoot.addChild(dirlight);
    }

    // create the TransformGroup node with transform = identity
    if (this.transformGroup == null) {
       this.transformGroup= new TransformGroup();
    }

    // enable the TRANSFORM_WRITE capability so that
    // our behavior code can modify it at run time.
    transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
    transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    objRoot.addChild(transformGroup);
    // add the object groups
    if (groups != null) {
       for (int i = 0; i < groups.length; i++) {
          // Each group becomes a child here. Java 3D rejects a node that already has a parent.
          transformGroup.addChild(groups[i]);
       }
    }
    xPickDragBehavior pickDragBehavior= new
       xPickDragBehavior(canvas3D, transformGroup, dimmax, this.transformFilnam);
    pickDragBehavior.setSchedulingBounds(bounds);
    transformGroup.addChild(pickDragBehavior);
    return objRoot;
  }
   /**
    	* writeImage(String aImagename) writes JPEG file from the current
    	* Canvas3D graphics context.
    	*
      */
   public void writeImage(String aImagename) {
      try {
         // prompt the user for a file name
         if (aImagename == null) {
            // Steps capNum until CaptureN.jpg does not exist in the working directory. capNum is
            // kept across calls, so later saves continue from the last number.
            String captureName= null;
            boolean isUnique= false;
            while (!isUnique) {
               captureName = "Capture"+capNum+".jpg";
               capNum++;
               isUnique = !(new File(captureName).exists());
            }
            Frame parentFrame= new Frame();
            FileDialog fd= new FileDialog(parentFrame
               , "Save as JPEG",FileDialog.SAVE);
            fd.setFile(captureName);
            fd.show();
            // If the dialog is cancelled, the name stays null and nothing is written.
            if (fd.getFile() != null && fd.getDirectory() != null) {
               aImagename= fd.getDirectory() + fd.getFile();
            }
         }
         if (aImagename != null) {
            Rectangle bounds= canvas3D.getBounds();
            GraphicsContext3D ctx=canvas3D.getGraphicsContext3D();
            ImageComponent2D comp= new ImageComponent2D(
               ImageComponent.FORMAT_RGB
               , new BufferedImage(bounds.width
                  , bounds.height
                  , BufferedImage.TYPE_INT_RGB));
            Raster ras= new Raster(new Point3f(-1.0f, -1.0f, -1.0f)
               , Raster.RASTER_COLOR
               , 0, 0, bounds.width, bounds.height
               , comp, null);
            // Copies the current canvas frame buffer, at the canvas's full width and height, into
            // comp.
            ctx.readRaster(ras);
            BufferedImage back= ras.getImage().getImage();
            FileOutputStream out= new FileOutputStream(aImagename);
            JPEGImageEncoder encoder =
               JPEGCodec.createJPEGEncoder(out);
   			JPEGEncodeParam param =
               encoder.getDefaultJPEGEncodeParam(back);
   			// Quality 1.0 is the highest JPEG quality setting.
   			param.setQuality( 1.0f, false );
   			encoder.setJPEGEncodeParam( param );
               encoder.encode( back );
   			out.close();
         }
      }
      catch (IOException e) { e.printStackTrace(); }
      return;
   }

   /**
    * The save button uses its own anonymous listener, so this one receives no events from it.
    */
   public void actionPerformed(ActionEvent event) {
   }
}
