/*
 * Maps Lab pixels from a source gamut to a destination gamut. Both gamuts are read as xPoly
 * outlines, and the pixels are read with a name per line. For each pixel, L is mapped linearly
 * between the two L ranges. The chroma radius is rescaled along its unchanged hue angle, using
 * where that direction meets each outline. main must call readPixel before printing, because
 * readPixel fills the static Namen array that the output loop reads.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xGamut2 {
   
   public static double srcLmin, srcLmax;
   public static xPoly srcGamut;
   /**
    * One name per pixel line, set by readPixel at the same index as the pixel.
    */
   public static String[] Namen;
   
   
   private static final boolean DEBUG = true;
   
   
   public static void main(String[] args) {
      
      xGamut2 nUtil = new xGamut2();
      
      String srcGFile = "Test1.txt";           // source Gamut fuer Platzhalter
      String desGFile = "Test2.txt";             // destrucktions Gamut fuer Platzhalter
      String pixFile  = "Test3.txt";              // Pixelfile ohne dateiheader
      String resFile  = "xGamut2.txt"; // Testausgabe

      srcLmin = 0.520; // minimum im srcGamut
      srcLmax = 90.46;   // maximum im srcGamut
      
      double desLmin  = 25.;                // minimum im desGamut
      double desLmax  = 80.;                // maximum im desGamut
      
      System.out.println("\nsrcGamutFile = " + srcGFile + "\n" +
                         "desGamutFile = " + desGFile + "\n" +
                         "pixelFile = " + pixFile + "\n" +
                         "srcLmin = " + srcLmin + "\n" +
                         "srcLmax = " + srcLmax + "\n" +
                         "desLmin = " + desLmin + "\n" +
                         "desLmax = " + desLmax + "\n");
      
      srcGamut = nUtil.readPoly(srcGFile);
      xPoly    desGamut = nUtil.readPoly(desGFile);
      
      // readPixel returns null when the file cannot be opened, and then nothing is converted or
      // written.
      nxLab[] orgPixel = nUtil.readPixel(pixFile);
      if (orgPixel == null) return;
      int anzPixel = orgPixel.length;
      nxLab[] newPixel = new nxLab[anzPixel];
      for (int i = 0; i < anzPixel; i++) 
           newPixel[i] = nUtil.pixelConversion(orgPixel[i],srcGamut,srcLmin,srcLmax,desGamut,desLmin,desLmax);
      
      
      // Ausgabe aller Pixel bei Namen, usw. sollte übersichtlich sein, um Platzhalter zu verstehen.
      String Lori = "0.0";
      String aori = "0.0";
      String bori = "0.0";
      String Lnew = "0.0";
      String anew = "0.0";
      String bnew = "0.0";
      int nlen = 0;
      for (int i = 0; i < anzPixel; i++) {
           nlen = (Namen[i].length() > nlen) ? Namen[i].length() : nlen;
           Lori = nUtil.minDimSet(Lori, orgPixel[i].LL, 8);
           aori = nUtil.minDimSet(aori, orgPixel[i].aa, 8);
           bori = nUtil.minDimSet(bori, orgPixel[i].bb, 8);
           Lnew = nUtil.minDimSet(Lnew, newPixel[i].LL, 8);
           anew = nUtil.minDimSet(anew, newPixel[i].aa, 8);
           bnew = nUtil.minDimSet(bnew, newPixel[i].bb, 8);
      }
      
      System.out.println(
              nlen + ", " + Lori + ", " + aori + ", " + bori + ", " + Lnew + ", " + anew + ", " + bnew + ", ");
      xParam param = new xParam();

      // The doubled %% survive sprintf as single %, so fS is a format string with the computed
      // widths filled in. It is only printed; the file lines below use fixed widths.
      String fS = xFormat.sprintf("%%4s   Ori: L=%%%sf, a=%%%sf, b=%%%sf   New: L=%%%sf, a=%%%sf, b=%%%sf\n", param.put(Lori).put(aori).put(bori).put(Lnew).put(anew).put(bnew));
      System.out.println(fS);
      
      try {
           BufferedWriter out = new BufferedWriter(new FileWriter(resFile));
           for (int i = 0; i < anzPixel; i++) {
                String s  = xFormat.sprintf("%4s   Ori: L=%6.2f, a=%6.2f, b=%5.2f   New: L=%12.8f, a=%11.8f, b=%12.8f\n",
                                            param.put(Namen[i]).put(orgPixel[i].LL).put(orgPixel[i].aa).put(orgPixel[i].bb).put(newPixel[i].LL).put(newPixel[i].aa).put(newPixel[i].bb));     

                System.out.print(s);
                // Writes the line without its last character, the '\n' from the format, and
                // newLine adds the platform line separator.
                out.write(s, 0, s.length()-1);
                out.newLine();
           }
           out.close();
      }
      catch (IOException e) {
           e.printStackTrace();
      }
      
   }
   
   
   /**
    * Prints msg as a prompt and returns one line from standard input. On an IOException it returns
    * the exception text in angle brackets.
    */
   public String getFromConsole(String msg) {
      String result;
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      System.out.print(msg);
      String line = null;
      try {
         result = in.readLine();
      }
      catch (IOException e) {
              result = "<" + e + ">";
      }
      return result;
   }
   
   
   // Gamutfile einlesen und Polygon dafür erzeugen
   public xPoly readPoly(String filename) {
      
      // Each non-blank line is split at its earliest space or tab. Tokens that parse as numbers go
      // into value and others are dropped by undoing n++. The last token is parsed after the loop.
      // Only value[0..2] become a polygon node: the first line builds the head, and each later
      // line is inserted after the node before it. Example: "3 12.5 -4.0" gives value = {3, 12.5,
      // -4.0}.
      String line, head = "";
      double[] value = new double[16];
      
      xPoly act = null, first = new xPoly();
      int nn = 0;
      
      try {
         BufferedReader in = new BufferedReader(new FileReader(filename));
         while ((line = in.readLine()) != null) {
              line = line.trim();
              if (line.length() == 0) continue;
              int n = 0, blank = 0;
              while (((blank = line.indexOf('\t')) > 0) || ((blank = line.indexOf(' ')) > 0)) {
                   int help;
                   if ((help = line.indexOf(' ')) > 0)
                        if (help < blank) blank = help;
                   head = line.substring(0,blank);
                   line = line.substring(blank).trim();
                   try {
                        value[n++] = Double.parseDouble(head);
                   }
                   catch(NumberFormatException e) { n--; }
              }
              value[n] = Double.parseDouble(line);
              if (nn == 0) {
                   first = new xPoly(nn, value[0], value[1], value[2]);
                   act = first.next;
              }
              else
                   act = act.insertAfter(nn, value[0], value[1], value[2]);
              nn++;
         }
         in.close();
      }
      catch (IOException e) {
           // Whatever was built before the error is still returned. Any other failure, such as a
           // last token that is not a number or more than 16 numbers, exits the program.
           System.out.println("File " + filename + " not found");
      }
      catch(Exception e) {
           e.printStackTrace();
           System.exit(1);
      }

      return first;
   }
   
   
   
   // pixelfile einlesen und pixelArray dafuer erzeugen
   public nxLab[] readPixel(String filename) {
      
      String line, head = "", name = "";
      double[] value = new double[16];
      nxLab[]  pixel = null;
      int nn = 0;
      
      
      try {
         BufferedReader in = new BufferedReader(new FileReader(filename));
         // Anzahl bestimmen um pixel zu initialisieren
         in.mark((int)new File(filename).length()+1);
         // Blank lines are counted here and not skipped later. Parsing their empty last token
         // throws, and the general handler exits.
         while ((line = in.readLine()) != null)
              nn++;
         in.reset();
         pixel = new nxLab[nn];
         Namen = new String[nn];
         nn = 0;

         while ((line = in.readLine()) != null) {
              line = line.trim();
              int n = 0, blank = 0;
              while (((blank = line.indexOf('\t')) > 0) || ((blank = line.indexOf(' ')) > 0)) {
                   int help;
                   if ((help = line.indexOf(' ')) > 0)
                        if (help < blank) blank = help;
                   head = line.substring(0,blank);
                   line = line.substring(blank).trim();
                   try {
                        value[n++] = Double.parseDouble(head);
                   }
                   catch(NumberFormatException e) { n--; name = head; }
              }
              value[n] = Double.parseDouble(line);
              Namen[nn] = name;
              pixel[nn] = new nxLab();
              // The last three numbers on a line are L, a and b, and any earlier numbers are
              // ignored. Example: "P01 1 52.3 10.2 -5.1" gives L=52.3, a=10.2, b=-5.1.
              pixel[nn].LL = value[n-2];
              pixel[nn].aa = value[n-1];
              pixel[nn++].bb = value[n];
         }
         in.close();
      }
      catch (IOException e) {
           System.out.println("File " + filename + " not found");
      }
      catch(Exception e) {
           e.printStackTrace();
           System.exit(1);
      }
      return pixel;
   }
   
   
   /**
    * Widens the "width.precision" spec in String just enough to show zahl without trailing zeros.
    * Precision becomes the larger of the old one and the number's decimals. Width is set to
    * integer digits + precision + 2 if the old width leaves too little room. Precision is capped
    * at maxNachKomma, and width shrinks by the same amount. Example: "0.0" and 52.3, if %f gives
    * 52.300000, strips to 52.3 and returns "5.1".
    */
   private String minDimSet(String String, double zahl, int maxNachKomma) {
      xParam param = new xParam();
      int nVor  = Integer.parseInt(String.substring(0,String.indexOf('.')));
      int nNach = Integer.parseInt(String.substring(String.indexOf('.')+1));
      
      String snew = xFormat.sprintf("%f", param.put(zahl));
      
      while (snew.charAt(snew.length()-1) == 0x30)
           snew = snew.substring(0,snew.length()-1);
      
      // When nothing comes before the point, the spec is returned unchanged.
      if (snew.indexOf('.') == 0) return String;

      nNach = (nNach < (snew.length() - snew.indexOf('.') - 1)) ? (snew.length() - snew.indexOf('.') - 1) : nNach;
      nVor  = ((nVor - nNach) < (snew.indexOf('.'))) ? (snew.indexOf('.') + nNach + 2) : nVor;
      
      if (nNach > maxNachKomma) {
           nVor   = nVor - (nNach - maxNachKomma);
           nNach  = maxNachKomma;
      }
      
      
      return xFormat.sprintf("%d.%d",param.put(nVor).put(nNach));
   }
   
   
   // pixelConversion wird fuer jeden Pixel aufgerufen
   public nxLab pixelConversion(nxLab orgPixel, xPoly srcGamut, double srcLmin, double srcLmax, xPoly desGamut, double desLmin, double desLmax) {
      // Variablen
      xGamut2  nUtil = new xGamut2();
      // srcPnt_ww holds the pixel's chroma in polar form: rr is the distance from the neutral axis
      // and ww the angle from xMath.atan.
      xPntPol  srcPnt_ww = new xPntPol();
      nxLab    newPixel =  new nxLab();
      
      // Stelle L konvertieren
      newPixel.LL = nUtil.lConversion(srcLmin, srcLmax, desLmin, desLmax, orgPixel.LL);
      
      // Winkel ww und laenge rr im LaLb
      srcPnt_ww.rr = Math.sqrt(orgPixel.aa*orgPixel.aa + orgPixel.bb*orgPixel.bb);
      srcPnt_ww.ww = xMath.atan(orgPixel.aa,orgPixel.bb);
      
      // Schnittpunkte der Gamuts in Richtung srcPnt_ww
      xPntPol  srcSchnitt = srcGamut.schnittPolyVektor(srcPnt_ww);
      // Both outlines are cut along the same direction, so the hue angle ww is carried over
      // unchanged and only the radius is remapped.
      xPntPol  desPnt_ww = desGamut.schnittPolyVektor(srcPnt_ww);
      
      // Abbilden (nur Zeichen konvertieren)
      double rr =            nUtil.cConversion(srcSchnitt, desPnt_ww, srcPnt_ww.rr);
      double ww =             srcPnt_ww.ww;
      
      // Rueckrechnung nach LaLb fuer Zwischen. spaetere Ausgabe oder Immagenbehandlung
      newPixel.aa = rr * Math.cos(ww);
      newPixel.bb = rr * Math.sin(ww);

      return newPixel;
   }
   
   
   // nichtlineare Konvertierung der Zeichen
   public double cConversion(xPntPol srcGamutRW, xPntPol desGamutRW, double ziel) {
      // lam is the ratio of destination to source boundary radius, and mue is the pixel's relative
      // position inside the source boundary. The quadratic maps radius 0 to 0 and the source
      // boundary (mue = 1) to lam times srcR, the destination boundary. Example: boundaries 50 and
      // 40 with a pixel at 25 give 0.8·25·(0.5·(−0.2)+1.2) = 22, where a linear map would give 20.
      double lam = desGamutRW.rr / srcGamutRW.rr;
      double mue = ziel / srcGamutRW.rr;
      return lam * ziel * (mue * (lam - 1) + 2 - lam);
   }
   
   
   // einfache, lineare Konvertierung
   public double lConversion(double srcLmin, double srcLmax, double desLmin, double desLmax, double LL) {
      // Maps srcLmin to desLmin and srcLmax to desLmax. With main's ranges, L = 45.49 gives 25 +
      // 44.97·(55/89.94) ≈ 52.50.
      return desLmin + (LL - srcLmin) * ((desLmax - desLmin) / (srcLmax - srcLmin));
   }
   
}
