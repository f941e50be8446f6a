/*
 * Maps an image's colors from one gamut to another in Lab space. gamutMap reads source and
 * destination gamut outlines with readPoly and converts each RGB pixel to Lab with xColorimetry.
 * It then passes each pixel through pixelConversion and converts the result back to RGB before
 * showing and saving the image. pixelConversion rescales lightness linearly with lConversion and
 * rescales chroma along the unchanged hue angle with cConversion. Progress and errors go to the
 * JTextArea given to the constructor.
 */
package Gamut4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JTextArea;

import xjava.colorimetry.xColorimetry;
import xjava.imagegrabber.xImageGrabber;
import xjava.math.xMath;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.xDiverse.Gamut.xPntPol;
import xjava.xDiverse.Gamut.xPoly;

/***********************************************************************
 *  Gamut-Mapping eines Bildes vom Quell- in den Ziel-Farbumfang
 *  im Lab-Farbraum
 */
public class xGamut4
    {
  /**
   * Lightness range of the source gamut, mapped linearly onto desLmin..desLmax by lConversion.
   */
  public double srcLmin;
  public double srcLmax;
  public double desLmin;
  public double desLmax;
  /**
   * Set by gamutMap from srcGamutFile; unlike the destination outline, it is kept as a field.
   */
  public xPoly srcGamut;
  public String srcGamutFile, desGamutFile, imageFile, resultImage;
  /**
   * One name per record, filled by readPixel in step with the array it returns.
   */
  public String[] Namen;
  public JTextArea jTextArea1;

  public xGamut4( String srcGamutFile,
                  String desGamutFile, String imageFile, String resultImage, double srcLmin,
                  double srcLmax, double desLmin, double desLmax, JTextArea jTextArea1)
      {
    this.srcGamutFile = srcGamutFile;
    this.desGamutFile = desGamutFile;
    this.imageFile = imageFile;
    this.resultImage = resultImage;
    this.srcLmin = srcLmin;
    this.srcLmax = srcLmax;
    this.desLmin = desLmin;
    this.desLmax = desLmax;
    this.jTextArea1 = jTextArea1;
  }

  public void gamutMap() {

    jTextArea1.append("\n" + "srcGamutFile = " + srcGamutFile + "\n"
         +    "desGamutFile = " + desGamutFile + "\n"
         +    "imageFile    = " + imageFile + "\n"
         +    "resultImage  = " + resultImage + "\n"
         +    "srcLmin      = " + srcLmin + "\n"
         +    "srcLmax      = " + srcLmax + "\n"
         +    "desLmin      = " + desLmin + "\n"
         +    "desLmax      = " + desLmax + "\n");
    xPoly desGamut;
    srcGamut = readPoly(srcGamutFile);
    desGamut = readPoly(desGamutFile);
    // readPoly has already reported the unreadable file, so the run ends before any image is
    // loaded.
    if (srcGamut == null || desGamut == null) return;
    xImageGrabber imageGrabber = new xImageGrabber(imageFile);
    imageGrabber.display();

    if (imageGrabber == null) {System.exit(0);}
    
    int[] pixels; // RGB-Werte, je drei pro Pixel
    pixels = imageGrabber.getInpPixels();
      
    if (pixels == null) {
      jTextArea1.append("getting pixel data failed");
      System.exit(0);
    }
    
    // One or two values left over past a multiple of three are ignored.
    int Numpixel = pixels.length / 3;
    nxLab[] srcLab = new nxLab[Numpixel];
    
    nxLab[] desLab = new nxLab[Numpixel]; // decl. Farbrückumrechnung / decl. color conversion

// begin Monitor-Farbraumumrechnung A
    xColorimetry colorimetry = new xColorimetry();

    for (int k = 0; k < Numpixel; k++) {
      // Scales the 0..255 channels to the 0..100 range passed to setVal for RGB, so 255 becomes
      // 100 and 51 becomes 20.
      colorimetry.setVal( pixels[3*k+0]*100./255., 
                          pixels[3*k+1]*100./255., 
                          pixels[3*k+2]*100./255., "RGB");

      // colorimetry is replaced by each returned object, and the next pixel's setVal acts on that
      // instance.
      colorimetry = colorimetry.RGB2XYZ();
      colorimetry = colorimetry.XYZ2Lab(null);
      srcLab[k] = new nxLab();
      srcLab[k].LL = colorimetry.get1();
      srcLab[k].aa = colorimetry.get2();
      srcLab[k].bb = colorimetry.get3();
    }

// end Monitor-Farbraumumrechnung A

      for (int i = 0; i < Numpixel; i++) {
        desLab[i] = pixelConversion(srcLab[i], srcGamut,
                                    srcLmin, srcLmax,
                                    desGamut, desLmin, desLmax);
      }

    // begin Monitor-Farbraumumrechnung B
    for (int i = 0; i < Numpixel; i++) {
      colorimetry.setVal( desLab[i].LL, desLab[i].aa, desLab[i].bb, "Lab");
      colorimetry = colorimetry.Lab2XYZ(null).XYZ2RGB();

      // Reverses the 100/255 scaling; the int cast truncates, so 50.2 gives 128.01 and then 128.
      pixels[3*i+0] = (int)(2.55 * colorimetry.get1());
      pixels[3*i+1] = (int)(2.55 * colorimetry.get2());
      pixels[3*i+2] = (int)(2.55 * colorimetry.get3());
    }
    // end   Monitor-Farbraumumrechnung B
    imageGrabber.setOutPixels(pixels);
    imageGrabber.display();
    imageGrabber.writeOutImage(resultImage); // Ausgangsimage auf Platte schreiben

  } // gamutMap()

  /**
   * Prints the prompt and blocks for one line; a read failure returns the exception text in angle
   * brackets instead of throwing.
   */
  public String getFromConsole(String text) {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    System.out.print(text);
    String ret = null;

    try {
      ret = in.readLine();
    }

    catch (IOException e) {
      ret = "<" + e + ">";
    }

    return ret;
  }

  /**
   * Each line holds at least three numbers separated by spaces or tabs; the first three become
   * L/a/b vertices linked in file order. Tokens that are not numbers are skipped. A file that
   * cannot be read gives null.
   */
  public xPoly readPoly(String fileName)
      { // liest je Zeile einen Punkt und verkettet die Punkte zu einem Polygon
    // Holds up to 16 numbers per line; more throws ArrayIndexOutOfBoundsException, which the
    // general catch turns into a stack trace and exit(1).
    double[] value = new double[16]; // eingelesene Daten
    String item;
    xPoly e = null, f = new xPoly();
    int i, n, m;

    try {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      String line = null;
      int id = 0; // zeilennummer
      while ( (line = reader.readLine()) != null) {

        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        n = 0;
        // Splits off one token at a time at whichever comes first, tab or space; a token that
        // fails to parse decrements n so its slot is reused.
        while ( (m = line.indexOf('\t')) > 0 || (m = line.indexOf(' ')) > 0) {
          if ( (i = line.indexOf(' ')) > 0 && i < m) {
            m = i;
          }
          item = line.substring(0, m);
          line = line.substring(m).trim();
          try {
            value[n++] = Double.parseDouble(item);
          }
          catch (NumberFormatException ignore) {--n;
          }
        }

        // The token left after the loop must be numeric, or the NumberFormatException reaches the
        // general catch and exits.
        value[n] = Double.parseDouble(line);
        if (id == 0) {
          // The first record creates the list; e then tracks the node that the next vertex is
          // inserted after, advancing to each insertAfter result.
          f = new xPoly(id,
                        value[0], value[1], value[2]); e = f.next;
        }

            else {
          e = e.insertAfter(id, value[0], value[1], value[2]);
        }
        id++; // nächste Zeilennummer
      }
      reader.close();
      return f;
    }
    catch (IOException e2) {
      // Only I/O failures give null, which gamutMap checks for; any other exception ends the
      // program.
      jTextArea1.append("File " + fileName + " not found");
      return null;
    }
    catch (Exception e3) {
      e3.printStackTrace();
      System.exit(1);
    }
    return f;
  }

  /**
   * Reads the file twice: one pass counts lines to size the result and Namen, and a second pass
   * after reset parses them. Each line gives its last three numbers as L, a and b, and its last
   * non-numeric token as the name.
   */
  public nxLab[] readPixel( String fileName) {
    // liest je Zeile einen Namen und einen Lab-Wert

        String namen = "";
        double[] value = new double[16]; // eingelesene Daten
        String item;
        nxLab[] l = null;
        int i, n, m, id = 0;

        try {
          BufferedReader reader = new BufferedReader(new FileReader(fileName));
          // The mark limit of file length plus one lets reset return to the start after the
          // counting pass.
          reader.mark( (int) new File(fileName).length() + 1);
          String line;
          // Zählen der Datensätze
          while ( (line = reader.readLine()) != null) {
            id++;
          }
          reader.reset();
          l = new nxLab[id];
          Namen = new String[id];
          id = 0;
          String line1;
          while ( (line1 = reader.readLine()) != null) {
            line1 = line1.trim();
            n = 0;
            while ( (m = line1.indexOf('\t')) > 0 || (m = line1.indexOf(' ')) > 0) {
              if ( (i = line1.indexOf(' ')) > 0 && i < m) {
            m = i;
          }
          item = line1.substring(0, m);
          line1 = line1.substring(m).trim();
          try {
            value[n++] = Double.parseDouble(item);
          }
          catch (NumberFormatException ignore) {--n;
            namen = item;
          }
        }

        value[n] = Double.parseDouble(line1);
        Namen[id] = namen;
        l[id] = new nxLab();
        // Takes the three values ending at n, so 'Rot 50 20 -10' gives L=50, a=20 and b=-10.
        l[id].LL = value[n - 2];
        l[id].aa = value[n - 1];
        l[id].bb = value[n];

        id++;
      }
      reader.close();
      return l;
    }
    catch (IOException e) {
      jTextArea1.append("File " + fileName + " not found");
    }
    catch (Exception e2) {
      e2.printStackTrace();
      System.exit(1);
    }
    return l;
  }

  private String minDimSet( String string,
                            // gesamte Zahl
                            double number, // die zu formatierende Zahl
                            int digits) { // max. Anz Nachkommastellen

    xParam param = new xParam();
    int Anzahl1 = Integer.parseInt( string.substring( 0, string.indexOf('.')));
    int Rest1   = Integer.parseInt( string.substring( string.indexOf('.')+1));
    String doppel = xFormat.sprintf( "%f", param.put( number));
    while (doppel.charAt( doppel.length()-1) == '0') {
      doppel = doppel.substring(0, doppel.length()-1);
    }
    if (doppel.indexOf('.') == 0) { return string;}
    if (Rest1 < doppel.length() - doppel.indexOf( '.') - 1) {
      Rest1 = doppel.length() - doppel.indexOf( '.') - 1;
    }
    if (Anzahl1 - Rest1 < doppel.indexOf('.')) {
      Anzahl1 = doppel.indexOf('.') + Rest1 + 2;
    }
    if (Rest1 > digits) {
      Anzahl1 -= Rest1 - digits;
      Rest1 = digits;
    }
    return xFormat.sprintf( "%d.%d", param.put( Anzahl1).put( Rest1));
  }


  public nxLab pixelConversion( nxLab point,
                                // der umzurechnende Punkt
                                xPoly srcGamut, // Quell-Farbumfang
                                double srcLmin, // kleinster L-Wert der Quelle
                                double srcLmax, // größter L-Wert der Quelle
                                xPoly desGamut, // Ziel-Farbumfang
                                double desLmin,
                                double desLmax) {

    xPntPol pp = new xPntPol();
    nxLab ret = new nxLab();

    ret.LL = lConversion( srcLmin, srcLmax, desLmin, desLmax, point.LL);

    // Polar form of the a/b plane: rr is chroma and ww the angle from xMath.atan, which cos and
    // sin turn back into a and b below.
    pp.rr = Math.sqrt( point.aa * point.aa + point.bb * point.bb);
    pp.ww = xMath.atan( point.aa, point.bb);

    // The rr values of the two xPntPol results that schnittPolyVektor gives for pp become the
    // source and destination radii for the chroma scaling.
    double rr = cConversion( srcGamut.schnittPolyVektor( pp),
                             desGamut.schnittPolyVektor( pp), pp.rr);

    double ww = pp.ww;

    ret.aa = rr * Math.cos( ww);
    ret.bb = rr * Math.sin( ww);
    return ret;
  }
  
  /**
   * Quadratic in rs with f(0)=0 and f(ps.rr)=pd.rr, so the source boundary lands on the
   * destination boundary. With ps.rr=50 and pd.rr=40, rho is 0.8 and rs=25 maps to
   * 0.8*25*(0.5*(-0.2)+1.2)=22. A ps.rr of zero makes rho infinite or NaN.
   */
  public double cConversion( xPntPol ps,
                               xPntPol pd,
                               double rs) {
    // Chroma-Skalierung nach dem Verhältnis der Gamut-Radien
    double rho = pd.rr / ps.rr;
    return rho * rs * (rs / ps.rr * (rho - 1) + 2. - rho);
  }


  /**
   * Linear map of Ls1..Ls2 onto Ld1..Ld2; with 0..100 onto 10..90, Lx=25 gives 10+25*0.8=30. Equal
   * Ls1 and Ls2 divide by zero.
   */
  public double lConversion( double Ls1,
                             double Ls2,
                             double Ld1,
                             double Ld2,
                             double Lx) {

    return Ld1 + (Lx - Ls1) * ((Ld2 - Ld1) / (Ls2 - Ls1));
  }
}
