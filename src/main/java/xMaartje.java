/*
 * Recolors an RGB image, read from the path argument or a default file. Each connected region of
 * non-black pixels gets its mean color, and the whole region is painted in whichever of four
 * reference colors is nearest in Euclidean RGB distance. A boolean mask marks the pixels still to
 * do, and each grown region is cleared from it, so every region is handled once. The result is
 * written next to the input, with "x" put in front of the file name.
 */
import java.awt.Color;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.region.xRegGrow2D;

public class xMaartje
{

public static void main(String[] args)
{
  String p="E:/Data/User/Bilder/Sample/";
  String fn=p+"Clip1Seg.tif";   // orig image if no file specified
  if (args.length>0)
  {
    p="";
    fn=args[0].replace('\\','/');
  }
  // Splits off the directory with its trailing slash, e.g. "a/b/c.tif" gives p "a/b/" and fn
  // "c.tif"; backslashes in an argument were already turned into slashes.
  if(fn.indexOf('/')>=0)
  {
    p=fn.substring(0,fn.lastIndexOf('/')+1);
    fn=fn.substring(fn.lastIndexOf('/')+1);
  }
  // reference colors
  double[] refColor1={130, 58, 150}; // color for region 1
  double[] refColor2={158, 27, 31};  // color for region 2
  double[] refColor3={105, 189, 69};  // color for region 3
  double[] refColor4={2, 179, 237};  // color for region 4

  // read image
  int[][]io=xImageVolIO.readIma(p+fn);
  int[]rgb=io[0];
  int w=io[1][0];
  int h=io[1][1];
  int nf=io[2][0];
  int nt=io[2][1];

  boolean dbg=false;
  if(dbg)
    xDisplay.DispRgbIma(w,h,rgb,"original image",false);

  // compute region mask
  boolean[]m=new boolean[w*h];
  for(int i=0;i<w*h;i++)
  {
    int r=new Color(rgb[i]).getRed();
    int g=new Color(rgb[i]).getGreen();
    int b=new Color(rgb[i]).getBlue();
    // Only pure black (0,0,0) pixels stay outside the mask.
    if(r>0||g>0||b>0)
      m[i]=true;
  }

  if(dbg)
    xDisplay.DispIma(w,h,m,"mask",true);

  // for all mask pixels
  for(int i=0;i<w*h;i++)
  {
    // Pixels of regions already recolored were cleared, so only one pixel of each region starts a
    // grow.
    if(m[i])
    {
      // find connected region
      int[]reg=xRegGrow2D.reggro2D(w,h,i,4,m);
      // compute average color
      double r=0,g=0,b=0;
      for(int n=0;n<reg.length;n++)
      {
        r+=(double)new Color(rgb[reg[n]]).getRed();
        g+=(double)new Color(rgb[reg[n]]).getGreen();
        b+=(double)new Color(rgb[reg[n]]).getBlue();
      }
      // Divides each channel sum by the region's pixel count to get its mean.
      r/=(double)(reg.length);
      g/=(double)(reg.length);
      b/=(double)(reg.length);
      // determine rgbcolor distances
      double d1=Math.sqrt(Math.pow(refColor1[0]-r,2)+Math.pow(refColor1[1]-g,2)+Math.pow(refColor1[2]-b,2));
      double d2=Math.sqrt(Math.pow(refColor2[0]-r,2)+Math.pow(refColor2[1]-g,2)+Math.pow(refColor2[2]-b,2));
      double d3=Math.sqrt(Math.pow(refColor3[0]-r,2)+Math.pow(refColor3[1]-g,2)+Math.pow(refColor3[2]-b,2));
      double d4=Math.sqrt(Math.pow(refColor4[0]-r,2)+Math.pow(refColor4[1]-g,2)+Math.pow(refColor4[2]-b,2));
      // assign reference color
      double newR=0,newG=0,newB=0;
      // Strict comparisons settle ties toward the later color: if d1 equals d2 and both are
      // smallest, d1<d2 fails and color 2 is chosen.
      if(d1<d2&&d1<d3&&d1<d4)
      {
        newR=refColor1[0];
        newG=refColor1[1];
        newB=refColor1[2];
      }
      else if(d2<d3&&d2<d4)
      {
        newR=refColor2[0];
        newG=refColor2[1];
        newB=refColor2[2];
      }
      else if(d3<d4)
      {
        newR=refColor3[0];
        newG=refColor3[1];
        newB=refColor3[2];
      }
      else
      {
        newR=refColor4[0];
        newG=refColor4[1];
        newB=refColor4[2];
      }
      for(int n=0;n<reg.length;n++)
      {
        rgb[reg[n]]= // set new region color
                new Color((int)Math.round(newR),(int)Math.round(newG),(int)Math.round(newB)).getRGB();
        // Clearing the region here stops later seeds from growing it again.
        m[reg[n]]=false;
      }
    }
  }

  // save result
  xImageVolIO.writeRgbIma(p+"x"+fn,rgb,w,h);

  if(dbg)
    xDisplay.DispRgbIma(w,h,rgb,"new image",true);
}

}
