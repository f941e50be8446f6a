import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xjava.display.xDisplay;
import xjava.fft.xFFT;
import xjava.imagegrabber.xImageGrabber;
import xjava.transform.xTransform2D;

public class xReko {
  private static final boolean DEBUG = true;


  private static double cc[][] = {
    {0.1197247282, 0.7605504245, 0.1197247282, 0},
    {0.0660039559, 0.7429919764, 0.1910039485, 0},
    {0.0293976367, 0.6912046671, 0.2793976068, 0},
    {0.0084953159, 0.6080093235, 0.3834952712, 0},
    {0.0005841255, 0.4994158149, 0.4994158000, 0.0005841404},
    {0.0000000000, 0.3834953308, 0.6080092788, 0.0084953010},
    {0.0000000000, 0.2793976367, 0.6912046373, 0.0293976367},
    {0.0000000000, 0.1910039186, 0.7429920435, 0.0660039186}};


  private static final int ANZSTU = 8;   // number of "Stuetzstellen"


  private static final int STRATEGY = 6; // serial bp algos: 0 conventional IB
                                         //              1 very very simple IB
                                         //              2 linear iteration
                                         //              3 linear iteration
                                         //              4 linear inter. btw pix
                                         //              5 'real' conv. IB
                                         // paral. algos  6 IBT with FFT

  public String   profil = "";
  public int      nn;
  public int      mm;
  public int      numscans;
  public int      scandist;
  public double[][] proj;
  public double[][] bild;



  public static void main (String[] args) {
    String profile = "felix.pro";
    if (args.length > 0) profile = args[0];
    xReko reko = new xReko (profile);
    disp ("Projections", false, 32, reko.proj);

    disp ("Image", true, 64, reko.bild);
  }


  /**
  *  construct
  */
  public xReko (String profil) {
    this.profil = profil;
    proj = readProj (profil);
    long t0 = System.currentTimeMillis();
    bild = ntotreko ();
    System.out.println ("time in milliseconds: "+(System.currentTimeMillis()-t0));
  }


  /**
  * @param d  Anzahl Projektionen
  * @param a  Anzahl Stuetzstellen pro Projektion
  */
  public xReko (int d, int a, double[][] proj) {
    nn = d;
    mm = a;
    this.proj = proj;
    bild = ntotreko ();
  }



  /**
  * Rekonstruktion aus allen Projektionen
  */
  public double[][] ntotreko () {

    switch (STRATEGY) {
      case  0 :
        if (true) System.out.println ("reconstruction: conventional IBT");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          backPro (Math.PI*p/nn+Math.PI/2.0, pixVal (convol (proj[p])) );
      break;

      case  1 :
        if (true) System.out.println ("reconstruction: most simple but not fastest algorighm");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          simpleBackPro (Math.PI*p/nn+Math.PI/2.0, pixVal (convol (proj[p])) );
      break;

      case  2 :
        if (true) System.out.println ("reconstruction: fast algorithm");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          fastBackPro (Math.PI*p/nn+Math.PI/2.0, pixVal (convol (proj[p])) );
      break;

      case  3 :
        if (true) System.out.println ("reconstruction: faster algorithm");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          fasterBackPro (Math.PI*p/nn+Math.PI/2.0, pixVal (convol (proj[p])) );
      break;

      case  4 :
        if (true) System.out.println ("reconstruction: linear interpolation between pixel contributions");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          linInterBackPro (Math.PI*p/nn+Math.PI/2.0, pixVal (convol (proj[p])) );
      break;

      case  5 :
        if (true) System.out.println ("reconstruction: exactely calculated pixel contributions");
        bild = new double[mm][mm];
        for (int p = 0; p < nn; p++)
          preciseBackPro (Math.PI*p/nn+Math.PI/2.0, convol (proj[p]) );
      break;

      case  6 :
        if (true) System.out.println ("reconstruction: FFT");
        double [][] f = new double[2][];
        f[0] = new double[2*nn*mm];
        f[1] = new double[2*nn*mm];

        // Each projection row is FFT'd and stored one after another in f, at offset p*mm; f holds
        // 2*nn rows, so the second loop can append the mirrored set.
        for (int p = 0; p < nn; p++) {        //build spectrum (0-1) out of splices
          double [][] fn = new double[2][];
          fn[0] = new double[mm];
          fn[1] = new double[mm];
          System.arraycopy (proj[p], 0, fn[0], 0, mm);
          xFFT.fft_1d_in (fn, mm, 0, 1);
          if (p == 0) System.out.println();

          for (int xx=0; xx<mm; xx++) {
            f[0][xx+p*mm] = fn[0][xx];
            f[1][xx+p*mm] = fn[1][xx];
          }
        } //for p
        // Feeding the reversed projection supplies the spectrum for angles theta+180 degrees, so
        // the polar grid covers the full circle (2*nn angles) before regridding. Only the real
        // part is set; the imaginary part is left at zero.
        for (int p = 0; p < nn; p++) {        //build spectrum (drehung 180 grad) out of splices
          double [][] fn = new double[2][];
          fn[0] = new double[mm];
          fn[1] = new double[mm];

          for (int xx=0; xx<mm; xx++) {
            fn[0][xx] = proj[p][mm-1-xx];
          }

          xFFT.fft_1d_in (fn, mm, 0, 1);
          if (p == 0) System.out.println();

          for (int xx=0; xx<mm; xx++) {
            f[0][xx+(p+nn)*mm] = fn[0][xx];
            f[1][xx+(p+nn)*mm] = fn[1][xx];
          }
        } //for p

        // Only frequencies 0..mm/2 (mm/2+1 radial samples) are kept per angle, because the
        // negative half of each row is covered by the opposite angle.
        double[][] f_schnitt = new double[2][2*nn*(mm/2+1)];
        for (int p=0; p<2*nn; p++) {
          for (int xx=0; xx<=mm/2; xx++) {
            f_schnitt[0][xx+p*(mm/2+1)] = f[0][xx + p*mm];
            f_schnitt[1][xx+p*(mm/2+1)] = f[1][xx + p*mm];
          }
        }


        double [][] cart   = new double[2][];

        // Real and imaginary parts are regridded separately from the polar grid (radius, angle)
        // onto an mm x mm Cartesian grid.
        cart[0] = xTransform2D.pol2cart (mm/2+1, 2*nn, mm, mm, f_schnitt[0], 0.5);
        cart[1] = xTransform2D.pol2cart (mm/2+1, 2*nn, mm, mm, f_schnitt[1], 0.5);

        double[][] cart2 = new double[2][mm*mm];  //swap quadrants

        for (int y=0; y<mm; y++) {
          for (int x=0; x<mm; x++ ) {
            // Rolling by mm/2 in both axes moves the zero frequency from the centre to index 0
            // before the inverse FFT, and back after it. For odd mm the two rolls do not cancel
            // exactly.
            int x1 = (x + mm/2) % mm;
            int y1 = (y + mm/2) % mm;
            cart2[0][x+y*mm] = cart[0][x1+y1*mm];
            cart2[1][x+y*mm] = cart[1][x1+y1*mm];
          }
        }

        xFFT.ifft_2d_in (cart2, mm, mm);

        double[][] ffter = new double[2][mm*mm];  //swap quadrants

        for (int y=0; y<mm; y++) {
          for (int x=0; x<mm; x++ ) {
            int x1 = (x + mm/2) % mm;
            int y1 = (y + mm/2) % mm;
            ffter[0][x+y*mm] = cart2[0][x1+y1*mm];
            ffter[1][x+y*mm] = cart2[1][x1+y1*mm];
          }
        }

        int iii=0;
        bild = new double[mm][mm];

        for (int y=0; y<mm; y++) {  //gain images
          for (int x=0; x<mm; x++ ) {
            // Only the real part is kept. The image is transposed and flipped vertically, and the
            // factor 40 is a fixed display gain.
            bild[x][mm-1-y] = ffter[0][iii++] * 40;
          }
        }

      break;

      default :
      break;
    } //switch

    return bild;
  }




  /**
  * Rekonstruktion aus allen Projektionen
  */
  public double[][] totreko () {
    bild = new double [mm][mm];
    for (int p = 0; p < nn; p++) nreko (Math.PI*p/nn+Math.PI/2, proj[p]);
    return bild;
  }




  /**
  * Rekonstruktion aus einer Winkelprojektion und Aufsummieren aufs bestehende Bild
  * @param theta: Winkeleinfallsrichtung der Projektion
  * @param proj Projektionswerte
  */
  public void nreko (double theta, double[] proj) {
    double[] p_s = convol (proj);

    switch (STRATEGY) {
      case  0 :
        backPro (theta, pixVal (p_s));
      break;

      case  1 :
        simpleBackPro (theta, pixVal (p_s));
      break;

      case  2 :
        fastBackPro (theta, pixVal (p_s));
      break;

      case  3 :
        fasterBackPro (theta, pixVal (p_s));
      break;

      case  4 :
        linInterBackPro (theta, pixVal (p_s));
      break;

      case  5 :
        preciseBackPro (theta, p_s);
      break;

      case  6 :
      break;
    } //switch

  }




  /**
  * Faltung mit gerader Spiegelung; mit Summationsgrenzen (Integrale Gewichtungsfkt.)
  *
  * @param p original signal
  * @return Gefiltertes Signal; für Faltung wird F[g] = -1/(4j^2-1) verwendet
  */
  public double[] convol (double[] p) {
    double f_g[] = new double[mm];
    double p_s[] = new double[mm];

    for (int x = 0; x < mm; x++)
      f_g[x] = -1/(4.0*x*x-1.0); //.0 für Fliesskomma-Rechnung

    for (int x = 0; x < mm; x++) {
      p_s[x] = 0.0;
      for (int q = 0; q < mm; q++)
        p_s[x] += p[q] * f_g[Math.abs(q-x)]; //Math.abs -> even repetition
    }

    return p_s;
  }




  /**
  * bestimmt die Wertverteilung auf je die ANZSTU Stellen in %_pixel (int)
  * @param p_s gefiltertes Projektionssignal
  * @return    Pixel Wertverteilung
  */
  public double[] pixVal (double[] p_s) {
    double p_stuetz[] = new double[mm*ANZSTU];

    int j;

    // Each sample uses p_s[j-1..j+2], so x stops at mm-3 to stay in bounds. The slots for x=0,
    // mm-2 and mm-1 remain zero.
    for (int x = 1; x < mm-2; x++) {
      j = x;
      for (int q = 0; q < ANZSTU; q++)
        p_stuetz[q+x*ANZSTU] = cc[q][0]*p_s[j-1]+cc[q][1]*p_s[j]+cc[q][2]*p_s[j+1]+cc[q][3]*p_s[j+2];
    }
    return p_stuetz;
  }






  /**
  * Rueckprojektion einer Parallelprojektion, einfache (med. sinnvolle) Variante mit Abbruch bei effektivem Rand
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void backPro (double theta, double[] p) {

    for (int y = 0; y < mm; y++) {                                //iteriert über die y-Achse

      double yy = (0.5+y)-mm/2.0;
      // Y is the half-width of row y inside the inscribed circle of diameter mm, rounded down. It
      // keeps the writes within that circle.
      double Y  = mm/2.0+Math.floor (Math.sqrt (mm*mm/(double)4-yy*yy)-mm/2.0)-0.5; //halbe Breite im Kreis
      int r = (int) (-Y+mm/2.0+1);
      int s = (int) ( Y+mm/2.0+1);

      // The start position in the oversampled projection is multiplied by 8, which is hard-coded
      // to equal ANZSTU. Leading indices that are still negative are skipped in the while loop.
      double alpha = 8*(-Y*Math.cos(theta)+yy*Math.sin(theta))+mm*8/2.0-4;
      double beta = 8*Math.cos(theta);
      int i = r;
      while (alpha < 0) {
        alpha = (alpha + beta);
        i++;
      } //while

      for (; i <= s && (int)Math.rint(alpha) >= 0; i++) {
        bild[y][i] += p[(int)Math.rint(alpha)];
        alpha += beta;
      } //for i

    } //for y

  } //backPro





  /**
  * Rueckprojektion einer Parallelprojektion, ganz einfach
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void simpleBackPro (double theta, double[] p) {
    int over = p.length/mm;                                 //Ueberabstastfaktor
    double distW     = Math.sin(theta);
    double distH     = Math.cos(theta);
    double rowDist   = distW;
    // The offset is chosen so that the image centre (mm/2, mm/2) maps to projection position mm/2
    // at every angle.
    double offset    = mm/2.0*(1.0-distW-distH);            //zur Sicherstellung, dass Bildmitte immer an gleicher Stelle

    for (int y = 0; y < mm; y++){                           //iteriere durch das Bild
      double dist = offset;
      for (int x = 0; x < mm; x++) {
        // Positions at mm-1 and beyond are skipped; with rint rounding, dist*over can otherwise
        // reach index mm*over.
        if ((0 <= dist) && (dist < mm-1))                   //wenn in "effektivem" Bild, dann speichern
          bild[y][x] += p[(int) Math.rint (dist*over)];
        dist += distH;
      } //for  x
      offset += rowDist;
    } //for y
  } //simpleBackPro





  /**
  * Rueckprojektion einer Parallelprojektion, optimiert
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void fastBackPro (double theta, double[] p) {
    int    over       = p.length/mm;            //Ueberabstastfaktor
    double distW      = Math.sin(theta);
    double distH      = Math.cos(theta);
    double rowDist    = distW;
    double offset     = mm/2.0*(1.0-distW-distH);           //zu Sicherstellung, dass Bildmitte immer gleich
    double dist;
    int    startPoint;
    int    endPoint;

      for (int y = 0; y < mm; y++){             //iteriert ueber y-Richtung

        if (distH>0) {                                  // die aktuelle Steigung durchschreiten..
          // These are the x range where dist stays within [0, mm-1]. Which bound is the start
          // flips with the sign of cos(theta). At cos(theta)=0, the division gives infinities that
          // the clamps below do not fully handle.
          startPoint = (int) Math.ceil (-offset/distH); // ..entlang bis im (effektiven) Bild
          endPoint   = (int) Math.floor ((mm-1-offset)/distH);
        } // if
        else {
          startPoint = (int) Math.ceil ((mm-1-offset)/distH);
          endPoint   = (int) Math.floor (-offset/distH);
        } // else

        startPoint = (startPoint <= 0)?      0 : startPoint;
        endPoint   = (endPoint   <= mm)? endPoint : mm;

        dist       = offset + startPoint*distH;

        for (int x = startPoint; x < endPoint; x++) {

          bild[y][x] += p[(int) Math.rint (dist*over)];
          dist      += distH;

        } //for x


        offset += rowDist;

      } //for y

  } //fastBackPro






  /**
  * schnellste Rueckprojektion einer Parallelprojektion, optimiert
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void fasterBackPro (double theta, double[] p) {
    int    over      = p.length/mm;     //Ueberabstastfaktor
    double distW     = Math.sin(theta);
    double distH     = Math.cos(theta);
    double step      = distH*over;
    double offset;

    int    startPoint, endPoint;

    int    halfWidth;

    int yc = mm/2;

    for (int y = 0; y < mm; y++) {                    //iteriert ueber y-Richtung

      // sqrt(y*(mm-y)) is the half chord of the inscribed circle at row y, for example mm=256,
      // y=128 gives 128.
      halfWidth = (int) Math.floor (Math.sqrt ((y*mm-y*y)));

      // The row is narrowed one pixel at a time until the starting projection index is below
      // mm*over-0.5, so the first rounded index stays in range.
      do {                                            //Zeile verkuerzen bis im Projektionsbereich
        startPoint = yc - halfWidth;
        endPoint   = yc + halfWidth;
        offset     = (yc - halfWidth*distH + (y-yc)*distW)*over;
        halfWidth -= 1;
      } while (offset >= mm*over-0.5);

      for (int x = startPoint; x < endPoint; x++) {
        offset += step;
        bild[y][x] += p[(int) Math.rint (offset)];

      } //for x

    } //for y

  } //fasterBackPro









  /**
  * linear interpolated pixel contributions;
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void linInterBackProOLD (double theta, double[] p) {
    int    over       = p.length/mm;            //Ueberabstastfaktor
    double distW      = Math.sin(theta);
    double distH      = Math.cos(theta);
    double rowDist    = distW;
    double offset     = mm/2.0*(1.0-distW-distH);          //zu Sicherstellung, dass Bildmitte immer gleich
    double dist;
    int    startPoint;
    int    endPoint;

    for (int y = 0; y < mm; y++){                         //iteriert ueber y-Richtung

      if (distH>0) {                                      // die aktuelle Steigung durchschreiten..
        startPoint = (int) Math.ceil (-offset/distH);      // ..entlang bis im (effektiven) Bild
        endPoint   = (int) Math.floor ((mm-1-offset)/distH);
      } // if
      else {
        startPoint = (int) Math.ceil ((mm-1-offset)/distH);
        endPoint   = (int) Math.floor (-offset/distH);
      } // else

      startPoint = (startPoint <= 0)?      0      : startPoint;
      endPoint   = (endPoint   <= mm)?   endPoint : mm;

      dist       = offset + startPoint*distH;

      for (int x = startPoint; x < endPoint; x++) {
        // With floor and ceil, an integer position gives wgt_l == wgt_h and the interpolation
        // reduces to p at that index.
        double wgt_l = Math.floor(dist*over);
        double wgt_h = Math.ceil(dist*over);
        double wgt   = p[(int)wgt_l]+(dist*over-wgt_l)*(p[(int)wgt_h]-p[(int)wgt_l]);
        bild[y][x] += wgt;
        dist += distH;
      } //for x

      offset += rowDist;

    } //for y

  } //linInterBackProOLD






  /**
  * linear interpolated pixel contributions, optimiert
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     Pixel Wertverteilung
  */
  public void linInterBackPro (double theta, double[] p) {

    int     over  = p.length/mm;    //Ueberabstastfaktor
    double  sinus = Math.sin(theta);
    double  cosin = Math.cos(theta);
    double  wgt_l = 0;
    double  wgt_h = 0;
    double  wgt   = 0;

    int     y, x;
    int     start        = mm/2;
    double  cosin2       = cosin * over; //float with over
    double  offset;

    for (y = 0; y < mm; y++) {                //iterate over y-Richtung

      int e = (int)(Math.floor(Math.sqrt(y*mm-y*y)));
      int s, end;

      do {                                    //shorten row until inside projection
        s = start - e; end = start + e;
        offset = (start - e*cosin + (y-start)*sinus)*over;
        e -= 1;
      } while (offset >= mm*over-1.0);


      for (x = s; x < end; x++) {             //iterate over x-Richtung

        int low  = (int) Math.floor(offset);
        int high = (int) Math.ceil(offset);
        wgt_l  = p[low];
        wgt_h  = p[high];
        wgt    = wgt_l + (offset-low)*(wgt_h-wgt_l);
        bild[y][x] += wgt; //add element to image
        offset += cosin2;

      } //for x

    } //for y

  } //linInterBackPro







  /**
  * exact calculated pixel contributions
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     gefiltertes Projektionssignal
  */
  public void preciseBackProOLD (double theta, double[] p) {

    double  sinus  = Math.sin(theta);
    double  cosin  = Math.cos(theta);
    double  offset = mm/2.0*(1.0-sinus-cosin);  //zu Sicherstellung, dass Bildmitte immer gleich
    double  dist;
    int     startPoint;
    int     endPoint;
    int     c;

    for (int y = 0; y < mm; y++) {            //iterate over y-Richtung

      if (cosin>0) {
        startPoint = (int) Math.ceil (-offset/cosin);
        endPoint   = (int) Math.floor ((mm-1-offset)/cosin);
      }
      else {
        startPoint = (int) Math.ceil ((mm-1-offset)/cosin);
        endPoint   = (int) Math.floor (-offset/cosin);
      }

      startPoint = (startPoint <= 0)?      0      : startPoint;
      endPoint   = (endPoint   <= mm)?   endPoint : mm;

      dist       = offset + startPoint*cosin;

      for (int x = startPoint; x < endPoint; x++) {   //iterate over x-Richtung

        double[] wgt = pixbeitr (dist);
        // The centre index is clamped to 1..mm-2, so that c-1 and c+1 are always valid indices
        // into p.
        c  = (dist > 1) ? (int) dist : 1;
        c  = (c > mm-2)? mm-2 : c;

        bild[y][x] += p[c-1]*wgt[0] + p[c]*wgt[1] + p[c+1]*wgt[2];
        dist += cosin;

      } //for x

      offset += sinus;

    } //for y

  } //preciseBackProOLD





  /**
  * exact calculated pixel contributions, otimized
  *
  * @param theta Richtung des Scans, 0<theta<PI
  * @param p     gefiltertes Projektionssignal
  */
  public void preciseBackPro (double theta, double[] p) {

    double  sinus = Math.sin(theta);
    double  cosin = Math.cos(theta);
    int     y, x;
    int     c;
    int     start        = mm/2;
    double  offset;

    for (y = 0; y < mm; y++) {                //iterate over y-Richtung

      int e = (int)(Math.floor(Math.sqrt(y*mm-y*y)));
      int s = start - e;
      int end = start + e;

      offset = start - e*cosin + (y-start)*sinus;

      for (x = s; x < end; x++) {             //iterate over x-Richtung

        double[] wgt = pixbeitr (offset);
        c  = (offset > 1) ? (int) offset : 1;
        c  = (c > mm-2)? mm-2 : c;

        bild[y][x] += p[c-1]*wgt[0] + p[c]*wgt[1] + p[c+1]*wgt[2];
        offset += cosin;

      } //for x

    } //for y

  } //preciseBackPro





  /**
  * exakte Berechnung der Pixelbeitraege
  * @param d Position in einer Richtung [0..mm]
  */
  public double[] pixbeitr (double d) {
    double[] www = new double[3];
    double oneByPi = 0.3183098861;   //1/PI
    double sqrtPi  = 1.772453851;    //sqrt(PI)

    double frac = (d-Math.floor(d));

    // 1/sqrt(pi) is the radius of a disc of area 1, a pixel modelled as a circle. Each weight is
    // the share of that disc's area lying in one of three neighbouring unit strips, so the three
    // weights sum to 1. frac=0 gives 0.5, 0.5, 0.
    if (frac < 0.5641895835) { //1/sqrt(PI)

      www[0] = 0.5 + -frac * Math.sqrt (oneByPi - frac * frac) + oneByPi * Math.asin (sqrtPi * (-frac));
      if ((1-frac) < 0.5641895835) { //1/sqrt(PI)
        www[1] = (1-frac) * Math.sqrt (oneByPi - (1-frac) * (1-frac)) + oneByPi * Math.asin (sqrtPi * (1-frac)) - (-frac) * Math.sqrt (oneByPi - frac * frac) - oneByPi * Math.asin (sqrtPi * (-frac));
        www[2] = 0.5 - (1-frac) * Math.sqrt (oneByPi - (1-frac) * (1-frac)) - oneByPi * Math.asin (sqrtPi * (1-frac));
      } // if <0.5641
      else {
        www[1] = 0.5 - (-frac) * Math.sqrt (oneByPi - frac * frac) - oneByPi * Math.asin (sqrtPi * (-frac));
        www[2] = 0;
      } // else
    } // if <0.5641
    else {
      www[0] = 0;
      www[1] = 0.5 + (1-frac) * Math.sqrt (oneByPi - (1-frac) * (1-frac)) + oneByPi * Math.asin (sqrtPi * (1-frac));
      www[2] = 0.5 - (1-frac) * Math.sqrt (oneByPi - (1-frac) * (1-frac)) - oneByPi * Math.asin (sqrtPi * (1-frac));
    } // else

    return www;
  }





  /**
  * reads profile
  */
  public double[][] readProj (String profilename) {

    try {
      File      fileHandler = new File (profilename);
      int       len = (int)fileHandler.length ();
      byte[]    head = new byte[len];
      FileInputStream in = new FileInputStream (profilename);
      long      l  = in.read (head);
      in.close ();

      // A file whose byte count, divided by 512, is even is treated as headerless raw data.
      // Otherwise its last 514 bytes hold a tailer with the sizes at fixed offsets. Example:
      // 131072 bytes gives 256, which is even, so raw.
      if ((l/512)%2 == 0) {
        System.out.println ("guess info "+ l +" Bytes, "+ profilename);
        // For raw data the sample count is guessed as sqrt(byte count), and the projections as
        // byte count/(2*mm). Example: 131072 bytes gives mm=362 and nn=181.
        mm = (int)Math.sqrt (l);
        nn = (int)(l/(mm*2));
        scandist = 1;
        // Projections are read in groups of nn/numscans. When nn is below 16, numscans becomes 0
        // and no data is read, and in the tailer branch a numscans of 0 makes nn/numscans throw
        // ArithmeticException.
        numscans = nn/16;
      }
      else {
        System.out.println ("get info from tailer");
        mm  = byte2short (head, (int)l-514+2);
        nn  = byte2short (head, (int)l-514+30);
        scandist = byte2int (head, (int)l-514+10);
        numscans = byte2short (head, (int)l-514+4);
      }
      System.out.println ("# samples: "+mm);
      System.out.println ("# project: "+nn);
      System.out.println ("scandista: "+scandist);
      System.out.println ("numscans:  "+numscans);
      proj = new double[nn][mm];

      int i = 0;
      for (int sc=0; sc < numscans; sc++)
        for (int n = nn/numscans-1; n >= 0; n--)
          for (int x = 0; x < mm; x++) {
            proj[n+sc*(nn/numscans)][x] = byte2short (head, i);
            i += 2;
          }

    }
    catch (IOException e) {
      System.out.println (e.toString());
      return null;
    }

    System.out.println ("#samples: "+proj[0].length+", #projections: "+proj.length);

    return proj;
  }




  public static short byte2short (byte [] b, int i) {
    // Assembles a little-endian unsigned 16-bit value from b[i] (low) and b[i+1] (high); the &0x7F
    // plus 128 test undoes Java's signed bytes. Values 32768..65535 wrap negative on the cast to
    // short, so raw bytes 0xFF,0xFF give -1.
    return (short)((b[i]  &0x7F)+(b[i]  <0?128:0) +// erstes Byte
     ((((b[i+1]&0x7F)+(b[i+1]<0?128:0))*256)));       // zweites Byte
  }


  public static int byte2int (byte [] b, int i) {
    // Little-endian 32-bit read from b[i..i+3]; the top byte is multiplied as an int, so a high
    // byte of 128 or more wraps the result negative, matching two's complement.
    return ((b[i]  &0x7F)+(b[i]  <0?128:0) +// erstes Byte
     ((((b[i+1]&0x7F)+(b[i+1]<0?128:0))*256)) +
     ((((b[i+2]&0x7F)+(b[i+2]<0?128:0))*65536)) +
     ((((b[i+3]&0x7F)+(b[i+3]<0?128:0))*16777216)));
  }






/**
*   Saves Profile
*/
  public void writeProj (String filename, double[][] bild, int numscans, int scandista) {
    try {
      int bytes = 2*(bild[0].length*bild.length+256);
      byte[] head = new byte[bytes];
      // The tailer offsets mirror readProj, whose base l-514 equals bytes-512-2 here. A file
      // written this way is bytes/512 = W*H/256+1 blocks long; readProj takes the tailer path only
      // when that count is odd.
      short2byte ((short) bild[0].length, head, bytes-512-2+2);
      short2byte ((short) bild.length, head, bytes-512-2+30);
      short2byte ((short) numscans, head, bytes-512-2+4);
      int2byte (scandista, head, bytes-512-2+10);
      int i = 0;

      for (int sc=0; sc < numscans; sc++)
        for (int n = bild.length/numscans-1; n >= 0; n--)
          for (int x = 0; x < bild[0].length; x++) {
            // Values are truncated to short, so anything outside -32768..32767 wraps, and
            // fractions are dropped.
            short2byte ((short) bild[n+sc*(bild.length/numscans)][x], head, i);
            i += 2;
          }

      FileOutputStream out = new FileOutputStream (filename);
      out.write (head);
      out.close ();
    } //try
    catch (IOException e) {
      System.out.println (e.toString());
    }

  }


/**
*   Short to Byte
*/
  public static void short2byte (short in, byte [] b, int i) {
    b[i+0] = (byte)(in&0xFF);
    b[i+1] = (byte)((in&0xFF00)>>8);
  }
/**
*   Int to Byte
*/
  public static void int2byte (int in, byte [] b, int i) {
    b[i+0] = (byte)(in&0xFF);
    b[i+1] = (byte)((in&0xFF00)>>8);
    b[i+2] = (byte)((in&0xFF0000)>>16);
    b[i+3] = (byte)((in&0xFF000000)>>24);
  }








  //displays values
  public static xDisplay disp (String title, boolean exit, double defaultmax, double[][] bild) {
    double mx = defaultmax;
    int width = bild[0].length;
    int height =  bild.length;

    int[] b = new int[width*height];

    int x1 = 0;
    for (int y=0; y<height; y++)
      for (int x=0; x<width; x++, x1++) {
        double c = 0;
        if (bild[y][x] > 0) c = bild[y][x]/mx;
        b[x1] = (int) (c);
      } //for x

    xDisplay disp = new xDisplay (title);
    if (exit) disp.exitOnWindow = true;
    else      disp.exitOnWindow = false;
    disp.xdisp (width,height, b);
    disp.keepRel = true;
    disp.setDim (600, 600);

    return disp;
  }



  public static double[][] readTiff (String filename) {
    xImageGrabber grabber = new xImageGrabber (filename);
    int w = grabber.getWidth  ();
    int h = grabber.getHeight ();
    int[] inpPixels = grabber.getRawInpPixels ();
    double[][] vals = new double[h][w];

    for (int y=0; y<h; y++)
      for (int x=0; x<w; x++) {
        if (inpPixels[x+y*w] < 32768) vals[y][x] = inpPixels[x+y*w];
        else                          vals[y][x] = inpPixels[x+y*w]-65536;
      }  //alternatively inpPixels is of type short

    return vals;
  } //readTFF


  public static void writeTiff (String filename, double[][] vals) {
    int w = vals[0].length;
    int h = vals.length;
    int[] outPixels = new int[w*h];

    for (int y=0; y<h; y++)
      for (int x=0; x<w; x++) {
        outPixels[x+y*w] = (int)vals[y][x];
      }

    xImageGrabber grabber = new xImageGrabber ();
    grabber.setColorType (6);
    grabber.setSize (w, h, 1);
    grabber.setImgType ("tiff");
    grabber.setOutPixels (outPixels, 2);
    if (filename.lastIndexOf('.') <= filename.lastIndexOf('/'))
      filename += ".tif";
    if (!filename.endsWith (".tif"))
      filename = filename.substring (0, filename.lastIndexOf ('.'))+".tif";
    grabber.writeOutImage (filename);

  } //writeTiff

} //xReko
