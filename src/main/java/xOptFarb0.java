/*
 * Builds an array of optimal colors from daylight illuminant weights, converts each to L*a*b*
 * against a fixed white, and then handles the a*b*, L*a* and L*b* planes one after another in
 * main. For each plane, main projects the colors to 2D points and gets a contour from xTrack2D as
 * indices into the point array. It pairs each contour color with its nearest color under a
 * distance that zeroes one coordinate of the contour color, prints and writes those pairs, and
 * plots the contour through plotShape. The helpers readCIE, throwOutOptCols and printOptCol are
 * not called from main. xSort gives them an index-preserving sort key for Arrays.sort.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xSpectrum;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.geometry.xShape;
import xjava.math.xMath;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.tracking.xTrack2D;

// This program calculates the optimal colors and converts them to L*a*b*.
// It then traces the gamut contour in the ab, La and Lb planes by 2D tracking,
// pairs each contour point with the nearest optimal color, prints the pairs,
// writes them into files and plots the gamuts.

public class xOptFarb0
{
    public static final boolean D50FROMFILE = false;
    /**
     * When true and PRINTRANDLAB is false, main stops after printing the color count and the white
     * reference: no tracking, no files, no plots.
     */
    public static final boolean  PRINTONLY  = false;
    public static final boolean  PRINTLCH   = false;
    /**
     * Forces the three plane passes even when PRINTONLY is true.
     */
    public static final boolean  PRINTRANDLAB   = false;
    public static final boolean  THROWOUT   = false;
    /**
     * Gates the whole body of plotShape, so false draws nothing at all, not even the black
     * contour.
     */
    public static final boolean PLOTCOLORED = true;     // plotted colored
    
    public static final double MAXERR   = 0.00000001;
    public static final double  MINDIST = 2.0;
    /**
     * Passed to makeOptCols as its second argument.
     */
    public static final double  MINRELDIST = 0.02;
    /**
     * Tracking radius per plane, handed to the xTrack2D of that plane; the two planes with L* use
     * larger values.
     */
    public static final double  RADIUSAB = 25.0;        // tracking radius
    public static final double  RADIUSLA = 35.0;
    public static final double  RADIUSLB = 30.0;
    /**
     * Output files for the three planes; each is opened with "W" and receives one formatted row
     * per contour point.
     */
    public static final String    FILNAMAB = "E:/Data/Ottmar/xjava/xDiverse/OptFarb/ab.txt";
    public static final String    FILNAMLA = "E:/Data/Ottmar/xjava/xDiverse/OptFarb/La.txt";
    public static final String    FILNAMLB = "E:/Data/Ottmar/xjava/xDiverse/OptFarb/Lb.txt";
    
    public static void main(String[] args)
    {
        // Stays null only until makeOptCols replaces it with the generated color array.
        xColorimetry[]    optcols = null;
 
        // Get Y generated XYZ tristimulus vectors:
        optcols = xColorimetry.makeOptCols(
                   xColorimetry.daylightIllumWeightsXYZ(340, 830, 2, 5000.0),
                   MINRELDIST);
        
        System.out.println("Anzahl Optimalfarben: "+optcols.length);

        // Create an xColorimetry illuminant (XYZ):
        xColorimetry Xw = new xColorimetry(96.42, 100.0, 82.49, "XYZ");
        // The same white is used for every XYZ2Lab conversion below.
        System.out.println("Lichart: "+Xw);

        // Transform the optimal colors (XYZ) to L*a*b*:
        for (int i=0; i<optcols.length; i++)
            optcols[i] = optcols[i].XYZ2Lab(Xw);

        // The plane passes run unless PRINTONLY is set without PRINTRANDLAB.
        if ((!PRINTONLY) || (PRINTRANDLAB))
        {
           // Only the reference is copied: randCols, colsAB, colsLa and colsLb all name the one
           // optcols array, so a contour index means the same color in every plane.
           xColorimetry[] randCols = optcols;

           // Optimal colors plot a - b:
           xColorimetry[] colsAB = randCols;

           System.out.println("ab plane: "+colsAB.length+" points");
           // Row i of pointsAB is (a*, b*) of colsAB[i], so the indices returned by the tracker
           // address both arrays.
           double[][] pointsAB = new double[colsAB.length][];
           for (int i=0; i<colsAB.length; i++)
           {
                pointsAB[i] = new double[2];
                pointsAB[i][0]   = colsAB[i].get2();
                pointsAB[i][1]   = colsAB[i].get3();
           }
           System.out.println("2D tracking...");
           xTrack2D trackAB = new xTrack2D(pointsAB, RADIUSAB);
           trackAB.track();
           System.out.println("...2D tracking");
           // The contour is an ordered list of indices into pointsAB; the loop below walks it in
           // this order.
           int[] contab = trackAB.getCont();
           System.out.println("\nideal ab color gamut");
           trackAB.setPrintfMode();

           xFile fileAB = new xFile();
           fileAB.open("W", FILNAMAB);
           // Sized for all colors, but only slots whose index lies on the contour are filled; the
           // rest stay null.
           xColorimetry[]     colsABnew = new xColorimetry[colsAB.length];
           for (int i=0; i<contab.length; i++)
           {
                // Find the color closest to the contour point, with L* taken as 0:
                double minDist = 1.0e+38;
                // Starts at 0 so a valid index exists even before any candidate is accepted.
                int    minInd  = 0;
                for (int j=0; j<pointsAB.length; j++)
                {
                    // The contour color's L* is taken as 0, so the distance is sqrt(L_j² + Δa² +
                    // Δb²). For example, with colors at equal (a*, b*) and L* of 80 and 5, the
                    // second wins with distance 5 over 80, even against the contour color itself.
                    double bl = colsAB[j].get1();
                    double as = colsAB[contab[i]].get2(), bs = colsAB[j].get2();
                    double at = colsAB[contab[i]].get3(), bt = colsAB[j].get3();
                    double dist = Math.sqrt(Math.pow(bl,2.0)+
                                            Math.pow(bs-as,2.0)+
                                            Math.pow(bt-at,2.0));
                
                    // Strict comparison keeps the first j on ties.
                    if (dist < minDist)
                    {
                       minDist = dist;
                       minInd  = j;
                    }
                }

                colsABnew[contab[i]] = colsAB[minInd];
                // t1..t3 hold the contour color's L*, a*, b*, and t1c..t3c hold those of its
                // matched color.
                double t1  = colsAB[contab[i]].get1();
                double t2  = colsAB[contab[i]].get2();
                double t3  = colsAB[contab[i]].get3();
                double t1c = colsAB[minInd].get1();
                double t2c = colsAB[minInd].get2();
                double t3c = colsAB[minInd].get3();
                
                // Row layout is the contour position i, then the L*a*b* of the contour color, then
                // that of the matched color.
                String s = xFormat.sprintf("%5d, %10.4f, %10.4f, %10.4f,        %10.4f, %10.4f, %10.4f", new xParam().
                put(i).put(t1).put(t2).put(t3).put(t1c).put(t2c).put(t3c));
                System.out.println(s);
                fileAB.write(s);
           }
           // Closed before plotting, so the file is complete even if a plot window stays open.
           fileAB.close();
           xGeomView graphAB = new xGeomView("OptFarb ab plane");
           graphAB.setLocation(0,0);
           xShape shapeAB = new xShape(pointsAB, contab);
           // hor=1 and ver=2 place the neutral point at (a*, b*); the fan center gets white, and
           // vertex colors come from colsAB itself.
           plotShape(graphAB, new Color(255,255,255), shapeAB, colsAB, 1, 2);

           // Optimal colors plot La:
           xColorimetry[] colsLa = randCols;

           System.out.println("La plane: "+colsLa.length+" points");
           // Row i is (L*, a*) of colsLa[i].
           double[][] pointsLa = new double[colsLa.length][];
           for (int i=0; i<pointsLa.length; i++)
           {
                pointsLa[i] = new double[2];
                pointsLa[i][0] = colsLa[i].get1(); // L*
                pointsLa[i][1] = colsLa[i].get2(); // a*
           }
           System.out.println("2D tracking...");
           xTrack2D trackLa = new xTrack2D(pointsLa, RADIUSLA);
           trackLa.track();
           System.out.println("...2D tracking");
           int[] contLa = trackLa.getCont();
           System.out.println("\nideal La color gamut");
           trackLa.setPrintfMode();

           xFile fileLa = new xFile();
           fileLa.open("W", FILNAMLA);
           xColorimetry[]     colsLanew = new xColorimetry[colsLa.length];
           for (int i=0; i<contLa.length; i++)
           {
                // Find the color closest to the contour point, with b* taken as 0:
                double minDist = 1.0e+38;
                int    minInd  = 0;
                for (int j=0; j<pointsLa.length; j++)
                {
                    // Here the contour color's b* is taken as 0: the distance is sqrt(ΔL² + Δa² +
                    // b_j²).
                    double al = colsLa[contLa[i]].get1(), bl = colsLa[j].get1();
                    double as = colsLa[contLa[i]].get2(), bs = colsLa[j].get2();
                    double bt = colsLa[j].get3();
                    double dist = Math.sqrt(Math.pow(bl-al,2.0)+
                                            Math.pow(bs-as,2.0)+
                                            Math.pow(bt,2.0));
                
                    if (dist < minDist)
                    {
                        minDist = dist;
                        minInd  = j;
                    }
                }

                colsLanew[contLa[i]] = colsLa[minInd];
                double t1  = colsLa[contLa[i]].get1();
                double t2  = colsLa[contLa[i]].get2();
                double t3  = colsLa[contLa[i]].get3();
                double t1c = colsLa[minInd].get1();
                double t2c = colsLa[minInd].get2();
                double t3c = colsLa[minInd].get3();
                
                String s = xFormat.sprintf("%5d, %10.4f, %10.4f, %10.4f,        %10.4f, %10.4f, %10.4f", new xParam().
                put(i).put(t1).put(t2).put(t3).put(t1c).put(t2c).put(t3c));
                System.out.println(s);
                fileLa.write(s);
           }
           fileLa.close();
           xGeomView graphLa = new xGeomView("OptFarb La plane");
           graphLa.setLocation(0,300);
           xShape shapeLa = new xShape(pointsLa, contLa).switchXY();
           // Vertex colors come from the matched colors in colsLanew rather than the contour
           // colors; hor=1 and ver=0 put the neutral point at (a*, L*).
           plotShape(graphLa, new Color(0,0,0), shapeLa, colsLanew, 1, 0);

           // Optimal colors plot Lb:
           xColorimetry[] colsLb = randCols;

           System.out.println("Lb plane: "+colsLb.length+" points");
           double[][] pointsLb = new double[colsLb.length][];
           for (int i=0; i<pointsLb.length; i++)
           {
                pointsLb[i] = new double[2];
                pointsLb[i][0] = colsLb[i].get1(); // L*
                // Row i is (L*, b*) of colsLb[i].
                pointsLb[i][1] = colsLb[i].get3(); // b*
           }
           System.out.println("2D tracking...");
           xTrack2D trackLb = new xTrack2D(pointsLb, RADIUSLB);
           trackLb.track();
           System.out.println("...2D tracking");
           int[] contLb = trackLb.getCont();
           System.out.println("\nideal Lb color gamut");
           trackLb.setPrintfMode();

           xFile fileLb = new xFile();
           fileLb.open("W", FILNAMLB);
           xColorimetry[]     colsLbnew = new xColorimetry[colsLb.length];
           for (int i=0; i<contLb.length; i++)
           {
                // Find the color closest to the contour point, with a* taken as 0:
                double minDist = 1.0e+38;
                int    minInd  = 0;
                for (int j=0; j<pointsLb.length; j++)
                {
                    // The contour color's a* is taken as 0: the distance is sqrt(ΔL² + a_j² +
                    // Δb²).
                    double al = colsLb[contLb[i]].get1(), bl = colsLb[j].get1();
                    double bs = colsLb[j].get2();
                    double at = colsLb[contLb[i]].get3(), bt = colsLb[j].get3();
                    double dist = Math.sqrt(Math.pow(bl-al,2.0)+
                                            Math.pow(bs,2.0)+
                                            Math.pow(bt-at,2.0));
                
                    if (dist < minDist)
                    {
                        minDist = dist;
                        minInd  = j;
                    }
                }

                colsLbnew[contLb[i]] = colsLb[minInd];
                double t1  = colsLb[contLb[i]].get1();
                double t2  = colsLb[contLb[i]].get2();
                double t3  = colsLb[contLb[i]].get3();
                double t1c = colsLb[minInd].get1();
                double t2c = colsLb[minInd].get2();
                double t3c = colsLb[minInd].get3();
                
                String s = xFormat.sprintf("%5d, %10.4f, %10.4f, %10.4f,        %10.4f, %10.4f, %10.4f", new xParam().
                put(i).put(t1).put(t2).put(t3).put(t1c).put(t2c).put(t3c));
                System.out.println(s);
                fileLb.write(s);
           }
           fileLb.close();
           xGeomView graphLb = new xGeomView("OptFarb Lb plane");
           graphLb.setLocation(0,600);
           xShape shapeLb = new xShape(pointsLb, contLb).switchXY();
           // hor=2 and ver=0 put the neutral point at (b*, L*); vertex colors again come from the
           // matched colors.
           plotShape(graphLb, new Color(0,0,0), shapeLb, colsLbnew, 2, 0);
        }
    }

    /**
     * Read the file <code>filnam</code> into a xSpectrum.
     *
     * @param  filnam is the name of the file to be read
     * @param  dim is the number of value columns taken from each row
     *
     * @return Returns the xSpectrum of the file <code>filnam</code>
     */

    public static xSpectrum readCIE(String filnam, int dim)
    {
        int            count=0;
        // Holds at most 16 parsed numbers per row; a 17th raises an index exception, which the
        // generic catch turns into exit(1).
        double[]       t = new double[16];
        String         s;
        // Returned as null when the file cannot be opened.
        xSpectrum sHat = null;

        try
        {
            BufferedReader   reader = new BufferedReader(new FileReader(filnam));
        
            // The read-ahead limit is the whole file length plus one, so reset() can still return
            // to the start after the counting pass has read every line.
            reader.mark((int)(new File(filnam)).length()+1);

            while ((s = reader.readLine()) != null)
            {
                // Read the entire file once to determine the number of rows:
                count++;
            }
            // Removes the header row from the count; the data pass skips that row with a readLine
            // before parsing.
            count--; // Don't use the first row

            // Reset to the beginning of the file:
            reader.reset();
        
            // Skip the first row (header):
            reader.readLine();

            // Create a xSpectrum with dim columns and count rows:
            sHat = new xSpectrum(dim, count);

            int row = 0;
            // Read the file again to read the data:
            while ((s = reader.readLine()) != null)
            {
                // i is the next free slot in t for this row, and pos is the position of the next
                // blank.
                int  i = 0;
                int  pos = 0;

                // Trim the string:
                s = s.trim();

                // Tokenize the string into substrings:
                while ((pos = s.indexOf(' ')) > 0)
                {
                    // Extract the word up to the following blank:
                    String u = s.substring(0, pos);                
                    // Take out a following comma:
                    if (u.charAt(u.length()-1) == ',')
                        u = u.substring(0, u.length()-1);
                    // Tokens are split on single blanks only; trimming after each cut skips runs
                    // of blanks, while tabs stay inside a token.
                    s = s.substring(pos);
                    s = s.trim();

                    try
                    {
                        t[i++] = Double.parseDouble(u);
                    }
                    catch (NumberFormatException e)
                    {
                        // The failed parse had already advanced i, so this step backs it up and
                        // the non-numeric token leaves no slot behind.
                        i--;
                    }
                }
                // The rest of string is the last substring:
                if (s.trim().length() > 0)
                {
                    // The last token lands in t[i]; the dim+1 numbers ending there feed one setww
                    // value and dim setss columns. For example, with dim=3 and "380, 0.1, 0.2,
                    // 0.3", i=3 gives setww(380) and columns 0.1, 0.2, 0.3.
                    t[i]   = Double.parseDouble(s);
                    sHat.setww(row, t[i-dim]);
                    for (int j=0; j<dim; j++)
                        sHat.setss(row, j, t[i-(dim-1)+j]);
                    // Rows need at least dim+1 numbers, or t[i-dim] falls below zero and the run
                    // exits through the generic catch.
                    row++;
                }
                else
                {
                    // An empty line stores nothing and does not advance row.
                    i--;
                }
            }
        
            // Close the file:
            reader.close();
        }
        catch(IOException e)
        {
            // Returns sHat as it stands: null if the failure came before it was created.
            System.out.println("******** File "+filnam+" not found ********");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any other failure, such as a bad last token or too few numbers, ends the program
            // with status 1.
            System.exit(1);
        }
        return sHat;
    }
    
    /**
     * Three passes each sort by one component and keep a color only if it differs from the last
     * kept color by more than arel in L*, brel in a* or crel in b*. For example, with all
     * thresholds 0.5 and sorted L* values (10,0,0), (10.2,0.3,0.1), (11,0,0), the second is
     * dropped and the third kept, since its L* is 1.0 from the first.
     */
    private static xColorimetry[] throwOutOptCols(xColorimetry[] optcols,
                                                 double arel, double brel, double crel)
    {
        int i, k;
    
        // Sort the L* value of the optimal colors:
        xSort r[] = new xSort[optcols.length];
    
        for (k=0; k<optcols.length; k++)
            r[k] = new xSort(optcols[k].get1(), k);

        Arrays.sort(r);
    
        // optcols0: Sorted in L*
        // Throw out nearly identical colors:
        xColorimetry[] optcols0 = new xColorimetry[optcols.length];
        // Needs at least one color; an empty array makes index 0 out of range here.
        optcols0[0] = optcols[r[0].index];
        i=0;
    
        for (k=1; k<optcols.length; k++)
        {
            double a2=optcols[r[k].index].get2(), a3=optcols[r[k].index].get3(),
                b2 = optcols0[i].get2(), b3 = optcols0[i].get3();

            // Each candidate is compared with the last kept color, not with its sorted neighbour,
            // so a slow drift of small steps still yields new keepers once it passes a threshold.
            if (Math.abs(optcols[r[k].index].get1() - optcols0[i].get1()) > arel
            || Math.abs(a2-b2) > brel || Math.abs(a3-b3) > crel)
            {
                i++;
                optcols0[i] = optcols[r[k].index];
            }
        }
        // i+1 colors were kept, so the array is trimmed to that length before the next pass.
        xColorimetry optcols1[] = new xColorimetry[i+1];
        for (k=0; k<i+1; k++) optcols1[k] = optcols0[k];
    
        // Sort the a* value of the optimal colors:
        r = new xSort[optcols1.length];
    
        for (k=0; k<optcols1.length; k++)
            r[k] = new xSort(optcols1[k].get2(), k);

        Arrays.sort(r);
    
        // optcols2: Sorted in a*
        // Throw out nearly identical colors:
        xColorimetry[] optcols2 = new xColorimetry[optcols1.length];
        optcols2[0] = optcols1[r[0].index];
        i=0;
    
        for (k=1; k<optcols1.length; k++)
        {
            double a1=optcols1[r[k].index].get1(), a3=optcols1[r[k].index].get3(),
                b1 = optcols2[i].get1(), b3 = optcols2[i].get3();

            if (Math.abs(optcols1[r[k].index].get2() - optcols2[i].get2()) > brel
            || Math.abs(a1-b1) > arel || Math.abs(a3-b3) > crel)
            {
                i++;
                optcols2[i] = optcols1[r[k].index];
            }
        }
        xColorimetry optcols3[] = new xColorimetry[i+1];
        for (k=0; k<i+1; k++) optcols3[k] = optcols2[k];
    
    
        // Sort the a* value of the optimal colors once more:
        r = new xSort[optcols3.length];
    
        for (k=0; k<optcols3.length; k++)
            r[k] = new xSort(optcols3[k].get2(), k);

        Arrays.sort(r);
    
        // optcols4: Sorted in a*
        // Throw out nearly identical colors:
        xColorimetry[] optcols4 = new xColorimetry[optcols3.length];
        optcols4[0] = optcols3[r[0].index];
        i=0;
    
        for (k=1; k<optcols3.length; k++)
        {
            double a1=optcols3[r[k].index].get1(), a2=optcols3[r[k].index].get2(),
                b1 = optcols4[i].get1(), b2 = optcols4[i].get2();

            if (Math.abs(optcols3[r[k].index].get3() - optcols4[i].get3()) > crel
            || Math.abs(a1-b1) > arel || Math.abs(a2-b2) > brel)
            {
                i++;
                optcols4[i] = optcols3[r[k].index];
            }
        }
        xColorimetry optcols5[] = new xColorimetry[i+1];
        for (k=0; k<i+1; k++) optcols5[k] = optcols4[k];
    
        // The result has at most as many colors as the input.
        return optcols5;
    }

    /**
     * Plot the shape as two colored fans around a neutral center point,
     * followed by its black contour.
     * hor and ver are the L*a*b* components (0 = L*, 1 = a*, 2 = b*) on the
     * plane's horizontal and vertical axes; they place the neutral point.
     **/
    private static void plotShape(xGeomView    graph,
                          Color           neutrc,
                          xShape           shape,
                          xColorimetry[]  cols,
                          int hor, int ver)
    {
        if (PLOTCOLORED)
        {
            // conts is split into two halves below, one fan per half, each fanned out from the
            // neutral point.
            double[][] pnts = shape.getPnts();
            int[]  conts = shape.get2DEdges();
            int i;

            // This thickness applies to the two fans added next; it is changed to 2 before the
            // outline.
            graph.setThick(-1);

            // A copy of the point references with one extra slot at index pnts.length for the
            // neutral point.
            double[][] pnts2 = new double[pnts.length+1][];
            for(i=0; i<pnts.length; i++) pnts2[i]=pnts[i];
            // Neutral grey at 33%:
            xColorimetry xneutr = new xColorimetry(0.33333333,0.33333333,0.33333333,
                                                 "XYZ").XYZ2Lab(null);
            pnts2[pnts.length] = new double[2];
            // hor and ver pick the neutral color's coordinates that match this plane's axes.
            pnts2[pnts.length][0] = xneutr.get(hor);
            pnts2[pnts.length][1] = xneutr.get(ver);

            // Fan one is the neutral index followed by conts[0 .. len/2-1]; with len=10 that is
            // neutral, c0..c4.
            int[]  conts2 = new int[conts.length/2+1];
            for (i=1; i<conts2.length; i++) conts2[i] = conts[i-1];
            conts2[0] = pnts.length; // last point == neutral

            Color[]        colors2 = new Color[conts2.length];
            for (i=1; i<colors2.length; i++)
                colors2[i] = cols[conts2[i]].Lab2XYZ(null).XYZ2RGBCol();
            colors2[0] = neutrc;
            xShape        shape2 = new xShape(pnts2, conts2, colors2);
            graph.addShape(shape2);

            // Second half of the contour, wrapping around to its start:
            int[]  conts3 = new int[conts.length-conts.length/2+3];
            // Starts at conts[len/2-1] and wraps around; with len=10, conts3 has 8 slots holding
            // neutral, c4..c9, c0, so it overlaps fan one at c4 and closes at c0.
            for (i=1; i<conts3.length; i++) conts3[i] = conts[(i+conts.length/2-2)%conts.length];
            conts3[0] = pnts.length; // last point == neutral
        
            Color[]        colors3 = new Color[conts3.length];
            for (i=1; i<colors3.length; i++)
                colors3[i] = cols[conts3[i]].Lab2XYZ(null).XYZ2RGBCol();
            colors3[0] = neutrc;
        
            xShape        shape3 = new xShape(pnts2, conts3, colors3);
            graph.addShape(shape3);
        
            // Coloured contour:
            Color[] colorsc = new Color[conts.length];
            for (i=0; i<conts.length; i++)
                colorsc[i] = cols[conts[i]].Lab2XYZ(null).XYZ2RGBCol();
                    
            // The outline is built from the original points and edges without vertex colors, and
            // since it is added last it is drawn in black with thickness 2 over the fans.
            shape = new xShape(pnts, conts);
            graph.setThick(2);
            graph.setColor(Color.black);
            graph.addShape(shape);

        }
    }

    /**
     * sort picks the key: 0 for L*, 1 for a*, 2 for b*, or C and h when lch is set.
     */
    public static void printOptCol(int sort, boolean lch, xColorimetry[] optcols)
    {
        xColorimetry[] optcolsLab = new xColorimetry[optcols.length];
        for (int i=0; i<optcols.length; i++)
        {
            // Copies the reference only, so with lch the set2/set3 calls below overwrite a* and b*
            // in the caller's colors.
            optcolsLab[i] = optcols[i];
            if (lch)
            {
                // C = sqrt(a*² + b*²) and h is the xMath.atan result scaled by 180/π; for a*=3,
                // b*=4, C is 5.
                double C = Math.sqrt(Math.pow(optcolsLab[i].get2(),2.0)+
                                     Math.pow(optcolsLab[i].get3(),2.0));
                double h = 180.0/Math.PI*xMath.atan(optcolsLab[i].get2(), optcolsLab[i].get3());
    
                optcolsLab[i].set2(C);
                optcolsLab[i].set3(h);
            }
        }

        xSort r[] = new xSort[optcols.length];

        for (int k=0; k<optcols.length; k++)
        {
            // Any sort value other than 0, 1 or 2 leaves r[k] null, and Arrays.sort cannot compare
            // null entries.
            if (sort == 0)
                r[k] = new xSort(optcolsLab[k].get1(), k);
            else if (sort == 1)
                r[k] = new xSort(optcolsLab[k].get2(), k);
            else if (sort == 2)
                r[k] = new xSort(optcolsLab[k].get3(), k);
        }
        Arrays.sort(r);
    
        double pall2 = 0.0;
        for (int k=0; k<optcols.length; k++)
        {
           // k is the rank in ascending key order, not the original index; the three values come
           // from the color at r[k].index.
           String    s = xFormat.sprintf("%5d, %10.4f, %10.4f, %10.4f", new xParam().
              put(k).put(optcolsLab[r[k].index].get1()).put(optcolsLab[r[k].index].get2()).
              put(optcolsLab[r[k].index].get3()));
           System.out.println(s);
        }
    }

/**
 * Pairs a sort key with the position it came from, so the sorted xSort array yields a permutation
 * of the original indices; Arrays.sort on objects is stable, so equal keys keep input order.
 */
private static class xSort implements Comparable
{
    private double a;
    private int    index;

    public xSort(double a, int index)
    {
        this.a     = a;
        this.index = index;
    }

    public String toString()
    {
        return ""+a+",\t"+index;
    }

    /**
     * Orders by a ascending; an argument that is not an xSort throws ClassCastException, and NaN
     * compares equal to everything because both tests fail.
     */
    public int compareTo(Object obj)
    {
       xSort p = (xSort)obj;
       if (this.a > p.a)
           return 1;
       else if (this.a < p.a)
           return -1;
       else
           return 0;
    }
}}
