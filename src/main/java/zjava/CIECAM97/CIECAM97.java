/*
 * Converts between CIE XYZ stimuli and CIECAM97s appearance correlates in both directions.
 * XYZtoJCH reduces the stimulus and white to chromaticity plus Y and calls calcCiecamVor. That
 * method turns each triple into Bradford-normalised responses (calcCiecamVor1), adapts them toward
 * an equal-energy reference (calcCiecamVor3), maps them through M1 and M2, compresses them
 * (calcCiecamVor7), and derives hue, quadrature, lightness, brightness, chroma and colourfulness
 * as an 18-entry array. JCHtoXYZ first runs that forward model on the white alone to get the
 * viewing values, then hands them with the target correlates to calcCiecamRet, which undoes each
 * step and prints intermediate values. Every model method reads the static surround index; the
 * public conversions set it from their VIEW, while main leaves it at 1.
 */
package zjava.CIECAM97;

import xjava.math.xMath;

/**
 * Java implementation of CIECAM97s: the forward model calcCiecamVor and its inverse
 * calcCiecamRet, and on them XYZtoJCH / JCHtoXYZ for a stimulus seen under a VIEW (surround) and
 * a SCENE (white, adapting luminance, background). main is a test on one stimulus.
 */
public class CIECAM97
{
    // Array index constant
    static final int ARRIND = 1;

    /** Surround: index into c, F, FLL and Nc (1, average, unless set from a VIEW). */
    static int surround = 1;

    /**
     * Appearance of the stimulus xyz under view v and scene s (J, C, hue quadrature H and hue angle
     * h).
     */
    public static JCH XYZtoJCH (XYZ xyz, VIEW v, SCENE s)
    {
        // Set before any model call, because calcCiecamVor and calcCiecamRet read surround to
        // index c, F, FLL and Nc; it stays set after return.
        surround = v.getView();
        double sum = xyz.x + xyz.y + xyz.z;
        double sumW = s.w.x + s.w.y + s.w.z;
        // The white's chromaticity fills both the second and third triples, with s.w.y and s.Yb as
        // their luminances, so inside calcCiecamVor n comes out as s.Yb / s.w.y (20 / 100 = 0.2,
        // for example). A zero component sum gives NaN chromaticities.
        double[] r = calcCiecamVor (xyz.x / sum, xyz.y / sum, xyz.y, s.w.x / sumW, s.w.y / sumW, s.w.y,
                                    s.w.x / sumW, s.w.y / sumW, s.Yb, s.La);
        JCH j = new JCH();
        // Only J, C, H and h are kept; Q (r[0]) and M (r[2]) are dropped, and JCHtoXYZ rebuilds
        // them from the white.
        j.J = r[1];
        j.C = r[3];
        j.H = r[4];
        j.h = r[5];
        return j;
    }

    /**
     * The stimulus that has the appearance j under view v and scene s: the viewing values are taken
     * from the forward model on the scene's white, then calcCiecamRet inverts.
     */
    public static XYZ JCHtoXYZ (JCH j, VIEW v, SCENE s)
    {
        surround = v.getView();
        double sumW = s.w.x + s.w.y + s.w.z;
        // Stimulus and both white triples are the scene white here, so only the viewing values
        // from w[6] onward are used.
        double[] w = calcCiecamVor (s.w.x / sumW, s.w.y / sumW, s.w.y, s.w.x / sumW, s.w.y / sumW, s.w.y,
                                    s.w.x / sumW, s.w.y / sumW, s.Yb, s.La);
        // JCH carries only J and C, so Q and M are rebuilt with the forward formulas: Q from J and
        // the white's Aw, M as C times the square root of FL in w[7].
        double Q = 1.24 / c[surround] * Math.pow ((j.J / 100), .67) * Math.pow ((w[6] + 3), .9);
        double M = j.C * Math.pow (w[7], .5);
        // w[11], the degree of adaptation D, lands in calcCiecamRet's parameter F. w[12] to w[14]
        // are the white responses and w[15] to w[17] the equal-energy responses that
        // calcCiecamVor3 adapted between.
        double[] r = calcCiecamRet (Q, j.J, M, j.H, w[6], w[10], w[11], j.h, w[7], w[8], w[9], w[12], w[13],
                                    w[14], w[15], w[16], w[17]);
        XYZ xyz = new XYZ();
        xyz.x = r[0];
        xyz.y = r[1];
        xyz.z = r[2];
        return xyz;
    }

    /**
     * Test for CIECAM97s implementation.
     *
     * @param args command line options.
     */
    public static void main (String[] args)
    {
        // The four test cases share one index: stimulus XYZ in xs, ys and zs, white in xW, yW and
        // zW, and adapting luminance in LA.
        double[] xs =
        {
            19.01, 57.06, 3.53, 19.01
        };
        double[] ys =
        {
            20.0, 43.06, 6.56, 20.0
        };
        double[] zs =
        {
            21.78, 31.96, 2.14, 21.78
        };
        double[] xW =
        {
            95.05, 95.05, 109.85, 109.85
        };
        double[] yW =
        {
            100.0, 100.0, 100.0, 100.0
        };
        double[] zW =
        {
            108.88, 108.88, 35.58, 35.58
        };
        double[] LA =
        {
            318.31, 31.83, 318.31, 31.83
        };
        // This local ARRIND hides the class constant and picks the fourth case: stimulus (19.01,
        // 20.0, 21.78), white (109.85, 100.0, 35.58) and LA 31.83.
        final int ARRIND = 3;
        double   x = xs[ARRIND];
        double   y = ys[ARRIND];
        double   z = zs[ARRIND];
        double Xw = xW[ARRIND];
        double Yw = yW[ARRIND];
        double Zw = zW[ARRIND];
        double la = LA[ARRIND];

        double lum;
        double lumW;
        double chromX;
        double chromY;
        double chromXW;
        double chromYW;

        // Chromaticity divides by the component sum: 19.01 / 60.79 ≈ 0.3127 and 20.0 / 60.79 ≈
        // 0.3290 for the chosen case, while the white gives about 0.4476 and 0.4074.
        chromX = x / (x + y + z);
        chromY = y / (x + y + z);
        lum = y;

        chromXW = Xw / (Xw + Yw + Zw);
        chromYW = Yw / (Xw + Yw + Zw);
        lumW = Yw;

        // Goes into calcCiecamVor's third luminance slot, so with the white's Y of 100 in the
        // second slot, n comes out as 20 / 100 = 0.2.
        double LAref = 20.0;

        // Q, J, M, C, H, h, Aw, Fl, Nbb, Ncb, n, D, Rw, Gw, Bw, Rwr, Gwr, Bwr
        double[] calcCiecamVor =
            calcCiecamVor (chromX, chromY, lum, chromXW, chromYW, lumW, chromXW, chromYW, LAref, la);
        double[] calcCiec97ret;

        System.out.println ("Q =   " + calcCiecamVor[0]);
        System.out.println ("J =   " + calcCiecamVor[1]);
        System.out.println ("M =   " + calcCiecamVor[2]);
        System.out.println ("C =   " + calcCiecamVor[3]);
        System.out.println ("H =   " + calcCiecamVor[4]);
        System.out.println ("h =   " + calcCiecamVor[5]);
        System.out.println ("Aw =  " + calcCiecamVor[6]);
        System.out.println ("Fl =  " + calcCiecamVor[7]);
        System.out.println ("Nbb = " + calcCiecamVor[8]);
        System.out.println ("Ncb = " + calcCiecamVor[9]);
        System.out.println ("n =   " + calcCiecamVor[10]);
        System.out.println ("D =   " + calcCiecamVor[11]);
        System.out.println ("Rw =  " + calcCiecamVor[12]);
        System.out.println ("Gw =  " + calcCiecamVor[13]);
        System.out.println ("Bw =  " + calcCiecamVor[14]);
        System.out.println ("Rwr = " + calcCiecamVor[15]);
        System.out.println ("Gwr = " + calcCiecamVor[16]);
        System.out.println ("Bwr = " + calcCiecamVor[17]);

        // Feeds the forward results back in the order calcCiecamRet expects, so the printed X, Y
        // and Z can be set against the input stimulus; index 11 (D) goes to the parameter F.
        calcCiec97ret =
        calcCiecamRet (calcCiecamVor[0],calcCiecamVor[1],calcCiecamVor[2],calcCiecamVor[4],calcCiecamVor[6],calcCiecamVor[10],
                             calcCiecamVor[11],calcCiecamVor[5],calcCiecamVor[7],calcCiecamVor[8],calcCiecamVor[9],calcCiecamVor[12],
                             calcCiecamVor[13],calcCiecamVor[14],calcCiecamVor[15],calcCiecamVor[16],calcCiecamVor[17]);
        System.out.println ("X = " +calcCiec97ret[0]);
        System.out.println ("Y = " +calcCiec97ret[1]);
        System.out.println ("Z = " +calcCiec97ret[2]);
    }
    /**
     * Surround tables (average with samples over 4 degrees, average, dim, dark, cut-sheet
     * transparencies), read at index surround.
     */
    static final double[] c = {0.69, 0.69, 0.59, 0.525, 0.41};
    static final double[] F = {1.0, 1.0, 0.9, 0.9, 0.9};
    /**
     * An FLL of 0 at index 0 drops the square-root-of-n term from the J exponent, leaving c alone.
     */
    static final double[] FLL = {0.0, 1.0, 1.0, 1.0, 1.0};
    static final double[] Nc = {1.0, 1.0, 1.1, 0.8, 0.8};

    // hue angles, eccentricities and hue quadrature starts of the unique hues
    static final double[] HH = {20.14, 90.0, 164.25, 237.53};
    static final double[] EE = {0.8, 0.7, 1.0, 1.2};
    static final double[] HH1 = {0.0, 100.0, 200.0, 300.0};




    /**
     * Returns Bradford responses of (X/Y, 1, Z/Y), so yp cancels and only the chromaticity
     * matters. Equal-energy input (1/3, 1/3) gives about (1.0001, 1.0, 1.0). A vp or yp of zero
     * yields infinite or NaN responses.
     */
    public static double[] calcCiecamVor1 (double up, double vp, double yp)

    {
        double[] Resp =
        {
            0, 0, 0
        }; // Bradford cone responses normalised by Y
        double Xp, Yp, Zp;

        Xp =
            up *
            yp / vp;
        Yp = yp;
        Zp =
            (1 - up - vp) *
            yp / vp;

        Resp[0] = 0.8951 * Xp / Yp + 0.2664 * Yp / Yp - 0.1614 * Zp / Yp;
        Resp[1] =
            -0.7502 * Xp / Yp + 1.7135 * Yp / Yp + 0.0367 * Zp / Yp;
        Resp[2] =
            0.0389 * Xp / Yp - 0.0685 * Yp / Yp + 1.0296 * Zp / Yp;

        return Resp;

    }

    public static double[] calcCiecamVor3 (double Xp, double Yp, double Zp, double XW,
                                       double YW, double ZW, double XR, double YR,
                                       double ZR, double Flare)


    {
        // chromatic adaptation with degree Flare; the blue channel is raised to a power

        double[] Resp =
        {
            0, 0, 0
        };
        double power;



        // The power is 1 only when ZW equals ZR; otherwise a negative blue product below gives
        // NaN, since Math.pow takes no fractional power of a negative base.
        power = Math.pow(ZW / ZR, 0.0834);

        // With Flare = 1 the factor is XR / XW, which carries the white onto the reference; with
        // Flare = 0 the factor is 1.
        Resp[0] = (Flare * (XR / XW) +
                   1 - Flare) * Xp;
        Resp[1] = (Flare * (YR / YW) +
                   1 - Flare) * Yp;
        Resp[2] = Math.pow ((Flare * (ZR / ZW) +
                   1 - Flare) * Zp, power);

        return Resp;

    }


    public static double[] calcCiecamVor7(double up, double vp, double yp, double F)
    {
        // post-adaptation nonlinear compression of the cone responses

        double[] AB =
        {
            1.0, 1.0, 1.0
        };

        // Each channel maps x = F·v/100 to 40·x^0.73/(x^0.73 + 2) + 1, mirrored for negative v, so
        // outputs lie between −39 and 41 and v = 0 gives 1. For example, x = 1 gives 40/3 + 1 ≈
        // 14.33.
        if (up >= 0)
            {
        AB[0] = 40 * Math.pow ((F * up / 100.0), .73) /
                (Math.pow ((F * up / 100.0), .73) + 2) + 1;
        }
        else
        {
            AB[0] = -40 * Math.pow ((-F * up / 100.0), .73) /
                    (Math.pow ((-F * up / 100.0), .73) + 2) + 1;
        }

        if (vp >= 0)
            {
            AB[1] = 40 * Math.pow ((F * vp / 100.0), .73) /
                    (Math.pow ((F * vp / 100.0), .73) + 2) + 1;
        }
        else
        {
         AB[1] = -40 * Math.pow ((- F * vp / 100.0), .73) /
                    (Math.pow ((-F * vp / 100.0), .73) + 2) + 1;

        }

        if (yp >= 0)
        {
            AB[2] =  40 * Math.pow ((F * yp / 100.0), .73) /
                    (Math.pow ((F * yp / 100.0), .73) + 2) + 1;
        }

        else
        {
            AB[2] = -40 * Math.pow ((- F * yp / 100.0), .73) /
                    (Math.pow ((-F * yp / 100.0), .73) + 2) + 1;
        }

        return AB;

    }

    /**
     * The second triple (xB, yB, lumB) is the white that every adaptation works from. The third
     * (xw, yw, lumW) enters only through n.
     */
    public static double[] calcCiecamVor (double x, double y, double lum,
                                  double xB, double yB,
                                  double lumB,double xw, double yw,
                                  double lumW, double LA)


    {

        double eq; // luminance level adaptation factor FL
        // This Nbb is overwritten once n is known, while Ncb keeps this form,
        // 0.725·(lumB/lumW)^0.2.
        double Nbb = 0.725 * Math.pow ((1 / (lumW / lumB)), 0.2);
        double Ncb = 0.725 * Math.pow ((1 / (lumW / lumB)), 0.2);
        double a, b;
        double[] Resp; // test stimulus
        double[] Resp1; // background
        double[] Resp2; // equal energy reference white
        double[] RGB1; // white
        double[] AB;
        double[] AB1;
        double[] ABW;
        double[] RGB3;
        double[] RGB4;
        double D;
        double e;
        double E4;

        double h, Q, M, C, J, Aw, A;
        double HueComp;
        double nn;
        double hLow, hHigh, eLow, eHigh, hueStart;
        double hueRest;
        double Rwa, Gwa, Bwa, Rwr, Gwr, Bwr;

        // degree of adaptation
        D = F[surround] -
               F[surround] / (1.0 + 2 * Math.pow (LA, 0.25) + Math.pow (LA, 2.0) / 300.0);

        // D, just computed, is about 0.890 for LA = 31.83 at surround 1 (denominator 1 + 4.75 +
        // 3.38 ≈ 9.13) and tends to F as LA grows. Resp2 is the equal-energy point, about (1, 1,
        // 1).
        Resp = calcCiecamVor1 (x, y, lum);
        Resp1 = calcCiecamVor1 (xB, yB, lumB);
        RGB1 = calcCiecamVor1 (xw, yw, lumW);

        Resp2 = calcCiecamVor1 (.3333333333333333, .3333333333333333, 100.0);

        // Every triple is adapted from the second triple's responses toward the equal-energy
        // reference. AB1 adapts the second triple to itself, so with D = 1 it becomes Resp2.
        AB = calcCiecamVor3 (Resp[0], Resp[1], Resp[2], Resp1[0], Resp1[1], Resp1[2],
                           Resp2[0], Resp2[1], Resp2[2], D);
        AB1 = calcCiecamVor3 (Resp1[0], Resp1[1], Resp1[2], Resp1[0], Resp1[1], Resp1[2],
                             Resp2[0], Resp2[1], Resp2[2], D);
        ABW = calcCiecamVor3 (RGB1[0], RGB1[1], RGB1[2], Resp1[0], Resp1[1], Resp1[2],
                            Resp2[0], Resp2[1], Resp2[2], D);


        // E4 = 1/(5LA + 1) feeds FL (eq). For LA = 31.83, 5LA = 159.15 and E4^4 is about 1.5e-9,
        // so FL ≈ 0.1·159.15^(1/3) ≈ 0.542.
        E4 = 1 / (5.0 * LA + 1);

        eq = 0.2 * Math.pow (E4, 4) * (5.0 * LA) + 0.1 *
             Math.pow ((1 - Math.pow (E4, 4)), 2) * Math.pow ((5.0 * LA), .3333333333333333);

        // M1 matches the inverse of the Bradford matrix in calcCiecamVor1; its second row is the Y
        // weighting used for n and again in calcCiecamRet.
        double[][] M1 =
        {
            {  0.986993, -0.147054, 0.159963},
            {  0.432305, 0.51836, 0.0492912},
            {-0.00852866, 0.0400428, 0.968487}
        };
        double[][] M2 =
        {
            {  0.38971, 0.68898, -0.07868},
            { -0.22981, 1.1834, 0.04641},
            {  0.00000, 0.00000, 1.0}
        };

        // test stimulus
        Rwa = (M1[0][0] * M2[0][0] + M1[1][0] * M2[0][1] + M1[2][0] * M2[0][2]) * AB[0] * lum
            + (M1[0][1] * M2[0][0] + M1[1][1] * M2[0][1] + M1[2][1] * M2[0][2]) * AB[1] * lum
            + (M1[0][2] * M2[0][0] + M1[1][2] * M2[0][1] + M1[2][2] * M2[0][2]) * AB[2] * lum;

        // Like Rwa, each sum is one row of M2·M1 applied to the adapted triple and scaled back by
        // luminance; the coefficient of AB[j] is Σk M2[row][k]·M1[k][j].
        Gwa = (M1[0][0] * M2[1][0] + M1[1][0] * M2[1][1] + M1[2][0] * M2[1][2]) * AB[0] * lum
            + (M1[0][1] * M2[1][0] + M1[1][1] * M2[1][1] + M1[2][1] * M2[1][2]) * AB[1] * lum
            + (M1[0][2] * M2[1][0] + M1[1][2] * M2[1][1] + M1[2][2] * M2[1][2]) * AB[2] * lum;

        Bwa = (M1[0][0] * M2[2][0] + M1[1][0] * M2[2][1] + M1[2][0] * M2[2][2]) * AB[0] * lum
            + (M1[0][1] * M2[2][0] + M1[1][1] * M2[2][1] + M1[2][1] * M2[2][2]) * AB[1] * lum
            + (M1[0][2] * M2[2][0] + M1[1][2] * M2[2][1] + M1[2][2] * M2[2][2]) * AB[2] * lum;

        // background
        Rwr = (M1[0][0] * M2[0][0] + M1[1][0] * M2[0][1] + M1[2][0] * M2[0][2]) * AB1[0] * lumB
            + (M1[0][1] * M2[0][0] + M1[1][1] * M2[0][1] + M1[2][1] * M2[0][2]) * AB1[1] * lumB
            + (M1[0][2] * M2[0][0] + M1[1][2] * M2[0][1] + M1[2][2] * M2[0][2]) * AB1[2] * lumB;

        Gwr = (M1[0][0] * M2[1][0] + M1[1][0] * M2[1][1] + M1[2][0] * M2[1][2]) * AB1[0] * lumB
            + (M1[0][1] * M2[1][0] + M1[1][1] * M2[1][1] + M1[2][1] * M2[1][2]) * AB1[1] * lumB
            + (M1[0][2] * M2[1][0] + M1[1][2] * M2[1][1] + M1[2][2] * M2[1][2]) * AB1[2] * lumB;

        Bwr = (M1[0][0] * M2[2][0] + M1[1][0] * M2[2][1] + M1[2][0] * M2[2][2]) * AB1[0] * lumB
            + (M1[0][1] * M2[2][0] + M1[1][1] * M2[2][1] + M1[2][1] * M2[2][2]) * AB1[1] * lumB
            + (M1[0][2] * M2[2][0] + M1[1][2] * M2[2][1] + M1[2][2] * M2[2][2]) * AB1[2] * lumB;

        // luminance ratio n of white to background
        nn =
            (.43231 * ABW[0] + .51836 * ABW[1] + .04929 * ABW[2]) * lumW /
            ((.43231 * AB1[0] + .51836 * AB1[1] + .04929 * AB1[2]) * lumB);

        // n compares the Y of the adapted third and second triples times their luminances. With
        // equal chromaticities the responses cancel and n = lumW/lumB (20/100 = 0.2), giving Nbb =
        // 0.725·5^0.2 ≈ 1.000.
        Nbb = 0.725 * Math.pow ((1 / nn), .2);

        // Compression uses FL (eq); RGB4, from the second triple, is what Aw is built from.
        RGB3 = calcCiecamVor7 (Rwa, Gwa, Bwa, eq);
        RGB4 = calcCiecamVor7 (Rwr, Gwr, Bwr, eq);

        // Opponent values from the compressed stimulus; equal responses give a = b = 0.
        a = RGB3[0] - 12 * RGB3[1] / 11 + RGB3[2] / 11;
        b = (1 / 9.0) * (RGB3[0] + RGB3[1] - 2 * RGB3[2]);

        // The angle is in degrees, the unit the segment chain below compares against HH.
        h = 180 /
            Math.PI * xMath.atan (a, b);

        // Hues below the first unique hue belong to the last segment, which runs from blue on to red
        // plus 360 degrees.
        if (h < HH[0])
        {
            hLow = HH[3];
            hHigh = HH[0] + 360;
            eLow = EE[3];
            eHigh = EE[0];
            hueStart = HH1[3];
        }
        else if (h < HH[1])
        {
            hLow = HH[0];
            hHigh = HH[1];
            eLow = EE[0];
            eHigh = EE[1];
            hueStart = HH1[0];
        }
        else if (h < HH[2])
        {
            hLow = HH[1];
            hHigh = HH[2];
            eLow = EE[1];
            eHigh = EE[2];
            hueStart = HH1[1];
        }
        else if (h < HH[3])
        {
            hLow = HH[2];
            hHigh = HH[3];
            eLow = EE[2];
            eHigh = EE[3];
            hueStart = HH1[2];
        }
        else
        {
            hLow = HH[3];
            hHigh = HH[0] + 360;
            eLow = EE[3];
            eHigh = EE[0];
            hueStart = HH1[3];
        }
        // Only the wrap segment can leave h below hLow; the shift makes h run forward from 237.53,
        // so 10 becomes 370.
        if (h < hLow) h += 360;

        // Eccentricity is linear across the segment: for h = 370, e = 1.2 − 0.4·132.47/142.61 ≈
        // 0.828.
        e = eLow + (eHigh - eLow) * (h - hLow) /
                (hHigh - hLow);

        // hue quadrature
        HueComp = hueStart + 100 * ((h - hLow) / eLow) / ((h - hLow) / eLow + (hHigh - h) / eHigh);

        // For h = 370, HueComp = 300 + 100·110.39/(110.39 + 12.68) ≈ 389.7, so the wrap segment
        // yields values from 300 up to 400. A negative value only prints a message and the
        // computation goes on.
        if (HueComp < HH1[0])
        {
            System.out.println ("error H < 0");
        }
        else
        {
            if (HueComp < HH1[1])
            {
                hueRest = 100 - HueComp;
            }
            else
            {
                if (HueComp < HH1[2])
                {
                    hueRest = 100 - (HueComp - 100);
                }
                else if (HueComp < HH1[3])
                {
                    hueRest = 100 - (HueComp - 200);
                }
                else
                {
                    hueRest = 100 - (HueComp - 300);
                }
            }
        }

        // The weights 2, 1 and 0.05 minus 2.05 make a zero stimulus, whose channels are each 1,
        // give A = Nbb.
        A = (2 * RGB3[0] + RGB3[1] + .05 * RGB3[2] - 2.05) *
             Nbb;

        Aw = (2 * RGB4[0] + RGB4[1] + .05 * RGB4[2] - 2.05) *
             Nbb;

        // The exponent is c·(1 + FLL·√n). At surround 1 with n = 0.2 it is 0.69·1.447 ≈ 0.999, so
        // J ≈ 100·A/Aw, and A = Aw gives J = 100.
        J = 100 * Math.pow ((A / Aw), c[surround] * (1 + FLL[surround] *
                                                  Math.pow (nn, .5)));
        Q = 1.24 / c[surround] * Math.pow ((J / 100), .67) * Math.pow ((Aw + 3), .9);

        // The inner term, √(a²+b²) scaled by e, Nc and Ncb over R'+G'+1.05B', is what
        // calcCiecamRet recovers as t.
        C = 2.44 * Math.pow (50 * Math.pow (a * a + b * b, .5) * 100 * e * 10 / 13 * Nc[surround] * Ncb
                / (RGB3[0] + RGB3[1] + 1.05 * RGB3[2]), .69)
            * Math.pow ((J / 100), .67 * nn) * (1.64 - Math.pow (.29, nn));
        M = C * Math.pow (eq, .5);

        // The order matches main's labels. h % 360 folds a wrapped angle back (370 to 10). Indices
        // 12 to 17 are the unadapted Bradford responses of the second triple and the equal-energy
        // point.
        return new double[] {Q, J, M, C, HueComp, h % 360, Aw, eq, Nbb, Ncb, nn, D, Resp1[0],
               Resp1[1], Resp1[2], Resp2[0], Resp2[1], Resp2[2]};

    }

    /**
     * Inverse of the compression of calcCiecamVor7 for one channel, which takes the branch of its
     * own sign.
     */
    static double calcCiecamRet7 (double v, double FL)
    {
        // Solving v = 40x/(x+2) + 1 for x gives x = (2v − 2)/(41 − v), so v ≈ 14.33 gives x = 1
        // and returns 100/FL. v must lie between −39 and 41, or the base turns negative and
        // Math.pow returns NaN.
        if (v - 1 < 0)
            return -100 * Math.pow ( (2 - 2 * v) / (39 + v), (1 / .73)) / FL;
        return 100 * Math.pow ( (2 * v - 2) / (41 - v), (1 / .73)) / FL;
    }

    /**
     * Rebuilds the compressed responses from lightness, colourfulness, quadrature, angle h and the
     * viewing values, then expands them, undoes adaptation and returns X, Y, Z. The parameter F
     * carries D and hides the static array F in this method.
     */
    public static double[] calcCiecamRet (double Q, double J, double M, double HueComp, double Aw, double n, double F,
                                      double h, double FL, double Nbb, double Ncb,
                                      double Rw, double Gw, double Bw,
                                      double Rwr, double Gwr, double Bwr)
    {
        double p1, p2, p3, t, Rs, Gs, Bs;
        double Rra, Gga, Bba, Rc, Gc, Bc, Yc, aa, bb, H, E;
        double hLow, hHigh, eLow, eHigh, hueStart;
        double power, Ys, Ysc, Xss, Yss, Zss;
        // The sums below take Matc times Matx: Bradford times the inverse of the cone matrix.
        double[][] Matx =
        {
            {1.91019, -1.11214, .20195},
            {.37095, .62905, 0.0},
            {0.0, 0.0, 1.0}
        };
        double[][] Matc =
        {
            {  .8951, .2664, -.1614},
            { -.7502, 1.7135, .0367},
            {  .0389, -.0685, 1.0296}
        };
        // A negative J signals that only Q is known; J then comes from inverting Q =
        // 1.24/c·(J/100)^0.67·(Aw + 3)^0.9.
        if (J < 0)
        {
            J = 100 * Math.pow (Q * c[surround] / 1.24, 1 /
                                                  .67) /
                (Math.pow ( (Aw + 3), (.9 / .67)));
        }

        // achromatic response of the stimulus
        double m = 1 + FLL[surround] * Math.pow (n, .5);
        // This inverts the forward J formula with the same exponent c·m, so J = 100 returns A =
        // Aw.
        double A = Aw * Math.pow ((J / 100.0), 1 / (c[surround] * m));

        if (HueComp < HH1[0]) // hue quadrature segment
        {
            hLow = HH[3];
            hHigh = HH[0] + 360;
            eLow = EE[3];
            eHigh = EE[0];
            hueStart = HH1[3];
        }
        else if (HueComp < HH1[1])
        {
            hLow = HH[0];
            hHigh = HH[1];
            eLow = EE[0];
            eHigh = EE[1];
            hueStart = HH1[0];
        }
        else if (HueComp < HH1[2])
        {
            hLow = HH[1];
            hHigh = HH[2];
            eLow = EE[1];
            eHigh = EE[2];
            hueStart = HH1[1];
        }
        else if (HueComp < HH1[3])
        {
            hLow = HH[2];
            hHigh = HH[3];
            eLow = EE[2];
            eHigh = EE[3];
            hueStart = HH1[2];
        }
        else
        {
            hLow = HH[3];
            hHigh = HH[0] + 360;
            eLow = EE[3];
            eHigh = EE[0];
            hueStart = HH1[3];
        }
        H = ( (HueComp - hueStart) * (hLow / eLow - hHigh / eHigh) - 100 * hLow / eLow) /
            ( (HueComp - hueStart) * (1 / eLow - 1 / eHigh) - 100 / eLow);


        // The segment is picked by quadrature, with HueComp below 0 treated like 300 and above,
        // but E is interpolated at the given angle h, wrapped by 360 below hLow as in the forward
        // model.
        E = eLow + (eHigh - eLow) * ((h < hLow ? h + 360 : h) - hLow) / (hHigh - hLow);
        // Dividing M by √FL gives C; dividing that by 2.44·(J/100)^(0.67n)·(1.64 − 0.29^n) and
        // taking the 1/0.69 power leaves the inner term of the forward C formula.
        t = Math.pow ( (M / Math.pow (FL, .5)), (1 / .69)) / Math.pow ( (2.44 * Math.pow (J / 100, .67 * n) * (1.64 - Math.pow (.29, n))), (1 / .69));

        // root is |sec h| carrying the sign of cos h (negative from 90 to 270 degrees), so
        // √(a²+b²) equals aa·root.
        double root = Math.abs ( Math.pow ((1 + Math.pow (Math.tan (h *
                                                    Math.PI /
                                                    180), 2)), .5) );
        if ( (90 <= h) && (h < 270))
        {
            root = -root;
        }
        // Solves for a by writing √(a²+b²) as aa·root and R'+G'+1.05B' in terms of A/Nbb + 2.05,
        // aa and bb; 50000 is the forward factor 50·100·10.
        aa = t * (A / Nbb + 2.05) /
             (root * (50000 * E *
              Nc[surround] *
              Ncb / 13) + t * (11.0 /
                              23.0 +
                              108.0 /
                              23.0 * Math.tan (h *
                                              Math.PI /
                                              180.0)));
        bb = aa * Math.tan(h *
                           Math.PI /
                           180.0);
        // Recovers the compressed responses from 2R'+G'+0.05B' = A/Nbb + 2.05 and the two opponent
        // values. With aa = bb = 0 and A = Nbb, each is 460·3.05/1403 = 1, the value of a zero
        // stimulus.
        Rra = (460 / 1403.00 * (A / Nbb + 2.05) +
               451 / 1403.00 * aa +
               288 / 1403.00 * bb);
        Gga = (460 / 1403.00 * (A / Nbb + 2.05) - 891 / 1403.00 * aa - 261 / 1403.00 * bb);
        Bba = (460 / 1403.00 * (A / Nbb + 2.05) - 220 / 1403.00 * aa - 6300 / 1403.00 * bb);

        // Expansion divides by the same FL the forward compression multiplied by.
        Rs = calcCiecamRet7 (Rra, FL);
        Gs = calcCiecamRet7 (Gga, FL);
        Bs = calcCiecamRet7 (Bba, FL);

        // These intermediate values go to standard output on every call.
        System.out.println ("Rs = " + Rs);
        System.out.println ("Gs = " +Gs);
        System.out.println ("Bs = " +Bs);


        // Each of Rc, Gc and Bc is a row of Matc·Matx applied to (Rs, Gs, Bs); the coefficient of
        // column j is Σk Matc[row][k]·Matx[k][j].
        Rc =
        ( (Matx[0][0] * Matc[0][0] + Matx[1][0] * Matc[0][1] + Matx[2][0] * Matc[0][2])) * Rs +
        ( (Matx[0][1] * Matc[0][0] + Matx[1][1] * Matc[0][1] + Matx[2][1] * Matc[0][2])) * Gs +
        ( (Matx[0][2] * Matc[0][0] + Matx[1][2] * Matc[0][1] + Matx[2][2] * Matc[0][2])) * Bs;

        Gc =
        ( (Matx[0][0] * Matc[1][0] + Matx[1][0] * Matc[1][1] + Matx[2][0] * Matc[1][2])) * Rs +
        ( (Matx[0][1] * Matc[1][0] + Matx[1][1] * Matc[1][1] + Matx[2][1] * Matc[1][2])) * Gs +
        ( (Matx[0][2] * Matc[1][0] + Matx[1][2] * Matc[1][1] + Matx[2][2] * Matc[1][2])) * Bs;

        Bc =
        ( (Matx[0][0] * Matc[2][0] + Matx[1][0] * Matc[2][1] + Matx[2][0] * Matc[2][2])) * Rs +
        ( (Matx[0][1] * Matc[2][0] + Matx[1][1] * Matc[2][1] + Matx[2][1] * Matc[2][2])) * Gs +
        ( (Matx[0][2] * Matc[2][0] + Matx[1][2] * Matc[2][1] + Matx[2][2] * Matc[2][2])) * Bs;

        // Y comes from the second row of the inverse Bradford matrix, as in the forward n; the
        // ratios below are divided by it.
        Yc =
        .43231 * Rc + .51836 * Gc + .04929 * Bc;


        System.out.println ("Yc = " + Yc);


        // Dividing by F·(Rwr/Rw) + 1 − F undoes calcCiecamVor3's red and green factor, since Rw
        // and Rwr carry the white and reference responses it used.
        p1 = Rc /
            Yc / (F * (Rwr /
                       Rw) + 1 - F);
        p2 = Gc /
            Yc / (F * (Gwr /
                       Gw) + 1 - F);
        // This is the same exponent as calcCiecamVor3's blue power. The absolute value keeps
        // Math.pow off a negative base, and the sign of Bc/Yc is restored after.
        power = Math.pow (Bw / Bwr, 0.0834);
        p3 = Math.pow (Math.pow (Math.abs (Bc / Yc), 1 / power) /
                       (F * Bwr / Bw + 1 - F), 1 / power);

        if ( ( (Bc / Yc) < 0) && (p3 >= 0))
            p3 = -p3;



        System.out.println ("Ry = " + p1);
        System.out.println("Gy = " + p2);
        System.out.println("By = " + p3);

        Ys = 0.43231 * p1 * Yc + 0.51836 * p2 * Yc + .04929 * p3 * Yc;

        Ysc = Math.pow ( (Ys / Yc), 1 / power - 1);

        System.out.println ("Ys = " + Ys);
        System.out.println ("Ysc = " + Ysc);

        double[] Resp = new double[3];
        // Matc2 repeats M1 from calcCiecamVor, the inverse Bradford matrix, taking Y-normalised
        // responses back to X/Y, 1 and Z/Y.
        double[][] Matc2 =
        {
            {  0.986993, -0.147054, 0.159963},
            {  0.432305, 0.51836, 0.0492912},
            {-0.00852866, 0.0400428, 0.968487}
        };

        Resp[0] = Matc2[0][0] * p1;
        Resp[0] += Matc2[0][1] * p2;
        Resp[0] += Matc2[0][2] * p3 * Ysc;

        Resp[1] = Matc2[1][0] * p1;
        Resp[1] += Matc2[1][1] * p2;
        Resp[1] += Matc2[1][2] * p3 * Ysc;

        Resp[2] = Matc2[2][0] * p1;
        Resp[2] += Matc2[2][1] * p2;
        Resp[2] += Matc2[2][2] * p3 * Ysc;

        // Multiplying by Yc restores absolute tristimulus values, returned in order X, Y, Z.
        Xss = Resp[0] * Yc;
        Yss = Resp[1] * Yc;
        Zss = Resp[2] * Yc;


        System.out.println ("Xss = " + Xss);
        System.out.println ("Yss = " +Yss);
        System.out.println ("Zss = " +Zss);

        double[] aaa = new double[3];

        aaa[0]=Xss;
        aaa[1]=Yss;
        aaa[2]=Zss;

        return aaa;

    }

}
