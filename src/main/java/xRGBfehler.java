/*
 * Samples Lab colors on rings of constant lightness and chroma and passes each through
 * verschiebRGB, which returns where the color lands after a conversion into another RGB space or
 * after its RGB values are read as another space. main draws a line from each original to its
 * shifted a,b position, with one view panel per lightness level. It also sums dE 1976 and either
 * dE 1994 or dH per point and, with -cs, per hue sector. When all panels are filled it prints
 * means, maxima and sample standard deviations and shows the view.
 */
import java.awt.Color;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.display.xGeomView;
import xjava.matrix.xVector;
import xjava.utilities.xUtil;

/**
 * Display RGB color errors 1. after a RGB color space conversion or
 * 2. after a RGB color space misinterpretation
 * 
 * Usage:
 *           xRGBfehler args...
 *
 *     -u
 *       Prints usage information. If specified,all other arguments
 *       are ignored.
 *     -ci <colorspace>
 *       Input RGB color space type (e.g. 'Adobe1998',
 *       'AdobeMonitor', 'Apple', 'CIE', 'ColorMatch',
 *       'sRGB', 'GenericEBUMonitor', 'GenericMonitor',
 *       'KODAKOpenInterchange', 'NECMultiSyncMonitor',
 *       'NTSC1953', 'PAL', 'ROMM', 'SMPTE',
 *       'WideGamut', 'ECI', 'KodakDC',
 *       Default: sRGB
 *     -co <colorspace>
 *       Output RGB color space type (see option '-ci').
 *       Default: sRGB
 *     -t <type('b', 'q', 'a' or 'n')>
 *       Type of data loss: due to smaller boundary (b), quantization (q) both (a), 
 *       or no loss (n), but misinterpretation
 *     -cn
 *       Constrain colors to the values that can be 
 *       realized with the input color space
 *     -sh
 *       Resolution of hue in output image
 *     -sc
 *       Resolution of chroma in output image
 *     -sl
 *       Resolution of lightness in output image
 *     -mc
 *       Maximal considered chroma in output image
 *     -ml
 *       Maximal considered lightness in output image
 *     -cs
 *       Consider color sectors
 *     -f
 *       Factor to strech the coordinate axis
 *     -dh
 *       Delta H instead of delta E
 */

public class xRGBfehler {
  // ---------------- Constant global variables -----------
  public static final int STUFL = 20;          // Helligkeitsstufung
  /**
   * Together with STUFL these set the default lightness grid: the loop starts one step up, so the
   * levels are 20, 40, 60 and 80.
   */
  public static final int MAXL = 80;           // maximale Helligkeit
  /**
   * Default chroma grid: rings run from one step to the maximum, giving 14 rings at 10, 20, ...,
   * 140.
   */
  public static final int STUFC = 10;          // Chromatizitaetsstufung
  public static final int MAXC = 140;          // maximale Chromaziaet
  /**
   * Hue spacing in Lab units along a ring rather than an angle, because the angle step used below
   * is stufh/c radians.
   */
  public static final int STUFH = 10;          // Hueenstufung
  public static final int LINTHICK = 1;        // Dicke der genutzten Linien
  public static final int PKTTHICK = 2;        // Dicke der Punkte
  /**
   * Lower bound for the size of the sector name array passed to getMunsellHues.
   */
  public static final int COLSECNUM = 5;
  /**
   * Axes reach maxc*FKT, so the outermost ring and points pushed outward still fit; with the
   * defaults that is 140*1.1 = 154.
   */
  public static final double FKT = 1.1;        // Vergroesserungsfaktor fuer die Farbkreise
  /**
   * Ring colors cycle by ring index, so the eighth ring reuses red.
   */
  public static final Color[] LINCOL = {Color.red, Color.green, Color.blue, Color.orange,
                        Color.pink, Color.cyan, Color.magenta};
  // --------------- Main function ------------------------
  public static void main(String args[]) {
    // ---------------------------------------- process arguments ----------------------------------------
    if (xUtil.getParam(args, "-u")!=null) {
      // -u prints the help and exits before any other option is read.
      System.out.println("Display RGB color errors 1. after a RGB color space conversion or ");
      System.out.println("                         2. after a RGB color space misinterpretation (option: -t n)");
      System.out.println();
      System.out.println("Usage:");
      System.out.println("          xColorPoints args...");
      System.out.println();
      System.out.println("    -u");
      System.out.println("      Prints usage information. If specified,all other arguments");
      System.out.println("      are ignored.");
      System.out.println("    -ci <colorspace>");
      System.out.println("      Input RGB color space type (e.g. 'Adobe1998',");
      System.out.println("      'AdobeMonitor', 'Apple', 'CIE', 'ColorMatch',");
      System.out.println("      'sRGB', 'GenericEBUMonitor', 'GenericMonitor',");
      System.out.println("      'KODAKOpenInterchange', 'NECMultiSyncMonitor',");
      System.out.println("      'NTSC1953', 'PAL', 'ROMM', 'SMPTE',");
      System.out.println("      'WideGamut', 'ECI', 'KodakDC',");
      System.out.println("      Default: sRGB");
      System.out.println("    -co <colorspace>");
      System.out.println("      Output RGB color space type (see option '-ci').");
      System.out.println("      Default: Lab");
      System.out.println("    -t <type('b', 'q', 'a' or 'n')>");
      System.out.println("      Type of data loss: due to smaller boundary (b), quantization (q) both (a), ");
      System.out.println("      or no loss (n), but misinterpretation");
      System.out.println("    -cn");
      System.out.println("      Constrain colors to the values that can be ");
      System.out.println("      realized with the input color space");
      System.out.println("    -sh");
      System.out.println("      Resolution of hue in output image");
      System.out.println("    -sc");
      System.out.println("      Resolution of chroma in output image");
      System.out.println("    -sl");
      System.out.println("      Resolution of lightness in output image");
      System.out.println("    -mc");
      System.out.println("      Maximal considered chroma in output image");
      System.out.println("    -ml");
      System.out.println("      Maximal considered lightness in output image");
      System.out.println("    -cs");
      System.out.println("      Consider color sectors");
      System.out.println("    -f");
      System.out.println("      Factor to strech the coordinate axis");
      System.out.println("    -dh");
      System.out.println("      Delta H instead of delta E");
      System.out.println();
      System.exit(0);
    }
    // --- variablen mit Standard vorbesetzen ----
    String irgbtyp = "sRGB";
    // Input defaults to sRGB with D65 white whenever -ci is absent.
    xChromRGB curChrom = xColorimetry.sRGB_IEC61966_2_1;
    String curWhite = "D65";
    if (xUtil.getParam(args, "-ci")!=null) {
      irgbtyp = xUtil.getParam(args, "-ci");
      // ---------------------- find RGB type ---------------------
      int i=0;
      while ((i++<xHullUtilities.farbSpecTyp.length)&&!xHullUtilities.farbSpecTyp[i-1].equals(irgbtyp)) ;
      // The loop increments i before it compares, so a match at index j leaves i at j+1 and no
      // match leaves i at length+1, which this check rejects. i-1 then indexes the same entry in
      // the three parallel tables for chromaticities and white.
      if (i>xHullUtilities.farbSpecTyp.length) throw new IllegalArgumentException("unknown RGB type "+irgbtyp);
      curChrom = xHullUtilities.farbSpecChrom[i-1];
      curWhite = xHullUtilities.farbSpecLight[i-1];
    }
    // Output space is looked up in the same way and also defaults to sRGB with D65.
    String orgbtyp = "sRGB";
    xChromRGB newChrom = xColorimetry.sRGB_IEC61966_2_1;
    String newWhite = "D65";
    if (xUtil.getParam(args, "-co")!=null) {
      orgbtyp = xUtil.getParam(args, "-co");
      // ---------------------- find RGB type ---------------------
      int i=0;
      while ((i++<xHullUtilities.farbSpecTyp.length)&&!xHullUtilities.farbSpecTyp[i-1].equals(orgbtyp)) ;
      if (i>xHullUtilities.farbSpecTyp.length) throw new IllegalArgumentException("unknown RGB type "+orgbtyp);
      newChrom = xHullUtilities.farbSpecChrom[i-1];
      newWhite = xHullUtilities.farbSpecLight[i-1];
    }
    String tryp = "a";
    if (xUtil.getParam(args, "-t")!=null) tryp = xUtil.getParam(args, "-t");
    // Only the first character counts, so "quant" acts like "q".
    tryp = tryp.substring(0, 1);
    // 'a' and any unrecognised letter keep both skip and quant; 'q' clears skip, 'b' clears quant,
    // and 'n' clears both and switches verschiebRGB to the misinterpretation mode 1.
    boolean skip = true;
    boolean quant = true;
    int mode = 0;
    if (tryp.equals("q")) skip = false;
    if (tryp.equals("b")) quant = false;
    if (tryp.equals("n")) {skip = false; quant = false; mode = 1;}
    boolean cont = false;
    // With -cn, verschiebRGB drops colors that the input space cannot encode in 0..255.
    if (xUtil.getParam(args, "-cn")!=null) cont = true;
    int stufh = STUFH;
    if (xUtil.getParam(args, "-sh")!=null) stufh = Integer.parseInt(xUtil.getParam(args, "-sh"));
    int stufc = STUFC;
    if (xUtil.getParam(args, "-sc")!=null) stufc = Integer.parseInt(xUtil.getParam(args, "-sc"));
    int stufl = STUFL;
    if (xUtil.getParam(args, "-sl")!=null) stufl = Integer.parseInt(xUtil.getParam(args, "-sl"));
    int maxc = MAXC;
    if (xUtil.getParam(args, "-mc")!=null) maxc = Integer.parseInt(xUtil.getParam(args, "-mc"));
    // Rings start one step out rather than at chroma 0, where the angle step stufh/c would divide
    // by zero.
    int minc = stufc;
    int maxl = MAXL;
    if (xUtil.getParam(args, "-ml")!=null) maxl = Integer.parseInt(xUtil.getParam(args, "-ml"));
    // Likewise lightness starts at one step, so L = 0 is never sampled.
    int minl = stufl;
    int colsect = 0;
    String arg;
    // -cs without a readable number falls back to 5 sectors, because the parse failure is
    // swallowed.
    if ((arg = xUtil.getParam(args, "-cs"))!=null) {
        colsect = 5;
        try {
          colsect = Integer.parseInt(arg);
        } catch (Exception e) {}
    }
    double fkt = FKT;
    if (xUtil.getParam(args, "-f")!=null) fkt = Double.parseDouble(xUtil.getParam(args, "-f"));
    boolean deltah = false;
    if (xUtil.getParam(args, "-dh")!=null) deltah = true;

    // -------------------------- output ---------------------------
    System.out.println("irgbtyp:   "+irgbtyp);
    System.out.println("orgbtyp:   "+orgbtyp);
    System.out.println("skip:      "+skip);
    System.out.println("quant:     "+quant);
    System.out.println("mode:      "+mode);
    System.out.println("constrain: "+cont);
    System.out.println("stufh:     "+stufh);
    System.out.println("stufc:     "+stufc);
    System.out.println("stufl:     "+stufl);
    System.out.println("maxc:      "+maxc);
    System.out.println("maxl:      "+maxl);
    System.out.println("colsect:   "+colsect);
    System.out.println();
    // ---------------------------- start calculation -----------------------------
    int c, l;
    double a, b, alpha;
    xColorimetry posOrg, posNew;
    // 2-dim Visualisierung aufbauen
    xGeomView gv = new xGeomView("RGB errors", true, false);
    gv.setBorder(0.01, 0.01);   // Rand von 1% auf jeder Seite
    gv.setRel(true);            // relative Koordinaten
    gv.setSize(508, 508);     // size of view field
    int numl = 0;
    // Panels form a near-square grid: 4 levels give sqrt = 2, so sx = 2 and sy = 2; 5 levels give
    // sx = 2 and sy = 2, which is raised to 3 because 4 < 5.
    for (l=minl; l<=maxl; l+=stufl) numl++;
    int xy = (int)Math.sqrt(numl);
    int sx = xy;
    int sy = numl / sx;
    if (sx*sy<numl) sy++;
    gv.setNumXY(sx, sy);
    // Vorbereitung der Sektroen
    String[] sectNam = null;
    double[][] sectHue = null;
    double[] dHme = null;
    double[] dHmc = null;
    double[] dHmme = null;
    double[] dHmmc = null;
    double[] dHsde = null;
    double[] dHsdc = null;
    int[] sekz = null;
    int[] anz = null;
    // Per-sector arrays hold sums and then means (dHme, dHmc), maxima (dHmme, dHmmc), deviations
    // (dHsde, dHsdc) and point counts (anz); the "e" arrays hold dE 76 and the "c" arrays hold dE
    // 94 or dH.
    if (colsect>0) {
      // Names are sized by COLSECNUM or colsect, whichever is larger.
      sectNam = new String[Math.max(COLSECNUM, colsect)];
      // Column 1 of each returned row is read below as the sector's start hue in degrees.
      sectHue = xHullUtilities.getMunsellHues(sectNam, colsect);
      dHme = new double[colsect];
      dHmc = new double[colsect];
      dHmme = new double[colsect];
      dHmmc = new double[colsect];
      dHsde = new double[colsect];
      dHsdc = new double[colsect];
      anz = new int[colsect];
    }
    // Mittler und maximaler Fehler berechnen (dE 76 und dE 94 bzw. dH)
    double dEm, dEmm, dHm, dHmm;
    // dEm and dHm collect sums that later become means; dEmm and dHmm track maxima.
    dEm = dEmm = dHm = dHmm = 0.0D;
    int maxnp, np, pz;
    maxnp = np = 0;
    // This counting pass repeats the exact loops below to size the per-point arrays, so the two
    // must stay in step. With c = 10 and stufh = 10 the step is 1 rad, giving the 7 angles 0 to 6.
    for (l=minl; l<=maxl; l+=stufl) for (c=minc; c<=maxc; c+=stufc) for (alpha=0.0D; alpha<2*Math.PI; alpha+=1.0D*stufh/c) maxnp++;
    double[] dHe = new double[maxnp];
    double[] dHc = new double[maxnp];
    if (colsect>0) sekz = new int[maxnp];
    // Each lightness level draws into its own panel of the view.
    for (l=minl; l<=maxl; l+=stufl) {
      // Abbildungsposition
      xy = (l-minl)/stufl;
      // Panels fill row by row: with sx = 2, the third level (xy = 2) goes to column 0, row 1.
      gv.setPosXY(xy%sx, xy/sx);
      // Achsen
      gv.setThick(LINTHICK);
      gv.setColor(Color.black);
      gv.addLine(new xVector[]{new xVector(new double[]{-maxc*fkt, 0}), new xVector(new double[]{maxc*fkt, 0})});
      gv.addLine(new xVector[]{new xVector(new double[]{0, -maxc*fkt}), new xVector(new double[]{0, maxc*fkt})});
      // Three tick sizes mark multiples of 10, 50 and 100 on both axes.
      drawTicks(gv, 10, 0.8, -maxc*fkt, maxc*fkt, -maxc*fkt, maxc*fkt);
      drawTicks(gv, 50, 3.0, -maxc*fkt, maxc*fkt, -maxc*fkt, maxc*fkt);
      drawTicks(gv, 100, 5.0, -maxc*fkt, maxc*fkt, -maxc*fkt, maxc*fkt);
      // Chromatizitaeten
      for (c=minc; c<=maxc; c+=stufc) {
        gv.setColor(LINCOL[((c-minc)/stufc) % LINCOL.length]);
        // A step of stufh/c radians keeps neighboring points about stufh Lab units apart on every
        // ring; at c = 140 the step is about 0.071 rad, which gives 88 points.
        for (alpha=0.0D; alpha<2*Math.PI; alpha+=1.0D*stufh/c) {
          a = c*Math.cos(alpha);
          b = c*Math.sin(alpha);
          posOrg = new xColorimetry(l, a, b, "Lab");
          // A null result, from the -cn gamut test, skips the point entirely: no line, no error
          // and no array slot.
          posNew = verschiebRGB(posOrg, curWhite, newWhite, irgbtyp, orgbtyp, curChrom, newChrom, skip, quant, mode, cont);
          // -------- paint line between --------------
          if (posNew!=null) {
            // Only a and b are drawn, so a lightness shift does not show in the plot but does
            // count in the errors.
            xVector pos1 = new xVector(new double[] {posOrg.get(1), posOrg.get(2)});
            xVector pos2 = new xVector(new double[] {posNew.get(1), posNew.get(2)});
            gv.setThick(LINTHICK);
            gv.addLine(new xVector[]{pos1, pos2});
            // Punkt
            gv.setThick(PKTTHICK);
            gv.addPoint(pos1);
            // Fehler
            double dHt = posOrg.deltaE1976(posNew);
            dEm += dHt;
            dEmm = (dHt>dEmm)?dHt:dEmm;
            dHe[np] = dHt;
            if (deltah) {
              dHt = posOrg.deltaH(posNew);
            } else {
              dHt = posOrg.deltaE1994(posNew);
            }
            dHm += dHt;
            dHmm = (dHt>dHmm)?dHt:dHmm;
            dHc[np] = dHt;
            // Sektorenfehler
            if (colsect>0) {
              // Sektor finden
              double calpha = 180.0D / Math.PI * alpha;
              pz = -1;
              for (int i=0; (pz<0)&&(i<colsect); i++) {
                double up = sectHue[i][1];
                double uph = sectHue[(i+1)%colsect][1];
                // Boundary hues and the angle are shifted by 360 so that each lies within 180
                // degrees of the sector start; this lets a sector that crosses 0/360 degrees still
                // test as one interval. calpha keeps its shifted value for the later iterations.
                if (up-uph>180) {uph+=360.0D;}
                else if (uph-up>180) {uph-=360.0D;}
                if (up-calpha>180) {calpha+=360.0D;}
                else if (calpha-up>180) {calpha-=360.0D;}
                if ((up<=calpha)&&((calpha<=uph))) pz=i;
              }
              dHme[pz] += dHe[np];
              dHmc[pz] += dHc[np];
              dHmme[pz] = (dHe[np]>dHmme[pz])?dHe[np]:dHmme[pz];
              dHmmc[pz] = (dHc[np]>dHmmc[pz])?dHc[np]:dHmmc[pz];
              sekz[np] = pz;
              anz[pz]++;
            }
            // np counts only stored points, so np <= maxnp and only the first np entries of the
            // arrays are filled.
            np++;
          }
        }
      }
      // Yellow spokes mark each sector's start hue in every lightness panel.
      if (colsect>0) for (int alp=0; alp<colsect; alp++) {
        gv.setThick(LINTHICK);
        gv.setColor(Color.yellow);
        xVector pos1 = new xVector(new double[] {0, 0});
        xVector pos2 = new xVector(new double[] {maxc*fkt*Math.cos(sectHue[alp][1]/180*Math.PI),
                                                 maxc*fkt*Math.sin(sectHue[alp][1]/180*Math.PI)});
        gv.addLine(new xVector[]{pos1, pos2});
      }
    }
    // Gesamtmittelfehler berechnen
    dEm /= np;
    dHm /= np;
    double sc, sh;
    sh = sc = 0;
    // only the np filled entries are valid
    for (int i=0; i<np; i++) {
      sh += Math.pow(dHe[i]-dEm, 2);
      sc += Math.pow(dHc[i]-dHm, 2);
    }
    // Sample standard deviation: squared deviations from the mean are divided by np-1.
    sh = Math.sqrt(sh/(np-1));
    sc = Math.sqrt(sc/(np-1));
    System.out.println("mean dE 76:   "+dEm);
    System.out.println("max dE 76:    "+dEmm);
    System.out.println("stddev dE 76: "+sh);
    if (deltah) {
      System.out.println("mean dH:      "+dHm);
      System.out.println("max dH:      "+dHmm);
      System.out.println("stddev dH:      "+sc);
    } else {
      System.out.println("mean dE 94:   "+dHm);
      System.out.println("max dE 94:    "+dHmm);
      System.out.println("stddev dE 94: "+sc);
    }
    // Mittlere Sektorenfehler berechnen
    if (colsect > 0) {
      for (int i=0; i<colsect; i++) {
        // Sums become per-sector means, which the deviation pass below needs first.
        dHme[i] /= anz[i];
        dHmc[i] /= anz[i];
      }
      for (int i=0; i<np; i++) {
        // sekz maps each stored point back to its sector, so the deviations are taken from that
        // sector's own mean.
        dHsde[sekz[i]] += Math.pow(dHe[i]-dHme[sekz[i]], 2);
        dHsdc[sekz[i]] += Math.pow(dHc[i]-dHmc[sekz[i]], 2);
      }
      for (int i=0; i<colsect; i++) {
        dHsde[i] = Math.sqrt(dHsde[i]/(anz[i]-1));
        dHsdc[i] = Math.sqrt(dHsdc[i]/(anz[i]-1));
      }
      System.out.println();
      for (int i=0; i<colsect; i++) System.out.println("mean dE 76 sector   "+sectNam[i]+": "+dHme[i]);
      for (int i=0; i<colsect; i++) System.out.println("stddev dE 76 sector "+sectNam[i]+": "+dHsde[i]);
      for (int i=0; i<colsect; i++) System.out.println("max dE 76 sector    "+sectNam[i]+": "+dHmme[i]);
      System.out.println();
      if (deltah) {
        for (int i=0; i<colsect; i++) System.out.println("mean dH sector      "+sectNam[i]+": "+dHmc[i]);
        for (int i=0; i<colsect; i++) System.out.println("stddev dH sector    "+sectNam[i]+": "+dHsdc[i]);
        for (int i=0; i<colsect; i++) System.out.println("max dH sector       "+sectNam[i]+": "+dHmmc[i]);
      } else {
        for (int i=0; i<colsect; i++) System.out.println("mean dE 94 sector   "+sectNam[i]+": "+dHmc[i]);
        for (int i=0; i<colsect; i++) System.out.println("stddev dE 94 sector "+sectNam[i]+": "+dHsdc[i]);
        for (int i=0; i<colsect; i++) System.out.println("max dE 94 sector    "+sectNam[i]+": "+dHmmc[i]);
      }
    }
    // The window is shown only after every panel has been filled.
    gv.setVisible(true);
  }
  // hilfsfunktion zum zeichnen der Ticks
  public static void drawTicks(xGeomView gv, int dist, double tick, double minx, double maxx, double miny, double maxy) {
    // Bounds are truncated toward zero to multiples of dist: -154 with dist 50 gives -150, so
    // ticks sit at -150, -100, ..., 150 and never beyond the axis.
    int minxi = (int)(minx/dist)*dist;
    int maxxi = (int)(maxx/dist)*dist;
    for (int x=minxi; x<=maxxi; x+=dist) {
      // Each tick is a short segment across the axis, reaching tick units to either side.
      gv.addLine(new xVector[]{new xVector(new double[]{x, -tick}), new xVector(new double[]{x, tick})});
    }
    minxi = (int)(miny/dist)*dist;
    maxxi = (int)(maxy/dist)*dist;
    for (int y=minxi; y<=maxxi; y+=dist) {
      gv.addLine(new xVector[]{new xVector(new double[]{-tick, y}), new xVector(new double[]{tick, y})});
    }
  }
  // hilfsfunktion fuer Verschiebang durch Typ des Farbraums
  public static xColorimetry verschiebRGB(xColorimetry pos, String curWhite, String white, String curTyp,
                                          String typ, xChromRGB curChrom, xChromRGB chrom,
                                          boolean skip, boolean quant, int mode, boolean cont) {
    // Returns the shifted Lab color, or null when cont is set and the color falls outside the
    // input RGB range.
    xColorimetry  posNew = null;
    // Test auf Abbildungsverlust
    if (cont) {
      // The gamut test encodes the color in the input space with skip false and rejects any
      // channel outside 0..255. Its result is overwritten by the mode branches.
      if (curTyp.startsWith("sRGB")) {
        posNew = pos.Lab22XYZ(curWhite).XYZ2sRGB(false);
      } else {
        posNew = pos.Lab22XYZ(curWhite).XYZ2AnyRGB(curChrom, false);
      }
      for (int i=0; i<3; i++) {
        if ((posNew.get(i)<0.0D)||(posNew.get(i)>255.0D)) {
          return null;
        }
      }
    }
    // ---------- Verschiebung durchfuehren ---------------
    if (mode==0) {
      // -------- erster Color Space -------------
      if (typ.startsWith("sRGB")) {
        // Mode 0 decodes Lab under the input white, adapts it with Bradford to the output white,
        // and encodes it into the output RGB space, passing skip through. It then decodes back to
        // Lab under the output white, so the result is comparable with the original.
        posNew = pos.Lab22XYZ(curWhite).bradford(curWhite,white).XYZ2sRGB(skip);
        // With quant set, channels are rounded to whole numbers, which models 8-bit storage before
        // decoding.
        if (quant) posNew = new xColorimetry(Math.rint(posNew.get(0)), Math.rint(posNew.get(1)),
                                    Math.rint(posNew.get(2)), posNew.gettyp());
        posNew = posNew.sRGB2XYZ().XYZ22Lab(white);
      } else {
        posNew = pos.Lab22XYZ(curWhite).bradford(curWhite,white).XYZ2AnyRGB(chrom, skip);
        if (quant) posNew = new xColorimetry(Math.rint(posNew.get(0)), Math.rint(posNew.get(1)),
                                    Math.rint(posNew.get(2)), posNew.gettyp());
        posNew = posNew.AnyRGB2XYZ(chrom).XYZ22Lab(white);
      }
    } else if (mode==1) {
      // ------- nur Farbraum ohne weissabruch ---------
      xColorimetry posNew1;
      if (curTyp.startsWith("sRGB")) {
        // Mode 1 has no white adaptation: RGB values encoded for the input space are decoded as if
        // they belonged to the output space, so the shift shows the misinterpretation alone.
        posNew1 = pos.Lab22XYZ(curWhite).XYZ2sRGB(false);
      } else {
        posNew1 = pos.Lab22XYZ(curWhite).XYZ2AnyRGB(curChrom, false);
      }
      // zweiter Color Space ----------------
      if (typ.startsWith("sRGB")) {
        posNew = posNew1.sRGB2XYZ().XYZ22Lab(white);
      } else {
        posNew = posNew1.AnyRGB2XYZ(chrom).XYZ22Lab(white);
      }
    }
    return posNew;
  }
}
