package braraLor;

import java.awt.Point;
import java.util.Calendar;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.imagegrabber.xImageGrabber;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

public class xPsdCalc
{

  public static void main(String[] args)
  {
    String home_dir = xEnv.getEnv("HOME");

    // **************************************************************************
    // Input parameters
    // **************************************************************************
    String input_image_file      = home_dir + "Bilder/ConcreteColors/05-01-07, SB-2 2d/16SB2.2_34_2d_poreGrayRoi.tif";

    int    gray_value_low     =   0;
    int    gray_value_high    = 128;
    double dx                 = 1.0;
    double dy                 = 1.0;

    double r_step_size_continuous = 1.;

    // 0: no border treatment,
    // 1: pores touching the image border are excluded,
    // 2: pores touching the image border are mirrored to estimate their area
    int border_treatment    = 2;

    // **************************************************************************
    // File to read image data
    // **************************************************************************

    xImageGrabber grabber = new xImageGrabber(input_image_file);
    int mx = grabber.getWidth();
    int my = grabber.getHeight();
    int pOrigIma[] = grabber.getInpPixelsCompact();

    xDisplay.DispIma(mx,my,pOrigIma,"Original image",true,1);

    // **************************************************************************
    // Get the bubbles
    // **************************************************************************

    boolean isBubbleI[] = new boolean[pOrigIma.length];
    for (int i=0; i < pOrigIma.length; i++) {
      // Pixels outside the inclusive gray range [gray_value_low, gray_value_high] stay false and
      // are treated as solid.
      if (! (gray_value_low <= pOrigIma[i] && pOrigIma[i] <= gray_value_high)) continue;
      isBubbleI[i] = true;
    }

    xDisplay.DispIma(mx,my,isBubbleI,"Original mask",true);

    // **************************************************************************
    // Write output files name
    // **************************************************************************

    String output_text_file = input_image_file.substring(0,input_image_file.lastIndexOf('/'))
                            + "/xPoreSizeDistributionClassical2D.txt";

    String output_image_file = input_image_file.substring(0,input_image_file.lastIndexOf('/'))
                             + "/xPoreSizeDistributionClassical2D.tif";

    // **************************************************************************
    // Calculate the classical 2D pore size distribution
    // **************************************************************************

    calcClassPSD2D(input_image_file,
        mx, my, isBubbleI,
        r_step_size_continuous,
        dx, dy,
        border_treatment,
        output_text_file,
        output_image_file);

  } // END main

  /**************
   * Purpose:
   *  - Calculates the classical 2D pore size distribution (PSD)
   *    of the labelled bubbles and writes it to a text file
   *
   * Comments, drawbacks:
   *   - assumes round pores: therefore the size can be measured by the area
   **************
   *
   * Input parameters:
   *   input_image_file: name of the image file (written to the output)
   *   mx, my: #pixels in x- and y-direction
   *   isBubbleI: which pixel is a bubble
   *   r_step_size_continuous: width of the radius classes
   *   dx, dy: length of pixel edges
   *   border_treatment: see calcClassPSD2D(int mx, ...)
   *
   * Output parameters:
   *   output_text_file: the whole psd information of the image
   *   output_image_file: where to store the label image
   *
   **************/

  public static void calcClassPSD2D(String input_image_file,
                                    int mx, int my, boolean isBubbleI[],
                                    double r_step_size_continuous,
                                    double dx, double dy,
                                    int border_treatment,
                                    String output_text_file,
                                    String output_image_file) {

    // ***********************************************************************
    // Find and label components (4-neighbourhood)
    // ***********************************************************************

    int result2_I[][] = xLabeln.bwLabeln(mx,my,isBubbleI,4);

    int label_image_I[] = result2_I[0];
    // The label count comes in the first element of the second result row.
    int num_of_labels    = result2_I[1][0];

    // ***********************************************************************
    // Write/display data
    // ***********************************************************************

    // Write label image
    xImageVolIO.writeRgbInd(output_image_file, label_image_I, mx, my);

    // Display label image
    xDisplay.dispLabelImage(mx,my,label_image_I,"Label image",false);

    // ***********************************************************************
    // Calculate the pore size distribution
    // ***********************************************************************

    Object[] result = calcClassPSD2D(mx,my,label_image_I,num_of_labels,
                                   r_step_size_continuous,dx,dy,border_treatment);

    int    histc[]   = (int   [])result[0];
    int    histi[]   = (int   [])result[1];
    double radi []   = (double[])result[2];
    double mwr       = ((Double)result[3]).doubleValue();
    double sd        = ((Double)result[4]).doubleValue();
    double mwr_w     = ((Double)result[5]).doubleValue();
    double sd_w      = ((Double)result[6]).doubleValue();
    double volume[]  = (double[])result[7];
    double wvolume[] = (double[])result[8];

    // ***********************************************************************
    // Write output files
    // ***********************************************************************

    write2Textfile(output_text_file,
          input_image_file,
          mx,my,dx,dy,
          ((Double)result[9]).doubleValue(),
          radi,
          mwr,
          sd,
          mwr_w,
          sd_w,
          histc,
          histi,
          volume,
          wvolume,
          false);

  } // END calcClassPSD2D

    public static void calcClassPSD2D(String imafilnam, int mx, int my, boolean[] bmsk, 
            double radint, double dx, double dy, int borderCorr, String ofilnam) {
        int[][] lblInfo = xLabeln.bwLabeln(mx, my, bmsk, 4);
        int[] lbl = lblInfo[0];
        int lblnum = lblInfo[1][0];
        xDisplay.dispLabelImage(mx, my, lbl, "Label image",false);
        // Result array layout: 0 anzpores, 1 anzpix, 2 rads, 3-6 mean/std and weighted mean/std, 7
        // psd, 8 psdsum, 9 totarea; these casts depend on that order.
        Object[] obj = calcClassPSD2D(mx, my, lbl, lblnum, radint, dx, dy, borderCorr);
        int[] anzpores = (int[])obj[0];
        int[] anzpix = (int[])obj[1];
        double[] rads = (double[])obj[2];
        double meanRad = (Double)obj[3];
        double stdRad = (Double)obj[4];
        double meanRad2 = (Double)obj[5];
        double stdRad2 = (Double)obj[6];
        double[] psd = (double[])obj[7];
        double[] psdsum = (double[])obj[8];
        double totarea = (Double)obj[9];

        write2Textfile(ofilnam, imafilnam, mx, my, dx, dy, totarea, rads, meanRad, stdRad, 
                meanRad2, stdRad2, anzpores, anzpix, psd, psdsum, false);
    } // calcClassPSD2D

  /**************
   *
   * Input parameters:
   *     mx, my: #pixels in x- and y-direction
   *     label_image_I: label image, labels from 1 to number_of_labels, 0 = background
   *     number_of_labels: number of labels
   *     r_step_size_continuous: width of the radius classes
   *     dx, dy: length of pixel edges
   *     border treatment:
   *       0 = no border treatment,
   *       1 = pores touching the image border are excluded from the distribution,
   *       2 = pores touching the image border are mirrored at the border to estimate their radius
   *
   * Output parameters:
   *     Object[] {#pores per radius class, cumulative #pixels, radii,
   *               mean radius, std.dev. radius, weighted mean radius, weighted std.dev. radius,
   *               pore area per radius class, cumulative pore area, total area,
   *               #pixels per label, pixel lists per label}
   *
   **************/

  public static Object[] calcClassPSD2D(int mx, int my, int label_image_I[], int number_of_labels,
                                      double r_step_size_continuous,
                                      double dx, double dy,
                                      int border_treatment) {

    // **************************************************************************
    // Constants
    // **************************************************************************

    double total_volume_image  = mx * my * dx * dy;  // the whole area

    // **************************************************************************
    // Pixel lists per label
    // **************************************************************************

    int max_number_of_elements_i = 128;

    // Starts each component with room for 128 pixel indices; lists grow on demand below.
    int element_list_ij[][] = new int[number_of_labels][max_number_of_elements_i];

    int number_of_elements_i[] = new int[number_of_labels];

    // label_index counts from 0 (label_image_I has labels from 1 to n)
    for (int i=0; i < mx*my; i++) {
      // Background pixels have label 0 and become -1, which is skipped.
      int label_index = label_image_I[i] - 1;

      if (label_index < 0) continue;

      // Grows the list by doubling once only one free slot is left, so appending stays amortized
      // constant per pixel.
      if ( number_of_elements_i[label_index] >= element_list_ij[label_index].length-1) {
        // Increase length of array
        int[] larger_list = new int[2*element_list_ij[label_index].length];
        System.arraycopy(element_list_ij[label_index],0,larger_list,0,element_list_ij[label_index].length);
        element_list_ij[label_index] = larger_list;
      }

      element_list_ij[label_index][number_of_elements_i[label_index]++] = i;

    }

    // Redim element_list_ij
    for (int i=0; i < number_of_labels; i++) {
      // Trims each list to its real length, so later code can use length as the pixel count of the
      // component.
      int[] new_element_list_i = new int[number_of_elements_i[i]];
      System.arraycopy(element_list_ij[i],0,new_element_list_i,0,number_of_elements_i[i]);

      element_list_ij[i] = new_element_list_i;
    }

    // **************************************************************************
    // Calculate the radius for each label
    // **************************************************************************

    // assumes round pores: therefore the size can be measured by the area

    double radius_ci[] = new double[number_of_labels];
    for (int c=0; c < number_of_labels; c++) {

      int[] component_array_i = element_list_ij[c];

      // Determine touching border bubbles
      boolean touches_border     = false;
      int     number_of_images_x = 1;
      int     number_of_images_y = 1;

      if (border_treatment > 0) {
        for (int i=0; i < component_array_i.length; i++) {

          // Pixel index to coordinates: x is the column and y the row in a row-major image of
          // width mx.
          int x = (component_array_i[i] % mx);
          int y = (component_array_i[i]/ mx) % my;

          // A pore touching the left or right border is taken as cut by it, so mirroring doubles
          // its area in x; touching top or bottom doubles it in y, and touching a corner
          // quadruples it.
          if ((x == 0)    || (x == mx-1)   ) {
            number_of_images_x = 2;
            touches_border = true;
          }
          if ((y == 0)    || (y == my-1)   ) {
            number_of_images_y = 2;
            touches_border = true;
          }
        } // for i
      } // border_treatment > 0

      double virtual_area = component_array_i.length;

      if (border_treatment == 2) {
        // Calculate virtual area of the mirrored pore
        virtual_area *= (double)(number_of_images_x * number_of_images_y);
      }

      // Radius of a circle with the same area
      double radius   = Math.sqrt(virtual_area*dx*dy / Math.PI);

      // Excluded pores get radius -1; the histogram loop, mean_r and S_r skip them, and they are
      // not counted in the divisor.
      if (touches_border && border_treatment == 1) {
        // Mark bubbles touching the border
        radius_ci[c] = -1;
      } else {
        // Store the radius of the components
        radius_ci[c] = radius;
      }

    }

    // Calculate mean of the radius

    double mean_r = 0;
    int num_counted = 0;

    for (int c=0; c < number_of_labels; c++) {
      if (radius_ci[c] < 0) continue;
      mean_r += radius_ci[c];
      num_counted++;
    }

    // Divides by the counted pores; with no counted pores this gives NaN.
    mean_r /= num_counted;

    // Standard deviation of the radius

    double S_r = 0;
    for (int c=0; c < number_of_labels; c++) {
      if (radius_ci[c] < 0) continue;
      S_r += Math.pow((radius_ci[c] - mean_r), 2);
    }

    // Sample standard deviation; with a single counted pore S_r stays 0 since its deviation from the mean
    // is 0.
    if (num_counted > 1) {
      S_r = Math.sqrt(S_r/(num_counted-1));
    }

    // Maximum radius
    double max_r = 0.;
    for (int c=0; c < number_of_labels; c++) {
      max_r = (radius_ci[c] > max_r) ? radius_ci[c] : max_r;
    }

    // Determine radius classes
    int num_steps_i = (int)Math.floor((max_r + r_step_size_continuous) / r_step_size_continuous)+1;

    double r_s_i[] = new double[num_steps_i];

    for (int i=0; i < num_steps_i; i++) {
      r_s_i[i] = r_step_size_continuous*i;
    }

    int    histc[]  = new int   [r_s_i.length];   // #pores per radius class
    int    histi[]  = new int   [r_s_i.length];   // #pixels per radius class
    double volume[] = new double[r_s_i.length];   // pore area per radius class

    for (int c=0; c < number_of_labels; c++) {

      int[] component_array_i = element_list_ij[c];

      // Radius of the component
      double r = radius_ci[c];

      if (r < 0) continue;

      // Find the corresponding index to r_s_i
      int r_index = 0;
      while (r_index < r_s_i.length &&
          r_s_i[r_index] < r) {
        r_index++;
      }

      if (r_index == r_s_i.length) {
        System.out.println("error: not enough radii for r = "+r);
      }

      // The while loop stops at the first class bound >= r, so stepping back one gives the class
      // whose lower bound is just below r. With step 1.0 and r = 2.3 the loop stops at index 3
      // (bound 3.0) and the pore is counted in class 2. A radius of exactly 0 would step back to
      // -1, and if the loop ran off the end the index becomes the last class.
      r_index--;

      histc[r_index]++;
      histi[r_index] += component_array_i.length;
      volume[r_index] += component_array_i.length * dx * dy;

    } // for c = all components

    System.gc();

    double wvolume[] = new double[r_s_i.length];   // cumulative pore area

    // Determine last radius with pore pixels
    int last_i;
    // Ends on the last class that holds pixels, or -1 if none, in which case the cumulative loop
    // does nothing.
    for (last_i = histi.length-1;
         last_i >= 0 &&
         histi[last_i] == 0 ;
         last_i--) {
    }

    // Generate cumulative values (#pixels and area of pores >= radius)
    int numc = 0;
    double cumul = 0;

    // Summing from the largest class downwards turns histi and wvolume into totals for pores at
    // least as large as each class bound, so index 0 holds all counted pore pixels and area.
    for (int i = last_i; i >= 0; i--) {
      numc    += histi[i];
      cumul   += volume[i];

      histi[i]   = numc;
      wvolume[i] = cumul;
    }

    // Calculate area weighted mean radius and standard deviation
    double vmean = 0;
    for (int i = 0; i < volume.length; i++) {
      vmean += volume[i] * r_s_i[i];
    }

    // cumul is the total counted pore area; with no counted pores this divides by 0.
    vmean /= cumul;

    double vS = 0;
    for (int i = 0; i < volume.length; i++)
      vS += volume[i] * Math.pow((r_s_i[i] - vmean), 2);
    vS = Math.sqrt(vS / cumul);

    return new Object[] {histc,
               histi,
               r_s_i,
               new Double(mean_r), new Double(S_r),
               new Double(vmean), new Double(vS),
               volume,
               wvolume,
               new Double(total_volume_image),number_of_elements_i,element_list_ij};

  } // END calcClassPSD2D



  /**************
   *
   * Performs a pore size distribution analysis using a euclidian distance
   * function (EDF) and writes the result to a text file and an image file.
   *
   * Input parameters:
   *     input_image_file: name of the image file (written to the output)
   *     mx, my: #pixels in x- and y-direction
   *     isBubbleI: which pixel is a bubble
   *     r_step_size_continuous: width of the radius classes
   *     dx, dy: length of pixel edges
   *     output_text_file: where to store the psd information
   *     output_image_file: where to store the euclidian distance map image
   *     output_text_Jtxa, output_text_JScp: log output (may be null)
   *
   **************/

  public static void calcPSD(String input_image_file,
                             int mx, int my, boolean isBubbleI[],
                             double r_step_size_continuous,
                             double dx, double dy,
                             String output_text_file,
                             String output_image_file,
                             JTextArea output_text_Jtxa,
                             JScrollPane output_text_JScp){

    // Result layout: 0 pixel counts per radius, 1 radii, 2 mean, 3 std.dev., 4 area histogram, 5
    // cumulative area, 6 total area, 7 distance map image.
    Object[] result = calcPSD(mx,my,isBubbleI,r_step_size_continuous,dx,dy,
                              output_text_Jtxa,output_text_JScp);

    // Post image
    xImageVolIO.writeRgbIma(output_image_file, (int[])result[7], mx, my);

    int    bubv[]   = (int   [])result[0];
    double radi []  = (double[])result[1];
    double mean     = ((Double)result[2]).doubleValue();
    double S        = ((Double)result[3]).doubleValue();
    double vol[]    = (double[])result[4];
    double cum_vol[]= (double[])result[5];

    // ***********************************************************************
    // Write output files
    // ***********************************************************************
    write2Textfile(output_text_file,
          input_image_file,
          mx,my,dx,dy,
          ((Double)result[6]).doubleValue(),
          radi,
          mean,
          S,
          -1.0, // not calculated
          -1.0, // not calculated
          null,
          bubv,
          vol,
          cum_vol,
          true);

  } // END calcPSD

    public static void calcPSD(String imafilnam, int mx, int my, boolean[] bmsk, 
            double radint, double dx, double dy, String ofilnam, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo) {
        double   meanRad, stdRad, totarea;
        Object[] obj = calcPSD(mx, my, bmsk, radint, dx, dy, jTextAreaLogInfo, jScrollPaneLogInfo);
        int[] anzpix = (int[])obj[0];
        double[] rads = (double[])obj[1];
        meanRad = (Double)obj[2];
        stdRad = (Double)obj[3];
        double psd[] = (double[])obj[4];
        double psdsum[] = (double[])obj[5];
        totarea = (Double)obj[6];

        write2Textfile(ofilnam, imafilnam, mx, my, dx, dy, totarea, rads, meanRad, stdRad, 
                -1.0, -1.0, null, anzpix, psd, psdsum, true);
    } // calcPSD


  /**************
   * Purpose:
   *   Continuous pore size distribution: for each radius the pore pixels
   *   which can be covered by a disc of this radius are determined
   *   (opening by distance transforms).
   **************
   *
   * Input parameters:
   *     mx, my: #pixels in x- and y-direction
   *     isBubbleI: which pixel is a bubble
   *     r_step_size_continuous: width of the radius classes
   *     dx, dy: length of pixel edges
   *     output_text_Jtxa, output_text_JScp: log output (may be null)
   *
   * Output parameters:
   *     Object[] {#pixels >= radius, radii, mean radius, std.dev. radius,
   *               pore area histogram, cumulative pore area, total area,
   *               image of the euclidian distance map}
   *
   **************/

  public static Object[] calcPSD(int mx, int my, boolean isBubbleI[], double r_step_size_continuous,
                                 double dx, double dy,
                                 JTextArea output_text_Jtxa,
                                 JScrollPane output_text_JScp){

    int num_of_pixels = mx*my;

    // **************************************************************************
    // Pixels outside the bubbles
    // **************************************************************************

    boolean not_bubble[] = new boolean[num_of_pixels];

    for (int i=0; i < num_of_pixels; i++) {
      if (!isBubbleI[i]) not_bubble[i] = true;
    }

    double total_volume_image  = mx * my * dx * dy;

    // ***********************************************************************
    // Calculate the Euclidian distance map
    // ***********************************************************************

    if(output_text_Jtxa !=null)
      addPrintLog("Calculate euclidian distance map", output_text_Jtxa, output_text_JScp);

    double pixel_area = dx * dy;

    boolean is_pore[] = new boolean[num_of_pixels];

    for (int i=0; i < num_of_pixels; i++) {
      if (!not_bubble[i]) {
        is_pore[i] = true;
      }
    }

    // Distance of every pore pixel to the nearest non-pore pixel, in units of dx and dy; the third
    // dimension is a single slice.
    double edf[] = xEucDistTransDxyz.calcDist(mx,my,1,
                               dx,dy,1.0,is_pore);

    // from double --> float, get maximum of EDF
    float edf_float[] = new float[edf.length];
    double max_edf = 0;
    for (int i=0; i < edf.length; i++) {
      edf_float[i] = (float)edf[i];
      if (edf[i] > max_edf) max_edf = edf[i];
    }

    // ***********************************************************************
    // display edf
    // ***********************************************************************

    int edf_pixel[] =
      xDisplay.dispGrayRGB(mx,my,edf,"Euclidian distance map",false);

    // ***********************************************************************
    // Initialize parameters
    // ***********************************************************************

    int num_steps_i = (int)Math.floor((max_edf + r_step_size_continuous) / r_step_size_continuous)+1;

    double radi[] = new double[num_steps_i];
    for (int i=0; i < num_steps_i; i++) {
      radi[i] = r_step_size_continuous*i;
    }

    // Index of the largest radius covering each pixel, -1 outside the bubbles
    int    mark_I[]    = new int[num_of_pixels];
    int    bubv[]      = new int   [radi.length];
    double pore_area[] = new double[radi.length];

    for (int i=0; i < num_of_pixels; i++) {
      if (not_bubble[i]) {
        mark_I[i] = -1;
      } else {
        bubv[0]++;
      }
    }

    // At radius 0 every bubble pixel counts as covered, so the first class holds the whole pore
    // area.
    pore_area[0] = bubv[0] * pixel_area;

    // **************************************************************************
    // Calculate the pore size distribution
    // **************************************************************************

    int n_core_pixels = 1;

    // Stops as soon as no pixel is far enough from the background to hold a disc, since every
    // larger radius would also give an empty opening.
    for (int r_index = 1; r_index < radi.length && n_core_pixels > 0; r_index++) {

      long start_radius = System.currentTimeMillis();

      double radius = radi[r_index];

      if(output_text_Jtxa !=null) {
        String message = "Process PSD radius " + radius;
        addPrintLog(message + " at " + Calendar.getInstance().getTime(),
                    output_text_Jtxa, output_text_JScp);
      }

      // Pixels with distance >= radius: centres of discs of this radius
      n_core_pixels = 0;
      boolean covered[] = new boolean[num_of_pixels];
      for (int j=0; j < num_of_pixels; j++) {
        // Pixels whose distance to the background is at least the radius are centres of discs of
        // that radius that fit wholly inside the pores; dilating them again by the radius gives
        // the opening.
        if (edf_float[j] >= radius) {
          covered[j] = true;
          n_core_pixels++;
        }
      }

      bubv[r_index] = n_core_pixels;

      if (n_core_pixels > 0) {

        // Dilate the centres by the radius
        boolean not_core[] = new boolean[num_of_pixels];
        for (int j=0; j < num_of_pixels; j++) {
          if (!covered[j]) not_core[j] = true;
        }

        double edf_core[] = xEucDistTransDxyz.calcDist(mx,my,1,
                                   dx,dy,1.0,not_core);

        for (int j=0; j < num_of_pixels; j++) {
          // The dilation of the disc centres is clipped to the bubble mask, so the opened area
          // never counts pixels outside the pores.
          if (edf_core[j] <= radius && !not_bubble[j]) covered[j] = true;
        }

        System.gc();

        for (int j=0; j < num_of_pixels; j++) {
          if (covered[j]) {
            pore_area[r_index] += 1.0;
            // A pixel keeps the index of the largest radius whose disc covers it; mark_I == 0
            // means not yet covered by any disc, and -1 means outside the bubbles, so those pixels
            // are never covered here.
            if (mark_I[j] == 0 || radi[mark_I[j]] < radius) {
              mark_I[j] = r_index;
            }
          }
        }

        pore_area[r_index] *= pixel_area;

        if(output_text_Jtxa !=null)
          addPrintLog("    #pix >= radius: " + n_core_pixels + ", " +
                      "processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - start_radius),
                      output_text_Jtxa, output_text_JScp);

        System.gc();
      }
    }

    System.gc();

    // ***********************************************************************
    // Make the cumulative area monotone and derive the histogram
    // ***********************************************************************

    double cum_vol[] = pore_area;
    double vol[]     = new double[radi.length];

    // The opened area should shrink as the radius grows; clamping each value to the one before
    // keeps it monotone, so every histogram entry vol[i] is non-negative. The last class keeps vol
    // = 0.
    for (int i=0; i < radi.length-1; i++) {
      if (cum_vol[i+1] > cum_vol[i]) cum_vol[i+1] = cum_vol[i];
      vol[i] = cum_vol[i] - cum_vol[i+1];
    }

    // **************************************************************************
    // Get the mean pore radius and its standard deviation
    // **************************************************************************

    double total_area = 0;
    double pore_radius_average = 0;

    for (int i=0; i < vol.length; i++) {
      total_area          += vol[i];
      pore_radius_average += vol[i] * radi[i];
    }

    // Divides by the total pore area; with no pore pixels this is 0 and the mean becomes NaN.
    pore_radius_average /= total_area;

    double pore_radius_std = 0;
    for (int i=0; i < vol.length; i++) {
      pore_radius_std += vol[i] * Math.pow((radi[i] - pore_radius_average),2);
    }

    pore_radius_std = Math.sqrt(pore_radius_std / total_area);

    return new Object[] {bubv,radi,new Double(pore_radius_average),new Double(pore_radius_std),vol,cum_vol,new Double(total_volume_image), edf_pixel };

  } // END calcPSD



  public static void write2Textfile(String output_text_file,
                                    String ims_file,
                                    int mx,int my,
                                    double dx,double dy,
                                    double totv,
                                    double radi[],
                                    double mean,
                                    double S,
                                    double vmean,
                                    double vS,
                                    int    histc[],
                                    int    histi[],
                                    double volume[],
                                    double wvolume[],
                                    boolean is_continuous_PSD) {

    xFile is = new xFile();

    is.open("W",output_text_file);

    if (is_continuous_PSD) {
      is.write("# Continuous PSD evaluation");
    } else {
      is.write("# Discrete PSD evaluation");
    }

    is.write(xFormat.sprintf("# Image file: %s",            new xParam().put(ims_file)));
    is.write(xFormat.sprintf("# mx, my: (%d, %d)",       new xParam().put(mx).put(my)));
    is.write(xFormat.sprintf("# dx, dy: (%f, %f)",      new xParam().put(dx).put(dy)));

    is.write(xFormat.sprintf("# Total area [mm^2]:                       %16f", new xParam().put(totv)));
    // histi[0] and wvolume[0] are the totals, since both arrays are cumulative from the largest
    // radius down.
    is.write(xFormat.sprintf("# Total # pore pixels [#]:                 %16d", new xParam().put(histi[0])));
    is.write(xFormat.sprintf("# Total pore area [mm^2]:                  %16f", new xParam().put(wvolume[0])));
    is.write(xFormat.sprintf("# Total pore fraction [%%]:                 %16f", new xParam().put(100.0*wvolume[0]/totv)));
    is.write(xFormat.sprintf("# Mean pore radius [mm]:                   %16f", new xParam().put(mean)));
    is.write(xFormat.sprintf("# Std.dev. pore radius [mm]:               %16f", new xParam().put(S)));
    // Negative values mark statistics that were not computed and are left out of the header.
    if(vmean >= 0)
    is.write(xFormat.sprintf("# Weighted mean pore radius [mm]:          %16f", new xParam().put(vmean)));
    if(vS >= 0)
    is.write(xFormat.sprintf("# Weighted Std.dev. pore radius [mm]:      %16f", new xParam().put(vS)));
    is.write(xFormat.sprintf("#"));

    // A null histc means a continuous evaluation, which has no pore counts per class.
    if (histc == null) {
      is.write(xFormat.sprintf("# Pore radius       #pixel >= radius    Pore histogram       Pore area"));

      is.write(xFormat.sprintf("#     [mm]              []               [mm^2]               [mm^2]"));

      is.write(xFormat.sprintf("# ------------------------------------------------------------------------"));

      int l;
      // Rows are written while the cumulative pixel count is positive, then one more row for the
      // first empty radius so the curve ends at zero.
      for (l = 0; l < radi.length && histi[l] > 0; l++) {
        is.write(xFormat.sprintf(" %12.6f       %12d     %16f     %16f", new xParam().put(radi[l]).put(histi[l]).put(volume[l]).put(wvolume[l])));
      }

      // First radius without pore pixels
      if (l<radi.length)
        is.write(xFormat.sprintf(" %12.6f       %12d     %16f     %16f", new xParam().put(radi[l]).put(histi[l]).put(volume[l]).put(wvolume[l])));

    } else {
      is.write(xFormat.sprintf("# Pore radius       #pores      #pixel >= radius    Pore histogram       Pore area"));
      is.write(xFormat.sprintf("#     [mm]            []            []               [mm^2]               [mm^2]"));

      is.write(xFormat.sprintf("# ------------------------------------------------------------------------------------"));
      int l;
      for (l = 0; l < radi.length && histi[l] > 0; l++) {
        is.write(xFormat.sprintf(" %12.6f   %12d    %12d     %16f     %16f",
                       new xParam().put(radi[l]).put(histc[l]).put(histi[l]).put(volume[l]).put(wvolume[l])));
      }

      // First radius without pore pixels
      if (l<radi.length) {
        is.write(xFormat.sprintf(" %12.6f   %12d    %12d     %16f     %16f",
                       new xParam().put(radi[l]).put(histc[l]).put(histi[l]).put(volume[l]).put(wvolume[l])));
      }

    } // if histc == null else

    is.close();

  } // END write2Textfile


    public static void addPrintLog(String message, JTextArea text_area, JScrollPane text_sp  ) {
      if(text_area != null)
      {
          String text = text_area.getText();
          // Rewrites the whole text each time, so the cost grows with the length of the log.
          text_area.setText(text +"\r\n"+ message);

            // Make the newly added line visible
            text_sp.getViewport().setViewPosition(new Point(0, Integer.MAX_VALUE));

      }
      else
          System.out.println(message);
    }

} // END xPsdCalc
