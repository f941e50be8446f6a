/*
 * Loads one sample image from a fixed folder, grabs its pixels as packed RGB ints and prints one
 * sample pixel. It then shows the pixels in an xDisplay window, using a color model built from an
 * ICC profile file when that file can be read.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import xjava.display.xDisplay;

/**
 * Title:        xzTestIcc
 * Description:  Liest ein Bild mit dem PixelGrabber ein und zeigt es
 *               mit einem Farbmodell aus einem ICC-Profil an.
 */

public class xzTestIcc {


  public static void main(String[] args) {
    
    int wichtig = 0;
    int width  = 256;
    int height = 128;
    
    xzTestIcc client = new xzTestIcc();
    
    String folder    = "E:\\Data\\User\\Java\\xTests\\JShowImage\\Images\\";
    String imageName = "";
    String Text      = "";
    
    // The constant selects case 1; change it to load one of the other sample images.
    switch (1) {
      
      case 1:
        imageName = "hibiscus.jpg";
        Text      = "hibiscus";
        break;
      
      case 2:
        imageName = "BrickWall.gif";
        Text      = "brick wall";
        break;
      
      case 3:
        imageName = "image.png";
        Text      = "sonst eine Pflanze";
        break;
      
      case 4:
        imageName = "MVC-006F.bmp";
        Text      = "Knacker";
        break;
      
      case 5:
        imageName = "cashews1.tif";
        Text      = "cashews";
        break;
      
      case 6:
        imageName = "se.fpx";
        Text      = "se";
        break;
      
      default:
        imageName = "";
        Text      = "";
    }
    
    Image image = Toolkit.getDefaultToolkit().getImage(folder + imageName);
    
    try {
      
      // A width and height of -1 grab the whole image, and forceRGB true delivers each pixel as a
      // default-RGB int.
      PixelGrabber P = new PixelGrabber(
        image,  //            java.awt.Image img,
        0,                //        int x,
        0,                //      int y,
        -1,                //       int w,
        -1,                //        int h,
        true               //   boolean forceRGB
      );
      
      // grabPixels blocks until the grab ends; false leaves nothing displayed, and an interrupt
      // prints the exception and exits.
      if (P.grabPixels()) {
        
        
        width  = P.getWidth();
        height = P.getHeight();

        
        
        int[] Daten = (int[]) P.getPixels();
        
        ColorModel model = P.getColorModel();
        // Needs an image of at least 3001 pixels, or the index throws.
        System.out.println(Daten[3000] + "    " + model.getRGB(Daten[3000]));
        
        xDisplay display = new xDisplay( Text);
        
        String iccProfileFile = "E:\\Data\\User\\Java\\icc\\AllgRGB.icc";
        try {
        
          ICC_Profile iccProfile = ICC_Profile.getInstance( iccProfileFile);
          ICC_ColorSpace colspace = new ICC_ColorSpace( iccProfile);
          int[] bits = new int[] {8,8,8,8};
          model = new ComponentColorModel( colspace, bits, false, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_INT);
        
        }
        catch (IOException e) {
                System.out.println(e);
        }
        display.xdisp( width, height, Daten, model);
        
      }

    } catch (InterruptedException e) {
      
        System.out.println(e);
        System.exit( 0);
    }    
    
    
    // wichtig is 0, so both the wait for console input and the explicit exit are skipped.
    if (wichtig != 0) {
      client.xGetFromConsole("end");}
    
    if (wichtig != 0) {System.exit(0);}
  }
  
  /**
   * Prompts, then blocks for one line; an I/O failure returns the exception text in angle
   * brackets.
   */
  public String xGetFromConsole( String text) {
    
    BufferedReader in = new BufferedReader( new InputStreamReader( System.in));
    if (text != "") {System.out.print( text);}
    String ret = null;
    
    try {
       ret = in.readLine();
    }
    catch (IOException e) {
       ret = "<" + e + ">";
    } 
    return ret; 
  }

}
