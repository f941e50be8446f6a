import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.colorimetry.xSpectrum;
import xjava.pointxd.xPoint3D;

//#############################################################################
public class xesRGBcolors {
        
   //**************************************************************************

   /**
    * dieses xChromRGB-Objekt repraesentiert den Aufnahmeraum der Version des
    * sRGB-Farbraums gemaess IEC-Standard (Weisspunkt, Farbwertdreieck und
    * Referenzgamma).
    */
   public static final xChromRGB sRGB_IEC
                               = new xChromRGB
                                      ( 0.31270, 0.32900 // Weisspunkt
                                      , 0.6400 , 0.3300  // Rotpunkt
                                      , 0.3000 , 0.6000  // Gruenpunkt
                                      , 0.1500 , 0.0600  // Blaupunkt
                                      , 2.2 );           // Referenzgamma

   public static void main (String[] args) {

      //.......................................................................
      // Testcode fuer die Schwarzkorrektur des sRGB bzw. erweiterten sRGB
      //.......................................................................

      int    Anzahl_Colors = 1;
      double Tolerance     = 0.003039934;
      xChromRGB ChromSpace = sRGB_IEC;
      double[] Gamma       = new double[] { 2.4, 2.4, 2.4 };
      String   WhitePointName = "D50";
      int[]    RGBmchBits  = new int[] {10, 10, 10};
      // Derives epsilon/omega per channel from the optimal colours, to compare with the fixed
      // esRGB values printed below.
      double[][] epsiOmgb = epsiOmegaFromColorSet( Anzahl_Colors
                                          , Tolerance
                                          , ChromSpace
                                          , Gamma
                                          , WhitePointName
                                          , RGBmchBits
                                          );
      System.out.println("epsilon, omega R:     "
                     +  epsiOmgb[0][0] +", "+ epsiOmgb[0][1]);
      System.out.println("epsilon, omega G:     "
                     +  epsiOmgb[1][0] +", "+ epsiOmgb[1][1]);
      System.out.println("epsilon, omega B:     "
                     +  epsiOmgb[2][0] +", "+ epsiOmgb[2][1]);
      
      System.out.println("epsilon, omega esRGB: "
            +  (255 * Math.pow(2,RGBmchBits[0]-9))
            + ", " +(Math.pow(2,RGBmchBits[0]-2) + Math.pow(2,RGBmchBits[0]-3)));

      //.......................................................................
      
      xColorimetry XYZ = new xColorimetry
                             ( 20.343667060423737
                             , 21.404114048223242
                             , 23.310316302365926
                             , "XYZ"                );
      // epsilon 1 and omega 0 make the RGBss step the identity, so this run only tests curve and
      // matrix.
      double[] epsil = new double[] {1.0, 1.0, 1.0}; 
      double[] omega = new double[] {0.0, 0.0, 0.0}; 
      
      double beta = 1.055; 
      // With gamma 2.4 this x0 gives beta ≈ 1.055, so it matches the separate beta value on the
      // line above.
      double x0 = 0.003039934; 
      double[] gamma = new double[] {2.4, 2.4, 2.4};
      xChromRGB ColorSpace = sRGB_IEC;
      
      System.out.println("sauber:    " + XYZ);
      xColorimetry RGB = XYZ2RGB_X0Gamma
                         ( XYZ
                         , epsil
                         , omega
                         , x0
                         , gamma
                         , ColorSpace
                         );
      System.out.println("sauber:    " + RGB);
      
      xColorimetry niXYZ = RGB2XYZ_X0Gamma
                           ( RGB
                           , epsil
                           , omega
                           , x0
                           , gamma
                           , ColorSpace
                           );
      System.out.println("sauber:    " + niXYZ);
      // The difference of original and round-trip XYZ should be close to zero if both directions
      // are inverses.
      System.out.println("sauber:    " + new xColorimetry
                  ( XYZ.get(0) - niXYZ.get(0)
                  , XYZ.get(1) - niXYZ.get(1)
                  , XYZ.get(2) - niXYZ.get(2)
                  , "RGB"
                  )
         );
      
      //--------------------------------------------------------------------
      
      RGB  = XYZ.XYZ2sRGB(); 
      niXYZ = RGB.sRGB2XYZ(); 
      System.out.println("ISO sRGB:  " + XYZ);
      System.out.println("ISO sRGB:  " + new xColorimetry
            ( RGB.get(0)/255.0
            , RGB.get(1)/255.0
            , RGB.get(2)/255.0
            , "RGB"
            ));
      System.out.println("ISO sRGB:  " + niXYZ);
      System.out.println("ISO sRGB:  " + new xColorimetry
                   ( XYZ.get(0) - niXYZ.get(0)
                   , XYZ.get(1) - niXYZ.get(1)
                   , XYZ.get(2) - niXYZ.get(2)
                   , "RGB"
                   )
                );
      
      //--------------------------------------------------------------------
      
      int RGBbits = 10;
      
      XYZ = new xColorimetry
               ( 4.835772180706472
               , 5.087608817155679
               , 5.540406001882534
               , "XYZ"                );

      // For N bits the scale is 255*2^(N-9), so for 10 bits 510, and the offset is
      // 2^(N-2)+2^(N-3), so for 10 bits 256+128 = 384. The encoded range is then about [-0.75,
      // 1.25] mapped onto [0, 1023].
      double epsEsRGB = 255 * Math.pow(2,RGBbits-9);
      double omegEsRGB = ( Math.pow(2,RGBbits-2) + Math.pow(2,RGBbits-3) );
      // Largest code for RGBbits bits: 1023 for 10. Dividing by it shows the codes normalised to
      // 0..1.
      double RGBqtMaxi = Math.pow(2, RGBbits) - 1.0;

      double[] epsilEsRGB = new double[] {epsEsRGB, epsEsRGB, epsEsRGB}; 
      double[] omegaEsRGB = new double[] {omegEsRGB, omegEsRGB, omegEsRGB}; 

      System.out.println("sauber:    " + XYZ);
      RGB = XYZ2RGB_X0Gamma
                         ( XYZ
                         , epsilEsRGB
                         , omegaEsRGB
                         , x0
                         , gamma
                         , ColorSpace
                         );
      System.out.println("sauber:    " + new xColorimetry
            ( RGB.get(0)/RGBqtMaxi
            , RGB.get(1)/RGBqtMaxi
            , RGB.get(2)/RGBqtMaxi
            , "RGB"
            ));
      
      niXYZ = RGB2XYZ_X0Gamma
                           ( RGB
                           , epsilEsRGB
                           , omegaEsRGB
                           , x0
                           , gamma
                           , ColorSpace
                           );
      System.out.println("sauber:    " + niXYZ);
      System.out.println("sauber:    " + new xColorimetry
                  ( XYZ.get(0) - niXYZ.get(0)
                  , XYZ.get(1) - niXYZ.get(1)
                  , XYZ.get(2) - niXYZ.get(2)
                  , "RGB"
                  )
         );
      
      //--------------------------------------------------------------------
      
      RGB  = XYZ.XYZ2esRGB(RGBbits); 
      niXYZ = RGB.esRGB2XYZ(RGBbits); 
      System.out.println("ISO esRGB: " + XYZ);
      System.out.println("ISO esRGB: " + new xColorimetry
            ( RGB.get(0)/RGBqtMaxi
            , RGB.get(1)/RGBqtMaxi
            , RGB.get(2)/RGBqtMaxi
            , "RGB"
            ));
      System.out.println("ISO esRGB: " + niXYZ);
      System.out.println("ISO esRGB: " + new xColorimetry
                   ( XYZ.get(0) - niXYZ.get(0)
                   , XYZ.get(1) - niXYZ.get(1)
                   , XYZ.get(2) - niXYZ.get(2)
                   , "RGB"
                   )
                );

// Ends the program here. The grid code below never runs.
System.exit(0);
      
      int RGBebits = 10;
      int GitrSchr =  16;
      
      System.out.println( "3");
      
      int Anzahl = 0;
      // The loop steps by GitrSchr, so with 10 bits and a step of 16 each axis has 64 values and
      // the count is 64^3 = 262144.
      for( int iR = 0; iR < Math.pow(2, RGBebits); iR += GitrSchr)
      {
         for( int iG = 0; iG < Math.pow(2, RGBebits); iG += GitrSchr)
         {
            for( int iB = 0; iB < Math.pow(2, RGBebits); iB += GitrSchr)
            {
               Anzahl++;
            }
         }
      }
      System.out.println( Anzahl);
      
      for( int iR = 0; iR < Math.pow(2, RGBebits); iR += GitrSchr)
      {
         for( int iG = 0; iG < Math.pow(2, RGBebits); iG += GitrSchr)
         {
            for( int iB = 0; iB < Math.pow(2, RGBebits); iB += GitrSchr)
            {
               // The components are passed as (iB, iG, iR), in reverse order of the loop names.
               XYZ = new xColorimetry(iB, iG, iR, "esRGB")
                            .esRGB2XYZ(RGBebits)
                            .XYZ22Lab("D50")
                            ;
               System.out.println( XYZ.get(0) + " " + XYZ.get(1) + " " + XYZ.get(2));
}
      }
}
               
   } /* xesRGBcolors-main */

   
   
   public static double[][] epsiOmegaFromColorSet
         ( int          Anzahl_Colors
         , double                 Tolerance
         , xChromRGB                ChromSpace
         , double[]                 Gamma
         , String                   WhitePointName
         , int[]                    RGBmchBits
         )
   {
      // The optimal colours are converted to linear RGB of ChromSpace and then encoded with the
      // curve, so the later min/max spans the encoded values that epsilon/omega must cover.
      xColorimetry[] optimale_Griffnaehecols =
          getOptimalColors( Anzahl_Colors, WhitePointName );

      for( int iColor=0; iColor < optimale_Griffnaehecols.length; iColor++)
      {
         xColorimetry rgb
            = XYZ2matrixRGB(optimale_Griffnaehecols[iColor],  ChromSpace);
         // The array is overwritten in place with the encoded values. From here on it no longer
         // holds XYZ.
         optimale_Griffnaehecols[iColor]
            = RGB2RGBs_X0Gamma(rgb, Tolerance, Gamma);
      }

      xColorimetry[] minmaxrgb = findMinMax(optimale_Griffnaehecols);

      System.out.println("minmaxrgb: " + minmaxrgb[0]);
      System.out.println("minmaxrgb: " + minmaxrgb[1]);

      double[][] epsiOmegb = epsiOmegaFromMinMax
          (minmaxrgb[0], minmaxrgb[1], RGBmchBits);

      return epsiOmegb;
   }



   public static xColorimetry[] getMaximalColors
         ( String fName
         , String originalColorSpace /// muss primaer XYZ geben
         , String WPN_orig
         , String WPN
)
   {
      xPoint3D[] InputDaten = xHullUtilities.readAllPkte(fName);

      xColorimetry[] XYZ_OptOberflkol
                                   = new xColorimetry[InputDaten.length];

      // Es ist unbedingt notwendig, die Daten in XYZ zu erhalten!

      if( originalColorSpace.equalsIgnoreCase("XYZ") )
      {
         for(int i=0; i < InputDaten.length; i++)
         {
            XYZ_OptOberflkol[i] = new xColorimetry // .. noch mal XYZ
               ( InputDaten[i].get(0)
               , InputDaten[i].get(1)
               , InputDaten[i].get(2)
               , "XYZ"
               ).bradford(WPN_orig, WPN);
         }

         return XYZ_OptOberflkol;
      }

      for(int i=0; i < InputDaten.length; i++)
      {
         XYZ_OptOberflkol[i]
         = new xColorimetry
         (  InputDaten[i].get(0)
         ,  InputDaten[i].get(1)
         ,  InputDaten[i].get(2)
         ,  originalColorSpace
         );
      }

      // Jetzt muessen die Daten noch in den XYZ-Raum transformiert werden.

      XYZ_OptOberflkol = xColorimetry.any2any
                            ( XYZ_OptOberflkol
                            ,  WPN_orig
                            ,    originalColorSpace
                            ,   "XYZ"
                            ,   0.0
                            ,  0.0
                            );
      for(int i=0; i < InputDaten.length; i++)
         XYZ_OptOberflkol[i] = XYZ_OptOberflkol[i].bradford(WPN_orig, WPN);
      return XYZ_OptOberflkol;

   }



   public static xColorimetry[] getOptimalColors
         ( int   Anzahl_Colors
         , String WhitePointName
         )
   {
      // The range 340 to 830 is passed as the first two arguments, and Anzahl_Colors as the third.
      xSpectrum lumCoeffs
          = xColorimetry.lightIllumWeightsXYZ
              (  340,  830,  Anzahl_Colors, WhitePointName );

      xColorimetry[] GesperrteCols =
         xColorimetry.makeOptCols( lumCoeffs );

      return GesperrteCols;

   }



   public static xColorimetry[] findMinMax
         ( xColorimetry[] RGBcols
         )
   {
      // The start values are near ±Double.MAX_VALUE, so any real component replaces them. An empty
      // array returns these sentinels unchanged.
      double r0MIN = 1.0E308;
      double r0MAX = (-1.0) * 1.0E308;
      double r1MIN = 1.0E308;
      double r1MAX = (-1.0) * 1.0E308;
      double r2MIN = 1.0E308;
      double r2MAX = (-1.0) * 1.0E308;

      for( int iCol=0; iCol < RGBcols.length; iCol++)
      {
         // Each channel is searched on its own, so the min and max triples are built per component
         // and need not be colours that occur in the input.
         r0MIN = (RGBcols[iCol].get(0) < r0MIN) ? (RGBcols[iCol].get(0)) : r0MIN;
         r0MAX = (RGBcols[iCol].get(0) > r0MAX) ? (RGBcols[iCol].get(0)) : r0MAX;
         r1MIN = (RGBcols[iCol].get(1) < r1MIN) ? (RGBcols[iCol].get(1)) : r1MIN;
         r1MAX = (RGBcols[iCol].get(1) > r1MAX) ? (RGBcols[iCol].get(1)) : r1MAX;
         r2MIN = (RGBcols[iCol].get(2) < r2MIN) ? (RGBcols[iCol].get(2)) : r2MIN;
         r2MAX = (RGBcols[iCol].get(2) > r2MAX) ? (RGBcols[iCol].get(2)) : r2MAX;
      }

      xColorimetry[] maxminrgb = new xColorimetry[] {
                new xColorimetry(r0MIN,r1MIN,r2MIN,"RGB")
              , new xColorimetry(r0MAX,r1MAX,r2MAX,"RGB")
              };

      return maxminrgb;
   }



   public static double[][] epsiOmegaFromMinMax
         ( xColorimetry  minrgb
         , xColorimetry  maxrgb
         , int[]          RGBmchBits
         )
   {
      double[] epsiOmega0 = epsiOmegaFromMinMax
                             ( minrgb.get(0), maxrgb.get(0), RGBmchBits[0] );
      double[] epsiOmega1 = epsiOmegaFromMinMax
                             ( minrgb.get(1), maxrgb.get(1), RGBmchBits[1] );
      double[] epsiOmega2 = epsiOmegaFromMinMax
                             ( minrgb.get(2), maxrgb.get(2), RGBmchBits[2] );
      double[][] epsiOmegaRGB = new double[][] {epsiOmega0, epsiOmega1, epsiOmega2};
      return epsiOmegaRGB;
   }



   public static double[] epsiOmegaFromMinMax
         (  double minr
         ,  double maxr
         ,  int    RGBmchBitsCh
         )
   {
      // Maps the range [minr, maxr] linearly onto the integer codes [0, 2^bits-1]: minr goes to 0
      // and maxr to 2^bits-1. Example: 10 bits with the range [0, 1] gives epsilon = 1023 and
      // omega = 0. If maxr equals minr, epsilon becomes infinite.
      double epsilon = (Math.pow(2,RGBmchBitsCh) - 1.0) / (maxr - minr);
      // Omega is the offset that sends minr to code 0, because RGBs2RGBss computes rs*epsilon +
      // omega.
      double omega   = (-1.0) * minr * epsilon;
      double[] epsilOmega = new double[] {epsilon, omega};
      return epsilOmega;
   }



   /**
    * RGB2XYZ_BetaGamma
    * <p>
    * Transformation von RGBss nach CIE 1931 XYZ.
    * Details ergeben sich aus den Parametern. Die Methode hat nur den Zweck, alles,
    * was spezifisch fuer diese Modellbeschreibung ist, in einer einzigen Zeile zu
    * erledigen.
    *
    * @param RGBssCol   : 3 dimensionale xColorimetry-Daten in einem ssRGB-Format
    * @param epsil      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param beta       : der beta-Parameter zwischen RGBs und RGB
    * @param gamma      : 3 dimensionale Parameter zwischen RGB und RGBs
    * @param ChromSpace : dieses xChromRGB-Objekt liefert die Matrix
    *                     fuer die Uebersetzung RGB --> XYZ
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines CIE 1931 XYZ-Tripels; die uebernehmende Methode
    *                   sollte also eine Abpruefung der Colorraumbezeichner
    *                   vornehmen
    */
   public static xColorimetry RGB2XYZ_BetaGamma
         (  xColorimetry                  RGBssCol
         ,  double[]                    epsil
         ,  double[]                           omega
         ,  double                                 beta
         ,  double[]                                   gamma
         ,  xChromRGB ChromSpace
         )
   {
      xColorimetry RGBsCol
                     = RGBss2RGBs(RGBssCol, epsil, omega);

      xColorimetry RGBcol
         = RGBs2RGB_BetaGamma(RGBsCol, beta, gamma);

      xColorimetry xyzCol
         = matrixRGB2XYZ(RGBcol, ChromSpace);

      return xyzCol;
   }



   /**
    * XYZ2RGB_BetaGamma
    * <p>
    * Transformation von xColorimetry Objekten der Frabdarstellung XYZ in die Form
    * RGBss. Diese Methode wandelt vorhandene xyz-Daten (Tripel) in die Daten der
    * Parameter um. Bei dieser Methode gibt es keine Bereichsbegrenzung der
    * gelieferten x-y-z Werte.
    * Details ergeben sich aus den Parametern. Die Methode hat nur den Zweck, alles,
    * was spezifisch fuer diese Modellbeschreibung ist, in einer einzigen Zeile zu
    * erledigen.
    *
    * @param xyzCol     : 3 dimensionale xColorimetry-Daten in einem CIE 1931 XYZ
    * @param epsil      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param beta       : der beta-Parameter zwischen RGB und RGBs
    * @param gamma      : 3 dimensionale Parameter zwischen RGB und RGBs
    * @param ChromSpace : dieses xChromRGB-Objekt liefert die inverse Matrix
    *                     fuer die Uebersetzung XYZ --> RGB
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines RGB-Tripels; die uebernehmende Methode sollte also
    *                   eine Abpruefung der Colorraumbezeichner vornehmen
    */
   public static xColorimetry XYZ2RGB_BetaGamma
         (  xColorimetry                  xyzCol
         ,  double[]                    epsil
         ,  double[]                           omega
         ,  double                                 beta
         ,  double[]                                   gamma
         ,  xChromRGB ChromSpace
         )
   {
      // The order is the reverse of RGB2XYZ_BetaGamma, so the two are inverses for the same
      // parameters.
      xColorimetry RGBcol
         = XYZ2matrixRGB(xyzCol, ChromSpace);

      xColorimetry RGBsCol
           = RGB2RGBs_BetaGamma(RGBcol, beta, gamma);

      xColorimetry RGBssCol
           = RGBs2RGBss(RGBsCol, epsil, omega);

      return RGBssCol;
   }



   /**
    * RGB2XYZ_X0Gamma
    * <p>
    * Transformation von RGBss nach CIE 1931 XYZ.
    * Details ergeben sich aus den Parametern. Die Methode hat nur den Zweck, alles,
    * was spezifisch fuer diese Modellbeschreibung ist, in einer einzigen Zeile zu
    * erledigen.
    *
    * @param RGBssCol   : 3 dimensionale xColorimetry-Daten in einem ssRGB-Format
    * @param epsil      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param x0         : Uebergangspunkt von linearer zu gamma-Korrektur
    * @param gamma      : 3 dimensionale Parameter zwischen RGB und RGBs
    * @param ChromSpace : dieses xChromRGB-Objekt liefert die Matrix
    *                     fuer die Uebersetzung RGB --> XYZ
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines CIE 1931 XYZ-Tripels; die uebernehmende Methode
    *                   sollte also eine Abpruefung der Colorraumbezeichner
    *                   vornehmen
    */
   public static xColorimetry RGB2XYZ_X0Gamma
         (  xColorimetry                  RGBssCol
         ,  double[]                    epsil
         ,  double[]                           omega
         ,  double                                 x0
         ,  double[]                                   gamma
         ,  xChromRGB ChromSpace
         )
   {
      // Undoes XYZ2RGB_X0Gamma step by step in reverse order.
      xColorimetry RGBsCol
                     = RGBss2RGBs(RGBssCol, epsil, omega);

      xColorimetry RGBcol
         = RGBs2RGB_X0Gamma(RGBsCol, x0, gamma);

      xColorimetry xyzCol
         = matrixRGB2XYZ(RGBcol, ChromSpace);

      return xyzCol;
   }



   /**
    * XYZ2RGB_X0Gamma
    * <p>
    * Transformation von xColorimetry Objekten der Frabdarstellung XYZ in die Form
    * RGBss. Diese Methode wandelt vorhandene xyz-Daten (Tripel) in die Daten der
    * Parameter um. Bei dieser Methode gibt es keine Bereichsbegrenzung der
    * gelieferten x-y-z Werte.
    * Details ergeben sich aus den Parametern. Die Methode hat nur den Zweck, alles,
    * was spezifisch fuer diese Modellbeschreibung ist, in einer einzigen Zeile zu
    * erledigen.
    *
    * @param xyzCol     : 3 dimensionale xColorimetry-Daten in einem CIE 1931 XYZ
    * @param epsil      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega      : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param x0         : Uebergangspunkt von linearer zu gamma-Korrektur
    * @param gamma      : 3 dimensionale Parameter zwischen RGB und RGBs
    * @param ChromSpace : dieses xChromRGB-Objekt liefert die inverse Matrix
    *                     fuer die Uebersetzung XYZ --> RGB
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines RGB-Tripels; die uebernehmende Methode sollte also
    *                   eine Abpruefung der Colorraumbezeichner vornehmen
    */
   public static xColorimetry XYZ2RGB_X0Gamma
         (  xColorimetry                  xyzCol
         ,  double[]                    epsil
         ,  double[]                           omega
         ,  double                                 x0
         ,  double[]                                   gamma
         ,  xChromRGB ChromSpace
         )
   {
      // The order is the reverse of RGB2XYZ_X0Gamma: matrix, then gamma curve, then the
      // epsilon/omega scaling. Swapping steps breaks the round trip in main.
      xColorimetry RGBcol
         = XYZ2matrixRGB(xyzCol, ChromSpace);

      xColorimetry RGBsCol
           = RGB2RGBs_X0Gamma(RGBcol, x0, gamma);

      xColorimetry RGBssCol
           = RGBs2RGBss(RGBsCol, epsil, omega);

      return RGBssCol;
   }



   /**
    * RGBss2RGBs
    *
    * @param RGBssCol : 3 dimensionale xColorimetry-Daten in einem ssRGB-Format
    * @param epsil    : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega    : 3 dimensionale Parameter zwischen RGBss und RGBs
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines mathematische RGB-Tripels; die uebernehmende
    *                   Methode sollte also eine Abpruefung der Colorraumbezeichner
    *                   vornehmen
    */
   public static xColorimetry RGBss2RGBs
         (  xColorimetry RGBssCol
         ,  double[]            epsil
         ,  double[]                   omega
         )
   {
      xColorimetry RGBsCol = new xColorimetry
            ( RGBss2RGBs( RGBssCol.get(0), epsil[0], omega[0] )
            , RGBss2RGBs( RGBssCol.get(1), epsil[1], omega[1] )
            , RGBss2RGBs( RGBssCol.get(2), epsil[2], omega[2] )
            , "RGB"
            );
      return RGBsCol;
   }



   /**
    * RGBs2RGBss
    *
    * @param RGBsCol  : 3 dimensionale xColorimetry-Daten in einem sRGB-Format
    * @param epsil    : 3 dimensionale Parameter zwischen RGBss und RGBs
    * @param omega    : 3 dimensionale Parameter zwischen RGBss und RGBs
    *
    * @return         : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                   eines mathematische RGB-Tripels; die uebernehmende
    *                   Methode sollte also eine Abpruefung der Colorraumbezeichner
    *                   vornehmen
    */
   public static xColorimetry RGBs2RGBss
         (  xColorimetry  RGBsCol
         ,  double[]             epsil
         ,  double[]                    omega
         )
   {
      xColorimetry RGBssCol = new xColorimetry
            ( RGBs2RGBss( RGBsCol.get(0), epsil[0], omega[0] )
            , RGBs2RGBss( RGBsCol.get(1), epsil[1], omega[1] )
            , RGBs2RGBss( RGBsCol.get(2), epsil[2], omega[2] )
            , "RGB"
            );
      return RGBssCol;
   }



   /**
    * RGBss2RGBs
    *
    * @param rss      : eine Komponente im ssRGB-Format
    * @param epsil    : Skalierungsparameter zwischen RGBss und RGBs
    * @param omega    : Verschiebungsparameter zwischen RGBss und RGBs
    *
    * @return         : die entsprechende RGBs-Komponente
    */
   public static double RGBss2RGBs
         (  double rss
         ,  double   epsil, double omega
         )
   {
      // Exact inverse of RGBs2RGBss. epsil = 0 divides by zero.
      double rs = ( (rss-omega) / epsil );
      return rs;
   }



   /**
    * RGBs2RGBss
    *
    * @param rs       : eine Komponente im sRGB-Format
    * @param epsil    : Skalierungsparameter zwischen RGBss und RGBs
    * @param omega    : Verschiebungsparameter zwischen RGBss und RGBs
    *
    * @return         : die entsprechende RGBss-Komponente
    */
   public static double RGBs2RGBss
         (  double  rs
         ,  double    epsil, double omega
         )
   {
      double rss = ( (rs * epsil) + omega );
      return rss;
   }



   /**
    * RGBs2RGB_BetaGamma
    *
    * @param RGBsCol   : 3 dimensionale Daten in einem RGBs-Tripel
    * @param beta      : Parameter zwischen RGBs und RGB; in aller Regel
    *                    sind diese Taupel fur die drei Farben identisch
    * @param gamma     : der 3 dimensionale Gamma-Parameter
    *
    * @return          : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                    eines mathematische RGB-Tripels; die uebernehmende
    *                    Methode sollte also keine Abpruefung der Colorraum-
    *                    bezeichner vornehmen
    */
   public static xColorimetry RGBs2RGB_BetaGamma
         (  xColorimetry   RGBsCol
         ,  double                beta
         ,  double[]                     gamma
         )
   {
      double r = RGBs2RGB_BetaGamma( RGBsCol.get(0), beta, gamma[0] );
      double g = RGBs2RGB_BetaGamma( RGBsCol.get(1), beta, gamma[1] );
      double b = RGBs2RGB_BetaGamma( RGBsCol.get(2), beta, gamma[2] );

      return new xColorimetry(r,g,b,"RGB");
   }



   /**
    * RGB2RGBs_BetaGamma
    *
    * @param RGBCol    : 3 dimensionale Daten in einem RGB-Tripel
    * @param beta      : Parameter zwischen RGBs und RGB; in aller Regel
    *                    sind diese Taupel fur die drei Farben identisch
    * @param gamma     : der 3 dimensionale Gamma-Parameter
    *
    * @return          : das Ergebnis ist ein xColorimetry-Paket in der
    *                    Form eines mathematische RGB-Tripels; die
    *                    uebernehmende Methode sollte also keine Abpruefung
    *                    der Colorraumbezeichner vornehmen
    */
   public static xColorimetry RGB2RGBs_BetaGamma
         (  xColorimetry   RGBCol
         ,  double                beta
         ,  double[]                     gamma
         )
   {
      double r = RGB2RGBs_BetaGamma( RGBCol.get(0)
                                   , beta, gamma[0] );
      double g = RGB2RGBs_BetaGamma( RGBCol.get(1)
                                   , beta, gamma[1] );
      double b = RGB2RGBs_BetaGamma( RGBCol.get(2)
                                   , beta, gamma[2] );

      return new xColorimetry(r,g,b,"RGB");
   }



   /**
    * RGBs2RGB_BetaGamma
    * <p>
    * Uebergang von komprimiertem - tabellierten - zu linearem RGB-Farbraum.
    * Die Parameter gamma und beta sind hierfuer die Basis.
    * Es ist vorgesehen, dass dieser Uebergang fuer die einzelnen
    * R-, G- und B-Komponenten separat durchgefuert wird.
    *
    * --------------------------
    *
    * @param pES :   die Eingangszahl, ein RGBs-Wert
    * @param beta :  reelle Zahl, normalerweise zwischen 1.2 und 1.0
    * @param gamma : reelle Zahl, normalerweise zwischen 2.2 und 2.4
    *
    * @return :      das Ergebnis liegt im linearen RGB
    */
   public static double RGBs2RGB_BetaGamma
         (  double pES, double beta, double gamma )
   {
      double y0   = y0FromBetaGamma (beta, gamma);
      double prim;

      // The three branches mirror each other about zero, so negative linear values (out-of-gamut
      // colours) map to negative encoded values instead of NaN from Math.pow on a negative base.
      // The bounds ±y0 must match the bounds ±x0 in RGB2RGBs_BetaGamma, or the two functions stop
      // being inverses near the joint.
      if( pES < (-y0) )
      {
         prim = (-pES-(1.0-beta))/beta;
         prim = (-1.0) * Math.pow(prim, gamma);
      }
      else if( (-y0) <= pES && pES <= y0) // linearer Bereich um den Nullpunkt
      {
         double aa = aaFromBetaGamma (beta, gamma);
         prim = pES / aa;
      }
      else
      {
         prim = (pES-(1.0-beta))/beta;
         prim = Math.pow(prim, gamma);
      }

      return prim;
   }



   /**
    * RGB2RGBs_BetaGamma
    * <p>
    * Der R-, G- und B-Hauptwert wird gamma-korrigiert; um den Nullpunkt
    * wird linear mit dem aa-Faktor komprimiert.
    *
    * @param p     :  die Eingangszahl aus dem RGB
    * @param beta :  reelle Zahl, normalerweise zwischen 1.2 und 1.0
    * @param gamma : reelle Zahl, normalerweise zwischen 2.2 und 2.4
    *
    * @return :      das Ergebnis liegt in der Zahlenmenge des tabellierten RGB
    */
   public static double RGB2RGBs_BetaGamma
         (  double p, double beta, double gamma )
   {
      double up; // es ist gewollt, dass up auch Komma-Anteile haben kann
      double aa;
      double x0 = x0FromBetaGamma (beta, gamma);

      if( p < (-x0) )
      {
         up = (-1.0) * ( (beta * Math.pow(-p, 1.0/gamma))
                       + (1.0 - beta) )
                       ;
      }
      else if ( (-x0) <= p && p <= x0 )
      {
         aa = aaFromBetaGamma (beta, gamma);
         up = aa * p;
      }
      else
      {
         up = (beta * Math.pow(p,1.0/gamma)) + (1.0-beta);
      }

      return up;
   }



   public static double aaFromBetaGamma ( double beta, double gamma )
   {
      double x0 = x0FromBetaGamma (beta, gamma);
      double aa = (beta * Math.pow(x0, 1.0/gamma)) + (1.0-beta);
      // aa is y0/x0, the slope of the line through the origin and the joint point. x0 = 0 makes
      // this infinite.
      aa /= x0;
      return aa;
   }



   public static double y0FromBetaGamma ( double beta, double gamma )
   {
      double x0 = x0FromBetaGamma (beta, gamma);
      double y0 = (beta * Math.pow(x0, 1.0/gamma)) + (1.0-beta);
      return y0;
   }



   public static double x0FromBetaGamma ( double beta, double gamma )
   {
      // Inverse of betaFromX0Gamma: from beta and gamma it gives back the joint where line and
      // curve touch. Example: beta = 1.055 and gamma = 2.4 give (-0.132)/(-1.477) ≈ 0.0894, and
      // 0.0894^2.4 ≈ 0.00304. gamma = 1 divides by zero, and beta = 1 gives x0 = 0, which makes aa
      // divide by zero.
      double x0 = ( (1.0-beta)*gamma ) / ( beta*(1.0-gamma) );
      x0 = Math.pow(x0, gamma);
      return x0;
   }



   /**
    * RGBs2RGB_X0Gamma
    *
    * @param RGBsCol   : 3 dimensionale Daten in einem RGBs-Tripel
    * @param x0        : Parameter zwischen RGBs und RGB; in aller Regel
    *                    sind diese Taupel fur die drei Farben identisch
    * @param gamma     : der 3 dimensionale Gamma-Parameter
    *
    * @return          : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                    eines mathematische RGB-Tripels; die uebernehmende
    *                    Methode sollte also keine Abpruefung der Colorraum-
    *                    bezeichner vornehmen
    */
   public static xColorimetry RGBs2RGB_X0Gamma
         (  xColorimetry   RGBsCol
         ,  double                x0
         ,  double[]                     gamma
         )
   {
      double r = RGBs2RGB_X0Gamma( RGBsCol.get(0), x0, gamma[0] );
      double g = RGBs2RGB_X0Gamma( RGBsCol.get(1), x0, gamma[1] );
      double b = RGBs2RGB_X0Gamma( RGBsCol.get(2), x0, gamma[2] );

      return new xColorimetry(r,g,b,"RGB");
   }



   /**
    * RGB2RGBs_X0Gamma
    *
    * @param RGBCol   : 3 dimensionale Daten in einem RGB-Tripel
    * @param x0        : Parameter zwischen RGBs und RGB; in aller Regel
    *                    sind diese Taupel fur die drei Farben identisch
    * @param gamma     : der 3 dimensionale Gamma-Parameter
    *
    * @return          : das Ergebnis ist ein xColorimetry-Paket in der Form
    *                    eines mathematische RGB-Tripels; die uebernehmende
    *                    Methode sollte also keine Abpruefung der Colorraum-
    *                    bezeichner vornehmen
    */
   public static xColorimetry RGB2RGBs_X0Gamma
         (  xColorimetry   RGBCol
         ,  double                x0
         ,  double[]                     gamma
         )
   {
      double r = RGB2RGBs_X0Gamma( RGBCol.get(0), x0, gamma[0] );
      double g = RGB2RGBs_X0Gamma( RGBCol.get(1), x0, gamma[1] );
      double b = RGB2RGBs_X0Gamma( RGBCol.get(2), x0, gamma[2] );

      return new xColorimetry(r,g,b,"RGB");
   }



   /**
    * RGBs2RGB_X0Gamma
    * <p>
    * Uebergang von komprimiertem - tabellierten - zu linearem RGB-Farbraum.
    * Die Parameter gamma und x0 sind hierfuer die Basis.
    * Es ist vorgesehen, dass dieser Uebergang fuer die einzelnen
    * R-, G- und B-Komponenten separat durchgefuert wird.
    *
    * --------------------------
    *
    * @param pES :   die Eingangszahl, ein RGBs-Wert
    * @param x0  :   reelle Zahl, die den Uebergang von gamma- zu linearer Korrektur
    *                beschreibt
    * @param gamma : reelle Zahl, normalerweise zwischen 2.2 und 2.4
    *
    * @return :      das Ergebnis liegt im linearen RGB
    */
   public static double RGBs2RGB_X0Gamma
         (  double pES, double x0, double gamma )
   {
      double y0 = y0FromX0Gamma (x0, gamma);
      double beta = betaFromX0Gamma (x0, gamma);
      double prim;

      // Same branch layout as RGBs2RGB_BetaGamma, but beta and y0 come from x0 here. The bounds
      // ±y0 are the images of ±x0 in RGB2RGBs_X0Gamma, which keeps the two functions exact
      // inverses.
      if( pES < (-y0) )
      {
         prim = (-pES-(1.0-beta))/beta;
         prim = (-1.0) * Math.pow(prim, gamma);
      }
      else if( (-y0) <= pES && pES <= y0) // linearer Bereich um den Nullpunkt
      {
         double aa = aaFromX0Gamma (x0, gamma);
         prim = pES / aa;
      }
      else
      {
         prim = (pES-(1.0-beta))/beta;
         prim = Math.pow(prim, gamma);
      }

      return prim;
   }



   /**
    * RGB2RGBs_X0Gamma
    * <p>
    * Der R-, G- und B-Hauptwert wird gamma-korrigiert; im Bereich
    * [-x0, x0] wird linear mit dem aa-Faktor komprimiert.
    *
    * @param p     :  die Eingangszahl aus dem RGB
    * @param x0   :  reelle Zahl, die den Uebergang von gamma- zu linearer Korrektur
    *                beschreibt
    * @param gamma : reelle Zahl, normalerweise zwischen 2.2 und 2.4
    *
    * @return :      das Ergebnis liegt in der Zahlenmenge des tabellierten RGB
    */
   public static double RGB2RGBs_X0Gamma
         (  double p, double x0, double gamma )
   {
      double up; // es ist gewollt, dass up auch Komma-Anteile haben kann
      double aa;
      double beta = betaFromX0Gamma (x0, gamma);

      // Odd extension: for p below -x0 the curve is applied to |p| and the sign is put back, so
      // negative values from the inverse matrix give no NaN.
      if( p < (-x0) )
      {
         up = (-1.0) * ( (beta * Math.pow(-p, 1.0/gamma))
                       + (1.0 - beta) )
                       ;
      }
      else if ( (-x0) <= p && p <= x0 )
      {
         aa = aaFromX0Gamma (x0, gamma);
         up = aa * p;
      }
      else
      {
         up = (beta * Math.pow(p,1.0/gamma)) + (1.0-beta);
      }

      return up;
   }



   /**
    * Steigung des linearen Abschnitts bis zum Uebergangspunkt x0.
    */
   public static double aaFromX0Gamma ( double x0, double gamma )
   {
      double beta = betaFromX0Gamma (x0, gamma);
      double aa = (beta * Math.pow(x0, 1.0/gamma)) + (1.0-beta);
      aa /= x0;
      return aa;
   }



   /**
    * Funktionswert am Uebergangspunkt x0.
    */
   public static double y0FromX0Gamma ( double x0, double gamma )
   {
      double beta = betaFromX0Gamma (x0, gamma);
      double y0 = (beta * Math.pow(x0, 1.0/gamma)) + (1.0-beta);
      return y0;
   }



   /**
    * beta-Parameter, der sich aus x0 und gamma ergibt.
    */
   public static double betaFromX0Gamma ( double x0, double gamma )
   {
      // Chosen so that the gamma branch and the linear branch meet at x0 with equal value and
      // equal slope. Solving beta*(1/gamma)*x0^(1/gamma-1) = (beta*x0^(1/gamma) + 1 - beta)/x0 for
      // beta gives this form. Example: x0 = 0.003039934 and gamma = 2.4 give x0^(1/2.4) ≈ 0.0891
      // and beta ≈ 2.4/(0.0891*(-1.4) + 2.4) ≈ 1.055.
      double beta = gamma / ((Math.pow(x0, 1.0/gamma) * (1.0-gamma)) + gamma);

     return beta;
   }



   public static xColorimetry matrixRGB2XYZ
         (  xColorimetry RGBcol
         ,  xChromRGB       ColSpace
         )
   {
      double a11 = ColSpace.a11();
      double a12 = ColSpace.a12();
      double a13 = ColSpace.a13();

      double a21 = ColSpace.a21();
      double a22 = ColSpace.a22();
      double a23 = ColSpace.a23();

      double a31 = ColSpace.a31();
      double a32 = ColSpace.a32();
      double a33 = ColSpace.a33();

      double r = RGBcol.get(0);
      double g = RGBcol.get(1);
      double b = RGBcol.get(2);

      // The matrix works on components scaled to 0..1. The factor 100 gives XYZ on the scale where
      // Y of white is 100, and XYZ2matrixRGB divides by the same 100, so the two stay inverses.
      double x = 100 * ( a11*r + a12*g + a13*b );
      double y = 100 * ( a21*r + a22*g + a23*b );
      double z = 100 * ( a31*r + a32*g + a33*b );

      return new xColorimetry(x,y,z,"XYZ");
   }



   public static xColorimetry XYZ2matrixRGB
         (  xColorimetry xyzCol
         ,  xChromRGB ChromSpace
         )
   {
      // The ia.. entries are taken as the inverse of the a.. entries used in matrixRGB2XYZ.
      double ia11 = ChromSpace.ia11();
      double ia12 = ChromSpace.ia12();
      double ia13 = ChromSpace.ia13();

      double ia21 = ChromSpace.ia21();
      double ia22 = ChromSpace.ia22();
      double ia23 = ChromSpace.ia23();

      double ia31 = ChromSpace.ia31();
      double ia32 = ChromSpace.ia32();
      double ia33 = ChromSpace.ia33();

      // Must match the factor 100 in matrixRGB2XYZ. Changing only one of them breaks the round
      // trip.
      double xmax = 100;
      double ymax = 100;
      double zmax = 100;

      double x = xyzCol.get(0) / xmax;
      double y = xyzCol.get(1) / ymax;
      double z = xyzCol.get(2) / zmax;

      double r = ( ia11*x + ia12*y + ia13*z );
      double g = ( ia21*x + ia22*y + ia23*z );
      double b = ( ia31*x + ia32*y + ia33*z );

      return new xColorimetry( r,g,b, "RGB" );
   }





} /* xesRGBcolors */
//#############################################################################
