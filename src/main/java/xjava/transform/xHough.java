/*
 * Detects circles in a 2D image with a Hough transform and prints each found circle's center and
 * radius. main reads options through xArgs, reads the image with xImageVolIO.readIma, and builds a
 * three-dimensional accumulator over center x, center y and radius with houghCircles. It then
 * keeps the local maxima found by xLocalMax.localMax3Dbuf and turns each maximum's linear index
 * back into coordinates using the step sizes houghCircles returns. houghLines builds the matching
 * accumulator for straight lines, and addLine and addCircle draw an anti-aliased line or circle
 * into a copy of an image for test input. All methods are static and share no state.
 */
package xjava.transform;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xLocalMax;

public class xHough
// ================
{
	/**
	 * Stops without output when no input path is known. Otherwise the optional display windows and
	 * the printed circle list come from the same accumulator and maxima.
	 */
	public static void main( String args[] )
	// --------------------------------------
	{
		String inDirPath = null;
		
		// The default input path depends on the operating-system name. On systems other than
		// Windows or Linux it stays null, and the run ends at the null check below unless -i is
		// given.
		String os = System.getProperty("os.name");
		
		if( os.startsWith("Windows") == true )                                             // define input path
			inDirPath = "E:/Data/Images/SLS/20100901_NeutronScattering/binary/tif/bid350StripResFessler/xxxbinary_350_064_384.tif";
		else if( os.startsWith("Linux") == true )
			inDirPath = "/data/user01/20100902-ICON-Acquisitionstrategies/binary/tif/bid350StripResFessler/xxxbinary_350_064_384.tif";

		String outDirPath = null;                                                        // define output directory path

		String imaPre = "x";

        int mcx = 256; int mcy = 256; int mcr = 32;                                      // number of circle centers in x, y, r
        double rrMin = 40;                                                               // circle minimum radius
        double rrMax = 110;                                                              // circle maximum radius

        boolean inside = true;                                                           // is the circle completely inside of the image?
		boolean findCircles = true;                                                      // find maxima of the Hough transform
		boolean display = false;                                                         // display results for check 
		boolean verbose = false;                                                         // verbose
		
		
		if( args.length == 0 ) args = new String[]{"-u"};
		
		Object argsList[];                                                               // argument list
		
		// The parser's result is read as one entry per put call, in the order of those calls, with
		// null meaning the option was not given.
		argsList = xArgs.getArgs(                                                        // call of ... with given arguments
		   args, "xjava.transform.xHough", "Perform Hough transform on an image.",       // program name, program description
                                                                                        // default argument list
		  (new xArgs()).put("-i  <inputPath>", 's', "Input path for image(s)."+
		                                                              "  (Default: "+inDirPath+")")
		               .put("-o  <outputPath>", 's', "Output path for (image(s)." +
		                                                              "  Default: "+outDirPath+")")
		               .put("-p  <preamble>", 's', "Preamble for new image(s)."+
		                                                              "  (Default: "+imaPre+")")
		               .put("-mc <mcx mcy mcr>", 'i', "Range of circle centers in x, y, number of centers in r."+
		                                                              "  (Default: '"+mcx+", "+mcy+", "+mcr+"')", 0)
		               .put("-rm <rrmin rrmax>", 'd', "Minimal / maximal circle radius."+
		                                                              "  (Default: '"+rrMin+", "+rrMax+"')", 0)
		               .put("-c", 'b', "Are circles that are to be detected completely inside of the image?"+
					                                                  "  (Default: '"+inside+"')")
		               .put("-f", 'b', "Find circles?"+
					                                                  "  (Default: '"+findCircles+"')")
		               .put("-d", 'b', "Display images."+
					                                                  "  (Default: '"+display+"')")
		               .put("-v", 'b', "Verbose."+
					                                                  "  (Default: '"+verbose+"')")
		);
		
	    // i moves one entry per option, so inserting or reordering a put above means changing the
	    // matching read here as well.
	    int i = 0;                                                                       // argument count
		
		if( argsList[i++] != null )
			inDirPath = ((String)(argsList[i-1])).replace('\\', '/');                        // set input path
			
		if( inDirPath == null )                                                          // if there is no input path ...
			System.exit(0);                                                              // ... stop
			
		if( argsList[i++] != null )                                                      // set the output path
			outDirPath = ((String)(argsList[i-1])).replace('\\', '/');
			
		if( argsList[i++] != null )
			imaPre = ((String)(argsList[i-1]));
		
		if( argsList[i++] != null )
		{
            // Only the values given are applied, so "-mc 128" sets mcx and keeps the defaults for
            // mcy and mcr.
            int ii[] = ((int[])(argsList[i-1]));
            if(ii.length > 0) mcx = ii[0];
            if(ii.length > 1) mcy = ii[1];
            if(ii.length > 2) mcr = ii[2];
        }

        if( argsList[i++] != null )
		{
            double dd[] = ((double[])(argsList[i-1]));
            if(dd.length > 0) rrMin = dd[0];
            if(dd.length > 1) rrMax = dd[1];
        }

		// Flags invert their default rather than set true. "-c" turns inside off and "-f" turns
		// findCircles off, while "-d" and "-v" turn display and verbose on.
		if( argsList[i++] != null ) inside = !inside;                                    // circles inside
		if( argsList[i++] != null ) findCircles = !findCircles;                          // find circles?
		if( argsList[i++] != null ) display = !display;                                  // display results?
		if( argsList[i++] != null ) verbose = !verbose;                                  // verbose?


		// ------------------------------------------------------------------------------
		
		if( verbose == true ) System.out.println("Read image");
		
		// readIma's result is read as the pixel array, then {width, height}, then {bits, bands}.
		int imains[][] = xImageVolIO.readIma(inDirPath);                                 // read in image
		int mx = imains[1][0], my = imains[1][1];                                        // x- and y-dimensions of the image
		int image[] = imains[0];                                                         // image
		int numBits = imains[2][0], numBands = imains[2][1];                             // bits and bands in image
		
		if(verbose == true)
            System.out.println("mx: "+mx+", my: "+my+", numBits: "+numBits+
                               ", numBands: "+numBands);
		
		if( display == true )                                                            // display the original image
			xDisplay.DispIma(mx, my, image, "original image", false, 2);
		
		
		// --- Hough transform for circles ---

	 	if( verbose == true ) System.out.println("Calculate Hough transform for circles");
        
        // hough[0] is the accumulator, indexed ix + iy*mcx + ir*mcx*mcy. hough[1] holds the center
        // steps and the radius step used below to turn indices into image units.
        float hough[][] = houghCircles(mx, my, image, mcx, mcy, mcr,                     // find it
		                               rrMin, rrMax, inside);

        float dx = hough[1][0], dy = hough[1][1], dr = hough[1][2];                      // measuring steps

		if( verbose == true )
		{
            System.out.println("{Plot Hough transform");
            System.out.println("dx: "+dx+", dy: "+dy+", dr: "+dr);
		}

		if( display == true )                                                            // display the Hough transform
		{
            // Lists the radius of each accumulator slice. With defaults dr = (110 - 40)/31 ≈
            // 2.258, so the caption reads 40, 42.26, 44.52 and so on up to 110.
            String caption = "rr = [ ";
            for (int ir=0; ir<mcr; ir++)
                caption = caption + (rrMin + ir*dr) + " ";
            caption = caption + " ]";
            
            xDisplay.DispVol(mcx, mcy, mcr, 1024, 1024, 2,
		                     hough[0], caption, false, 2);
        }

		// --- find maxima ---
		
		double hs = 10;                                                                  // half-width of the box
		double threshold = 0.4;                                                          // threshold
		
		// The result is used as linear indices into hough[0], in the same layout, which the loops
		// below decode.
		int maxima[] = xLocalMax.localMax3Dbuf(mcx, mcy, mcr, dx, dy, dr,
	                                           hough[0], hs, threshold);
	    
	    // maxima image: indices + values
	    float maximaTransform[] = new float[mcx*mcy*mcr];
	    // Copies only the maxima into an otherwise zero volume of the same size, so the display
	    // shows the surviving peaks at their original positions.
	    for (int k=0; k<maxima.length; k++) maximaTransform[maxima[k]] = hough[0][maxima[k]];
	    
	    if( display == true )                                                            // display the maxima matrix
			xDisplay.DispVol(mcx, mcy, mcr, 1024, 1024, 2,
		                     maximaTransform, "Hough transform, non-maxima suppressed",
		                     false, 2);
		                     
        
        // --- print out maxima ---
        
        System.out.println("Number of circles: "+maxima.length);
        // Each index is decoded into bins. With mcx = mcy = 256, index 70000 gives ix = 70000 %
        // 256 = 112, iy = (70000/256) % 256 = 17 and ir = 70000/65536 = 1.
        for (int k=0; k<maxima.length; k++)
        {
            // parameters
            double cx, cy;
            if (inside)
            {
                cx = (maxima[k]%mcx)*hough[1][0];         // index * step
                cy = ((maxima[k]/mcx)%mcy)*hough[1][1];
            } else {
                // The center grid of the outside mode starts at -rrMax, so rrMax is subtracted to
                // return to image coordinates.
                cx = (maxima[k]%mcx)*hough[1][0] - rrMax; // index * step - rrMax
                cy = ((maxima[k]/mcx)%mcy)*hough[1][1] - rrMax;
            }
            // Integer division picks the radius slice before scaling; ir = 1 with defaults gives
            // rr = 40 + 2.258 = 42.26.
            double rr = (maxima[k]/(mcx*mcy))*hough[1][2] + rrMin;
            
            System.out.println("Maximum No. "+k+": "+
                                   hough[0][maxima[k]]+", at ("+
                                   (maxima[k]%mcx)+", "+
                                   ((maxima[k]/mcx)%mcy)+", "+
                                   (maxima[k]/(mcx*mcy))+"), cx = "+
                                   cx+"), cy = "+cy+"), rr = "+rr);
        }
        
	}
    
//  ---------------------------------------------------------------------------------------

    
	// Hough transform for lines
	// -------------------------
	//
	// Returns the accumulator with linear coordinates  i_theta + i_rho * nTheta
	// and the parameters {theta step, rho step, rho offset}
	//
	static public float[][] houghLines( int width, int height, int pixels[],
                                        int nTheta, int nRho )
	{
		// nTheta angle columns per rho row, so entry (i_theta, i_rho) sits at i_theta +
		// i_rho*nTheta.
		float counter[] = new float[nTheta*nRho];                                        // accumulator matrix

		// Splits the range 2*ceil(sqrt(2)*max(width, height)) + 1 into nRho bins. A 256 x 256
		// image gives 2*363 + 1 = 727, so nRho = 727 makes each bin 1 pixel wide.
		double rho_res = (2*Math.ceil(Math.sqrt(2)*Math.max(width, height)) + 1)/nRho;
		// Angles cover [0, π) in nTheta steps, which suffices because a line at θ + π equals one
		// at θ with negated rho.
		double the_res = Math.PI/nTheta;

		for (int i = 0; i < nTheta; i++)                                                 // over all angles
			for (int y = 0; y < height; y++)                                             // over all y
				for (int x = 0; x < width; x++)                                          // over all x
				{
					double the = i*the_res;

					double r = x*Math.cos(the) + y*Math.sin(the);
					// r is negative when cos θ < 0. Adding nRho/2 puts rho = 0 in row nRho/2 and
					// negative r in the rows below it.
					int i_rho = (int)Math.round(r/rho_res) + nRho/2;

					// Votes with the pixel value, not a count, so zero pixels add nothing and
					// brighter pixels weigh more.
					counter[i + i_rho*nTheta] += (float)pixels[x + y*width];
				}
		
        // nRho/2 is integer division before the cast; for example nRho = 101 stores 50, the row of
        // rho = 0.
        float params[] = {(float)the_res, (float)rho_res, (float)(nRho/2)};
        
		return new float[][]{ counter, params };
	}


	
	// Hough transform for circles
	// ===========================
	//
	//  inside : are circles that are to be detected entirely inside of the image
	// 
	static public float[][] houghCircles( int width, int height, int pixels[],
                                          int nx, int ny, int nr,
                                          double rrMin, double rrMax,
                                          boolean inside )
	// ----------------------------------------------------------------------
	{
		// Indexed i_x + i_y*nx + i_r*nx*ny, the layout main decodes.
		float counter[] = new float[nx*ny*nr];                                           // transform matrix

		double dr = 0;
		
		// With one radius bin dr stays 0 and only rrMin is searched. Otherwise nr radii run from
		// rrMin to rrMax inclusive, e.g. nr = 32 over 40..110 gives dr = 70/31.
		if( nr > 1 )
			dr = (rrMax - rrMin)/(nr - 1);                                               // r resolution

		double dx, dy;
	    
		// --- inside ---
		if (inside == true)
		{
            // Centers are spread over the image itself: center column i_x sits at x =
            // i_x*width/nx.
            dx = (double)width/nx;
            dy = (double)height/ny;
            
		    // i_y runs over image rows, not center bins, so the work is nr*nx*height*width steps.
		    for ( int i_r = 0; i_r < nr; i_r++ )                                             // over all i_r
			    for ( int i_x = 0; i_x < nx; i_x++ )                                         // over all i_x
				    for ( int i_y = 0; i_y < height; i_y++ )                                 // over all image rows
					    for ( int x = 0; x < width; x++ )                                    // over all x
					    {
						    double cx = i_x*dx;                                              // circle center x
						    double rr = rrMin + dr*i_r;                                      // circle radius
                            
						    // d = rr² - (x - cx)². When it is positive, pixel (x, i_y) lies on a
						    // circle of radius rr around the centers (cx, i_y ± sqrt(d)); d = 0,
						    // the tangent column, casts no vote. For example, rr = 40, cx = 100, x
						    // = 124 gives d = 1600 - 576 = 1024, so a pixel in row 50 votes for
						    // center rows 82 and 18.
						    double d = rr*rr - x*x + 2*cx*x - cx*cx;
                            
						    if( d > 0 )
						    {
							    double y1 = i_y + Math.sqrt(d);
							    double y2 = i_y - Math.sqrt(d);
					
							    // Center rows become bins by dividing by dy and rounding. Bins
							    // outside 0..ny-1 are skipped, so centers off the image get no
							    // votes in this mode.
							    int i_y1 = (int)Math.round(y1/dy);                     // choose integers
							    int i_y2 = (int)Math.round(y2/dy);
        
							    if( 0 <= i_y1 && i_y1 < ny )
								    counter[i_x + i_y1*nx + i_r*nx*ny] += (float)pixels[x + i_y*width];

							    if( 0 <= i_y2 && i_y2 < ny )
								    counter[i_x + i_y2*nx + i_r*nx*ny] += (float)pixels[x + i_y*width];
						    }
					    }
		} else {
            // The center grid extends rrMax past every edge, so circles cut by the border can
            // still be found. Width 512, rrMax 110 and nx 256 give dx = 732/256 ≈ 2.86, with
            // centers starting at -110.
            dx = (width + 2*rrMax)/nx;                                                   // x resolution
            dy = (height + 2*rrMax)/ny;                                                  // y resolution
            
		    for ( int i_r = 0; i_r < nr; i_r++ )                                             // over all i_r
			    for ( int i_x = 0; i_x < nx; i_x++ )                                         // over all i_x
				    for ( int i_y = 0; i_y < height; i_y++ )                                 // over all image rows
					    for ( int x = 0; x < width; x++ )                                    // over all x
					    {
						    double cx = i_x*dx - rrMax;                                      // circle center x
						    double rr = rrMin + dr*i_r;                                      // circle radius

	    					double d = rr*rr - x*x + 2*cx*x - cx*cx;
					
						    if( d > 0 )
						    {
	    						double y1 = i_y + Math.sqrt(d);
		    					double y2 = i_y - Math.sqrt(d);
			
							    // Adding rrMax undoes the grid's -rrMax origin before binning,
							    // matching cx = i_x*dx - rrMax above.
							    int i_y1 = (int)Math.round((y1+rrMax)/dy);   // choose integers
							    int i_y2 = (int)Math.round((y2+rrMax)/dy); 
					    
		    					if( 0 <= i_y1 && i_y1 < ny )
			    					counter[i_x + i_y1*nx + i_r*nx*ny] += (float)pixels[x + i_y*width];
				    
					    		if( 0 <= i_y2 && i_y2 < ny )
						    		counter[i_x + i_y2*nx + i_r*nx*ny] += (float)pixels[x + i_y*width];
		    			    }
				    }
    	}
        
        // main multiplies decoded indices by these steps to get image units.
        float params[] = {(float)dx, (float)dy, (float)dr};
		return new float[][]{ counter, params };
	}
	


    // TEST: Add a line to a given image
    // =================================
    //
    // x = x0*cos(theta) - t*sin(theta)
    // y = x0*sin(theta) + t*cos(theta)
    //
	public static int[] addLine( int width, int height, int pixels[],
                                 double x0, double theta )
    //-------------------------------------------------------------------
    {
        // Draws on a copy, so the caller's array is not written to.
        int image[] = pixels.clone();
        
        int tmax = (int)(Math.max(width,height)*Math.sqrt(2));                           // parameter along the line
        double dt = 0.5;                                                                 // parameter step
        // t runs from -2*tmax to 2*tmax in half-pixel steps; a 100 x 100 image gives tmax = 141
        // and about 1129 samples.
        for(double t = -(tmax/dt) ; t <= (tmax/dt) ; t+=dt )
        {
            // The point at t = 0 is x0*(cos θ, sin θ), the foot of the normal from the origin, and
            // t moves along (-sin θ, cos θ). So x0 is the line's distance from the origin and θ
            // its normal angle.
            double x = x0*Math.cos(theta) - t*Math.sin(theta);                           // coordinates
            double y = x0*Math.sin(theta) + t*Math.cos(theta);

            // Visits the up to four pixels around the sample. An integer coordinate gives floor =
            // ceil, so only one row or column is visited on that axis.
            for (int iy = (int)Math.floor(y); iy <= Math.ceil(y); iy++)                  // neighbor pixels
              for (int ix = (int)Math.floor(x); ix <= Math.ceil(x); ix++)
              {
                if( 0 <=ix && ix < width && 0 <=iy && iy < height )                      // if image pixel
                {
                  // Weight falls bilinearly with distance from the sample, and taking the maximum
                  // with the old value keeps overlapping samples from adding up. A sample at
                  // (10.25, 5.5) gives pixel (10, 5) the value 255*0.75*0.5 = 95.6, stored as 95.
                  image[ix + iy*width] = (int)(Math.max(255*((1-Math.abs(x-ix))*         // put a weighted value
                             (1-Math.abs(y-iy))), image[ix+iy*width]));                // into image (max. value)
                }
              }
        }
        return image;
    }


    public static int[] addCircle( int width, int height, int pixels[],
                                   double x0, double y0, double r0 )
    //-------------------------------------------------------------------
    {
        int image[] = pixels.clone();
        
        // Gives about 2π*max(width, height) samples around the circle, so neighbouring samples lie
        // about r0/max(width, height) apart. That is under one pixel while r0 is smaller than the
        // larger image side; width 100 gives tmax = 628 and dt ≈ 0.01.
        int tmax = (int)(Math.max(width,height)*2*Math.PI);                              // parameter along the circle
        double dt = 2*Math.PI/tmax;                                                      // parameter step
        for(double t = 0 ; t < 2*Math.PI ; t+=dt )
        {
            double x = x0 + r0*Math.cos(t);                                              // coordinates
            double y = y0 + r0*Math.sin(t);

            for (int iy = (int)Math.floor(y); iy <= Math.ceil(y); iy++)                  // neighbor pixels
              for (int ix = (int)Math.floor(x); ix <= Math.ceil(x); ix++)
              {
                if( 0 <=ix && ix < width && 0 <=iy && iy < height )                      // if image pixel
                {
                  // Uses the same bilinear weight and maximum as addLine, so a drawn circle has
                  // the same profile as a drawn line.
                  image[ix + iy*width] = (int)(Math.max(255*((1-Math.abs(x-ix))*         // put a weighted value
                             (1-Math.abs(y-iy))),image[ix+iy*width]));                 // into image
                }
              }
        }
        return image;
    }
}
