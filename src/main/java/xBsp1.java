/*
 * Loads three images and shows each one. It then builds one image whose red, green and blue come
 * from images 1, 2 and 3 and shows it. The output takes the largest width and the largest height
 * found, and smaller images repeat as tiles to fill it.
 */
import java.awt.Color;
import java.awt.Frame;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xBsp1 extends Frame{


    public static void main(String[] args){
        String[] baf=xUtil.getInputParam(args,new xParam().put("image file 1: ").put("image file 2: ").put("image file 3: "));
            int[][] inpixels=new int[baf.length][];
            xjava.display.xDisplay[] imEng=new xjava.display.xDisplay[baf.length];
            int i=0,baUn,maXwi=0,maxe=0;
            int[] natw=new int[baf.length];
            int[] nat=new int[baf.length];

            // The loop covers every path given, but the merge below reads indices 0, 1 and 2, so
            // it needs at least three images.
            for(baUn=0;baUn<baf.length;baUn++){

            xjava.imagegrabber.xImageGrabber pv=new xjava.imagegrabber.xImageGrabber(baf[baUn]);
            natw[baUn]=pv.getWidth();
            nat[baUn]=pv.getHeight();
            inpixels[baUn]=pv.getInpPixelsCompact();
            imEng[baUn]=new xjava.display.xDisplay("Originalpflanze "+baf[baUn]);

            imEng[baUn].trueColor=true;
            imEng[baUn].keepRel=true;
            imEng[baUn].exitOnWindow=true;
            imEng[baUn].xdisp(natw[baUn], nat[baUn], inpixels[baUn]);
            imEng[baUn].setDim(400, 400);

            xFormat.printf("image [%d]: %s, width: %d, height: %d\n",new xParam().put(baUn).put(baf[baUn]).put(natw[baUn]).put(nat[baUn]));
            // These running maxima set the output size.
            maXwi=(natw[baUn]>maXwi) ?  natw[baUn] : maXwi;
            maxe=(nat[baUn]>maxe) ?  nat[baUn] : maxe;
        }
        // red from image 1, green from image 2, blue from image 3, tiled to the largest size
        int[] ousi=new int[maXwi*maxe];
        for(int imRow=0;imRow<maxe;imRow++){
            for(int imCol=0;imCol<maXwi;imCol++){
            // Modulo wraps each source: in a 200-pixel-wide image, output column 250 reads column
            // 50. i walks the output row by row.
            ousi[i++]=
                  new Color( new Color(inpixels[0][(imCol%natw[0])+(imRow%nat[0])*natw[0]]).getRed(),
                    new Color(inpixels[1][(imCol%natw[1])+(imRow%nat[1])*natw[1]]).getGreen(),
                    new Color(inpixels[2][(imCol%natw[2])+(imRow%nat[2])*natw[2]]).getBlue()
                  ).getRGB();

            }
        }

        xjava.display.xDisplay imEnge=new xjava.display.xDisplay("verwurstelte Pflanze");
        imEnge.trueColor=true;
        imEnge.keepRel=true;
        imEnge.exitOnWindow=true;
        imEnge.xdisp(maXwi, maxe, ousi);
        imEnge.setDim(600, 600);


    }
}
