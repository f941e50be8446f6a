package xjava.gauss;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
* <p>Title: xGaussNoise</p>
* <p>Description:</p>
* <p>Adds Gaussian noise to 2D images or 3D image volumes.
* Additive noise is either absolute or relative:
* <UL><code>absolute: v'(i,j) = v(i,j) + sigma</code>
*         <br><code>   relative: v'(i,j) = v(i,j) + sigma * v(i,j)</code>
* </UL>
*
*<p>The standard deviation is scaled in terms of absolute or relative noise scaled
* by the average pixel intensity:
* <UL><code>scaled_sigma = absolute_sigma * mean ( v(i,j) )</code>.</UL>
* </p>
*/
public class xGaussNoise {
	public static PrintStream ps=System.out;
   
   //--------------------------------------------- main ------------------------------------------
   //===== main
   /** 
   * The main is a command line handler. 
   * It gets the command line parameter, reads the image(s) and calls the noiseGauss function. 
   * Finally, it saves the image(s). 
   *
   * @params argv - the command line arguments 
   */
   public static void main(String argv[]) {
      // default parameters
      String  inputPath=null,outputPath=null, 
         preamble = "x";
      double sigma = 10;
      String noiseTypeArg = "a";
      long seed = System.currentTimeMillis();
      boolean volume3D = false,display=false,verbose=false;
   
      // no parameter? then show usage syntax and exit
      if (argv.length==0) argv=new String[]{"-u"};
   
      // handle command line
      xArgs xargs=new xArgs().
         put ("-i  <inputPath>",'s',"Input image or volume.  (Default: '"+inputPath+"')").
         put ("-o  <outPath>",'s',"Path for output image or  volume.  (Default: '"+outputPath+"')").
         put ("-p  <preamble>",'s',"Preamble for the output image name.  (Default: '"+preamble+"')").
         put ("-s  <size>",'d',"Standard deviation.  (Default: '"+sigma+"')").
         put ("-n  <seed>",'i',"Seed for random number.  (Default: '"+seed+"')").
         put ("-r",'s',"Type of noise: 'a' for absolute, 'r' for pixelwise relative, 'm' for relative to the mean value.  (Default: '"+noiseTypeArg+"')").
         put ("-z",'b',"Evaluation of 3D volume (instead of slice-wise)?  (Default: '"+volume3D+"')").
         put ("-d",'b',"Display images?  (Default: '"+display+"')").
         put ("-v",'b',"Verbose?  (Default: '"+verbose+"')");
      Object[] args = xArgs.getArgs (argv,"xjava.filter.xGaussNoise",
         "This program adds Gaussian noise to 2D images or to 3D image volumes.",
         xargs);
      // The order of these reads must match the order of the put calls above, because getArgs
      // returns values by position.
      int argNr=0;
      if (args[argNr++]!=null) inputPath = (String)args[argNr-1];
      if (args[argNr++]!=null) outputPath = (String)args[argNr-1];
      if (args[argNr++]!=null) preamble = (String)args[argNr-1];
      if (args[argNr++]!=null) sigma=((Double)args[argNr-1]).doubleValue();
      // The seed is read as an Integer, so a seed given on the command line is limited to the int
      // range, while the default taken from the clock is a full long.
      if (args[argNr++]!=null) seed = ((Integer)args[argNr-1]).intValue();
      if (args[argNr++]!=null) noiseTypeArg = ((String)args[argNr-1]).toLowerCase();
      // Only the first character of the type option counts; "abs" acts as 'a'. Any letter other
      // than 'r' or 'm' gives absolute noise.
      char noiseChar = new String(noiseTypeArg).charAt(0);
      // Boolean flags toggle their default, so passing a flag turns its false default into true.
      if (args[argNr++]!=null) volume3D=!volume3D;
      if (args[argNr++]!=null) display=!display;
      if (args[argNr++]!=null) verbose=!verbose;
      if (verbose) {
         String str="java xjava.filter.xGaussNoise";
         for (int k=0; k<argv.length; k++) str+=" "+argv[k];
         ps.println("Call: "+str);
      }
      if (verbose) {
         ps.println("Path to input image:               "+inputPath);
         ps.println("Path for output image:             "+outputPath);
         ps.println("Preamble:                          "+preamble);
         ps.println("Gaussian noise standard deviation: "+sigma);
         ps.println("Type of noise:                     "+noiseChar);
         ps.println("3D processing:                     "+volume3D);
         ps.println("Display images:                    "+display);
         ps.println("Verbose:                           "+verbose);
      }
      
      // collect all files
      String files[] = xList.listFiles(inputPath,new xImageFileFilter_GaussNoise(),false);
      
      // and process them one-by-one
      long startTime =System.currentTimeMillis();
      if (verbose) ps.println("Start at "+Calendar.getInstance ().getTime());
      Object filtered;
      // A volume is read only when the input lists more than one file and -z is given. Otherwise
      // every file, including a lone volume slice, is handled as a separate 2D image.
      if (files.length>1 && volume3D) {
      if (verbose) { ps.println(); ps.println("get image volume..."); }
      if (inputPath==null) return;
      String in=inputPath.replace('\\','/');
      Object[] arr=xImageVolIO.nreadVolX(in);
      Object volume=arr[0];
      int mx=((int[])arr[1])[0],my=((int[])arr[1])[1],mz=((int[])arr[1])[2];
      int numBits=((int[])arr[2])[0],numBands=((int[])arr[2])[1];
      if (verbose) {
         ps.println("Image volume: "+in);
         ps.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
         ps.println("numBits, numBands: ("+numBits+", "+numBands+")");
      }
      if (display) {
      if (numBands==1) xDisplay.DispVol(mx,my,1024,1024,2,volume,"original volume",true,2);
      else xDisplay.DispRgbVol(mx,my,1024,1024,2,(int[][])volume,"original volume",true);
      }
      
      // add noise to the given image volume
      if (verbose) ps.println("median filtering...");
      filtered=null;
      if (numBands==1) 
      filtered = noiseGauss(sigma,mx,my,mz,volume,noiseChar,seed,numBits==16?65535:255);
      else if (numBands==3) {
      // RGB pixels are split into 0..255 channels and noised one at a time, because noiseGauss
      // handles only a single band.
      int[][] red=new int[mz][mx*my], green=new int[mz][mx*my],blue=new int[mz][mx*my];
      for (int k=0; k<mz; k++)
      for (int p=0; p<mx*my; p++) {
      red[k][p]=(new Color(((int[][])volume)[k][p])).getRed();
      green[k][p]=(new Color(((int[][])volume)[k][p])).getGreen();
      blue[k][p]=(new Color(((int[][])volume)[k][p])).getBlue();
      }
      int[][] fRed = (int[][])noiseGauss(sigma,mx,my,mz,red,noiseChar,seed);
      int[][] fGreen = (int[][])noiseGauss(sigma,mx,my,mz,green,noiseChar,seed);
      int[][] fBlue = (int[][])noiseGauss(sigma,mx,my,mz,blue,noiseChar,seed);
      filtered=new int[mz][mx*my];
      for (int k=0; k<mz; k++)
      for (int p=0; p<mx*my; p++) {
      ((int[][])filtered)[k][p]=(new Color(fRed[k][p],fGreen[k][p],fBlue[k][p])).getRGB();
      }
      }
      
      // stack the images and save result to one file
      if (outputPath!=null) {
         String out=outputPath.replace('\\','/');
         if (verbose) ps.println("write image volume to "+out);
         xFile.mkdir(out);
         if (numBands==1) {
         if (numBits==8) {
            int[][] pixels=new int[mz][mx*my];
            for (int k=0; k<mz; k++) for (int p=0; p<mx*my; p++) pixels[k][p]=Math.round(((int[][])filtered)[k][p]);
            xImageVolIO.writeVol(out,preamble,pixels,new int[]{mx,my,mz},null);
         } else if (numBits==16) {
            int[][] pixels=new int[mz][mx*my];
            for (int k=0; k<mz; k++) for (int p=0; p<mx*my; p++) pixels[k][p]=Math.round(((int[][])filtered)[k][p]);
            xImageVolIO.writeVol16(out,preamble,pixels,new int[]{mx,my,mz},null);
         } else if (numBits==32) {
            // This cast only succeeds when the noise result is float data, which requires 32-bit
            // input to have been read as float.
            xImageVolIO.writeVol32(out,preamble,(float[][])filtered,new int[]{mx,my,mz},null);
         }
         } else if (numBands==3) {
            if (numBits==8) {
               int[][] pixels=new int[mz][mx*my];
               for (int k=0; k<mz; k++) for (int p=0; p<mx*my; p++) pixels[k][p]=Math.round(((int[][])filtered)[k][p]);
               xImageVolIO.writeVolRGB(out,preamble,pixels,new int[]{mx,my,mz},null);
            } else System.out.println("unknown image format!");
         }
      }
      
      // show the stacked result
      if (display) {
      if (numBands==1) xDisplay.DispVol(mx,my,1024,1024,2,filtered,"filtered volume",true,2);
      else xDisplay.DispRgbVol(mx,my,1024,1024,2,(int[][])filtered,"filtered volume",true);
      }
   } else {
   for (int k=0; k<files.length; k++) {
      String names[] = {files[k]};
      
      // read the image(s)
      if (verbose) { ps.println(); ps.println("get image..."); }
      // A null entry stops the whole run, not just this file.
      if (names[0]==null) return;
      String in=names[0].replace('\\','/');
      Object[] arr=xImageVolIO.readImaX(in);
      Object image=arr[0];
      int mx=((int[])arr[1])[0],my=((int[])arr[1])[1];
      int numBits=((int[])arr[2])[0],numBands=((int[])arr[2])[1];
      if (in!=null) in=in.replace('\\','/');
      // outputPath is reassigned on every iteration, but the replacement has the same result each
      // time.
      if (outputPath!=null) outputPath=outputPath.replace('\\','/');
      if (verbose) {
         ps.println("Image: "+in);
         ps.println("mx, my: ("+mx+", "+my+")");
         ps.println("numBits, numBands: ("+numBits+", "+numBands+")");
      }
      if (display) {
         if (numBands==1) xDisplay.DispIma(mx,my,image,"original image",true,2);
         else xDisplay.DispRgbIma(mx,my,(int[])image,"original image",true);
      }
      
      // add noise to the given image
      if (verbose) ps.println("median filtering...");
      filtered=null;
      if (numBands==1) 
         filtered = noiseGauss(sigma,mx,my,1,image,noiseChar,seed,numBits==16?65535:255);
      else if (numBands==3) {
         int[] red=new int[mx*my], green=new int[mx*my],blue=new int[mx*my];
         for (int p=0; p<mx*my; p++) {
            red[p]=(new Color(((int[])image)[p])).getRed();
            green[p]=(new Color(((int[])image)[p])).getGreen();
            blue[p]=(new Color(((int[])image)[p])).getBlue();
         }
         int[] fRed = (int[])noiseGauss(sigma,mx,my,1,red,noiseChar,seed);
         int[] fGreen = (int[])noiseGauss(sigma,mx,my,1,green,noiseChar,seed);
         int[] fBlue = (int[])noiseGauss(sigma,mx,my,1,blue,noiseChar,seed);
         filtered=new int[mx*my];
         for (int p=0; p<mx*my; p++) {
            ((int[])filtered)[p]=(new Color(fRed[p],fGreen[p],fBlue[p])).getRGB();
         }
      }
      
      // save the result
      if (outputPath!=null) {
         String name=in; if (in.indexOf('/')>=0) name=in.substring(in.lastIndexOf('/')+1,in.length());
         String out=outputPath+"/"+preamble+name;
         // A lone image is written to the output path itself unless that is an existing
         // directory; several images go into the output path as a directory.
         if (files.length==1 && !(new File(outputPath)).isDirectory()) out=outputPath;
         outputPath=outputPath.replace('\\','/');
         if (verbose) ps.println("write image to "+outputPath);
         xFile.mkdir(new File(out).getAbsoluteFile().getParent());
         if (numBands==1) {
            if (numBits==8) {
               int[] pixels=new int[mx*my];
               for (int p=0; p<mx*my; p++) pixels[p]=Math.round(((int[])filtered)[p]);
               xImageVolIO.writeIma(out,pixels,mx,my);
            } else if (numBits==16) {
               int[] pixels=new int[mx*my];
               for (int p=0; p<mx*my; p++) pixels[p]=Math.round(((int[])filtered)[p]);
               xImageVolIO.writeIma16(out,pixels,mx,my);
            } else if (numBits==32) {
               xImageVolIO.writeIma32(out,(float[])filtered,mx,my);
            }
         } else if (numBands==3) {
            if (numBits==8) {
               int[] pixels=new int[mx*my];
               for (int p=0; p<mx*my; p++) pixels[p]=Math.round(((int[])filtered)[p]);
               xImageVolIO.writeRgbIma(out,pixels,mx,my);
            } else System.out.println("unknown image format!");
         }
      }
      
      // show the result
      if (display) {
         if (numBands==1) xDisplay.DispIma(mx,my,filtered,"filtered image",true,2); 
         else xDisplay.DispRgbIma(mx,my,(int[])filtered,"filtered image",true);
      }
      }
   }
      
      if (verbose) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-startTime));
   }

   //--------------------------------------------- noiseGauss ------------------------------------------
   //===== noiseGauss
   /** 
   * Applies Gaussian noise to an image (2D) or image volume (3D). 
   *
   * @param sigma the noise standard deviation. For 'r' it is relative to each pixel value, for 'm' it is scaled by the average pixel intensity.
   * @param width the image / volume width
   * @param height the image / volume height
   * @param depth the image / volume depth
   * @param data the data. This may be a 2D image or a 3D image volume.
   * @param type the kind of noise added: 'a' for absolute, 'r' for pixelwise relative, 'm' for relative to the mean value 
   * @param randomSeed a seed for the random computation of the new noisy pixels 
   * @param maxValue the upper bound of integer results (255 for 8-bit, 65535 for 16-bit data)
   *
   * @return the noisy data (as int or float, depending in input)
   */
   public static Object noiseGauss(double sigma, int width, int height, int depth, Object data, char type, long randomSeed, int maxValue) {
      // One generator per call, so the same seed always gives the same noise sequence; each colour
      // band is a separate call with the same seed and therefore gets identical noise draws.
      Random rand=new Random(randomSeed);
      // convert to int[][] if needed or copy
      Object filtered=null;
      if (data instanceof int[] || data instanceof int[][]) {
         int[][] extData;
         // A flat 2D image is wrapped as a one-slice volume so that 2D and 3D input share one code
         // path.
         if (data instanceof int[]) extData=new int[][]{(int[])data};
         else extData = (int[][])data;
         // scale sigma by the mean value if requested
         double rsigma=sigma;
         if (type=='m') {
            double meanValue=0;
            for (int i=0; i<extData.length; i++) for (int p=0; p<extData[i].length; p++) meanValue+=extData[i][p];
            // The mean divides by slices times the length of the first slice, so all slices are
            // assumed to be the same length. Example: two slices of four pixels summing to 800
            // give a mean of 100, and sigma 0.1 becomes 10.
            meanValue=meanValue/(extData.length*extData[0].length);
            rsigma*=meanValue;
         }
         filtered = new int[extData.length][extData[0].length];
      
         // prepare for normally distributed random numbers
         double randVal1,randVal2,sqrtM2lnRand,twoPI_rand2,rand1;
         // Loop bounds come from width, height and depth, not from the array sizes. Pixels beyond
         // width*height*depth stay 0 in the result, and depth greater than the number of slices
         // runs off the array.
         for (int p=0; p<depth; p++)
         for (int j=0; j<height; j++)
         for (int k=0; k<width; k++) {
            // get normally distributed random number
            do rand1=rand.nextDouble(); while( rand1 == 0.0 );
            randVal2=rand.nextDouble();
            sqrtM2lnRand=Math.sqrt(-2.0*Math.log(rand1));
            twoPI_rand2=2.0*Math.PI*randVal2;
            // Only the cosine half of the Box-Muller pair is used; a fresh pair of uniform draws
            // is taken for every pixel.
            randVal1=sqrtM2lnRand*Math.cos(twoPI_rand2);
            double delta=0;
            // For 'r' the spread grows with the pixel value: a pixel of 200 with sigma 0.1 gets a
            // standard deviation of 20, and a pixel of 0 gets no noise.
            if (type=='r') delta+=extData[p][k+j*width]*rsigma*randVal1;      // gauss bell-curve relative to the data value
            else delta+=rsigma*randVal1;                             // gauss bell-curve
            double val=extData[p][k+j*width]+delta;
            // Integer output is clamped to 0..maxValue. The cast truncates toward zero, so 12.9 becomes 12.
            if (val<0) ((int[][])filtered)[p][k+j*width]=0;         // clamp to the 0..maxValue range, else truncate to an integer
            else if (val>maxValue) ((int[][])filtered)[p][k+j*width]=maxValue;
            else ((int[][])filtered)[p][k+j*width]=(int)val;
         }
         // A 2D input was wrapped as a single slice, so it is unwrapped again and the caller gets
         // back the same array shape it passed in.
         if (data instanceof int[]) filtered=((int[][])filtered)[0];
      } else if (data instanceof float[] || data instanceof float[][]) {
         float[][] extData;
         if (data instanceof float[]) extData=new float[][]{(float[])data};
         else extData = (float[][])data;
         // scale sigma by the mean value if requested
         double rsigma=sigma;
         if (type=='m') {
            double meanValue=0;
            for (int i=0; i<extData.length; i++) for (int p=0; p<extData[i].length; p++) meanValue+=(double)extData[i][p];
            meanValue=meanValue/(extData.length*extData[0].length);
            rsigma*=meanValue;
         }
         filtered = new float[extData.length][extData[0].length];
      
         // prepare for normally distributed random numbers
         double randVal1,randVal2,sqrtM2lnRand,twoPI_rand2,rand1;
         for (int p=0; p<depth; p++)
         for (int j=0; j<height; j++)
         for (int k=0; k<width; k++) {
            // get normally distributed random number
            do rand1=rand.nextDouble(); while( rand1 == 0.0 );
            randVal2=rand.nextDouble();
            sqrtM2lnRand=Math.sqrt(-2.0*Math.log(rand1));
            twoPI_rand2=2.0*Math.PI*randVal2;
            randVal1=sqrtM2lnRand*Math.cos(twoPI_rand2);
            double delta=0;
            if (type=='r') delta+=extData[p][k+j*width]*rsigma*randVal1;      // gauss bell-curve relative to the data value
            else delta+=rsigma*randVal1;                             // gauss bell-curve
            double val=(double)extData[p][k+j*width]+delta;
            // Float data is clamped only at 0 and has no upper bound.
            if (val<0) ((float[][])filtered)[p][k+j*width]=0;         // clamp negative values to 0
            else ((float[][])filtered)[p][k+j*width]=(float)val;
         }
         if (data instanceof float[]) filtered=((float[][])filtered)[0];
      }
      // Stays null for any data type other than int or float, one- or two-dimensional.
      return filtered;
   }

   /** As above, with integer results clamped to 0..255 (8-bit data). */
   public static Object noiseGauss(double sigma, int width, int height, int depth, Object data, char type, long randomSeed) {
      return noiseGauss(sigma,width,height,depth,data,type,randomSeed,255);
   }

}
