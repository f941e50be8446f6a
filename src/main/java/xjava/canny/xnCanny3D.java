/*
 * Detects edges in 3D image volumes stored as one row per slice, with each voxel at index x +
 * y*width inside its slice row. At every voxel the canny3DEdge overloads take central differences
 * along 13 lattice directions, each scaled by the physical step length, and keep the largest
 * magnitude and its direction. They can then zero any voxel whose magnitude is beaten by a
 * two-step difference along that direction, and some overloads also return the azimuth and
 * elevation of the raw gradient. The threshold overloads and runCanny3D pass those magnitudes on
 * to double-threshold and region-connection helpers, and runCanny3D first Gaussian-smooths a copy
 * of the input. runCanny3DRGB splits packed colour voxels into three channels, runs runCanny3D on
 * each and repacks them, while main chains reading, blurring, edge detection and display.
 */
package xjava.canny;

import lombok.SneakyThrows;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.math.xMath;
import xjava.utilities.xNormArray;
import xjava.volimag.xVolImag;

/**
 * Holds no state: every method is static and works only on the arrays passed in, so calls on
 * different volumes do not affect each other.
 */
public class xnCanny3D {
    
    /**
     * Forces non-maximum suppression on (matchOnFirst true) and passes the magnitudes, together
     * with 26, tl and th, to xnConnectRegion3D.connectRegion3D, returning that call's array. tl
     * and th are applied only there, so they must be on the scale of the gradient magnitudes,
     * which grow with image intensity and shrink as the spacings gx, gy, gz grow.
     */
    public static double[][] canny3DEdge(int width, int height, int nbSlices,
        double[][] imVol, double gx, double gy, double gz, 
        double tl, double th) {
        // Magnitudes come from the suppressing overload, so voxels that lost the local comparison
        // are already 0 before any thresholding.
        double[][]edges=canny3DEdge(width, height, nbSlices, imVol, gx, gy, gz, true);
        double[][]outEdges= xnConnectRegion3D.connectRegion3D(width, height, nbSlices, 26, tl, th, edges);
        return outEdges;
    }
    
    /**
     * Returns one magnitude per voxel. The output takes its shape from imVol (imVol.length rows of
     * imVol[0].length entries), not from width, height and nbSlices, so imVol needs at least
     * nbSlices rows of at least width*height entries, and any entries outside the loop range stay
     * 0. Each output value is read only from imVol and never from outEdges, so the loop order does
     * not change the result. An empty imVol throws ArrayIndexOutOfBoundsException at imVol[0].
     */
    public static double[][] canny3DEdge(int width, int height, int nbSlices,
        double[][] imVol, double gx, double gy, double gz, 
        boolean matchOnFirst) {
        // Index of the winning direction, numbered as in the direction table that follows this
        // method; the switch below picks the suppression neighbours by this index.
        int gradDir=0;
        double[][]outEdges=new double[imVol.length][imVol[0].length];
        // Each entry is 1/(2L), where L is the physical length of a one-voxel step in that
        // direction, so a difference across two steps becomes a slope per unit length. With
        // gx=gy=gz=1 entry 0 is 0.5, entry 3 is about 0.354 and entry 9 is about 0.289. A zero
        // spacing gives Infinity, and a zero difference times Infinity gives NaN.
        double[]gradNrms=new double[13];//weights for gradient calculations
        gradNrms[0]=1d/(2*gx);
        gradNrms[1]=1d/(2*gy);
        gradNrms[2]=1d/(2*gz);
        gradNrms[3]=1d/(2*Math.sqrt(gx*gx+gy*gy));
        // Mirror directions share a step length: 3 and 4 both lie in the xy plane, 5 and 6 in xz,
        // 7 and 8 in yz, and 9 to 12 are the four body diagonals.
        gradNrms[4]=gradNrms[3];
        gradNrms[5]=1d/(2*Math.sqrt(gx*gx+gz*gz));
        gradNrms[6]=gradNrms[5];
        gradNrms[7]=1d/(2*Math.sqrt(gy*gy+gz*gz));
        gradNrms[8]=gradNrms[7];
        gradNrms[9]=1d/(2*Math.sqrt(gx*gx+gy*gy+gz*gz));
        gradNrms[10]=gradNrms[9];
        gradNrms[11]=gradNrms[9];
        gradNrms[12]=gradNrms[9];
        // The plus and minus neighbour coordinates are recomputed for every voxel because they
        // depend on where that voxel sits against the volume borders.
        int xm, ym, zm, xp, yp, zp;
        int xm2, ym2, zm2, xp2, yp2, zp2;
        double grad, grd;
        // z is the innermost loop, so consecutive iterations read from different slice rows at the
        // same in-slice index.
        for(int iX=0; iX<width; iX++) {
            for(int iY=0; iY<height; iY++) {
                for(int iZ=0; iZ<nbSlices; iZ++) {
                    // Clamping keeps every neighbour index inside the volume. At iX=0 xm is 0, so
                    // the difference spans a single step but is still divided by 2*gx, which
                    // halves the one-sided slope. With width 1, xp=xm=0 and every x difference is
                    // 0.
                    xp=Math.min(iX+1, width-1);
                    yp=Math.min(iY+1, height-1);
                    zp=Math.min(iZ+1, nbSlices-1);
                    xm=Math.max(iX-1, 0);
                    ym=Math.max(iY-1, 0);
                    zm=Math.max(iZ-1, 0);
                    // Direction 0 is the default, and later candidates replace it only when
                    // strictly greater. Ties therefore go to the lowest index, and a flat region
                    // ends with grad 0 and gradDir 0.
                    gradDir=0;
	            // Example with gx=1: a left neighbour of 10 and a right neighbour of 30 give
	            // |20*0.5| = 10, the slope per unit length along x.
	            grad=Math.abs((imVol[iZ][xp+iY*width]-imVol[iZ][xm+iY*width])*gradNrms[0]);
	            grd=Math.abs((imVol[iZ][iX+yp*width]-imVol[iZ][iX+ym*width])*gradNrms[1]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=1;
                    }
	            // Steps along z switch rows of imVol, i.e. the neighbouring slices, while keeping
	            // the same in-slice index.
	            grd=Math.abs((imVol[zp][iX+iY*width]-imVol[zm][iX+iY*width])*gradNrms[2]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=2;
                    }
	            grd=Math.abs((imVol[iZ][xp+yp*width]-imVol[iZ][xm+ym*width])*gradNrms[3]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=3;
                    }
	            // Direction 4 pairs (x+1, y-1) with (x-1, y+1), which matches the {1,-1,0} entry
	            // of the table.
	            grd=Math.abs((imVol[iZ][xp+ym*width]-imVol[iZ][xm+yp*width])*gradNrms[4]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=4;
                    }
	            grd=Math.abs((imVol[zp][xp+iY*width]-imVol[zm][xm+iY*width])*gradNrms[5]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=5;
                    }
	            // In directions 6, 8, 10 and 12 the z step runs opposite to the first in-plane
	            // step, so the plus voxel is read from slice zm.
	            grd=Math.abs((imVol[zm][xp+iY*width]-imVol[zp][xm+iY*width])*gradNrms[6]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=6;
                    }
	            grd=Math.abs((imVol[zp][iX+yp*width]-imVol[zm][iX+ym*width])*gradNrms[7]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=7;
                    }
	            grd=Math.abs((imVol[zm][iX+yp*width]-imVol[zp][iX+ym*width])*gradNrms[8]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=8;
                    }
	            // The four body diagonals share gradNrms[9], the weight for a step of length
	            // sqrt(gx²+gy²+gz²).
	            grd=Math.abs((imVol[zp][xp+yp*width]-imVol[zm][xm+ym*width])*gradNrms[9]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=9;
                    }
	            grd=Math.abs((imVol[zm][xp+yp*width]-imVol[zp][xm+ym*width])*gradNrms[10]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=10;
                    }
	            grd=Math.abs((imVol[zp][xp+ym*width]-imVol[zm][xm+yp*width])*gradNrms[11]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=11;
                    }
	            grd=Math.abs((imVol[zm][xp+ym*width]-imVol[zp][xm+yp*width])*gradNrms[12]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=12;
                    }
                    // Non-maximum suppression runs along the winning direction only; the other
                    // twelve candidates play no further part.
                    if(matchOnFirst) {
                        // The two-step offsets are clamped the same way. At iX=1, for example, xm2
                        // becomes 0, so the minus reference lies just one step away.
                        xm2=Math.max(iX-2, 0);
                        ym2=Math.max(iY-2, 0);
                        zm2=Math.max(iZ-2, 0);
                        xp2=Math.min(iX+2, width-1);
                        yp2=Math.min(iY+2, height-1);
                        zp2=Math.min(iZ+2, nbSlices-1);
                        // Each case reads the voxels two steps away on both sides of the chosen
                        // direction and takes their difference from the centre voxel, scaled by
                        // the same weight as grad.
                        double gm=0d, gp=0d;
                        // The cases cover all 13 direction indices, so gp and gm are always
                        // assigned before the comparison; the order of the cases does not matter.
                        switch(gradDir) {
                            case 0:
                                gp=Math.abs((imVol[iZ][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                gm=Math.abs((imVol[iZ][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                break;
                            case 2:
                                gp=Math.abs((imVol[zp2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                gm=Math.abs((imVol[zm2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                break;
                            case 5:
                                gp=Math.abs((imVol[zp2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                gm=Math.abs((imVol[zm2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                break;
                            case 6:
                                gp=Math.abs((imVol[zm2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                gm=Math.abs((imVol[zp2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                break;
                            case 3:
                                gp=Math.abs((imVol[iZ][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                gm=Math.abs((imVol[iZ][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                break;
                            case 4:
                                gp=Math.abs((imVol[iZ][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                gm=Math.abs((imVol[iZ][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                break;
                            case 1:
                                gp=Math.abs((imVol[iZ][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                gm=Math.abs((imVol[iZ][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                break;
                            case 7:
                                gp=Math.abs((imVol[zp2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                gm=Math.abs((imVol[zm2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                break;
                            case 8:
                                gp=Math.abs((imVol[zm2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                gm=Math.abs((imVol[zp2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                break;
                            case 10:
                                gp=Math.abs((imVol[zm2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                gm=Math.abs((imVol[zp2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                break;
                            case 12:
                                gp=Math.abs((imVol[zm2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                gm=Math.abs((imVol[zp2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                break;
                            case 9:
                                gp=Math.abs((imVol[zp2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                gm=Math.abs((imVol[zm2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                break;
                            case 11:
                                gp=Math.abs((imVol[zp2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                gm=Math.abs((imVol[zm2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                break;
                        }
                        // The voxel is kept when grad is at least both gp and gm. Along x with
                        // spacing 1 and values 0,0,50,100,100 around iX: grad=|100-0|*0.5=50,
                        // gp=|100-50|*0.5=25, gm=|0-50|*0.5=25, so 50 is kept. With 0,10,20,30,40
                        // all three values are 10, and because ties are kept a steady ramp
                        // survives at every voxel.
                        if(grad<gp || grad<gm) {
                            outEdges[iZ][iX+iY*width]=0d;
                        }
                        else {
                            outEdges[iZ][iX+iY*width]=grad;
                        }
                    }
                    else {
                        // Without suppression every voxel simply stores its largest directional
                        // magnitude.
                        outEdges[iZ][iX+iY*width]=grad;
                    }
                }
            }
        }
        // The array is newly allocated here, so the caller owns it and imVol is never written.
        return outEdges;
    }
/*
Gradient directions 0-12:
{1,0,0},{0,1,0},{0,0,1},
{1,1,0},{1,-1,0},{1,0,1},{1,0,-1},{0,1,1},{0,1,-1},
{1,1,1},{1,1,-1},{1,-1,1},{1,-1,-1}
*/
    public static float[][] canny3DEdge(int width, int height, int nbSlices,
        float[][] imVol, double gx, double gy, double gz, 
        float tl, float th) {
        // Float volumes follow the same path: suppression is forced on, and the magnitudes go with
        // 26, tl and th to the float connectRegion3D overload, whose array is returned.
        float[][] outEdges=canny3DEdge(width, height, nbSlices, imVol, gx, gy, gz, true);
        float[][] output=xnConnectRegion3D.connectRegion3D(width, height, 
                                    nbSlices, 26, tl, th, outEdges);
        return output;
    }
    
    /**
     * Float twin of the double magnitude method. Differences, weights and comparisons are all done
     * in double, and only the stored result is narrowed to float.
     */
    public static float[][] canny3DEdge(int width, int height, int nbSlices,
        float[][] imVol, double gx, double gy, double gz, 
        boolean matchOnFirst) {
        int gradDir=0;
        // The output again takes its shape from imVol rather than from the size parameters, with
        // the same preconditions as the double version.
        float[][]outEdges=new float[imVol.length][imVol[0].length];
        // Same per-direction weights, 1/(2L) for each of the 13 directions, computed in double so
        // the float input is not rounded further.
        double[]gradNrms=new double[13];//weights for gradient calculations
        gradNrms[0]=1d/(2*gx);
        gradNrms[1]=1d/(2*gy);
        gradNrms[2]=1d/(2*gz);
        gradNrms[3]=1d/(2*Math.sqrt(gx*gx+gy*gy));
        gradNrms[4]=gradNrms[3];
        gradNrms[5]=1d/(2*Math.sqrt(gx*gx+gz*gz));
        gradNrms[6]=gradNrms[5];
        gradNrms[7]=1d/(2*Math.sqrt(gy*gy+gz*gz));
        gradNrms[8]=gradNrms[7];
        gradNrms[9]=1d/(2*Math.sqrt(gx*gx+gy*gy+gz*gz));
        gradNrms[10]=gradNrms[9];
        gradNrms[11]=gradNrms[9];
        gradNrms[12]=gradNrms[9];
        int xm, ym, zm, xp, yp, zp;
        int xm2, ym2, zm2, xp2, yp2, zp2;
        double grad, grd;
        for(int iX=0; iX<width; iX++) {
            for(int iY=0; iY<height; iY++) {
                for(int iZ=0; iZ<nbSlices; iZ++) {
                    // Clamped neighbour indices, so voxels on the border use one-sided
                    // differences.
                    xp=Math.min(iX+1, width-1);
                    yp=Math.min(iY+1, height-1);
                    zp=Math.min(iZ+1, nbSlices-1);
                    xm=Math.max(iX-1, 0);
                    ym=Math.max(iY-1, 0);
                    zm=Math.max(iZ-1, 0);
                    // Lower indices win ties here as well, so a flat neighbourhood yields
                    // direction 0 with magnitude 0.
                    gradDir=0;
	            grad=Math.abs((imVol[iZ][xp+iY*width]-imVol[iZ][xm+iY*width])*gradNrms[0]);
	            grd=Math.abs((imVol[iZ][iX+yp*width]-imVol[iZ][iX+ym*width])*gradNrms[1]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=1;
                    }
	            grd=Math.abs((imVol[zp][iX+iY*width]-imVol[zm][iX+iY*width])*gradNrms[2]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=2;
                    }
	            grd=Math.abs((imVol[iZ][xp+yp*width]-imVol[iZ][xm+ym*width])*gradNrms[3]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=3;
                    }
	            grd=Math.abs((imVol[iZ][xp+ym*width]-imVol[iZ][xm+yp*width])*gradNrms[4]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=4;
                    }
	            grd=Math.abs((imVol[zp][xp+iY*width]-imVol[zm][xm+iY*width])*gradNrms[5]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=5;
                    }
	            grd=Math.abs((imVol[zm][xp+iY*width]-imVol[zp][xm+iY*width])*gradNrms[6]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=6;
                    }
	            grd=Math.abs((imVol[zp][iX+yp*width]-imVol[zm][iX+ym*width])*gradNrms[7]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=7;
                    }
	            grd=Math.abs((imVol[zm][iX+yp*width]-imVol[zp][iX+ym*width])*gradNrms[8]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=8;
                    }
	            grd=Math.abs((imVol[zp][xp+yp*width]-imVol[zm][xm+ym*width])*gradNrms[9]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=9;
                    }
	            grd=Math.abs((imVol[zm][xp+yp*width]-imVol[zp][xm+ym*width])*gradNrms[10]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=10;
                    }
	            grd=Math.abs((imVol[zp][xp+ym*width]-imVol[zm][xm+yp*width])*gradNrms[11]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=11;
                    }
	            grd=Math.abs((imVol[zm][xp+ym*width]-imVol[zp][xm+yp*width])*gradNrms[12]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=12;
                    }
                    // These are computed for every voxel, even when matchOnFirst is false, but
                    // only the switch below reads them.
                    xm2=Math.max(iX-2, 0);
                    ym2=Math.max(iY-2, 0);
                    zm2=Math.max(iZ-2, 0);
                    xp2=Math.min(iX+2, width-1);
                    yp2=Math.min(iY+2, height-1);
                    zp2=Math.min(iZ+2, nbSlices-1);
                    if(matchOnFirst) {
                        double gm=0d, gp=0d;
                        // The case bodies mirror the double version exactly, so both precisions
                        // suppress the same voxels for the same input values.
                        switch(gradDir) {
                            case 0:
                                gp=Math.abs((imVol[iZ][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                gm=Math.abs((imVol[iZ][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                break;
                            case 2:
                                gp=Math.abs((imVol[zp2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                gm=Math.abs((imVol[zm2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                break;
                            case 5:
                                gp=Math.abs((imVol[zp2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                gm=Math.abs((imVol[zm2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                break;
                            case 6:
                                gp=Math.abs((imVol[zm2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                gm=Math.abs((imVol[zp2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                break;
                            case 3:
                                gp=Math.abs((imVol[iZ][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                gm=Math.abs((imVol[iZ][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                break;
                            case 4:
                                gp=Math.abs((imVol[iZ][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                gm=Math.abs((imVol[iZ][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                break;
                            case 1:
                                gp=Math.abs((imVol[iZ][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                gm=Math.abs((imVol[iZ][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                break;
                            case 7:
                                gp=Math.abs((imVol[zp2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                gm=Math.abs((imVol[zm2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                break;
                            case 8:
                                gp=Math.abs((imVol[zm2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                gm=Math.abs((imVol[zp2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                break;
                            case 10:
                                gp=Math.abs((imVol[zm2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                gm=Math.abs((imVol[zp2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                break;
                            case 12:
                                gp=Math.abs((imVol[zm2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                gm=Math.abs((imVol[zp2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                break;
                            case 9:
                                gp=Math.abs((imVol[zp2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                gm=Math.abs((imVol[zm2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                break;
                            case 11:
                                gp=Math.abs((imVol[zp2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                gm=Math.abs((imVol[zm2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                break;
                        }
                        // grad stays in double through the comparison and is narrowed only on
                        // store, so ties are decided before any rounding to float.
                        if(grad<gp || grad<gm) {
                            outEdges[iZ][iX+iY*width]=0f;
                        }
                        else {
                            outEdges[iZ][iX+iY*width]=(float)grad;
                        }
                    }
                    else {
                        outEdges[iZ][iX+iY*width]=(float)grad;
                    }
                }
            }
        }
        return outEdges;
    }
    
    /**
     * Returns {magnitudes, azimuth, elevation}, and runCanny3D depends on this order. The
     * magnitude pass is the same as in the float method above. The two angle arrays stay null when
     * returnAngles is false.
     */
    public static float[][][] canny3DEdge(int width, int height, int nbSlices,
        float[][] imVol, double gx, double gy, double gz, 
        boolean returnAngles, boolean matchOnFirst) {
        int gradDir=0;
        float[][]outEdges=new float[imVol.length][imVol[0].length];
        double[]gradNrms=new double[13];//weights for gradient calculations
        gradNrms[0]=1d/(2*gx);
        gradNrms[1]=1d/(2*gy);
        gradNrms[2]=1d/(2*gz);
        gradNrms[3]=1d/(2*Math.sqrt(gx*gx+gy*gy));
        gradNrms[4]=gradNrms[3];
        gradNrms[5]=1d/(2*Math.sqrt(gx*gx+gz*gz));
        gradNrms[6]=gradNrms[5];
        gradNrms[7]=1d/(2*Math.sqrt(gy*gy+gz*gz));
        gradNrms[8]=gradNrms[7];
        gradNrms[9]=1d/(2*Math.sqrt(gx*gx+gy*gy+gz*gz));
        gradNrms[10]=gradNrms[9];
        gradNrms[11]=gradNrms[9];
        gradNrms[12]=gradNrms[9];
        int xm, ym, zm, xp, yp, zp;
        int xm2, ym2, zm2, xp2, yp2, zp2;
        double grad, grd;
        for(int iX=0; iX<width; iX++) {
            for(int iY=0; iY<height; iY++) {
                for(int iZ=0; iZ<nbSlices; iZ++) {
                    xp=Math.min(iX+1, width-1);
                    yp=Math.min(iY+1, height-1);
                    zp=Math.min(iZ+1, nbSlices-1);
                    xm=Math.max(iX-1, 0);
                    ym=Math.max(iY-1, 0);
                    zm=Math.max(iZ-1, 0);
                    gradDir=0;
	            grad=Math.abs((imVol[iZ][xp+iY*width]-imVol[iZ][xm+iY*width])*gradNrms[0]);
	            grd=Math.abs((imVol[iZ][iX+yp*width]-imVol[iZ][iX+ym*width])*gradNrms[1]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=1;
                    }
	            grd=Math.abs((imVol[zp][iX+iY*width]-imVol[zm][iX+iY*width])*gradNrms[2]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=2;
                    }
	            grd=Math.abs((imVol[iZ][xp+yp*width]-imVol[iZ][xm+ym*width])*gradNrms[3]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=3;
                    }
	            grd=Math.abs((imVol[iZ][xp+ym*width]-imVol[iZ][xm+yp*width])*gradNrms[4]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=4;
                    }
	            grd=Math.abs((imVol[zp][xp+iY*width]-imVol[zm][xm+iY*width])*gradNrms[5]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=5;
                    }
	            grd=Math.abs((imVol[zm][xp+iY*width]-imVol[zp][xm+iY*width])*gradNrms[6]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=6;
                    }
	            grd=Math.abs((imVol[zp][iX+yp*width]-imVol[zm][iX+ym*width])*gradNrms[7]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=7;
                    }
	            grd=Math.abs((imVol[zm][iX+yp*width]-imVol[zp][iX+ym*width])*gradNrms[8]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=8;
                    }
	            grd=Math.abs((imVol[zp][xp+yp*width]-imVol[zm][xm+ym*width])*gradNrms[9]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=9;
                    }
	            grd=Math.abs((imVol[zm][xp+yp*width]-imVol[zp][xm+ym*width])*gradNrms[10]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=10;
                    }
	            grd=Math.abs((imVol[zp][xp+ym*width]-imVol[zm][xm+yp*width])*gradNrms[11]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=11;
                    }
	            grd=Math.abs((imVol[zm][xp+ym*width]-imVol[zp][xm+yp*width])*gradNrms[12]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=12;
                    }
                    // Two-step neighbours, clamped to the volume like the one-step ones.
                    xm2=Math.max(iX-2, 0);
                    ym2=Math.max(iY-2, 0);
                    zm2=Math.max(iZ-2, 0);
                    xp2=Math.min(iX+2, width-1);
                    yp2=Math.min(iY+2, height-1);
                    zp2=Math.min(iZ+2, nbSlices-1);
                    // matchOnFirst alone decides suppression; returnAngles has no effect on the
                    // magnitudes.
                    if(matchOnFirst) {
                        double gm=0d, gp=0d;
                        switch(gradDir) {
                            case 0:
                                gp=Math.abs((imVol[iZ][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                gm=Math.abs((imVol[iZ][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                break;
                            case 2:
                                gp=Math.abs((imVol[zp2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                gm=Math.abs((imVol[zm2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                break;
                            case 5:
                                gp=Math.abs((imVol[zp2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                gm=Math.abs((imVol[zm2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                break;
                            case 6:
                                gp=Math.abs((imVol[zm2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                gm=Math.abs((imVol[zp2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                break;
                            case 3:
                                gp=Math.abs((imVol[iZ][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                gm=Math.abs((imVol[iZ][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                break;
                            case 4:
                                gp=Math.abs((imVol[iZ][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                gm=Math.abs((imVol[iZ][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                break;
                            case 1:
                                gp=Math.abs((imVol[iZ][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                gm=Math.abs((imVol[iZ][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                break;
                            case 7:
                                gp=Math.abs((imVol[zp2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                gm=Math.abs((imVol[zm2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                break;
                            case 8:
                                gp=Math.abs((imVol[zm2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                gm=Math.abs((imVol[zp2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                break;
                            case 10:
                                gp=Math.abs((imVol[zm2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                gm=Math.abs((imVol[zp2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                break;
                            case 12:
                                gp=Math.abs((imVol[zm2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                gm=Math.abs((imVol[zp2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                break;
                            case 9:
                                gp=Math.abs((imVol[zp2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                gm=Math.abs((imVol[zm2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                break;
                            case 11:
                                gp=Math.abs((imVol[zp2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                gm=Math.abs((imVol[zm2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                break;
                        }
                        if(grad<gp || grad<gm) {
                            outEdges[iZ][iX+iY*width]=0f;
                        }
                        else {
                            outEdges[iZ][iX+iY*width]=(float)grad;
                        }
                    }
                    else {
                        outEdges[iZ][iX+iY*width]=(float)grad;
                    }
                }
            }
        }
        // Both stay null unless requested, so callers must check before reading slots 1 and 2 of
        // the result.
        float[][]angle=null;
        float[][]elev=null;
        if(returnAngles) {
            // The angle arrays are sized from nbSlices and width*height, unlike the magnitude
            // array, which copies imVol's shape.
            angle=new float[nbSlices][width*height];
            elev=new float[nbSlices][width*height];
            double norm;
            // Only interior voxels are visited, so the first and last slice, row and column keep 0
            // in both angle arrays. A volume with fewer than 3 voxels in any dimension leaves both
            // arrays entirely zero.
            for(int iZ=1; iZ<nbSlices-1; iZ++) {
                for(int iY=1; iY<height-1; iY++) {
                    for(int iX=1; iX<width-1; iX++) {
                        // The spacing parameters are no longer read once gradNrms is filled, so
                        // they are reused here for the raw central differences. Unlike the
                        // magnitudes, these differences ignore the spacings and are not halved.
                        gx=imVol[iZ][iX+1+iY*width]-imVol[iZ][iX-1+iY*width];
                        gy=imVol[iZ][iX+(iY+1)*width]-imVol[iZ][iX+(iY-1)*width];
                        gz=imVol[iZ+1][iX+iY*width]-imVol[iZ-1][iX+iY*width];
                        // When all three differences are 0 the norm is 0, the divisions give NaN,
                        // and both angles for that voxel become NaN.
                        norm=Math.sqrt(gx*gx+gy*gy+gz*gz);
                        gx/=norm;
                        gy/=norm;
                        gz/=norm;
                        // Azimuth comes from xMath.atan of the normalised y and x parts. Elevation
                        // is acos of the normalised z part, the angle from the +z axis, which lies
                        // in 0 to π.
                        angle[iZ][iX+iY*width]=(float) xMath.atan(gy, gx);
                        elev[iZ][iX+iY*width]=(float) Math.acos(gz);
                    }
                }
            }
        }
        // The magnitudes in slot 0 are always present; slots 1 and 2 are present only when
        // returnAngles was true.
        return (new float[][][]{outEdges, angle, elev});
    }
    
    /**
     * Double twin of the angle-returning method: same magnitude pass and same interior-only angle
     * pass, with nothing narrowed.
     */
    public static double[][][] canny3DEdge(int width, int height, int nbSlices,
        double[][] imVol, double gx, double gy, double gz, 
        boolean returnAngles, boolean matchOnFirst) {
        int gradDir=0;
        double[][]outEdges=new double[imVol.length][imVol[0].length];
        double[]gradNrms=new double[13];//weights for gradient calculations
        gradNrms[0]=1d/(2*gx);
        gradNrms[1]=1d/(2*gy);
        gradNrms[2]=1d/(2*gz);
        gradNrms[3]=1d/(2*Math.sqrt(gx*gx+gy*gy));
        gradNrms[4]=gradNrms[3];
        gradNrms[5]=1d/(2*Math.sqrt(gx*gx+gz*gz));
        gradNrms[6]=gradNrms[5];
        gradNrms[7]=1d/(2*Math.sqrt(gy*gy+gz*gz));
        gradNrms[8]=gradNrms[7];
        gradNrms[9]=1d/(2*Math.sqrt(gx*gx+gy*gy+gz*gz));
        gradNrms[10]=gradNrms[9];
        gradNrms[11]=gradNrms[9];
        gradNrms[12]=gradNrms[9];
        int xm, ym, zm, xp, yp, zp;
        int xm2, ym2, zm2, xp2, yp2, zp2;
        double grad, grd;
        for(int iX=0; iX<width; iX++) {
            for(int iY=0; iY<height; iY++) {
                for(int iZ=0; iZ<nbSlices; iZ++) {
                    xp=Math.min(iX+1, width-1);
                    yp=Math.min(iY+1, height-1);
                    zp=Math.min(iZ+1, nbSlices-1);
                    xm=Math.max(iX-1, 0);
                    ym=Math.max(iY-1, 0);
                    zm=Math.max(iZ-1, 0);
                    gradDir=0;
	            grad=Math.abs((imVol[iZ][xp+iY*width]-imVol[iZ][xm+iY*width])*gradNrms[0]);
	            grd=Math.abs((imVol[iZ][iX+yp*width]-imVol[iZ][iX+ym*width])*gradNrms[1]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=1;
                    }
	            grd=Math.abs((imVol[zp][iX+iY*width]-imVol[zm][iX+iY*width])*gradNrms[2]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=2;
                    }
	            grd=Math.abs((imVol[iZ][xp+yp*width]-imVol[iZ][xm+ym*width])*gradNrms[3]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=3;
                    }
	            grd=Math.abs((imVol[iZ][xp+ym*width]-imVol[iZ][xm+yp*width])*gradNrms[4]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=4;
                    }
	            grd=Math.abs((imVol[zp][xp+iY*width]-imVol[zm][xm+iY*width])*gradNrms[5]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=5;
                    }
	            grd=Math.abs((imVol[zm][xp+iY*width]-imVol[zp][xm+iY*width])*gradNrms[6]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=6;
                    }
	            grd=Math.abs((imVol[zp][iX+yp*width]-imVol[zm][iX+ym*width])*gradNrms[7]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=7;
                    }
	            grd=Math.abs((imVol[zm][iX+yp*width]-imVol[zp][iX+ym*width])*gradNrms[8]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=8;
                    }
	            grd=Math.abs((imVol[zp][xp+yp*width]-imVol[zm][xm+ym*width])*gradNrms[9]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=9;
                    }
	            grd=Math.abs((imVol[zm][xp+yp*width]-imVol[zp][xm+ym*width])*gradNrms[10]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=10;
                    }
	            grd=Math.abs((imVol[zp][xp+ym*width]-imVol[zm][xm+yp*width])*gradNrms[11]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=11;
                    }
	            grd=Math.abs((imVol[zm][xp+ym*width]-imVol[zp][xm+yp*width])*gradNrms[12]);
                    if(grd>grad) {
                        grad=grd;
                        gradDir=12;
                    }
                    xm2=Math.max(iX-2, 0);
                    ym2=Math.max(iY-2, 0);
                    zm2=Math.max(iZ-2, 0);
                    xp2=Math.min(iX+2, width-1);
                    yp2=Math.min(iY+2, height-1);
                    zp2=Math.min(iZ+2, nbSlices-1);
                    if(matchOnFirst) {
                        double gm=0d, gp=0d;
                        switch(gradDir) {
                            case 0:
                                gp=Math.abs((imVol[iZ][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                gm=Math.abs((imVol[iZ][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[0]);
                                break;
                            case 2:
                                gp=Math.abs((imVol[zp2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                gm=Math.abs((imVol[zm2][iX+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[2]);
                                break;
                            case 5:
                                gp=Math.abs((imVol[zp2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                gm=Math.abs((imVol[zm2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[5]);
                                break;
                            case 6:
                                gp=Math.abs((imVol[zm2][xp2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                gm=Math.abs((imVol[zp2][xm2+iY*width]-imVol[iZ][iX+iY*width])*gradNrms[6]);
                                break;
                            case 3:
                                gp=Math.abs((imVol[iZ][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                gm=Math.abs((imVol[iZ][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[3]);
                                break;
                            case 4:
                                gp=Math.abs((imVol[iZ][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                gm=Math.abs((imVol[iZ][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[4]);
                                break;
                            case 1:
                                gp=Math.abs((imVol[iZ][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                gm=Math.abs((imVol[iZ][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[1]);
                                break;
                            case 7:
                                gp=Math.abs((imVol[zp2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                gm=Math.abs((imVol[zm2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[7]);
                                break;
                            case 8:
                                gp=Math.abs((imVol[zm2][iX+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                gm=Math.abs((imVol[zp2][iX+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[8]);
                                break;
                            case 10:
                                gp=Math.abs((imVol[zm2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                gm=Math.abs((imVol[zp2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[10]);
                                break;
                            case 12:
                                gp=Math.abs((imVol[zm2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                gm=Math.abs((imVol[zp2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[12]);
                                break;
                            case 9:
                                gp=Math.abs((imVol[zp2][xp2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                gm=Math.abs((imVol[zm2][xm2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[9]);
                                break;
                            case 11:
                                gp=Math.abs((imVol[zp2][xp2+ym2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                gm=Math.abs((imVol[zm2][xm2+yp2*width]-imVol[iZ][iX+iY*width])*gradNrms[11]);
                                break;
                        }
                        if(grad<gp || grad<gm) {
                            outEdges[iZ][iX+iY*width]=0d;
                        }
                        else {
                            outEdges[iZ][iX+iY*width]=grad;
                        }
                    }
                    else {
                        outEdges[iZ][iX+iY*width]=grad;
                    }
                }
            }
        }
        // Left null unless returnAngles is set, which runCanny3D relies on when it fills its
        // result slots.
        double[][]angle=null;
        double[][]elev=null;
        if(returnAngles) {
            angle=new double[nbSlices][width*height];
            elev=new double[nbSlices][width*height];
            double norm;
            for(int iZ=1; iZ<nbSlices-1; iZ++) {
                for(int iY=1; iY<height-1; iY++) {
                    for(int iX=1; iX<width-1; iX++) {
                        // The spacing parameters are overwritten with unscaled differences, as in
                        // the float version, after gradNrms has already been filled.
                        gx=imVol[iZ][iX+1+iY*width]-imVol[iZ][iX-1+iY*width];
                        gy=imVol[iZ][iX+(iY+1)*width]-imVol[iZ][iX+(iY-1)*width];
                        gz=imVol[iZ+1][iX+iY*width]-imVol[iZ-1][iX+iY*width];
                        norm=Math.sqrt(gx*gx+gy*gy+gz*gz);
                        gx/=norm;
                        gy/=norm;
                        gz/=norm;
                        // Stored in double without a cast; border voxels stay 0, and voxels with a
                        // zero gradient hold NaN.
                        angle[iZ][iX+iY*width]=xMath.atan(gy, gx);
                        elev[iZ][iX+iY*width]=Math.acos(gz);
                    }
                }
            }
        }
        return (new double[][][]{outEdges, angle, elev});
    }
    
    @SneakyThrows
    public static float[][][] runCanny3D(int width, int height, int nbSlices,
        float[][] imVol, double gx, double gy, double gz, 
        boolean skipCanny, boolean returnAll, boolean suppression, boolean matchOnFirst,
        double gaussx, double gaussy, double gaussz, double lowth, double highth) {
        // Window widths are ceil(2σ+1): σ=1.5 gives 4, σ=2 gives 5 and σ=0 gives 1. wy comes from
        // gaussx, ww from gaussy and wz from gaussz, and they are passed as gauss3D's last three
        // arguments in that order.
        int wy=(int)Math.ceil(2*gaussx+1), ww=(int)Math.ceil(2*gaussy+1);
        int wz=(int)Math.ceil(2*gaussz+1);
        // Five result slots: 0 holds the smoothed volume, or the magnitudes once detection runs; 1
        // and 2 hold azimuth and elevation; 3 and 4 hold the thresholding result. Slots that are
        // not filled stay null.
        float[][][]outEdges=new float[5][][];
        outEdges[0] = new float[imVol.length][];
        // Each row is cloned, so slot 0 never shares rows with the caller even when smoothing and
        // detection are both skipped.
        for(int iZ=0; iZ<imVol.length; iZ++) {
            outEdges[0][iZ]=imVol[iZ].clone();
        }
        // ceil(2σ+1) is positive exactly when σ > -0.5, so smoothing is skipped only when gaussx
        // or gaussy is -0.5 or less; gaussz is not checked.
        if(ww>0 && wy>0) {
            outEdges[0]=xGauss.gauss3D(outEdges[0], width, height, nbSlices, gaussx, gaussy, gaussz, wy, ww, wz);//remove high freq noise
        }
        // With skipCanny set, the result holds only the smoothed copy in slot 0.
        if(!skipCanny) {
            float[][][]phiTheta;
            // suppression is passed as returnAngles, so it decides whether the angles are computed
            // and whether slots 1 and 2 are filled; non-maximum suppression itself is governed by
            // matchOnFirst.
            phiTheta=canny3DEdge(width, height, nbSlices, outEdges[0], gx, gy, gz, suppression, matchOnFirst);
            outEdges[0]=phiTheta[0];
            if(suppression) {
                outEdges[1]=phiTheta[1];
                outEdges[2]=phiTheta[2];
            }
            if(returnAll) {
                // Thresholding works on the magnitudes now held in slot 0, so lowth and highth are
                // on the gradient scale.
                float[][][]dblThresh=xDoubleThresholdF.doubleThreshold(outEdges[0], lowth, highth);
                outEdges[3]=dblThresh[0];
                // Slots 3 and 4 hold the same array reference, so anything connectRegion3D writes
                // through either argument appears in both. The call's return value is not kept, so
                // only its in-place changes reach the result.
                outEdges[4]=dblThresh[0];
                xnConnectRegion3Df.connectRegion3D(
                    outEdges[4], outEdges[3], width, height, nbSlices, outEdges[0]);
            }
        }
        return outEdges;            
    }
    
    /**
     * Double twin of the float pipeline above: same slot layout, window sizes and skip rules,
     * using the double smoothing, threshold and connection helpers.
     */
    @SneakyThrows
    public static double[][][] runCanny3D(int width, int height, int nbSlices,
        double[][] imVol, double gx, double gy, double gz, 
        boolean skipCanny, boolean returnAll, boolean suppression, boolean matchOnFirst,
        double gaussx, double gaussy, double gaussz, double lowth, double highth) {
        // Same window rule, ceil(2σ+1) per axis; σ=1 gives 3.
        int wy=(int)Math.ceil(2*gaussx+1), ww=(int)Math.ceil(2*gaussy+1);
        int wz=(int)Math.ceil(2*gaussz+1);
        double[][][]outEdges=new double[5][][];
        outEdges[0] = new double[imVol.length][];
        for(int iZ=0; iZ<imVol.length; iZ++) {
            // Row copies keep the caller's volume out of slot 0.
            outEdges[0][iZ]=imVol[iZ].clone();
        }
        if(ww>0 && wy>0) {
            outEdges[0]=xGauss.gauss3D(outEdges[0], width, height, nbSlices,
                                        gaussx, gaussy, gaussz, wy, ww, wz);//reduce noise
        }
        if(!skipCanny) {
            double [][][]phiTheta;
            // As in the float version, suppression drives returnAngles and matchOnFirst drives
            // suppression.
            phiTheta=canny3DEdge(width, height, nbSlices, outEdges[0], gx, gy, gz, suppression, matchOnFirst);
            outEdges[0]=phiTheta[0];
            if(suppression) {
                outEdges[1]=phiTheta[1];
                outEdges[2]=phiTheta[2];
            }
            if(returnAll) {
                double[][][]dblThresh=xDoubleThreshold.doubleThreshold(outEdges[0], lowth, highth);
                outEdges[3]=dblThresh[0];
                // Both slots refer to one array, which is then handed to connectRegion3D as its
                // first two arguments.
                outEdges[4]=dblThresh[0];
                xnConnectRegion3D.connectRegion3D(
                    outEdges[4], outEdges[3], width, height, nbSlices, outEdges[0]);
            }
        }
        return outEdges;            
    }

    /**
     * Applies the double pipeline to each colour channel of a packed-RGB volume and repacks the
     * five result slots into packed ints, slot by slot. The result has the same shape as imVol,
     * and slots that the pipeline left null stay null.
     */
    public static int[][][] runCanny3DRGB(int width, int height, int nbSlices,
        int[][] imVol, double gx, double gy, double gz, 
        boolean skipCanny, boolean returnAll, boolean suppression, boolean matchOnFirst,
        double gaussx, double gaussy, double gaussz, double lowth, double highth) {
        java.awt.Color color;
        // Indexed as channel, slice, voxel; each channel copies imVol's shape.
        double[][][] intVol=new double[3][imVol.length][imVol[0].length];
        for(int iVol=0; iVol<imVol.length; iVol++) {
            for(int iSlice=0; iSlice<imVol[iVol].length; iSlice++) {
                // Color(int) takes red from bits 16–23, green from 8–15 and blue from 0–7,
                // ignoring the top byte, so each channel value lies in 0 to 255.
                color = new java.awt.Color(imVol[iVol][iSlice]);
                intVol[0][iVol][iSlice] = color.getRed();
                intVol[1][iVol][iSlice] = color.getGreen();
                intVol[2][iVol][iSlice] = color.getBlue();
            }
        }
        double[][][][] rgb=new double[3][][][];
        // The three channels run independently with identical parameters, so a slot is null for
        // all of them or for none.
        for(int iColor=0; iColor<3; iColor++) {
            rgb[iColor]=runCanny3D(width, height, nbSlices, intVol[iColor], gx, gy, gz,
                skipCanny, returnAll, suppression, matchOnFirst, gaussx, gaussy, gaussz, lowth, highth);
        }
        int[][][]rgbOut=new int[5][][];
        for(int iList=0; iList<5; iList++) {
            // Checking the red channel alone is enough, because all channels fill the same slots.
            if(rgb[0][iList]!=null) {
                rgbOut[iList]=new int[imVol.length][imVol[0].length];
                if(iList==1||iList==2) { //normalize phi and theta
                    // Angles are multiplied by this fixed factor before rounding.
                    // Color(int,int,int) throws IllegalArgumentException for any component outside
                    // 0 to 255, so the scaled angles must stay in that range; border voxels, whose
                    // angle is 0, come out black.
                    double phiTheta2RGB=40.58451048843331;
                    for(int iY=0; iY<imVol.length; iY++) {
                        for(int iX=0; iX<imVol[iY].length; iX++) {
                            color = new java.awt.Color(
                                (int)Math.round(rgb[0][iList][iY][iX]*phiTheta2RGB),
                                (int)Math.round(rgb[1][iList][iY][iX]*phiTheta2RGB),
                                (int)Math.round(rgb[2][iList][iY][iX]*phiTheta2RGB));
                            // getRGB packs the three components with an alpha of 255 in the top
                            // byte.
                            rgbOut[iList][iY][iX]=color.getRGB();
                        }
                    }
                }
                else {//pixel based 8 bit integers
                    // Values are rounded directly, with no scaling. Any channel value that rounds
                    // outside 0 to 255, such as a magnitude above 255, makes the Color constructor
                    // throw.
                    for(int iY=0; iY<imVol.length; iY++) {
                        for(int iX=0; iX<imVol[iY].length; iX++) {
                            color = new java.awt.Color(
                                (int)Math.round(rgb[0][iList][iY][iX]),
                                (int)Math.round(rgb[1][iList][iY][iX]),
                                (int)Math.round(rgb[2][iList][iY][iX]));
                            rgbOut[iList][iY][iX]=color.getRGB();
                        }
                    }
                }
            }
        }
        return rgbOut;
    }
     
    /**
     * Demo pipeline: read an integer volume, convert it to double, blur it, run the thresholding
     * Canny overload, then lay the slices out as one 2D image and show it in a window.
     */
    public static void main(String[] args) {
        String dir=xEnv.getEnv("HOME")+"../Images/Sika/";
        String fname=dir+"Sika3a/3normBg/";
        // A first command-line argument replaces the default volume path.
        if(args.length>0) {
            fname=args[0];
        }
        boolean isColor=false;
        System.out.println("Read image volume");
        // The casts below show the returned layout: slots 0 to 2 hold width, height and slice
        // count as Integer, and slot 3 holds the int[][] volume, one row per slice.
        Object[]imVol=xImageVolIO.nreadVol(fname, 'i', isColor);
        int width=(Integer)imVol[0];
        int height=(Integer)imVol[1];
        int nbSlices=(Integer)imVol[2];
        // The int volume is copied element by element into double, because the blur and edge
        // methods used below take double arrays.
        double[][] intVol=new double[((int[][])imVol[3]).length][((int[][])imVol[3])[0].length];
        for(int iVol=0; iVol<((int[][])imVol[3]).length; iVol++) {
            for(int iSlice=0; iSlice<((int[][])imVol[3])[iVol].length; iSlice++) {
                intVol[iVol][iSlice] = ((int[][])imVol[3])[iVol][iSlice];
            }
        }
        // Dropping the reference leaves only the double copy reachable, so the int volume can be
        // collected.
        imVol=null;
        System.out.println("Gauss filter");
        // σ is 5 on every axis, and the window widths passed below are 8 per axis, in the same
        // argument order runCanny3D uses for gauss3D.
        double gaussx=5d, gaussy=5d;
        double gaussz=gaussx;
        int gx=8, gy=8, gz=8;
        // The blurred result replaces intVol, so detection sees only the smoothed volume.
        intVol=xGauss.gauss3D(intVol, width, height, nbSlices, gaussx, gaussy, gaussz, gx, gy, gz);
        // Unit voxel spacing, so each gradient weight is 1/(2L) with L of 1, √2 or √3.
        double sx=1d, sy=1d, sz=1d;
        // Thresholds on the gradient-magnitude scale; after σ=5 smoothing, slopes are small, which
        // is why both values are below 1.
        double lowThres=0.03d, highThres=0.1d;
        System.out.println("Canny3D");
        // Uses the suppressing threshold overload, so intVol now holds the output of
        // connectRegion3D instead of intensities.
        intVol=canny3DEdge(width, height, nbSlices, intVol, sx, sy, sz, lowThres, highThres);
        int wd=4, imgrow=1024, imgcol=1024;        
        System.out.println("make 2D image from 3D volume and display");
        // Builds a 1024 by 1024 image from the processed volume, passing wd=4 as given.
        double[]img2d=xVolImag.make2Dfrom3Dbord(intVol, wd, width, height, imgrow, imgcol);
        intVol=null;
        // Rescaling to 0 to 255 makes the small connected-edge values visible when displayed.
        img2d=xNormArray.norm(img2d, 0, 255d);
        xDisplay disp=new xDisplay("Canny3D");
        // These two display fields are set before xdisp is called, so they are in place when the
        // window opens.
        disp.keepRel=true;
        disp.exitOnWindow=true;
        disp.xdisp(imgrow, imgcol, img2d);
    }
}
