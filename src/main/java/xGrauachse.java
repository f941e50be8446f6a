/*
 * Measures how far the gray axis of several RGB color spaces strays from the neutral axis of CIE
 * Lab. For each name in source, main takes the chromaticities and reference white found at that
 * name's index in three parallel tables. It turns every equal-channel level from 0 to 255 into
 * XYZ, Bradford-adapts it to D50 and converts it to Lab. Each value is compared with the point of
 * equal L and zero a and b, and the mean and standard deviation of the 1976 and 1994 differences
 * are printed per space.
 */
import java.text.DecimalFormat;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xGrauachse 
{
  /**
   * The position t found here also selects the entries of farbSpecChrom and orili, so all three
   * tables must keep the same length and order.
   */
  public static String [] farbSpecTyp = 
  {
  "Adobe1998",
  "AdobeMonitor",
  "Apple",
  "CIE",
  "ColorMatch",
  "sRGB",
  "GenericEBUMonitor",
  "GenericMonitor",
  "KODAKOpenInterchange",
  "NECMultiSyncMonitor",
  "NTSC1953",
  "PAL",
  "ROMM",
  "SMPTE",
  "WideGamut",
  "ECI",
  "KodakDC",
  };
  public static xChromRGB [] farbSpecChrom = 
  {
  xColorimetry.RGB_Adobe1998,
  xColorimetry.RGB_AdobeMonitor,
  xColorimetry.RGB_Apple,
  xColorimetry.RGB_CIE,  
  xColorimetry.RGB_ColorMatch,
  xColorimetry.sRGB_IEC61966_2_1,
  xColorimetry.RGB_GenericEBUMonitor,
  xColorimetry.RGB_GenericMonitor,
  xColorimetry.RGB_KODAKOpenInterchange,
  xColorimetry.RGB_NECMultiSyncMonitor,
  xColorimetry.RGB_NTSC1953,
  xColorimetry.RGB_PAL_SECAM,
  xColorimetry.RGB_ROMM,
  xColorimetry.RGB_SMPTE_C,
  xColorimetry.RGB_WideGamut,
  xColorimetry.RGB_ECI,
  xColorimetry.RGB_KODAK_DC,
  };
  public static String [] orili = 
  {
  "D65",
  "D65",
  "D65",
  "D65",
  "D50",
  "D65",
  "D50",
  "D50",
  "D50",
  "D50",
  "C",
  "D65",
  "D50",
  "D65",
  "D50",
  "D50",
  "D50",
  };
  public static boolean PRINTALL=true;

  public static void main(String[] args) 
  { 
  String [] source = {"sRGB","ColorMatch","Adobe1998","ECI"};
  int g;
  // Bezugsbeleuchtung
  xColorimetry wp=xColorimetry.XYZillumCIE("D50");
  xColorimetry [][] lab = new xColorimetry [source.length][256];
  for (g=0;g<source.length;g++)
    {
    int t;
    xChromRGB cr=null;
    for (t=0;t<farbSpecTyp.length;t++)
	    if (farbSpecTyp[t].equals(source[g]))
	      break;
    // The linear search leaves t equal to the table length only when no name matched.
    if (t>=farbSpecTyp.length)
      throw new IllegalArgumentException("color space "+source[g]+"does not exist");
    cr = farbSpecChrom[t];
    for (int gew=0;gew<256;gew++)
      {
      // Grauwert im entsprechenden Farbraum nach CIE XYZ
      xColorimetry ci512;
      if (source[g].startsWith("sRGB"))
        ci512 = new xColorimetry(gew,gew,gew,"sRGB").sRGB2XYZ();
      else
        ci512=new xColorimetry (gew,gew,gew,source[g]).AnyRGB2XYZ(cr);

      ci512= ci512.bradford(orili[t],"D50");
      ci512 = ci512.XYZ2Lab(wp);
      lab[g][gew] = ci512;
      }
    }
  double 
    avge76[]=new double[source.length],
    avge94[]=new double[source.length];
  // Mittelwert DeltaE1976 und DeltaE1994
  for (g=0;g<source.length;g++)
    {
    avge76[g]=avge94[g]=0;
    for (int gew=0;gew<256;gew++)
      {
      // The reference point has the same lightness with a and b set to zero, so the difference
      // measures only the chroma off the gray axis.
      xColorimetry st = new xColorimetry(lab[g][gew].get(0),0,0,"Lab");
      avge76[g]+=lab[g][gew].deltaE1976(st);
      avge94[g]+=lab[g][gew].deltaE1994(st);
      }
    avge76[g]/=256.0d;
    avge94[g]/=256.0d;
    }
  double stddev76[]=new double[source.length];
  double stddev94[]=new double[source.length];
  for (g=0;g<source.length;g++)
    {
    stddev76[g]=stddev94[g]=0;
    for (int gew=0;gew<256;gew++)
      {
      xColorimetry st = new xColorimetry(lab[g][gew].get(0),0,0,"Lab");
      stddev76[g]+=Math.pow(lab[g][gew].deltaE1976(st)-avge76[g],2);
      stddev94[g]+=Math.pow(lab[g][gew].deltaE1994(st)-avge94[g],2);
      }
      // Dividing by 255, one less than the 256 levels, gives the sample standard deviation.
      stddev76[g]/=255.0d;
      stddev76[g]=Math.sqrt(stddev76[g]);
      stddev94[g]/=255.0d;
      stddev94[g]=Math.sqrt(stddev94[g]);
    }
  
  if (PRINTALL)
    {
    java.text.DecimalFormat fo = new java.text.DecimalFormat("#0.000000");
    for (int gew=0;gew<256;gew++)
      {
      for (g=0;g<source.length;g++)
        System.out.print (fo.format(lab[g][gew].get(0))+" "+fo.format(lab[g][gew].get(1))+" "+fo.format(lab[g][gew].get(2))+"    ");
      xFormat.printf("\r\n");
      }
    }

  for (g=0;g<source.length;g++)
    {
    // Padding with 32 blanks and cutting to 24 characters aligns the columns, and longer names are
    // cut.
    String tname1=source[g]+"                                ";
    tname1 = tname1.substring(0,24);
    xFormat.printf ("%s: Mean (%8.5f %8.5f),    Std.Dev. (%8.5f %8.5f)\r\n",new xParam().put(tname1).put(avge76[g]).put(avge94[g]).put(stddev76[g]).put(stddev94[g]));
    }
  }
}
