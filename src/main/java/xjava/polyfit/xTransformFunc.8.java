package xjava.polyfit;

import xjava.math.xMath;
import xjava.utilities.xSort;

public class xTransformFunc {
	
	/**
	 * Extends a two-dimensional matrix into a three-dimensional matrix
	 * @param outX   length of the X-axis for the new matrix
	 * @param outY   length of the Y-axis for the new matrix
	 * @param outZ   length of the Z-axis for the new matrix
	 * @param centerX   center of the X-axis
	 * @param centerY   center of the Y-axis
	 * @param coords   the values of the two-dimensional basic matrix
	 * @param polyfit   the function used to sample the two-dimensional matrix
	 * @param mode   extension mode, from 0 to 10; any other value returns a matrix of zeros
	 * @return the values of the three-dimensional extended matrix
	 */
	public static double[] extend2D3D(int outX, int outY, int outZ, double centerX, double centerY, double[] coords, xPolyfit2D polyfit, int mode) {
		
		// The result is laid out with x fastest, then y, then z, so index = x + outX*(y + outY*z).
		// Every case writes in that order. An unknown mode leaves the array at zero.
		double[] res = new double[outX*outY*outZ];
		int count = 0;
		
		switch (mode){
		
		case 0: { // full 3D - radial
			// The middle of the z range in index units. For outZ = 4 this is 1.5, so the slices z
			// = 1 and z = 2 sit symmetrically about it.
			double zcenter = (double)outZ/2-0.5;
			// This factor scales the z offset into y units so the depth spans the same range as
			// the y axis. For outY = 100 and outZ = 50, one z step counts as 2 y steps.
			double k1_RADIAL = (double)outY/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k1_RADIAL;
						// The distance from the axis through centerY in the (y, z) plane becomes
						// the new y. This rotates the 2D profile around the x axis.
						double radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;			
						
						// outX is passed as the row length of coords, which funcVal uses to sample
						// at the fractional (xx, yy).
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 1: { // full 3D - co-axial
			double zcenter = (double)outZ/2-0.5;
			// This factor scales the z offset into x units, because this mode rotates around the y
			// axis.
			double k2_COAXIAL = (double)outX/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x-centerX;
						double yy = (double)y;
						double zz = ((double)z-zcenter)*k2_COAXIAL;
						double radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
												
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 2: { // full 3D - spherical
			double zcenter = (double)outZ/2-0.5;
			// The spherical scale is the mean of outX and outY divided by outZ, so z matches the
			// average in-plane extent.
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k3_SPHERICAL;
						double radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						// The angle is taken from the in-plane offset. Rebuilding the point from
						// radial_sqrt at that angle keeps its direction in x-y and stretches it to
						// the full 3D distance.
						double teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;		
						
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 3: { // mean of radial and co-axial

			double vtemp;
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						vtemp = 0;
						double xx = (double)x;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k1_RADIAL;
						double radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;

						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
								
						vtemp += polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
							
						vtemp += polyfit.funcVal(coords, outX, xx, yy);
						

						// The two samples count equally in this mean.
						res[count] = vtemp/2; count++;
					}
				}
			}
			break;
		}
		case 4: { // mean of radial, co-axial and spherical
			
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						// This array is allocated anew for every voxel, which costs memory churn
						// on large volumes.
						double[] vtemp = new double[3];
						double xx = (double)x;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k1_RADIAL;
						radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
												
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
														
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
							
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						

						res[count] = (vtemp[0] + vtemp[1] + vtemp[2])/3; count++;
					}
				}
			}
			break;
		}
		case 5: { // mean of radial, co-axial and spherical; wrapped samples are used only when no sample lies inside
			
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;

			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double vtotal = 0, vtemp = 0;
						int total = 0, cont = 0;
						double xx = (double)x;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k1_RADIAL;
						radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1){
							yy += outY-1;
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else if (yy >= outY-1){
							yy -= outY-1;
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp = polyfit.funcVal(coords, outX, xx, yy);
						}
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1){
							cont++;
							xx += outX-1;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else if (xx >= outX-1){
							cont++;
							xx -= outX-1;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp += polyfit.funcVal(coords, outX, xx, yy);
						}
							
						xx = (double)x-centerX;
						yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1; one sample either way
						boolean wrapped = false;
						if (xx < -1){
							xx += outX-1;
							wrapped = true;
						}
						else if (xx >= outX-1){
							xx -= outX-1;
							wrapped = true;
						}
								
						if (yy < -1){
							yy += outY-1;
							wrapped = true;
						}
						else if (yy >= outY-1){
							yy -= outY-1;
							wrapped = true;
						}
						
						// One spherical sample counts once, even if both of its coordinates
						// wrapped, so cont and total together always reach 3.
						if (wrapped){
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp += polyfit.funcVal(coords, outX, xx, yy);
						}
						
						// Samples that landed inside the range take priority. The wrapped ones are
						// averaged only when all three fell outside, so cont is 3 there and never
						// 0.
						if (total > 0)
							res[count] = vtemp/total;
						else
							res[count] = vtotal/cont;
						count++;
					}
				}
			}

			break;
		}
		case 6: { // weighted mean of the XY, XZ and YZ planes
			
			// Each voxel collects the total weight of the three planes, so the sum can be divided
			// back into a weighted mean.
			double[] weights = new double[outX*outY*outZ];
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						// The weight falls off linearly from 1 at the middle slice to 0 at z = 0.
						// For outZ = 10 and z = 0 it is 1 - 5*2/10 = 0.
						double w = 1-Math.abs(z-(double)outZ/2)*2/outZ;
						weights[count] += w;
						res[count] += w*polyfit.funcVal(coords, outX, x, y); 
						count++;
					}
				}
			}
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double w = 1-Math.abs(y-(double)outY/2)*2/outY;
						weights[count] += w;
						// The z index is stretched onto the y range of the 2D matrix. This divides
						// by outZ - 1, so when outZ is 1 the result is NaN or infinite.
						res[count] += w*polyfit.funcVal(coords, outX, x, (double)z*((double)outY-1)/((double)outZ-1)); 
						count++;
					}
				}
			}
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double w = 1-Math.abs(x-(double)outX/2)*2/outX;
						weights[count] += w;
						res[count] += w*polyfit.funcVal(coords, outX, (double)z*((double)outX-1)/((double)outZ-1), y); 
						count++;
					}
				}
			}

			
			count = 0;
			for(int x=0; x<outX*outY*outZ; x++){
				// A zero total weight leaves the sum as it is rather than dividing by zero.
				if(weights[count] != 0)
					res[count] = res[count]/weights[count];
				count++;
			}
			
			break;
		}
		case 7: { // spherical in the three planes, weighted by inverse squared distance
			double zcenter = (double)outZ/2-0.5;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			// count2 runs alongside count, which is never incremented in this case.
			int count2 = 0;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double[] vtemp = new double[3];
						double[] p = new double[3];
						
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Inverse squared distance between the rotated point and the voxel's own
						// position. When the voxel lies on the rotation centre the distance is
						// zero and the weight is infinite, which makes the later normalisation
						// produce NaN.
						p[2] = Math.pow(Math.pow(xx-(double)x+centerX,2)+Math.pow(yy-(double)y+centerY,2)+Math.pow(zz,2),-1);
						xx += centerX;
						yy += centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
													
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
						
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						
						xx = (double)y-centerY;
						yy = ((double)z-zcenter)*k3_SPHERICAL;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Same inverse squared distance, but the rotation here is in the YZ plane,
						// so x keeps its offset and y and z are compared with the rotated pair.
						p[0] = Math.pow(Math.pow((double)x-centerX,2)+Math.pow(xx-(double)y+centerY,2)+Math.pow(yy-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerY;
						// The rotated z offset is shifted back into the z index range by adding
						// zcenter scaled by k3_SPHERICAL. It is then passed to funcVal as its y
						// coordinate.
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= (outZ-1)*k3_SPHERICAL;	
							
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
					
						
						xx = ((double)z-zcenter)*k3_SPHERICAL;
						yy = (double)x-centerX;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Same inverse squared distance for the rotation in the XZ plane, with y
						// kept as it is.
						p[1] = Math.pow(Math.pow(yy-(double)x+centerX,2)+Math.pow((double)y-centerY,2)+Math.pow(xx-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerX;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= (outZ-1)*k3_SPHERICAL;
												
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outX-1;	
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						 
						
						// Normalising the three weights so they sum to 1 turns the result into a
						// weighted mean. An infinite weight from a zero distance makes this sum
						// infinite and every p[f] NaN.
						double sum = p[0] + p[1] + p[2];
						
						for(int f=0; f<3; f++){
							p[f] = p[f]/sum;
						}
						
						res[count2] = vtemp[0]*p[0] + vtemp[1]*p[1] + vtemp[2]*p[2]; count2++;
					}
				}
			}			

			break;
		}
		case 8: { // spherical in the three planes, taking the sample with the largest weight
			double zcenter = (double)outZ/2-0.5;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			int count2 = 0;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double[] vtemp = new double[3];
						double[] p = new double[3];
						
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[2] = Math.pow(Math.pow(xx-(double)x+centerX,2)+Math.pow(yy-(double)y+centerY,2)+Math.pow(zz,2),-1);
						xx += centerX;
						yy += centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
													
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
						
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						
						xx = (double)y-centerY;
						yy = ((double)z-zcenter)*k3_SPHERICAL;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[0] = Math.pow(Math.pow((double)x-centerX,2)+Math.pow(xx-(double)y+centerY,2)+Math.pow(yy-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerY;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= (outZ-1)*k3_SPHERICAL;	
							
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
					
						
						xx = ((double)z-zcenter)*k3_SPHERICAL;
						yy = (double)x-centerX;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[1] = Math.pow(Math.pow(yy-(double)x+centerX,2)+Math.pow((double)y-centerY,2)+Math.pow(xx-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerX;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= (outZ-1)*k3_SPHERICAL;
												
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outX-1;	
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						 
						
						double sum = p[0] + p[1] + p[2];
						
						for(int f=0; f<3; f++){
							p[f] = p[f]/sum;
						}
						
						// the last index of the sorted order is the largest weight
						int[] order = xSort.sort(p);
						// p was normalised by the same positive sum, so the order of the
						// normalised weights matches the order of the raw inverse squared
						// distances; when two weights tie, which sample wins depends on how
						// xSort.sort orders equal values.
						res[count2] = vtemp[order[2]]; count2++;
					}
				}
			}			
			
			break;
		}
		case 9: { // mean of the XY, XZ and YZ planes
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						// This maps z = 0..outZ-1 onto 0..outY-1. The same scaled value is also
						// used as an x coordinate, which assumes the x and y extents match. When
						// outZ is 1 the division by zero gives NaN.
						double zScaled = (double)z*((double)outY-1)/((double)outZ-1);
						res[count] = (polyfit.funcVal(coords, outX, x, y) + polyfit.funcVal(coords, outX, x, zScaled) + polyfit.funcVal(coords, outX, zScaled, y))/3;
						count++;
					}
				}
			}
			break;
		}
		case 10: { // each plane only on its own central slice
			
			double[] weights = new double[outX*outY*outZ];
			
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double zScaled = (double)z*((double)outY-1)/((double)outZ-1);
						double wx = (1-Math.abs(x-(double)outX/2)*2/outX);
						double wy = (1-Math.abs(y-(double)outY/2)*2/outY);
						double wz = (1-Math.abs(z-(double)outZ/2)*2/outZ);
						// These 0-or-1 weights replace the linear weights computed just above.
						// Only the central slices outX/2, outY/2 and outZ/2, using integer
						// division, contribute.
						if(x==outX/2)
							wx = 1;
						else
							wx = 0;
						if(y==outY/2)
							wy = 1;
						else
							wy = 0;
						if(z==outZ/2)
							wz = 1;
						else
							wz = 0;
						
						// Voxels that lie on none of the three central slices get a weight of 0
						// and keep the value 0.
						weights[count] += wx + wy + wz;
						res[count] += wz*polyfit.funcVal(coords, outX, x, y); 
						res[count] += wy*polyfit.funcVal(coords, outX, x, zScaled); 
						res[count] += wx*polyfit.funcVal(coords, outX, zScaled, y); 
						count++;
					}
				}
			}

			count = 0;
			for(int x=0; x<outX*outY*outZ; x++){
				if(weights[count] != 0)
					res[count] = res[count]/weights[count];
				count++;
			}
			
			break;
		}
		default:
			break;
		}
		
		return res;
		
	}
}
