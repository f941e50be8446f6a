/*
 * Builds binary fractal images of Cantor-type sets in one, two or three dimensions, can show a
 * slice of them, writes them as an image volume and prints the share of pore voxels. main parses
 * the options, picks one of the three static generators by the first character of the type, and
 * recovers the edge length from the flat array it returns. The static generators start from an
 * array full of 255 and carve pores of 0 at every scale. The instance methods instead mark 255 in
 * a zeroed vol at the points left by a recursive subdivision driven by a target porosity. Arrays
 * are flat with x varying fastest, then y, then z.
 */
package xjava.morph;

import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

public class xCantorVol {
	
	/**
	 * Edge lengths of vol; mz above 1 selects the 3D branch of the instance methods, otherwise my
	 * above 1 selects 2D, else 1D.
	 */
	public int		mx, my, mz;
	/**
	 * Flat array of mx*my*mz entries indexed x + y*mx + z*mx*my; the instance generators mark
	 * points in it with 255.
	 */
	public int[]	vol;
	public char		type = 'g';
	
	public static void main(String[] args) {
		
		// Parse command line arguments
		String		outDir = null;					// Output directory
		int			fsize1 = 27;					// Data size x-direction 
		int			fsize2 = 27;					// Data size y-direction 
		int			fsize3 = 1;						// Data size z-direction - fsize3>1 on 3D case; fsize3=1 on 1D and 2D case  
		double		por=0.3333333333333333;			// Target porosity 
		String		ct = "g";						// Cantor type (gasket, cross or sierpinski)
		int			dm = 2;							// Data dimension
		int			nc = 5;							// Number of fractal cycles
		int[]		len = {1, 1, 1};				// Cycles length in pixels
		boolean		disp = false;					// Display
		
		// xArgs returns one slot per put call in the same order, null where the option was absent;
		// -r takes three integers.
		Object[] obj = xArgs.getArgs(args, "xjava.morph.xCantorVol","Calculates a Cantor gasket or a Cantor cross 2D or 3D fractal dataset and stores it to images.", new xArgs()
				.put("-o  <dir>", 's', "Directory for output.  (Default: " + outDir + ")")
				.put("-t  <type>", 's', "Cantor type (\"g\": gasket, \"c\": cross, \"s\": sierpinski).  (Default: " + ct + ")")
				.put("-m  <dimension>", 'i', "Data dimension (1, 2 or 3).  (Default: " + dm + ")")
				.put("-n  <numFracCycles>", 'i', "Number of fractal cycles.  (Default: " + nc + ")")
				.put("-r  <len1 len2 len3>", 'i', "Fractal cycle lengths in number of pixels.  (Default: " + len[0] + ", " + len[1] + ", " + len[2] + ")", 3)
				.put("-d", 'b', "Display image.  (Default: " + disp + ")")
				);
		// Each test advances i and then reads slot i-1, so these statements must keep the order of
		// the put calls.
		int i = 0;
	
		if(obj[i++] != null) outDir = ((String)obj[i-1]).replace('\\', '/');	
		if(obj[i++] != null) ct     = (String)obj[i-1];  
		if(obj[i++] != null) dm     = (Integer)obj[i-1]; 
		if(obj[i++] != null) nc     = (Integer)obj[i-1]; 
		if(obj[i++] != null) len    = (int[])obj[i-1];
		// The -d flag carries no value; its presence turns the false default into true.
		if(obj[i++] != null) disp   = !disp;  
			
		//----------------------------------------------------------------------------------
		//
		// Calculate a Cantor gasket or cross dataset and store results to images.
		//
		//----------------------------------------------------------------------------------
		
		int[] data = null;

		// Version without class
		boolean classIsNotUsed = true;

		// Calculate data
		if (classIsNotUsed) {
			
			// Only the first character of -t counts; a character other than g, c or s leaves data
			// null.
			switch(ct.charAt(0)) {
			case 'g':
				data = cantorFracG(dm, len, nc);
				break;
			case 'c':
				data = cantorFracC(dm, len, nc);
				break;
			case 's':
				data = cantorFracS(dm, len, nc);
				break;
			}
			
			// The generators return only a flat array, so the edge is recovered from its size:
			// with len 3 and 5 cycles a 2D run gives 59049 entries, whose square root is 243. The
			// cube root is rounded because Math.pow can land just below an integer.
			switch(dm) {
				case 1: fsize1 = data.length; fsize2 = 1;
						break;
				case 2: fsize1 = fsize2 = (int)Math.sqrt(data.length);
						break;
				case 3: fsize2 = fsize3 = fsize1 = (int)Math.round(Math.pow(data.length, 1./3));
						break;
			}
			
			// Display slice if 3D
			if (disp) {
				// For 3D only one z-slice is shown. The gasket uses the middle slice fsize3/2,
				// e.g. 121 of 243, because its pores are enclosed cubes that never reach z 0.
				// Cross and Sierpinski pores run through the top face.
				if (dm == 3) {
					int[] fslice = new int[fsize1*fsize2];
					// Case of gasket: take slice in the middle
					if (ct.charAt(0) == 'g') {
						for (int j = 0; j < fsize1*fsize2; j++)
							fslice[j] = data[j+(fsize3/2)*fsize1*fsize2];
					} else if (ct.charAt(0) == 'c' || ct.charAt(0) == 's') {
					// Case of cross or sierpinski: take slice on top
						for (int j = 0; j < fsize1*fsize2; j++)
							fslice[j] = data[j];
					}
					xDisplay.DispIma(fsize1, fsize2, fslice, "Cantor", false, 1);	
				} else {
					xDisplay.DispIma(fsize1, fsize2, data, "Cantor", false, 1);
				}
			}
		// Version with class
		} else {
			xCantorVol cantor = new xCantorVol(fsize1, fsize2, fsize3, ct.charAt(0));
			switch(cantor.type) {
			case 'g':
				cantor.cantorFracG(0, 0, 0, new double[] {fsize1, fsize2, fsize3}, por);
				break;
			case 'c':
				cantor.cantorFracC(0, 0, 0, new double[] {fsize1, fsize2, fsize3}, por);
				break;
			}
			
			data = cantor.vol;
			
			// Display
			if (disp) {
				xDisplay.DispIma(fsize1, fsize2, data, "Cantor", false, 1);
			}
		}
		
		// Save to image(s)
		if (outDir != null) {
			// The file prefix is xG for gasket, xC for cross and plain x for any other type,
			// Sierpinski included.
			String outName = "x";
			if (ct.charAt(0) == 'g') outName = "xG";
			if (ct.charAt(0) == 'c') outName = "xC";
			xImageVolIO.writeVol(outDir, outName, data, new int[] {fsize1, fsize2, fsize3}, null);
		}
		
		// Print real porosities [%]
		int realPor = 0;
		// Counts voxels equal to 0, the pore value of the static generators; the percentage is
		// this count over all voxels.
		for(i = 0; i < data.length; i++)
			if(data[i] == 0) realPor++;
			
		if(dm  == 1) System.out.println("Data size 1D: " + data.length);
		if(dm  == 2) System.out.println("Data size 2D: " + (int)Math.round(Math.pow(data.length, .5)));
		if(dm  == 3) System.out.println("Data size 3D: " + (int)Math.round(Math.pow(data.length, .3333333333333333)));
		System.out.println("Pores in [%]: " + 100.*realPor/data.length);
	}

// Constructor

	public xCantorVol(int sx, int sy, int sz, char t) {
		// Only stores sizes and allocates vol; the instance methods choose their branch from these
		// sizes, so a 2D volume needs sz of 1.
		mx = sx;
		my = sy;
		mz = sz;
		vol = new int[sx*sy*sz];
		type = t;
	}
	
// Calculate a Cantor gasket fractal dataset
	
	public static int[] cantorFracG(int dm, int[] cl, int nc) {	
		
		
		// The cycle length len is cl[0]+cl[1]+cl[2]: in each cell cl[0] solid pixels come first,
		// then a pore of cl[1], then cl[2] more. With cl {1,1,1} and nc 5 the edge is 3^5 = 243.
		int   len = 0;
		
		for (int i = 0; i < 3; i++)
			len += cl[i];
		
		// The result holds fsize^dm entries, and that count has to fit in an int: with len 3, nc 6
		// in 3D gives 729^3, about 3.9e8, but nc 7 exceeds the range.
		int fsize = (int)Math.pow((double)len, (double)nc);
		int[] res = null;
			
		if(dm == 1) {
			
			res = new int[fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				// At scale s each block of len*s pixels gets a gap of cl[1]*s at offset cl[0]*s.
				// With cl {1,1,1}: at s 1 pixels 1, 4, 7 and so on become 0; at s 3 pixels 3-5,
				// 12-14 and so on.
				for(int x1 = cl[0]*s; x1 < fsize; x1+=len*s) {
					for(int x = x1; x < x1+cl[1]*s; x++)
						res[x] = 0;
				}
				s*=len;
			}
				
		} else if(dm == 2) {
			
			res = new int[fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				// Only one square of side cl[1]*s per block is cleared, at offset cl[0]*s in both
				// x and y. The rows and columns through the hole stay solid.
				for(int y1 = cl[0]*s; y1 < fsize; y1+=len*s) {
					for(int x1 = cl[0]*s; x1 < fsize; x1+=len*s) {
						for(int y = y1; y < y1+cl[1]*s; y++) {
							for(int x = x1; x < x1+cl[1]*s; x++)
								res[x+y*fsize] = 0;						
						}
					}
				}
				s*=len;
			}
			
		} else if(dm == 3) {
			
			res = new int[fsize*fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				// In 3D the same rule removes one cube per block, so no pore reaches a block face.
				for(int z1 = cl[0]*s; z1 < fsize; z1+=len*s) {
					for(int y1 = cl[0]*s; y1 < fsize; y1+=len*s) {
						for(int x1 = cl[0]*s; x1 < fsize; x1+=len*s) {
							for(int z = z1; z < z1+cl[1]*s; z++) {
								for(int y = y1; y < y1+cl[1]*s; y++) {
									for(int x = x1; x < x1+cl[1]*s; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
						}
					}
				}
				s*=len;
			}
			
		}
		        
		return res;                                   
	}

// Calculate a Cantor cross fractal dataset
	
	public static int[] cantorFracC(int dm, int[] cl, int nc) {	
		
		
		int   len = 0;
		
		for (int i = 0; i < 3; i++)
			len += cl[i];
		
		int fsize = (int)Math.pow((double)len, (double)nc);
		int[] res = null;
			
		if(dm == 1) {
			
			res = new int[fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				// s1 and s2 bound the pore band of each block at this scale. Unlike the gasket,
				// the block loops start at 0 and the offset is added inside.
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int x1 = 0; x1 < fsize; x1+=len*s) {
					for(int x = x1+s1; x < x1+s2; x++)
						res[x] = 0;
				}
				s*=len;
			}
				
		} else if(dm == 2) {
			
			res = new int[fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int y1 = 0; y1 < fsize; y1+=len*s) {
					for(int x1 = 0; x1 < fsize; x1+=len*s) {
						// The x band is cleared over the block's full height, then the y band over
						// its full width, giving a cross of pores. With cl {1,1,1} and s 1, each
						// 3x3 block keeps only its four corners.
						for(int y = y1; y < y1+len*s; y++) {
							for(int x = x1+s1; x < x1+s2; x++)
								res[x+y*fsize] = 0;						
						}
						for(int y = y1+s1; y < y1+s2; y++) {
							for(int x = x1; x < x1+len*s; x++)
								res[x+y*fsize] = 0;						
						}
					}
				}
				s*=len;
			}
			
		} else if(dm == 3) {
			
			res = new int[fsize*fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int z1 = 0; z1 < fsize; z1+=len*s) {
					for(int y1 = 0; y1 < fsize; y1+=len*s) {
						for(int x1 = 0; x1 < fsize; x1+=len*s) {
							// Three slabs are cleared, each spanning the block in two directions
							// and the band in the third, so only the eight corner sub-blocks stay
							// solid.
							for(int z = z1; z < z1+len*s; z++) {
								for(int y = y1; y < y1+len*s; y++) {
									for(int x = x1+s1; x < x1+s2; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
							for(int z = z1; z < z1+len*s; z++) {
								for(int y = y1+s1; y < y1+s2; y++) {
									for(int x = x1; x < x1+len*s; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
							for(int z = z1+s1; z < z1+s2; z++) {
								for(int y = y1; y < y1+len*s; y++) {
									for(int x = x1; x < x1+len*s; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
						}
					}
				}
				s*=len;
			}
			
		}
		        
		return res;                                   
	}

	// Calculate a Sierpinski fractal dataset
	
	public static int[] cantorFracS(int dm, int[] cl, int nc) {	
		
		
		// Cycle length and edge size are computed as in the other static generators. The 1D and 2D
		// carving matches cantorFracC; only 3D differs.
		int   len = 0;
		
		for (int i = 0; i < 3; i++)
			len += cl[i];
		
		int fsize = (int)Math.pow((double)len, (double)nc);
		int[] res = null;
			
		if(dm == 1) {
			
			res = new int[fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int x1 = 0; x1 < fsize; x1+=len*s) {
					for(int x = x1+s1; x < x1+s2; x++)
						res[x] = 0;
				}
				s*=len;
			}
				
		} else if(dm == 2) {
			
			res = new int[fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int y1 = 0; y1 < fsize; y1+=len*s) {
					for(int x1 = 0; x1 < fsize; x1+=len*s) {
						for(int y = y1; y < y1+len*s; y++) {
							for(int x = x1+s1; x < x1+s2; x++)
								res[x+y*fsize] = 0;						
						}
						for(int y = y1+s1; y < y1+s2; y++) {
							for(int x = x1; x < x1+len*s; x++)
								res[x+y*fsize] = 0;						
						}
					}
				}
				s*=len;
			}
			
		} else if(dm == 3) {
			
			res = new int[fsize*fsize*fsize];
			
			// Fill in full
			Arrays.fill(res, 255);
			
			// Cycles
			int s = 1;
			for(int i = 0; i < nc; i++) {
				int s1 = cl[0]*s, s2 = (cl[0]+cl[1])*s;
				for(int z1 = 0; z1 < fsize; z1+=len*s) {
					for(int y1 = 0; y1 < fsize; y1+=len*s) {
						for(int x1 = 0; x1 < fsize; x1+=len*s) {
							// In 3D three bars are cleared instead of slabs: x and y in the band
							// along all z, y and z along all x, then x and z along all y. For cl
							// {1,1,1} this removes the centre and the six face centres of each
							// 3x3x3 block, leaving 20 of 27 sub-cubes.
							for(int z = z1; z < z1+len*s; z++) {
								for(int y = y1+s1; y < y1+s2; y++) {
									for(int x = x1+s1; x < x1+s2; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
							for(int z = z1+s1; z < z1+s2; z++) {
								for(int y = y1+s1; y < y1+s2; y++) {
									for(int x = x1; x < x1+len*s; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
							for(int z = z1+s1; z < z1+s2; z++) {
								for(int y = y1; y < y1+len*s; y++) {
									for(int x = x1+s1; x < x1+s2; x++)
										res[x+y*fsize+z*fsize*fsize] = 0;						
								}
							}
						}
					}
				}
				s*=len;
			}
			
		}
		        
		return res;                                   
	}

	
	
	// Calculate a Cantor gasket fractal dataset : Version with class
		
	public void cantorFracG(double ox, double oy, double oz, double[] s, double por) {
		
		// Each box of side s at (ox, oy, oz) is split per axis into three sub-box origins 0, sx
		// and s-sx, with sub-side sx = s*(1-por)/2. Only the sub-box that is middle on every axis
		// is skipped. With por 1/3 and s 27, sx is 9 and the origins are 0, 9 and 18.
		if(mz > 1) {
		
			double sx = s[0]*(1 - por)/2;
			double sy = s[1]*(1 - por)/2;
			double sz = s[2]*(1 - por)/2;
			
			double x[] = {0, sx, s[0] - sx};
			double y[] = {0, sy, s[1] - sy};
			double z[] = {0, sz, s[2] - sz};
			
			// Recursion goes on while any sub-side exceeds 1; otherwise the origins are floored
			// and marked 255 directly. For s 27 and por 1/3 the sides run 9, 3, 1, so at s 3 marks
			// land on offsets 0, 1 and 2, the centre excepted.
			if(sx > 1 || sy > 1 || sz > 1)
				for(int k = 0; k < 3; k++)
					for(int j = 0; j < 3; j++)
						for(int i = 0; i < 3; i++) {
							if(i == 1 && j == 1 && k == 1) continue; // Skip
							cantorFracG(ox+x[i], oy+y[j], oz+z[k], new double[] {sx, sy, sz}, por);
						}
			else 
				for(int k = 0; k < 3; k++)
					for(int j = 0; j < 3; j++)
						for(int i = 0; i < 3; i++) {
							if(i == 1 && j == 1 && k == 1) continue; // Skip
							int posx = (int)Math.floor(ox+x[i]);
							int posy = (int)Math.floor(oy+y[j]);
							int posz = (int)Math.floor(oz+z[k]);							
							if(posx+posy*mx+posz*mx*my < vol.length)
								vol[posx+posy*mx+posz*mx*my] = 255;
						}

		} else if(my > 1) {
			
			double sx = s[0]*(1 - por)/2;
			double sy = s[1]*(1 - por)/2;

			double x[] = {0, sx, s[0] - sx};
			double y[] = {0, sy, s[1] - sy};
			
			if(sx > 1 || sy > 1)
				for(int j = 0; j < 3; j++)
					for(int i = 0; i < 3; i++) {
						if(i == 1 && j == 1) continue; // Skip
						// The 2D call passes a two-element side array and oz 0; this branch reads
						// only s[0] and s[1].
						cantorFracG(ox+x[i], oy+y[j], 0, new double[] {sx, sy}, por);
					}
			else 
				for(int j = 0; j < 3; j++)
					for(int i = 0; i < 3; i++) {
						if(i == 1 && j == 1) continue; // Skip
						int posx = (int)Math.floor(ox+x[i]);
						int posy = (int)Math.floor(oy+y[j]);
						if(posx+posy*mx < vol.length)
							vol[posx+posy*mx] = 255;
					}
		} else {
			
			double sx = s[0]*(1 - por)/2;

			double x[] = {0, sx, s[0] - sx};
			
			if(sx > 1)
				for(int i = 0; i < 3; i++) {
					if(i == 1) continue; // Skip
					cantorFracG(ox+x[i], 0, 0, new double[] {sx, 1, 1}, por);
				}
			else 
				for(int i = 0; i < 3; i++) {
					if(i == 1) continue; // Skip
					int posx = (int)Math.floor(ox+x[i]);
					if(posx < vol.length)
						vol[posx] = 255;
				}
		}
		                               
	}
	
	
	// Calculate a Cantor cross fractal dataset : Version with class
		
		public void cantorFracC(double ox, double oy, double oz, double[] s, double por) {
			
			// Recursion and sub-side follow the gasket version, but a sub-box is skipped when any
			// index is the middle one. Only corner boxes survive, 4 of 9 in 2D and 8 of 27 in 3D,
			// so marks of 255 fall on corners and the cross between them stays 0.
			if(mz > 1) {
			
				double sx = s[0]*(1 - por)/2;
				double sy = s[1]*(1 - por)/2;
				double sz = s[2]*(1 - por)/2;
				
				double x[] = {0, sx, s[0] - sx};
				double y[] = {0, sy, s[1] - sy};
				double z[] = {0, sz, s[2] - sz};
				
				if(sx > 1 || sy > 1 || sz > 1)
					for(int k = 0; k < 3; k++)
						for(int j = 0; j < 3; j++)
							for(int i = 0; i < 3; i++) {
								if(i == 1 || j == 1 || k == 1) continue; // Skip
								cantorFracC(ox+x[i], oy+y[j], oz+z[k], new double[] {sx, sy, sz}, por);
							}
				else 
					for(int k = 0; k < 3; k++)
						for(int j = 0; j < 3; j++)
							for(int i = 0; i < 3; i++) {
								if(i == 1 || j == 1 || k == 1) continue; // Skip
								int posx = (int)Math.floor(ox+x[i]);
								int posy = (int)Math.floor(oy+y[j]);
								int posz = (int)Math.floor(oz+z[k]);							
								if(posx+posy*mx+posz*mx*my < vol.length)
									vol[posx+posy*mx+posz*mx*my] = 255;
							}
	
			} else if(my > 1) {
				
				double sx = s[0]*(1 - por)/2;
				double sy = s[1]*(1 - por)/2;
			
				double x[] = {0, sx, s[0] - sx};
				double y[] = {0, sy, s[1] - sy};
				
				if(sx > 1 || sy > 1)
					for(int j = 0; j < 3; j++)
						for(int i = 0; i < 3; i++) {
							if(i == 1 || j == 1) continue; // Skip
							cantorFracC(ox+x[i], oy+y[j], 0, new double[] {sx, sy}, por);
						}
				else 
					for(int j = 0; j < 3; j++)
						for(int i = 0; i < 3; i++) {
							if(i == 1 || j == 1) continue; // Skip
							int posx = (int)Math.floor(ox+x[i]);
							int posy = (int)Math.floor(oy+y[j]);
							if(posx+posy*mx < vol.length)
								vol[posx+posy*mx] = 255;
						}
			} else {
				
				double sx = s[0]*(1 - por)/2;
			
				double x[] = {0, sx, s[0] - sx};
				
				if(sx > 1)
					for(int i = 0; i < 3; i++) {
						if(i == 1) continue; // Skip
						cantorFracC(ox+x[i], 0, 0, new double[] {sx, 1, 1}, por);
					}
				else 
					for(int i = 0; i < 3; i++) {
						if(i == 1) continue; // Skip
						int posx = (int)Math.floor(ox+x[i]);
						if(posx < vol.length)
							vol[posx] = 255;
					}
			}
			                               
		}
}
