package xjava.polyfit;
import xjava.math.xMath;
import xjava.utilities.xSort;

/**
 * Builds an x*y*z volume by sampling a fitted 2D polynomial surface through poly.funcVal. The
 * value of convert picks the mapping; any value outside 0 to 10 returns an all-zero array of
 * length x*y*z.
 */
public class xTransformFuncF
{
////[methods]//////////////////////////////////////////////////////////////////
	public static float[] extend2D3D(int x,int y,int z,double cx,double cy,float[] param,xPolyfit2Df poly,int convert)
	{
		int xloc,yloc,zloc;
		int[] sorted;
		double X,Y,Y2,Z,cz;
		double xscale,yscale,zscale;
		double xdiff,ydiff,zdiff;
		double sqrdiff;
		// Output is laid out with x fastest, then y, then z, so voxel (xloc,yloc,zloc) sits at
		// index xloc + x*(yloc + y*zloc). Every mapping fills it in that order through num.
		float[] data = new float[x*y*z];
		double r,angle;
		float X2;


		switch (convert)
		{
			//horizontal mapping
			case 0:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				zscale = y/z;
				//num in data
				int num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*zscale;
							// Distance from the center in the y-z plane is swept back onto the y
							// axis, so each z slice reuses the surface along a circle of that
							// radius.
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							// A radius past the edge wraps back by y-1 once. A value beyond two
							// widths stays out of range and is still passed to funcVal.
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//vertical mapping
			case 1:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				xscale = x/z;
				//num in data
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//diagonal mapping
			case 2:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				zscale = (double)(x+y)/(2.0*(double)z);
				//num in data
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc-cx;
							Y = yloc-cy;
							Z = (zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							// The angle in the x-y plane is kept and only the radius grows with z.
							// At the center slice the point maps back to itself apart from
							// wrapping.
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//vertical + horizantal mapping
			case 3:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = y/z;
				xscale = x/z;
				float avg1,avg2;
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							avg2=0;
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg1 = poly.funcVal(param,x,X,Y);
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							avg2 = poly.funcVal(param,x,X,Y);
							// Equal-weight mean of the horizontal and vertical sweeps.
							data[num++] = (avg1+avg2)/2;
						}
				break;
			//vertical + horizantal + diagonal
			case 4:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = y/z;
				xscale = x/z;
				zscale = (double)(x+y)/(2.0*(double)z);
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							float avg[] = new float[3];
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg[0] = poly.funcVal(param,x,X,Y);
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							avg[1] = poly.funcVal(param,x,X,Y);
							//third map
							X=xloc-cx;
							Y=yloc-cy;
							Z=(zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg[2] = poly.funcVal(param,x,X,Y);
							// Equal-weight mean of the horizontal, vertical and diagonal sweeps.
							data[num++] = (avg[0]+avg[1]+avg[2])/3;
						}
				break;
			case 5:
				int cnt=0,ncnt=0;
				//samples falling outside the grid are kept apart and only used when none falls inside
				float dataOff=0,dataOn=0;
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = y/z;
				xscale = x/z;
				zscale = (double)(x+y)/(2.0*(double)z);
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							dataOn=0;
							dataOff=0;
							cnt=0;
							ncnt=0;
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							// Wrapped samples are totalled in dataOff, and in-range samples in
							// dataOn.
							if(Y<-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X,Y+y-1);
							}
							else if (Y>=y-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X,Y-y+1);
							}
							else
							{
								cnt++;
								dataOn += poly.funcVal(param,x,X,Y);
							}
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X+x-1,Y);
							}
							else if (X>=x-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X-x+1,Y);
							}
							else
							{
								cnt++;
								dataOn += poly.funcVal(param,x,X,Y);
							}
							//third map
							X=xloc-cx;
							Y=yloc-cy;
							Z=(zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y-y+1);
								}
								else
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y);
								}
							}
							else if (X>=x-1)
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y-y+1);
								}
								else
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y);
								}
							}
							else
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X,Y-y+1);
								}
								else
								{
									cnt++;
									dataOn += poly.funcVal(param,x,X,Y);
								}
							}
							// The mean of the in-range samples wins whenever at least one exists.
							// Otherwise all three samples wrapped, ncnt is 3, and the mean of
							// those is used. ncnt cannot be 0 here, since each map adds to exactly
							// one counter.
							if (cnt>0)
								data[num++]=dataOn/cnt;
							else
								data[num++]=dataOff/ncnt;
						}
				break;
			//weighted vertical + horizontal + diagonal
			case 6:
				num=0;
				// Holds the per-voxel total of weights for the three passes. The passes accumulate
				// into data with +=, relying on the new array starting at zero.
				float[] sum = new float[x*y*z];
				//weight by distance from the z center
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc;
							// The weight falls linearly from 1 at z/2 to 0 at the far edge. For
							// example z=4 gives weights 0, 0.5, 1, 0.5 for zloc 0 to 3. The first
							// slice always gets weight 0.
							Z = 1-Math.abs((double)zloc-(double)z/2.)*2./(double)z;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				//weight by distance from the y center
				num = 0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							// Slices are stretched across the full y range, so zloc=0 reads row 0
							// and zloc=z-1 reads row y-1. A z of 1 divides by zero here and gives
							// NaN or infinity.
							Y = (zloc*(y-1))/(double)(z-1);
							Z = 1-Math.abs((double)yloc-(double)y/2.)*2./(double)y;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				//weight by distance from the x center
				num = 0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							Y = yloc;
							X = (zloc*(x-1))/(double)(z-1);
							Z = 1-Math.abs((double)xloc-(double)x/2.)*2./(double)x;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				num=0;
				for(int q=0;q<x*y*z;q++)
				{
					// Voxels whose three weights all come to 0 keep their weighted sum unscaled
					// instead of dividing by zero.
					if(sum[num]!=0)
						data[num]/=sum[num];
					num++;
				}
				break;
			//weighted vertical + horizontal + diagonal
			case 7:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				zscale = (double)(x+y)/(2.0*(double)z);
				double xdiff2,ydiff2,zdiff2;
				double total;
				float[] answer = new float[3];
				double[] power = new double[3];
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							xdiff = xloc-cx;
							ydiff = yloc-cy;
							zdiff = (zloc-cz)*zscale;
							r = Math.sqrt(xdiff*xdiff+ydiff*ydiff+zdiff*zdiff);
							angle = xMath.atan(xdiff,ydiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-X;
							ydiff2 = ydiff-Y;
							zdiff2 = zdiff;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							// Each projection is weighted by the inverse squared distance between
							// the voxel and its rotated point. A zero distance gives infinite
							// weight, and the normalisation then yields NaN.
							power[2] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							answer[2] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(ydiff,zdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff;
							ydiff2 = ydiff-X;
							zdiff2 = zdiff-Y;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power[0] = Math.pow(sqrdiff,-1);
							X += cy;
							// Adding cz*zscale puts the z offset back into scaled units, so Y here
							// is measured on the scaled z axis and not on the y axis of the
							// surface.
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (z-1)*zscale;
							answer[0] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(zdiff,xdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-Y;
							ydiff2 = ydiff;
							zdiff2 = zdiff-X;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power[1] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (z-1)*zscale;
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (x-1);
							answer[1] = poly.funcVal(param,x,X,Y);
							//compute sum
							total = power[0]+power[1]+power[2];
							for (int q=0;q<3;q++)
								power[q] /= total;
							data[num]=(float)(answer[0]*power[0]+answer[1]*power[1]+answer[2]*power[2]);
							num++;
						}
				break;
			//sort + weighted vertical + horizontal + diagonal
			case 8:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				zscale = (double)(x+y)/(2.0*(double)z);
				double[] power3 = new double[3];
				float[] answer3 = new float[3];
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							xdiff = xloc-cx;
							ydiff = yloc-cy;
							zdiff = (zloc-cz)*zscale;
							r = Math.sqrt(xdiff*xdiff+ydiff*ydiff+zdiff*zdiff);
							angle = xMath.atan(xdiff,ydiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-X;
							ydiff2 = ydiff-Y;
							zdiff2 = zdiff;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[2] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							answer3[2] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(ydiff,zdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff;
							ydiff2 = ydiff-X;
							zdiff2 = zdiff-Y;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[0] = Math.pow(sqrdiff,-1);
							X += cy;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (z-1)*zscale;
							answer3[0] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(zdiff,xdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-Y;
							ydiff2 = ydiff;
							zdiff2 = zdiff-X;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[1] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (z-1)*zscale;
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (x-1);
							answer3[1] = poly.funcVal(param,x,X,Y);
							//compute sum
							total = power3[0]+power3[1]+power3[2];
							for (int q=0;q<3;q++)
								power3[q] /= total;
							// Only the single answer with the largest normalised weight is kept.
							// This relies on xSort.sort returning indices in ascending order of
							// power3, so index 2 is the largest.
							sorted = xSort.sort(power3);
							data[num++]=(float)(answer3[sorted[2]]);
						}
				break;
			//average of the three planar projections
			case 9:
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc;
							// Maps the slice index onto the y range. For example z=5 and y=9 give
							// rows 0, 2, 4, 6 and 8.
							Y2 = (zloc*(y-1))/(double)(z-1);
							avg1 = poly.funcVal(param,x,X,Y);
							avg2 = poly.funcVal(param,x,X,Y2);
							// The rescaled slice is used as the x coordinate here, although it was
							// scaled by y-1 and not by x-1.
							X2 = poly.funcVal(param,x,Y2,Y);
							data[num++]=(X2+avg2+avg1)/3;
						}
				break;
//			weighted vertical + horizontal + diagonal
			case 10:
				int num2=0;
				double ztest,xtest,ytest;
				double[] sum2 = new double[x*y*z];
				//only the center planes contribute
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc;
							Y2 = (zloc*(y-1))/(double)(z-1);
							// An indicator that is 1 only on the middle plane. Integer division
							// puts it at index 5 for x=10 and at 4 for x=9.
							xtest = xloc==x/2 ? 1:0;
							ytest = yloc==y/2 ? 1:0;
							ztest = zloc==z/2 ? 1:0;
							sum2[num]+=xtest+ytest+ztest;
							data[num] += ztest*poly.funcVal(param,x,X,Y);
							data[num] += ytest*poly.funcVal(param,x,X,Y2);
							data[num] += xtest*poly.funcVal(param,x,Y2,Y);
							num++;
						}
				num2=0;
				for(int q=0;q<x*y*z;q++)
				{
					// Voxels on none of the three middle planes have weight 0 and stay 0, so only
					// those planes carry values.
					if(sum2[num2]!=0)
						data[num2]=(float)(data[num2]/sum2[num2]);
					num2++;
				}
				break;
		}
		return data;
	}
}
