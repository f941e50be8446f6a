/*
 * Pads or strips a one-voxel false border around a flattened boolean voxel grid, and tests whether
 * any set voxel lies on the grid's outer faces. Grids are stored x fastest, then y, then z, so
 * voxel (x,y,z) sits at x+y*nx+z*nx*ny. The plain methods treat all six faces; the XY variants
 * leave z alone and work on the four side faces only. addSkin and remSkin are inverses when
 * remSkin gets the padded sizes.
 */
package xjava.utilities;

/**
 * utility class for adding or removal of a "skin" at the border (in all directions) of a volumetric representation of a voxel structure
 */
public class xSkinVol {
    public static void main(String args[]){
    }

    /**
     * The sizes passed in are those of the unpadded grid; each grows by 2 and vs is copied one
     * voxel inward. For a 2x2x2 input the result has 64 voxels, and voxel (0,0,0) lands at
     * 1+4+16=21.
     */
    public static boolean[] addSkin(int maxX, int maxY, int maxZ, boolean vs[]){
        maxX=maxX+2;
        maxY=maxY+2;
        maxZ=maxZ+2;
        boolean ret[]= new boolean[maxX*maxY*maxZ];
        int x=0, y=0, z=0, n=0;
        // The bounds subtract 2 because the sizes were already grown, so the loops run over the
        // original extent.
        while (z<maxZ-2){
            while (y<maxY-2){
                while (x<maxX-2){
                    ret[(x+1)+(y+1)*maxX+(z+1)*maxX*maxY]=vs[n++];
                    x=x+1;
                }
                x=0;
                y=y+1;
            }
            y=0;
            z=z+1;
        }
        return ret;
    }

    /**
     * The sizes here are those of the padded grid; the result keeps only the inner
     * (maxX-2)(maxY-2)(maxZ-2) voxels, in the same x-fastest order.
     */
    public static boolean[] remSkin(int maxX, int maxY, int maxZ, boolean vs[]){
        boolean ret[]= new boolean[(maxX-2)*(maxY-2)*(maxZ-2)];
        int x=0, y=0, z=0, n=0;
        while (z<maxZ-2){
            while (y<maxY-2){
                while (x<maxX-2){
                    ret[n++]=vs[(x+1)+(y+1)*maxX+(z+1)*maxX*maxY];
                    x=x+1;
                }
                x=0;
                y=y+1;
            }
            y=0;
            z=z+1;
        }
        return ret;
    }

    /**
     * Pads only in x and y, and every z layer keeps its index, so the result has maxZ layers of
     * (maxX+2)(maxY+2) voxels.
     */
    public static boolean[] addSkinXY(int maxX, int maxY, int maxZ, boolean vs[]){
        maxX=maxX+2;
        maxY=maxY+2;
        boolean ret[]= new boolean[maxX*maxY*maxZ];
        int x=0, y=0, z=0, n=0;
        while (z<maxZ){
            while (y<maxY-2){
                while (x<maxX-2){
                    ret[(x+1)+(y+1)*maxX+z*maxX*maxY]=vs[n++];
                    x=x+1;
                }
                x=0;
                y=y+1;
            }
            y=0;
            z=z+1;
        }
        return ret;
    }

    public static boolean[] remSkinXY(int maxX, int maxY, int maxZ, boolean vs[]){
        boolean ret[]= new boolean[(maxX-2)*(maxY-2)*maxZ];
        int x=0, y=0, z=0, n=0;
        while (z<maxZ){
            while (y<maxY-2){
                while (x<maxX-2){
                    ret[n++]=vs[(x+1)+(y+1)*maxX+z*maxX*maxY];
                    x=x+1;
                }
                x=0;
                y=y+1;
            }
            y=0;
            z=z+1;
        }
        return ret;
    }

    /**
     * Checks the z=0 and z=nz-1 planes, then y=0 and y=ny-1, then x=0 and x=nx-1. Once one set
     * voxel is found, the later face groups are skipped.
     */
    public static boolean touchBorder(int nx, int ny, int nz, boolean vs[]){
        boolean touching=false;
        if (!touching)
        for (int j=0;j<ny;j++)
            for (int i=0;i<nx;i++) {
                if (vs[i+j*nx])
                    touching=true;
                if (vs[i+j*nx+(nz-1)*nx*ny])
                    touching=true;
            }
        if (!touching)
        for (int j=0;j<nz;j++)
            for (int i=0;i<nx;i++) {
                if (vs[i+j*nx*ny])
                    touching=true;
                if (vs[i+(ny-1)*nx+j*nx*ny])
                    touching=true;
            }
        if (!touching)
        for (int j=0;j<nz;j++)
            for (int i=0;i<ny;i++) {
                if (vs[i*nx+j*nx*ny])
                    touching=true;
                if (vs[nx-1+i*nx+j*nx*ny])
                    touching=true;
            }
        return touching;
    }

    /**
     * Like touchBorder, but skips the bottom and top z planes and checks only the y and x faces.
     */
    public static boolean touchBorderXY(int nx, int ny, int nz, boolean vs[]){
        boolean touching=false;
        if (!touching)
        for (int j=0;j<nz;j++)
            for (int i=0;i<nx;i++) {
                if (vs[i+j*nx*ny])
                    touching=true;
                if (vs[i+(ny-1)*nx+j*nx*ny])
                    touching=true;
            }
        if (!touching)
        for (int j=0;j<nz;j++)
            for (int i=0;i<ny;i++) {
                if (vs[i*nx+j*nx*ny])
                    touching=true;
                if (vs[nx-1+i*nx+j*nx*ny])
                    touching=true;
            }
        return touching;
    }
}
