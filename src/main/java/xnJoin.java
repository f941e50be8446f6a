/*
 * Builds one contact-sheet image from every file found under a path. The main method reads the
 * path, an optional output file, a starting cell size and a target aspect ratio. imagePlane
 * measures all images, searches for a cell size that wastes little space, picks a grid via
 * calcNums, then shrinks each image into its cell by box averaging on a white background. The
 * result is optionally saved as TIFF and always shown in an xDisplay window.
 */
import java.awt.Color;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xUtil;

public class xnJoin {
	public static void main( String args[]) {
		int cutsize = 128;
		double aspectratio = 1D;
		String fil = ".";
		String outfil = "";
		if ( args.length> 0) fil = args[0];
		if ( args.length> 1) outfil = args[1];
		if ( args.length> 2) cutsize = Integer.parseInt( args[2]);
		if ( args.length> 3) aspectratio = Double.parseDouble( args[3]);

		String[] listfil = xUtil.listFiles( fil, null);

		int[][] output = imagePlane( listfil, cutsize, aspectratio, outfil);

		xDisplay display = new xDisplay( "PhotoMegafies");
		display.trueColor = true;
		display.keepRel = true;
		display.exitOnWindow = true;
		display.xdisp( output[0][0], output[0][1], output[1]);
	}

	/**
	 * Scores an ix by iy cell: for each image it shrinks the cell to the image's aspect, adds the
	 * squared unused area, then adds cell area times the count of empty grid cells, and divides by
	 * cell area squared; lower is better.
	 */
	private static double calcMini( int ix, int iy, int[] mx, int[] my, double aspectratio) {
		double o1 = 0;
		for ( int i=0; i<mx.length; i++) {
			int cx = ix;
			int cy = iy;
			if ( (cx*1D)/cy < (mx[i]*1D)/my[i]) cy = cx*my[i]/mx[i];
			else cx = cy*mx[i]/my[i];
			o1 += Math.pow( (double)ix*iy - cx*cy, 2);
		}
		int[] val = calcNums( mx.length, ix, iy, aspectratio);
		o1 += ( val[0]*val[1] - mx.length)*(ix*iy);
		return( o1/Math.pow( (double)ix*iy, 2));
	}

	/**
	 * Chooses columns nx and rows ny holding at least n cells whose total width nx*dx best matches
	 * aspectratio*ny*dy, compared as squares. Starting from one row, each step adds a row and
	 * trims the other dimension while capacity still covers n. Example n=4, dx=dy=1, ratio 1: 4x1
	 * scores 15, 2x2 scores 0, next candidate 2x2 is not better, so 2x2 is returned.
	 */
	private static int[] calcNums( int n, int dx, int dy, double aspectratio) {
		int[] val = new int[2];
		int nx = n, ny = 1;
		double man = Math.abs( (double)nx*nx*dx*dx - aspectratio*aspectratio*ny*ny*dy*dy);
		int nxn = nx, nyn = ny+1;
		while ( (nxn-1)*nyn >= n) --nxn;
		double mann = Math.abs( (double)nxn*nxn*dx*dx - aspectratio*aspectratio*nyn*nyn*dy*dy);
		// Stops when the candidate is no better or unchanged, which also ends the loop once
		// trimming yields the same grid.
		while( mann < man && ( nxn != nx || nyn != ny)) {
			nx = nxn;
			ny = nyn;
			man = mann;
			nxn = nx;
			nyn = ny+1;
			if ( nxn >= nyn) while ( (nxn-1)*nyn >= n) --nxn;
			else while ( nxn*(nyn-1) >= n) --nyn;
			mann = Math.abs( (double)nxn*nxn*dx*dx - aspectratio*aspectratio*nyn*nyn*dy*dy);
		}
		val[0] = nx;
		val[1] = ny;
		return( val);
	}

	/**
	 * Returns a two-element array: element 0 holds width and height of the sheet, element 1 its
	 * packed RGB pixels in row-major order.
	 */
	public static int[][] imagePlane( String[] grabfiles, int cutsize, double aspectratio, String outfil) {
		int[][] output = new int[2][];

		int[] mx = new int[ grabfiles.length];
		int[] my = new int[ grabfiles.length];
		for ( int f=0; f<grabfiles.length; f++) {
			xImageGrabber imggrab = new xImageGrabber( grabfiles[f]);
			mx[f] = imggrab.getWidth();
			my[f] = imggrab.getHeight();
			System.out.println(grabfiles[f]+": mx = "+mx[f]+", my = "+my[f]);
		}

		int nx = cutsize;
		int ny = cutsize;

		// When narrowing the cell by one pixel lowers the score, bisect between 0 and nx, moving
		// the upper bound down while the midpoint still scores worse than its left neighbour;
		// otherwise try the same on the height.
		if ( calcMini( nx, ny, mx, my, aspectratio) > calcMini( nx-1, ny, mx, my, aspectratio)) {
			int nxi = 0;
			while ( Math.abs( nxi-nx) > 1) {
				if ( calcMini( (nxi+nx)/2, ny, mx, my, aspectratio) > calcMini( (nxi+nx-1)/2, ny, mx, my, aspectratio)) nx = (nxi+nx)/2;
				else nxi = (nxi+nx)/2;
			}
		}
		else if ( calcMini( nx, ny, mx, my, aspectratio) > calcMini( nx, ny-1, mx, my, aspectratio)) {
			int nyi = 0;
			while ( Math.abs( nyi-ny) > 1) {
				if ( calcMini( nx, (nyi+ny)/2, mx, my, aspectratio) > calcMini( nx, (nyi+ny-1)/2, mx, my, aspectratio)) ny = (nyi+ny)/2;
				else nyi = (nyi+ny)/2;
			}
		}

		System.out.println( nx+", "+ny);

		// Cell size in use is the searched nx and ny.
		int mx0 = 1558;
		int my0 = 1602;
		int dx0 = 654;
		int dy0 = 291;
		int Dx = nx;
		int Dy = ny;

		// Grid is sized for the final cell, so image count and cell shape decide columns and rows.
		int[] mn = calcNums( grabfiles.length, Dx, Dy, aspectratio);
		System.out.println("Dx = "+Dx+", Dy = "+Dy);
		System.out.println("#x = "+mn[0]+", #y = "+mn[1]);
		int[] TheImage = new int[ mn[0]*Dx*mn[1]*Dy];
		// Unfilled cells and the margins around fitted images stay white.
		for ( int i=0; i<TheImage.length; i++) TheImage[i] = (new Color(255,255,255)).getRGB();

		int xlocf = 0;
		int ylocf = 0;
		for ( int f=0; f<grabfiles.length; f++) {
			System.out.println(grabfiles[f]+": mx = "+mx[f]+", my = "+my[f]);
			xImageGrabber imggrab = new xImageGrabber( grabfiles[f]);
			int[] inppixels = imggrab.getInpPixels();
			// Values per pixel, found from the array length divided by the pixel count.
			int nb = inppixels.length/(mx[f]*my[f]);

			int rx;					// size of border image
			int ry;
			int mrx;				// shift to center the image betwen the border
			int mry;
			// Fits the image inside the cell keeping its aspect; e.g. a 128x128 cell and a 400x200
			// image give rx=128, ry=64 and a vertical shift of 32.
			if ( (1D*Dx)/Dy < (1D*mx[f])/my[f]) {
				rx = Dx;
				ry = Dx*my[f]/mx[f];
				mrx = 0;
				mry = (Dy-ry)/2;
			}
			else {
				rx = Dy*mx[f]/my[f];
				ry = Dy;
				mrx = (Dx-rx)/2;
				mry = 0;
			}
			for ( int iry=0; iry<ry; iry++) for ( int irx=0; irx<rx; irx++) {
				int int_red = 0, int_green = 0, int_blue = 0, int_count = 0;

				int irya = iry*my[f]/ry;
				int iryo = (iry+1)*my[f]/ry;
				// Guarantees at least one source row (and below, column) per target pixel when
				// enlarging, so int_count is never zero.
				if ( irya == iryo) ++iryo;

				int irxa = irx*mx[f]/rx;
				int irxo = (irx+1)*mx[f]/rx;
				if ( irxa == irxo) ++irxo;
				// average the source pixels that fall onto this target pixel
				for ( int ir=irya; ir<iryo; ir++) for ( int ix=irxa; ix<irxo; ix++) {
					if ( ix >= mx[f] || ir >= my[f]) continue;
					// Input pixels hold nb values per pixel: gray (with alpha) fills all three colours, RGB(A)
					// gives its first three.
					int_red += inppixels[ nb*(ix+mx[f]*ir)+0];
					int_green += inppixels[ nb*(ix+mx[f]*ir)+( nb < 3 ? 0 : 1)];
					int_blue += inppixels[ nb*(ix+mx[f]*ir)+( nb < 3 ? 0 : 2)];
					++int_count;
				}
				Color n = new Color( int_red/int_count, int_green/int_count, int_blue/int_count);
				// Row stride of the sheet is columns times cell width.
				TheImage[ xlocf+mrx+irx+mn[0]*Dx*(ylocf+mry+iry)] = n.getRGB();
			}
			xlocf += Dx;
			// Wraps to the next row once the next cell would start beyond the last column.
			if ( xlocf > (mn[0]-1)*Dx) { xlocf = 0; ylocf += Dy; }
		}

		// Saving is skipped when no output name was given.
		if ( outfil.length() > 0) {
			xImageGrabber imgGrab = new xImageGrabber();
			imgGrab.setColorType( 5);
			imgGrab.setSize( mn[0]*Dx, mn[1]*Dy, 3);
			imgGrab.setImgType( "tiff");
			imgGrab.setOutPixelsCompact( TheImage);
			imgGrab.writeOutImage( outfil);
		}

		output[0] = new int[2];
		output[0][0] = mn[0]*Dx;
		output[0][1] = mn[1]*Dy;
		output[1] = TheImage;
		return( output);
	}
}
