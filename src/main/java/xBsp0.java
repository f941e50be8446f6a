/*
 * Loads one image, named by the arguments or a prompt, and shows it. It then swaps the red and
 * blue channels inside the central three fifths of width and height and shows the result in a
 * second window. The pixels are packed one int per pixel, row by row, and both displays get the
 * same array.
 */
import java.awt.Color;
import java.awt.Frame;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xBsp0 extends Frame{
    public static void main(String[] args){
        String[] baf=xUtil.getInputParam(args,new xParam().put("image file: "));
        xFormat.printf("original image: %s\n",new xParam().put(baf[0]));
        xjava.imagegrabber.xImageGrabber pv=new xjava.imagegrabber.xImageGrabber(baf[0]);
        int natWidth=pv.getWidth();
        int natHei=pv.getHeight();
        int[] inpixels=pv.getInpPixelsCompact();
        xjava.display.xDisplay imEng=new xjava.display.xDisplay("Originalpflanze");
        imEng.trueColor=true;
        imEng.keepRel=true;
        imEng.exitOnWindow=true;
        imEng.xdisp(natWidth, natHei, inpixels);
        imEng.setDim(400, 400);
        // swap red and blue in the central region
        for(int imRow=natHei/5;imRow<(natHei*4/5);imRow++){
            // For a 100 by 100 image, rows and columns 20..79 change. Color(int) ignores alpha, so
            // every changed pixel becomes opaque.
            for(int imCol=natWidth/5;imCol<(natWidth*4/5);imCol++){
                inpixels[imCol+imRow*natWidth]=
                  new Color(new Color(  inpixels[imCol+imRow*natWidth]).getBlue(),
                    new Color(inpixels[imCol+imRow*natWidth]).getGreen(),
                    new Color(inpixels[imCol+imRow*natWidth]).getRed()
                  ).getRGB();
            }
        }
        imEng=new xjava.display.xDisplay("verwurstelte Pflanze");
        imEng.trueColor=true;
        imEng.keepRel=true;
        imEng.exitOnWindow=true;
        imEng.xdisp(natWidth, natHei, inpixels);
        imEng.setDim(400, 400);

    }


}
