/*
 * Writes a 400 by 400 16-bit TIFF test image made of a 20 by 20 grid of square tiles, each 20
 * pixels wide, and displays it.
 */
import xjava.file.xIma;

public class xCarree {
    public static void main(String[] args){
        int width=400;
        int height=400;
        int depth=1;
        String file="E:/Data/Images/Test/xCarree.tif";
        String bitDepth="16";
        String type="tiff";
        short[] imData=new short[width*height*depth];
        int dims=       20;
        int daDepth=    1;
        int mxEdgL=     dims*dims*daDepth;
        int xmSec=width/dims;
        int ymSec=height/dims;
        int zmSec=depth/daDepth;
        int i=0;
        int borderInt;
        // each tile gets its own grey value, first tile black, last tile white
        for(int diCol=0;diCol<depth;diCol++){
            for(int mor=0;mor<height;mor++){
                for(int col=0;col<width;col++){
                    // The tile index is the column tile plus 20 times the row tile; with depth 1
                    // the last term is 0.
                    borderInt=col/xmSec+mor/ymSec*dims+diCol/zmSec*dims*dims;
                    // Tile 0 is 0 and tile 399 is 32767; every other tile is 9800 plus its index,
                    // e.g. tile 1 is 9801 and tile 398 is 10198.
                    if(borderInt==0) imData[i++]=0;
                        else if(borderInt==(mxEdgL-1)) imData[i++]=32767;
                            else imData[i++]=(short)(10000-mxEdgL/2+borderInt);
                }
            }
        }

        xIma.disp(width,height,depth,imData,bitDepth,"xCarree",true);

        xIma.write(file,"Titel",type,bitDepth,width,height,depth,imData);

    }

}
