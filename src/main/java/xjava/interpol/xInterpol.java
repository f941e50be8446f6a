/*
 * Interpolates sampled values onto new coordinates: linear1D does piecewise linear interpolation
 * along one axis, with straight-line extrapolation past both ends, and linear2D maps scattered (x,
 * y, z) points onto a grid of xneu by yneu. For each grid row, getStrecken links scattered points
 * into segments that straddle that row's y. linear2D cuts those segments at the row to get (x, z)
 * samples, sorts them with xInterpolSort and feeds them to linear1D. A second pass runs linear1D
 * down each column to fill every row. invDstLinear2D is a separate inverse-distance weighting
 * alternative, and main runs a demo of both linear methods.
 */
package xjava.interpol;

import java.util.Arrays;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xInterpol
{
	/**
	 * Demonstrates both linear methods on fixed data; the 2D call uses the seven-argument
	 * overload, so a column with too few usable rows would throw instead of being filled.
	 */
	public static void main(String[] args)
	{
		double yalt[] =
		{
			0.,1.,2.,3.,4.,5.,4.,3.,2.,1.
		};
		double xalt[] =
		{
			380.,390.,400.,410.,420.,430.,440.,450.,460.,470.
		};
		double xneu[] =
		{
			375.,405.,425.,445.,475.
		};
		// Worked values: 375 lies left of 380, so the first segment extrapolates to -0.5; 405
		// falls between 400 and 410 and gives 2.5; 475 uses the last segment (460,2)-(470,1) and
		// gives 0.5.
		double yneu[] = linear1D(yalt,xalt,xneu);
		for (int i=0; i<xneu.length; i++)
		{
			System.out.println("xneu[" + i +"] = " + xneu[i] + ", yneu[" + i +"] = " + yneu[i] );
		}

		double zalt[] =
		{
			0.,1.,2.,3.,4.,5.,6.,7.,8.,9.,8.,7.,6.,5.,4.,3.,2.,1.
		};
		double yalt2[] =
		{
			1.5,3.,3.25,7.5,4.5,
			2.5,1.,3.75,0.5,3.5,
			3.,2.5,4.,4.25,6.5,
			1.5,8.,3.0
		};
		double xalt2[] =
		{
			3.5,4.5,8.5,9.5,5.,
			10.,5.,6.,.5,2.5,
			10.5,8.,7.,9.5,5.,
			7.,12.,5.25
		};
		double xneu2[] =
		{
			3.,4.,5.,6.,7.,8.,9.,10.,11.,12.,13.,14.,15.
		};
		double yneu2[] =
		{
			0.,1.,2.,3.,4.,5.,6.,7.,8.,9.
		};
		double zneu[][] = linear2D(zalt,xalt2,yalt2,xneu2,yneu2,1.,1.);

		System.out.println();
		for (int i=0; i<yneu2.length; i++)
		{
			for (int j=0; j<xneu2.length; j++)
			{
				// Prints the outer loop by row (y) and the inner loop by column (x), matching
				// zneu[row][column] indexing.
				xFormat.printf("zneu[%6.2f, %6.2f] = %8.4f\n",new xParam().put(xneu2[j]).put(yneu2[i]).put(zneu[i][j]));
			}
		}
	}

	/**
	 * Expects xalt in ascending order, because the bracket search walks it left to right, and
	 * needs at least two samples; the result has one entry per xneu entry.
	 */
	public static double[] linear1D(double yalt[], double xalt[], double xneu[])
	{
		int i,j;
		double yneu[] = new double[xneu.length];

		if (yalt == null)
		{
			throw new IllegalArgumentException("yalt is null");
		}
		if (xalt == null)
		{
			throw new IllegalArgumentException("xalt is null");
		}
		if (xneu == null)
		{
			throw new IllegalArgumentException("xneu is null");
		}
		if (yalt.length != xalt.length)
		{
			throw new IllegalArgumentException("yalt and xalt must have the same dimensions");
		}
		if (yalt.length <2 || xalt.length <2)
		{
			throw new IllegalArgumentException("input vector dimension must be greater than 2");
		}

		for (int k=0; k<xneu.length; k++)
		{
			// Targets before the first sample, or at or after the last, reuse the outermost
			// segment, so values outside the range are extrapolated linearly rather than clamped.
			if (xneu[k] < xalt[0])
			{
				i=0;
				j=1;
			}
			else
			{
				if (xneu[k] >= xalt[xalt.length-1])
				{
					i=xalt.length-2;
					j=xalt.length-1;
				}
				else
				{
					// Stops at the first sample strictly greater than the target and steps back
					// one, so xalt[i] <= xneu[k] < xalt[j]; the loop ends because the target is
					// below the last sample in this branch.
					i=0;
				 	while (xalt[i] <= xneu[k]) i++;
					i--;
					j = i+1;
				}
			}
			// An exact hit returns the sample directly; in the last-segment case the formula still
			// gives yalt[j] when xneu equals the last sample.
			if (xneu[k] != xalt[i])
			{
				yneu[k] = yalt[i] + ((xneu[k]-xalt[i])*(yalt[j]-yalt[i])/(xalt[j]-xalt[i]));
			}
			else
			{
				yneu[k] = yalt[i];
			}
		}
		return yneu;
	}

	/**
	 * Each grid value is the zalt average weighted by dst^-basis over points no farther than
	 * max_dist, and a point within 1e-7 of the node replaces the average with its own value. If no
	 * point lies within max_dist, s stays 0 and the result is 0/0, which is NaN. It does none of
	 * linear2D's argument checks.
	 */
	public static double[][] invDstLinear2D(double zalt[], double xalt[], double yalt[], double xneu[], double yneu[], double max_dist, double basis)
	{
		double[][] zneu = new double[yneu.length][xneu.length];
		double z,s;
		for (int j=0; j<yneu.length; j++)
		{
			for (int k=0; k<xneu.length; k++)
			{
				z=0;
				s=0;
				for (int i=0; i<zalt.length; i++)
				{
					double dst = Math.sqrt((Math.pow(xneu[k]-xalt[i],2)) + (Math.pow(yneu[j]-yalt[i],2)));
					if (dst < 1e-7)
					{
						z = zalt[i];
						s = 1;
						break;
					}
					else
					{
						if (dst <= max_dist)
						{
							double gew = Math.pow(dst,-basis);
							s += gew;
							z += zalt[i] * gew;
						}
					}
				}
				zneu[j][k] = z/s;
			}
		}
		return zneu;
	}

	/**
	 * Passes fuell_x = 0, so a column with fewer than two usable rows throws.
	 */
	public static double[][] linear2D(double zalt[],
									  double xalt[], double yalt[],
									  double xneu[], double yneu[],
									  double xskale, double yskale)
	{
		return linear2D(zalt,xalt,yalt,xneu,yneu,xskale,yskale,0,0);
	}

	/**
	 * xneu and yneu should be ascending, because both passes hand them to linear1D, and the column
	 * pass also uses yneu as sample positions. The scale factors only weight distances inside
	 * getStrecken. A non-zero fuell_x turns the too-few-rows error into filling that column with
	 * fuell.
	 */
	public static double[][] linear2D(double zalt[], double xalt[], double yalt[], double xneu[], double yneu[], double xneuskale, double yneuskale,
									  int fuell_x, double fuell)
	{
		double zneu[][] = new double[yneu.length][];
		double x[], y[],z[];
		double za,zb,zs,xt,xa,xb,ya,yb;
		int i,j,k,l;
		if (zalt == null)
		{
			throw new IllegalArgumentException("zalt is null");
		}
		if (xalt == null)
		{
			throw new IllegalArgumentException("xalt is null");
		}
		if (yalt == null)
		{
			throw new IllegalArgumentException("yalt is null");
		}
		if (xneu == null)
		{
			throw new IllegalArgumentException("xneu is null");
		}
		if (yneu == null)
		{
			throw new IllegalArgumentException("yneu is null");
		}
		if (zalt.length != xalt.length)
		{
			throw new IllegalArgumentException("zalt and xalt must have the same dimensions");
		}
		if (zalt.length != yalt.length)
		{
			throw new IllegalArgumentException("zalt and yalt must have the same dimensions");
		}
		if (zalt.length <2 || xalt.length <2 || yalt.length <2)
		{
			throw new IllegalArgumentException("input vector dimension must be greater than 2");
		}
		for (int s = 0; s<yneu.length; s++)
		{
			int[][] strecken = getStrecken(zalt,xalt,yalt,xneu,yneu[s],xneuskale,yneuskale);
			// A horizontal segment contributes both endpoints instead of one crossing, so it adds
			// an extra slot to the sample count k.
			k = strecken.length;
			for (i=0; i<strecken.length; i++)
			{
				if (yalt[strecken[i][0]] == yalt[strecken[i][1]]) k++;
			}
			xInterpolSort sort[] = new xInterpolSort[k];
			j = 0;
			for (i=0; i<strecken.length; i++)
			{
				xa = xalt[strecken[i][0]]; xb=xalt[strecken[i][1]];
				ya = yalt[strecken[i][0]]; yb=yalt[strecken[i][1]];
				za = zalt[strecken[i][0]]; zb=zalt[strecken[i][1]];
				if (ya != yb)
				{
					// Finds where the segment crosses y = yneu[s] and weights z the same way; for
					// a=(x 2, y 0, z 10) and b=(x 4, y 2, z 20) at y=1:
					// xt=(2*(1-2)+4*(0-1))/(0-2)=3 and zs=(10*(-1)+20*(-1))/(-2)=15.
					xt = (xa * (yneu[s] - yb) + xb * (ya - yneu[s]))/(ya - yb);
					zs = (za * (yneu[s] - yb) + zb * (ya - yneu[s]))/(ya - yb);
					sort[j++] = new xInterpolSort(xt,zs);
				}
				else
				{
					sort[j++] = new xInterpolSort(xa,za);
					sort[j++] = new xInterpolSort(xb,zb);
				}
			}
			// Sorting by x lets linear1D treat the crossings as ascending samples; Arrays.sort on
			// objects is stable, so among equal x values the first-listed segment is the one kept
			// below.
			Arrays.sort(sort);
			i=0;
			// Counts distinct x keys so that each x appears only once in the row samples.
			for (j=0; j<k; j++)
			{
				if (j==0 || sort[j-1].key != sort[j].key) i++;
			}
			x = new double[i];
			z = new double[i];
			l=0;
			for (j=0; j<k; j++)
			{
				if (j==0 || sort[j-1].key != sort[j].key)
				{
					x[l] = sort[j].key;
					z[l] = sort[j].value;
					l++;
				}
			}
			// A row with fewer than two distinct crossings stays null and gets its values from the
			// column pass.
			if (x.length>=2) zneu[s] = linear1D(z,x,xneu);
		}
		k=0;
		while (k < zneu.length && zneu[k] == null) k++;
		j=0;
		// j counts the rows that got values; y and z are sized to it and reused for every column.
		for (int p = 0; p<yneu.length; p++) if (zneu[p] != null) j++;
		double zalt2[][] = zneu;
		zneu = new double[yneu.length][xneu.length];
		y = new double[j];
		z = new double[j];
		// For each column, the non-null rows give (yneu, z) samples, and linear1D along y fills
		// every row; rows that already had values keep them, because their y hits a sample
		// exactly.
		for (int p = 0; p<xneu.length; p++)
		{
			l = 0;
			for (i = 0; i<yneu.length; i++)
			{
				if (zalt2[i] != null)
				{
					y[l] = yneu[i];
					z[l] = zalt2[i][p];
					l++;
				}
			}
			// Needs two usable rows; if fuell_x is non-zero, the whole column gets the constant
			// fuell instead.
			if (y.length>=2)
			{
				double zcol[] = linear1D(z,y,yneu);
				for (i = 0; i<yneu.length; i++) zneu[i][p] = zcol[i];
			}
			else
			{
				if (fuell_x == 0)
				{
					throw new IllegalArgumentException("not enough values in y direction");
				}
				else
				{
					for (i = 0; i<yneu.length; i++) zneu[i][p] = fuell;
				}
			}
		}
		return zneu;
	}

	/**
	 * Returns index pairs of scattered points that form segments straddling the line y = yneu. It
	 * builds a chain p of points with strictly increasing x that switch sides of the line at each
	 * step, then adds extra partners to chain points. The result is empty when the chain has fewer
	 * than two points. Distances scale x differences by xneuskale and y differences by yneuskale.
	 */
	private static int[][] getStrecken(double zalt[], double xalt[], double yalt[],
  								   double xneu[], double yneu, double xneuskale, double yneuskale)
	{
		// returns Linien to interpolate ( int[Anzahl Strecken][2])
			int anz = 0;
			int[] p = new int[zalt.length];
			int[][] strecken = null;
			boolean innen;
			int nw = -1;
			double min_dst = Double.POSITIVE_INFINITY;
			// Startpunkt des Polygons auffinden:
			for (int i=0; i<zalt.length; i++)
			{
				// The start is the point nearest, in scaled distance, to (xneu[0], yneu).
				double dst = Math.sqrt(Math.pow(xneuskale*(xalt[i]-xneu[0]),2) + Math.pow(yneuskale*(yalt[i]-yneu),2));
				if (dst < min_dst)
				{
					nw = i;
					min_dst = dst;
				}
			}
			p[0] = nw;
			anz = 1;
			// ist man innerhalb des Polygons?
			innen = (yalt[p[0]] >= yneu);

			// weiter nach links:
			if (xalt[p[0]] > xneu[0])
			{
				// If the start lies right of the grid's first x, one point to its left on the
				// other side of the line is put in front of it; its distance is measured from the
				// start's x and from the line's y.
				boolean absenk;
				min_dst = Double.POSITIVE_INFINITY;
				absenk = false;
				for(int i=0;i<zalt.length;i++)
				{
					if (   xalt[i] < xalt[p[anz-1]]
						&& ((yalt[i] <= yneu && innen == true) || (yalt[i] >= yneu && innen == false)))
					{
						double dst = Math.sqrt(Math.pow(xneuskale*(xalt[i]-xalt[p[anz-1]]),2) + Math.pow(yneuskale*(yalt[i]-yneu),2));
						if (dst < min_dst)
						{
							nw = i;
							absenk = true;
							min_dst = dst;
						}
					}
				}
				if (absenk)
				{
					// Moves the start to slot 1 and puts the new point in slot 0; innen still
					// describes the start, now the last chain point, so the right search continues
					// from the correct side.
					p[anz]=p[anz-1];
					p[anz-1]=nw;
					anz++;
				}
			}
			// nach rechts:
			boolean absenk = true;
			// Grows the chain to the right while its last point lies left of the last grid x. Each
			// step takes the nearest point with larger x on the side opposite the last point and
			// toggles innen; points exactly on the line count for either side.
			while (absenk && xalt[p[anz-1]]<xneu[xneu.length-1])
			{
				absenk = false;
				min_dst = Double.POSITIVE_INFINITY;
				for (int i=0; i<zalt.length; i++)
				{
					if (   xalt[i] > xalt[p[anz-1]]
						&& ((yalt[i] <= yneu && innen == true) || (yalt[i] >= yneu && innen == false)))
					{
						double dst = Math.sqrt(Math.pow(xneuskale*(xalt[i]-xalt[p[anz-1]]),2) + Math.pow(yneuskale*(yalt[i]-yneu),2));
						if (dst < min_dst)
						{
							absenk = true;
							nw = i;
							min_dst = dst;
						}
					}
				}
				if (absenk)
				{
					p[anz++]=nw;
					innen = innen == false;
				}
			}
			// p enthält das Polygon
			if (anz>=2)
			{
				// Recomputed for p[0], which may be the inserted left point, and toggled once per
				// edge so that it tracks the side of p[i].
				innen = yalt[p[0]] >= yneu;
				strecken = new int[p.length][];
				for (int i=0; i<anz-1; i++)
				{
					// dst, the scaled edge length, is the radius within which a point lying
					// between p[i] and p[j] in x becomes an extra partner.
					double dst = Math.sqrt(Math.pow(xneuskale*(xalt[p[i]]-xalt[p[i+1]]),2) + Math.pow(yneuskale*(yalt[p[i]]-yalt[p[i+1]]),2));
					int j;
					// The search window for extra partners reaches to the point after next,
					// clamped to the last chain point.
					if (i+2 >= anz) j = i+1; else j = i+2;
					// With p[i] below the line, a point above it attaches to p[i] and a point
					// below attaches to p[i+1]; the else branch mirrors this, so each extra
					// partner lies on the other side of the line from its chain point.
					if (innen == false)
					{
						for (int k=0; k<zalt.length; k++)
						{
							if (xalt[p[i]]<xalt[k] && xalt[k]<xalt[p[j]])
							{
								if (yalt[k] > yneu)
								{
									if (Math.sqrt(Math.pow(xneuskale*(xalt[k]-xalt[p[i]]),2) + Math.pow(yneuskale*(yalt[k]-yalt[p[i]]),2)) < dst)
									{
										int[] strv;
										if (strecken[i] != null)
										{
											// Grows the partner list by one slot and keeps the
											// existing entries; the new last slot receives k.
											strv = new int[strecken[i].length + 1];
											System.arraycopy(strecken[i],0,strv,0,strecken[i].length);
											strecken[i] = new int[strv.length];
											System.arraycopy(strv,0,strecken[i],0,strecken[i].length);
										}
										else
										{
											strecken[i] = new int[1];
										}
										strecken[i][strecken[i].length - 1] = k;
									}
								}
								else if (yalt[k] < yneu)
								{
									if (Math.sqrt(Math.pow(xneuskale*(xalt[k]-xalt[p[i+1]]),2) + Math.pow(yneuskale*(yalt[k]-yalt[p[i+1]]),2)) < dst)
									{
										int[] strv;
										if (strecken[i+1] != null)
										{
											strv = new int[strecken[i+1].length + 1];
											System.arraycopy(strecken[i+1],0,strv,0,strecken[i+1].length);
											strecken[i+1] = new int[strv.length];
											System.arraycopy(strv,0,strecken[i+1],0,strecken[i+1].length);
										}
										else
										{
											strecken[i+1] = new int[1];
										}
										strecken[i+1][strecken[i+1].length - 1] = k;
									}
								}
							}
						}
					}
					else
					{
						for (int k=0; k<zalt.length; k++)
						{
							if (xalt[p[i]]<xalt[k] && xalt[k]<xalt[p[j]])
							{
								if (yalt[k] > yneu)
								{
									if (Math.sqrt(Math.pow(xneuskale*(xalt[k]-xalt[p[i+1]]),2) + Math.pow(yneuskale*(yalt[k]-yalt[p[i+1]]),2)) < dst)
									{
										int[] strv;
										if (strecken[i+1] != null)
										{
											strv = new int[strecken[i+1].length + 1];
											System.arraycopy(strecken[i+1],0,strv,0,strecken[i+1].length);
											strecken[i+1] = new int[strv.length];
											System.arraycopy(strv,0,strecken[i+1],0,strecken[i+1].length);
										}
										else
										{
											strecken[i+1] = new int[1];
										}
										strecken[i+1][strecken[i+1].length - 1] = k;
									}
								}
								else if (yalt[k] < yneu)
								{
									if (Math.sqrt(Math.pow(xneuskale*(xalt[k]-xalt[p[i]]),2) + Math.pow(yneuskale*(yalt[k]-yalt[p[i]]),2)) < dst)
									{
										int[] strv;
										if (strecken[i] != null)
										{
											strv = new int[strecken[i].length + 1];
											System.arraycopy(strecken[i],0,strv,0,strecken[i].length);
											strecken[i] = new int[strv.length];
											System.arraycopy(strv,0,strecken[i],0,strecken[i].length);
										}
										else
										{
											strecken[i] = new int[1];
										}
										strecken[i][strecken[i].length - 1] = k;
									}
								}
							}
						}
					}
					innen = innen == false;
				}
			}
			else anz=0;
			// c starts at the edge count anz-1 and adds one for each extra partner of a chain
			// point not exactly on the line; when anz is 0 it stays -1, and the result is an empty
			// array.
			int  c=anz-1;
			for (int i=0; i<anz; i++)
			{
				if (strecken[i] != null)
				{
					for (int j=0; j<strecken[i].length; j++)
					{
						if (yalt[p[i]] != yneu)
						{
							c++;
						}
					}
				}
			}
			int[][] poly = new int[(c<0?0:c)][2];
			c=0;
			// Each chain point emits its edge to the next point, then its extra partners, in the
			// same way as the count above; partners of points lying on the line are dropped.
			for (int i=0; i<anz; i++)
			{
				if (i<anz-1)
				{
					poly[c][0] = p[i];
					poly[c++][1] = p[i+1];
				}
				if(strecken[i] != null)
				{
					for (int j=0; j<strecken[i].length; j++)
					{
						if (yalt[p[i]] != yneu)
						{
							poly[c][0] = p[i];
							poly[c++][1] = strecken[i][j];
						}
					}
				}
			}
			return poly;
	}

	/**
	 * Pairs an x position (key) with its interpolated value so that crossings can be sorted by x;
	 * compareTo orders by key only and returns 0 for equal keys.
	 */
	private static class xInterpolSort implements Comparable
	{
		private double key, value;

		public xInterpolSort(double k, double v)
		{
			key = k;
			value = v;
		}

		public int compareTo(Object obj)
		{
			xInterpolSort s = (xInterpolSort)obj;
			if (this.key > s.key) return 1;
			if (this.key < s.key) return -1;
			return 0;
		}
	}
}
