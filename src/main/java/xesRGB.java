/*
 * Converts colours between XYZ and an extended, integer-coded RGB. XYZ2RGB divides XYZ by 100,
 * applies a primaries matrix, sends each channel through an odd-symmetric transfer curve (linear
 * near zero, power law beyond x0) and then through the affine map x*epsilon+omega into code
 * values; RGB2XYZ runs these stages backwards. Each channel has its own gamma, x0, bit depth,
 * epsilon and omega. The xesRGBinitX0 overloads derive beta, y0 and aa from x0 and gamma, so one
 * of them must run after x0 or gamma change. epsilon and omega either follow nbits, are set
 * explicitly, or are fitted to the per-channel range of a colour set.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.pointxd.xPoint3D;

public class xesRGB
{

    public static final int NBITS = 10;
    /**
     * Break point of the transfer curve; with GAMMA 2.4 it yields beta ≈ 1.055, y0 ≈ 0.0393 and a
     * linear slope aa ≈ 12.92.
     */
    public static final double X0 = 0.003039934;
    public static final double GAMMA = 2.4;
    /**
     * With NBITS 10 this is 255*2 = 510, the code step per unit of encoded value.
     */
    public static final double EPSILON = 255.0 * Math.pow(2.0, NBITS - 9);
    /**
     * 2^8 + 2^7 = 384, the code of encoded 0; with epsilon 510, codes 0..1023 span encoded values
     * from about -0.753 to 1.253.
     */
    public static final double OMEGA =
        Math.pow(2.0, NBITS - 2) + Math.pow(2.0, NBITS - 3);
    /**
     * Default light source; only getOptimalColors and getMaximalColors read liSource.
     */
    public static final String LISOURCE = "D65";

    /**
     * Default primaries used by the no-argument constructor; setPrimaries takes the matrix
     * coefficients from this object.
     */
    public static final xChromRGB sRGB_IEC = new xChromRGB(
        0.31270000,
        0.32900000,
        0.64000000,
        0.33000000,
        0.30000000,
        0.60000000,
        0.15000000,
        0.06000000,
        2.2);

    /**
     * Linear-RGB-to-XYZ coefficients copied by setPrimaries and read by matrixRGB2XYZ.
     */
    private double a11,
        a12,
        a13,
        a21,
        a22,
        a23,
        a31,
        a32,
        a33;
    /**
     * Coefficients for the XYZ-to-linear-RGB direction, also copied by setPrimaries and read by
     * XYZ2matrixRGB.
     */
    private double ia11,
        ia12,
        ia13,
        ia21,
        ia22,
        ia23,
        ia31,
        ia32,
        ia33;

    /**
     * Cleared by setEpsilon and setOmega; while true, setNbits and xesRGBinitX0() recompute
     * epsilon and omega from nbits, overwriting what is stored. The six-argument xesRGBinitX0
     * overloads and epsiOmegaFromMinMax write the arrays without reading these flags.
     */
    protected boolean adjustEpsilon = true;
    protected boolean adjustOmega = true;

    /**
     * Per-channel arrays indexed 0 = R, 1 = G, 2 = B; the init overloads overwrite elements in
     * place, while the setters replace whole arrays.
     */
    protected double[] gamma = {GAMMA, GAMMA, GAMMA};
    protected double[] x0 = {X0, X0, X0};
    /**
     * y0, beta and aa are derived from x0 and gamma and stay null until an xesRGBinitX0 overload
     * allocates them.
     */
    protected double[] y0;
    protected double[] beta;
    protected double[] aa;
    protected double[] epsilon = {EPSILON, EPSILON, EPSILON};
    protected double[] omega = {OMEGA, OMEGA, OMEGA};
    protected int[] nbits = {NBITS, NBITS, NBITS};
    /**
     * Step passed to lightIllumWeightsXYZ by getOptimalColors.
     */
    protected int resol = 1;
    protected String liSource = LISOURCE;
    protected String nameRGB = "sRGB";
    protected xChromRGB typeRGB = sRGB_IEC;

    /**
     * Per-channel bounds recorded by the last epsiOmegaFromMinMax(xColorimetry, xColorimetry)
     * call; null before that.
     */
    protected xColorimetry minRGB;
    protected xColorimetry maxRGB;

    /**
     * Demonstrates round trips from XYZ to coded RGB and back, printing the residual and comparing
     * against xColorimetry's own XYZ2sRGB and XYZ2esRGB conversions.
     */
    public static void main(String[] cpv)
    {
        xesRGB xr = new xesRGB();
        // liSource only affects the colour sets used by the epsiOmega methods; the conversions
        // below do not read it.
        xr.setLiSource("D50");
        // Selector 1 fits epsilon and omega to optimal colours, 2 to a sample set read from a
        // path; any other value keeps the nbits-derived defaults.
        switch (0)
        {
            case 1
                :
                {
                    xr.epsiOmegaFromOptiColorSet();
                    break;
                }
            case 2
                :
                {
                    xr.epsiOmegaFromMaxiColorSet(
                        "E:/Data/sample/xjava/xdiverse/MaxChroma/SampleSet",
                        "Lab",
                        "D50");
                    break;
                }
        }

        double[] epsilon = xr.getEpsilon();
        double[] omega = xr.getOmega();
        System.out.println("epsilon, omega R:     "
            + epsilon[0]
            + ", "
            + omega[0]);
        System.out.println("epsilon, omega G:     "
            + epsilon[1]
            + ", "
            + omega[1]);
        System.out.println("epsilon, omega B:     "
            + epsilon[2]
            + ", "
            + omega[2]);

        int[] nbits = xr.getNbits();
        // Prints the formula values for nbits[0] beside the per-channel values above.
        System.out.println("epsilon, omega esRGB: "
            + 255.0 * Math.pow(2.0, nbits[0] - 9)
            + ", "
            + (Math.pow(2.0, nbits[0] - 2) + Math.pow(2.0, nbits[0] - 3)));

        // Largest code, 1023 for 10 bits; dividing by it normalises codes to 0..1 for printing.
        double max = Math.pow(2.0, nbits[0]) - 1;
        xColorimetry x =
            new xColorimetry(4.835772180706472, 5.087608817155679, 5.540406001882534, "XYZ");
        xColorimetry rgb = xr.XYZ2RGB(x);
        xColorimetry x1 = xr.RGB2XYZ(rgb);
        System.out.println("XYZ: " + x);
        System.out.println("RGB: " + rgb.mul(1. / max));
        System.out.println("XYZ: " + x1);

        xesRGB xs = new xesRGB();
        xs.setLiSource("D50");
        x = new xColorimetry(20.343667060423737, 21.404114048223242, 23.310316302365926, "XYZ");
        rgb = xs.XYZ2RGB(x);
        x1 = xs.RGB2XYZ(rgb);
        System.out.println("sauber:    " + x);
        System.out.println("sauber:    " + rgb);
        System.out.println("sauber:    " + x1);
        // Adding the negated round-trip result prints the remaining XYZ error.
        System.out.println("sauber:    " + (x.add(x1.neg())));
        xColorimetry y = x.XYZ2sRGB();
        xColorimetry y1 = y.sRGB2XYZ();
        System.out.println("ISO sRGB:  " + x);
        System.out.println("ISO sRGB:  " + y.mul(1. / 255.));
        System.out.println("ISO sRGB:  " + y1);
        System.out.println("ISO sRGB:  " + (x.add(y1.neg())));

        // Same constants as the defaults: setNbits runs while the flags are still true and
        // recomputes them, then setEpsilon and setOmega fix them and clear the flags.
        int Nbits = 10;
        double eps = 255.0 * Math.pow(2.0, Nbits - 9);
        double ome = Math.pow(2.0, Nbits - 2) + Math.pow(2.0, Nbits - 3);
        double Max = Math.pow(2.0, Nbits) - 1;
        xesRGB xt = new xesRGB();
        xt.setLiSource("D50");
        xt.setNbits(Nbits, Nbits, Nbits);
        xt.setEpsilon(eps, eps, eps);
        xt.setOmega(ome, ome, ome);

        x = new xColorimetry(4.835772180706472, 5.087608817155679, 5.540406001882534, "XYZ");
        System.out.println("sauber:    " + x);
        rgb = xt.XYZ2RGB(x);
        x1 = xt.RGB2XYZ(rgb);
        System.out.println("sauber:    " + rgb.mul(1. / Max));
        System.out.println("sauber:    " + x1);
        System.out.println("sauber:    " + (x.add(x1.neg())));
        y = x.XYZ2esRGB(Nbits);
        y1 = y.esRGB2XYZ(Nbits);
        System.out.println("ISO esRGB: " + x);
        System.out.println("ISO esRGB: " + y.mul(1. / Max));
        System.out.println("ISO esRGB: " + y1);
        System.out.println("ISO esRGB: " + (x.add(y1.neg())));
    }

    public xesRGB()
    {
        xesRGBinitX0(sRGB_IEC, GAMMA, X0, NBITS, EPSILON, OMEGA);
    }

    /**
     * epsilon and omega stay at 510 and 384 whatever nbits is; call setNbits or xesRGBinitX0()
     * afterwards to derive them from nbits.
     */
    public xesRGB(xChromRGB chromRGB, double gamma, double x0, int nbits)
    {
        xesRGBinitX0(chromRGB, gamma, x0, nbits, EPSILON, OMEGA);
    }

    /**
     * Uses the default epsilon 510 and omega 384 on every channel regardless of nbits.
     */
    public xesRGB(
        xChromRGB chromRGB,
        double[] gamma,
        double[] x0,
        int[] nbits)
    {
        xesRGBinitX0(
            chromRGB,
            gamma,
            x0,
            nbits,
            new double[] { EPSILON, EPSILON, EPSILON },
            new double[] { OMEGA, OMEGA, OMEGA });
    }

    public xesRGB(
        xChromRGB chromRGB,
        double gamma,
        double x0,
        int nbits,
        double epsilon,
        double omega)
    {
        xesRGBinitX0(chromRGB, gamma, x0, nbits, epsilon, omega);
    }

    public xesRGB(
        xChromRGB chromRGB,
        double[] gamma,
        double[] x0,
        int[] nbits,
        double[] epsilon,
        double[] omega)

    {
        xesRGBinitX0(chromRGB, gamma, x0, nbits, epsilon, omega);
    }

    public int getResol()
    {
        return this.resol;
    }

    public String getLiSource()
    {
        return this.liSource;
    }

    public xChromRGB getTypeRGB()
    {
        return this.typeRGB;
    }

    /**
     * Getters return the live arrays, so a caller's writes change later conversions without
     * recomputing beta, y0 or aa.
     */
    public double[] getGamma()
    {
        return this.gamma;
    }

    public double[] getX0()
    {
        return this.x0;
    }

    public double[] getY0()
    {
        return this.y0;
    }

    public double[] getBeta()
    {
        return this.beta;
    }

    public double[] getAa()
    {
        return this.aa;
    }

    public double[] getEpsilon()
    {
        return this.epsilon;
    }

    public double[] getOmega()
    {
        return this.omega;
    }

    public int[] getNbits()
    {
        return this.nbits;
    }

    public xChromRGB getPrimaries()
    {
        return this.typeRGB;
    }

    public void setResol(int i)
    {
        this.resol = i;
    }

    public void setLiSource(String s)
    {
        this.liSource = s;
    }

    /**
     * Changes only typeRGB; the matrix coefficients follow only after setPrimaries or
     * xesRGBinitX0().
     */
    public void setTypeRGB(xChromRGB chrom)
    {
        this.typeRGB = chrom;
    }

    /**
     * New gamma or x0 values reach the transfer curve only after xesRGBinitX0() recomputes beta,
     * y0 and aa.
     */
    public void setGamma(double t1, double t2, double t3)
    {
        this.gamma = new double[] { t1, t2, t3 };
    }

    public void setX0(double t1, double t2, double t3)
    {
        this.x0 = new double[] { t1, t2, t3 };
    }

    /**
     * Overrides derived values directly; the next xesRGBinitX0 call replaces them.
     */
    public void setY0(double t1, double t2, double t3)
    {
        this.y0 = new double[] { t1, t2, t3 };
    }

    public void setBeta(double t1, double t2, double t3)
    {
        this.beta = new double[] { t1, t2, t3 };
    }

    public void setAa(double t1, double t2, double t3)
    {
        this.aa = new double[] { t1, t2, t3 };
    }

    /**
     * Clearing adjustEpsilon makes setNbits and xesRGBinitX0() keep these values.
     */
    public void setEpsilon(double t1, double t2, double t3)
    {
        this.adjustEpsilon = false;
        this.epsilon = new double[] { t1, t2, t3 };
    }

    public void setOmega(double t1, double t2, double t3)
    {
        this.adjustOmega = false;
        this.omega = new double[] { t1, t2, t3 };
    }

    /**
     * For 12 bits with the flags set: epsilon = 255*2^3 = 2040 and omega = 2^10 + 2^9 = 1536, so
     * encoded 0 and 1 code to 1536 and 3576 within 0..4095.
     */
    public void setNbits(int i1, int i2, int i3)
    {
        if (this.adjustEpsilon)
        {
            this.epsilon[0] = 255.0 * Math.pow(2.0, i1 - 9);
            this.epsilon[1] = 255.0 * Math.pow(2.0, i2 - 9);
            this.epsilon[2] = 255.0 * Math.pow(2.0, i3 - 9);
        }

        if (this.adjustOmega)
        {
            this.omega[0] = Math.pow(2.0, i1 - 2) + Math.pow(2.0, i1 - 3);
            this.omega[1] = Math.pow(2.0, i2 - 2) + Math.pow(2.0, i2 - 3);
            this.omega[2] = Math.pow(2.0, i3 - 2) + Math.pow(2.0, i3 - 3);
        }
        this.nbits = new int[] { i1, i2, i3 };
    }

    /**
     * Rebuilds all derived state from the current typeRGB, x0, gamma and nbits: reloads the
     * matrices, allocates fresh y0, beta and aa, and recomputes epsilon and omega for channels
     * whose adjust flag is set.
     */
    public void xesRGBinitX0()
    {
        setPrimaries(this.typeRGB);
        this.y0 = new double[3];
        this.beta = new double[3];
        this.aa = new double[3];

        for (int i = 0; i < 3; i++)
        {
            if (this.adjustEpsilon)
                this.epsilon[i] = 255.0 * Math.pow(2.0, this.nbits[i] - 9);

            if (this.adjustOmega)
                this.omega[i] =
                    Math.pow(2.0, this.nbits[i] - 2)
                        + Math.pow(2.0, this.nbits[i] - 3);

            // beta must come first because y0 and aa are computed from it.
            this.beta[i] = betaFromX0Gamma(this.x0[i], this.gamma[i]);
            this.y0[i] =
                y0FromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);
            this.aa[i] =
                aaFromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);
        }
    }

    /**
     * Applies the same scalars to all three channels, writing into the existing arrays; epsilon
     * and omega are stored as given.
     */
    public void xesRGBinitX0(
        xChromRGB chromRGB,
        double gamma,
        double x0,
        int nbits,
        double epsilon,
        double omega)
    {
        setPrimaries(chromRGB);
        this.y0 = new double[3];
        this.beta = new double[3];
        this.aa = new double[3];

        for (int i = 0; i < 3; i++)
        {
            this.x0[i] = x0;
            this.gamma[i] = gamma;
            this.beta[i] = betaFromX0Gamma(this.x0[i], this.gamma[i]);
            this.y0[i] =
                y0FromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);
            this.aa[i] =
                aaFromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);

            this.nbits[i] = nbits;
            this.epsilon[i] = epsilon;
            this.omega[i] = omega;
        }
    }

    /**
     * Arrays must hold at least three elements; elements are copied, so later changes to the
     * caller's arrays have no effect.
     */
    public void xesRGBinitX0(
        xChromRGB chromRGB,
        double[] gamma,
        double[] x0,
        int[] nbits,
        double[] epsilon,
        double[] omega)
    {
        setPrimaries(chromRGB);
        this.y0 = new double[3];
        this.beta = new double[3];
        this.aa = new double[3];

        for (int i = 0; i < 3; i++)
        {
            this.x0[i] = x0[i];
            this.gamma[i] = gamma[i];
            this.beta[i] = betaFromX0Gamma(this.x0[i], this.gamma[i]);
            this.y0[i] =
                y0FromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);
            this.aa[i] =
                aaFromX0Gamma(this.x0[i], this.gamma[i], this.beta[i]);

            this.nbits[i] = nbits[i];
            this.epsilon[i] = epsilon[i];
            this.omega[i] = omega[i];
        }
    }

    /**
     * Maps each optimal colour to linear RGB and through the transfer curve, but not through
     * epsilon and omega, then fits epsilon and omega so each channel's extremes land on code 0 and
     * 2^nbits - 1. The fit replaces the current values and is also returned.
     */
    public double[][] epsiOmegaFromOptiColorSet()
    {
        xColorimetry[] cc = getOptimalColors();
        for (int i = 0; i < cc.length; i++)
        {
            cc[i] = this.RGB2RGBs(this.XYZ2matrixRGB(cc[i]));
        }
        cc = findMinMax(cc);
        System.out.println("minmaxrgb: " + cc[0]);
        System.out.println("minmaxrgb: " + cc[1]);

        return epsiOmegaFromMinMax(cc[0], cc[1]);
    }

    /**
     * Same fit as epsiOmegaFromOptiColorSet, but over points read from diPath.
     */
    public double[][] epsiOmegaFromMaxiColorSet(
        String diPath,
        String xyzOrLab,
        String illumName)
    {
        xColorimetry[] cc = getMaximalColors(diPath, xyzOrLab, illumName);
        for (int i = 0; i < cc.length; i++)
            cc[i] = this.RGB2RGBs(this.XYZ2matrixRGB(cc[i]));
        cc = findMinMax(cc);
        System.out.println("minmaxrgb: " + cc[0]);
        System.out.println("minmaxrgb: " + cc[1]);

        return epsiOmegaFromMinMax(cc[0], cc[1]);
    }

    public xColorimetry[] getMaximalColors(
        String diPath,
        String xyzOrLab,
        String illumName)
    {
        // Each point's three coordinates become one colour in the space named by xyzOrLab.
        xPoint3D[] dd = xHullUtilities.readAllPkte(diPath);
        xColorimetry[] cc = new xColorimetry[dd.length];
        for (int i = 0; i < dd.length; i++)
            cc[i] =
                new xColorimetry(dd[i].get(0), dd[i].get(1), dd[i].get(2),
                    xyzOrLab);
        // Non-XYZ input is first converted to XYZ under illumName; if illumName differs from
        // liSource (case-insensitive), each colour is then adapted to liSource with bradford.
        if (!xyzOrLab.equalsIgnoreCase("XYZ"))
            cc =
                xColorimetry.any2any(
                    cc,
                    illumName,
                    xyzOrLab,
                    "XYZ",
                    0.0,
                    0.0);
        if (!illumName.equalsIgnoreCase(this.liSource))
            for (int i = 0; i < dd.length; i++)
                cc[i] = cc[i].bradford(illumName, this.liSource);

        return cc;
    }

    public xColorimetry[] getOptimalColors()
    {
        return xColorimetry.makeOptCols(
            xColorimetry.lightIllumWeightsXYZ(
                340,
                830,
                this.resol,
                this.liSource));
    }

    /**
     * Takes each channel's extreme independently, so the returned min and max need not be colours
     * in the set. An empty array yields min 1E308 and max -1E308 on every channel.
     */
    public static xColorimetry[] findMinMax(xColorimetry[] cc)
    {
        double minr, maxr, ming, maxg, minb, maxb;
        minr = 1E308;
        maxr = -1E308;
        ming = 1E308;
        maxg = -1E308;
        minb = 1E308;
        maxb = -1E308;
        for (int i = 0; i < cc.length; i++)
        {
            minr = cc[i].get(0) < minr ? cc[i].get(0) : minr;
            maxr = cc[i].get(0) > maxr ? cc[i].get(0) : maxr;
            ming = cc[i].get(1) < ming ? cc[i].get(1) : ming;
            maxg = cc[i].get(1) > maxg ? cc[i].get(1) : maxg;
            minb = cc[i].get(2) < minb ? cc[i].get(2) : minb;
            maxb = cc[i].get(2) > maxb ? cc[i].get(2) : maxb;
        }

        return new xColorimetry[] {
            new xColorimetry(minr, ming, minb, "RGB"),
            new xColorimetry(maxr, maxg, maxb, "RGB")};
    }

    /**
     * Fits each channel separately with its own nbits and writes the results into epsilon and
     * omega in place. The adjust flags are left as they are, so a later setNbits or xesRGBinitX0()
     * overwrites the fit while they are true. Returns {epsilon, omega} for R, G and B.
     */
    public double[][] epsiOmegaFromMinMax(xColorimetry minRGB, xColorimetry maxRGB)
    {
        double[] epsiOmeR =
            epsiOmegaFromMinMax(minRGB.get(0), maxRGB.get(0), this.nbits[0]);
        double[] epsiOmeG =
            epsiOmegaFromMinMax(minRGB.get(1), maxRGB.get(1), this.nbits[1]);
        double[] epsiOmeB =
            epsiOmegaFromMinMax(minRGB.get(2), maxRGB.get(2), this.nbits[2]);

        this.minRGB = minRGB;
        this.maxRGB = maxRGB;

        this.epsilon[0] = epsiOmeR[0];
        this.epsilon[1] = epsiOmeG[0];
        this.epsilon[2] = epsiOmeB[0];

        this.omega[0] = epsiOmeR[1];
        this.omega[1] = epsiOmeG[1];
        this.omega[2] = epsiOmeB[1];

        return new double[][] { epsiOmeR, epsiOmeG, epsiOmeB };
    }

    // scale and offset that map [min, max] onto [0, 2^nbit - 1]
    public static double[] epsiOmegaFromMinMax(
        double min,
        double max,
        int nbit)
    {
        // Example: min -0.2, max 1.3 and nbit 10 give eps = 1023/1.5 = 682 and offset 136.4, so
        // -0.2 codes to 0 and 1.3 to 1023. Equal min and max divide by zero.
        double eps =
            (Math.pow(2.0, nbit) - 1.0) / (max - min);
        return new double[] { eps, -min * eps };
    }

    /**
     * Decoding reverses XYZ2RGB: undo the affine code map, then the transfer curve, then the
     * matrix.
     */
    public xColorimetry RGB2XYZ(xColorimetry color)
    {
        return matrixRGB2XYZ(RGBs2RGB(RGBss2RGBs(color)));
    }

    /**
     * Returns unrounded real code values; with the defaults, linear 0..1 lands on 384..894.
     */
    public xColorimetry XYZ2RGB(xColorimetry color)
    {
        return RGBs2RGBss(RGB2RGBs(XYZ2matrixRGB(color)));
    }

    public xColorimetry RGBss2RGBs(xColorimetry color)
    {
        return new xColorimetry(
            RGBss2RGBs(color.get(0), this.epsilon[0], this.omega[0]),
            RGBss2RGBs(color.get(1), this.epsilon[1], this.omega[1]),
            RGBss2RGBs(color.get(2), this.epsilon[2], this.omega[2]),
            "RGB");
    }

    public xColorimetry RGBs2RGBss(xColorimetry color)
    {
        return new xColorimetry(
            RGBs2RGBss(color.get(0), this.epsilon[0], this.omega[0]),
            RGBs2RGBss(color.get(1), this.epsilon[1], this.omega[1]),
            RGBs2RGBss(color.get(2), this.epsilon[2], this.omega[2]),
            "RGB");
    }

    // Mathematik
    public static double RGBss2RGBs(double x, double epsi, double omeg)
    {
        // Inverse of RGBs2RGBss; with the defaults, code 639 gives (639 - 384)/510 = 0.5. epsi
        // must be non-zero.
        return (x - omeg) / epsi;
    }

    public static double RGBs2RGBss(double x, double epsi, double omeg)
    {
        return x * epsi + omeg;
    }

    /**
     * Channel-wise inverse of RGB2RGBs, using each channel's y0 (the encoded value at x0) to pick
     * the branch.
     */
    public xColorimetry RGBs2RGB(xColorimetry color)
    {
        double r =
            RGBs2RGB(
                color.get(0),
                this.gamma[0],
                this.x0[0],
                this.y0[0],
                this.beta[0],
                this.aa[0]);
        double g =
            RGBs2RGB(
                color.get(1),
                this.gamma[1],
                this.x0[1],
                this.y0[1],
                this.beta[1],
                this.aa[1]);
        double b =
            RGBs2RGB(
                color.get(2),
                this.gamma[2],
                this.x0[2],
                this.y0[2],
                this.beta[2],
                this.aa[2]);
        return new xColorimetry(r, g, b, "RGB");
    }

    /**
     * Applies the forward curve per channel; the epsiOmega fitting methods use its output before
     * any code mapping.
     */
    public xColorimetry RGB2RGBs(xColorimetry color)
    {
        double r =
            RGB2RGBs(
                color.get(0),
                this.gamma[0],
                this.x0[0],
                this.beta[0],
                this.aa[0]);
        double g =
            RGB2RGBs(
                color.get(1),
                this.gamma[1],
                this.x0[1],
                this.beta[1],
                this.aa[1]);
        double b =
            RGB2RGBs(
                color.get(2),
                this.gamma[2],
                this.x0[2],
                this.beta[2],
                this.aa[2]);
        return new xColorimetry(r, g, b, "RGB");
    }

    // Mathematik
    public static double RGBs2RGB(
        double x,
        double gamma,
        double x0,
        double y0,
        double beta,
        double aa)
    {
        // Example with the defaults (beta ≈ 1.055): 0.5 is above y0 ≈ 0.0393, so the result is
        // ((0.5 + 0.055)/1.055)^2.4 ≈ 0.214. Inputs at or below -y0 mirror the power branch,
        // keeping the curve odd.
        if (x <= -y0)
        {
            return -Math.pow(((-x) - (1.0 - beta)) / beta, gamma);
        } else if (-y0 < x && x < y0)
        {
            return x / aa;
        } else
        {
            return Math.pow((x - (1.0 - beta)) / beta, gamma);
        }
    }

    public static double RGB2RGBs(
        double x,
        double gamma,
        double x0,
        double beta,
        double aa)
    {
        // aa*x within (-x0, x0), beta*x^(1/gamma) + (1 - beta) above, mirrored below; x = ±x0
        // takes the power branch, where aa makes both pieces agree. With the defaults, 0.214 maps
        // back to about 0.5.
        if (x <= -x0)
        {
            return -(beta * Math.pow(-x, 1.0 / gamma) + (1.0 - beta));
        } else if (-x0 < x && x < x0)
        {
            return aa * x;
        } else
        {
            return beta * Math.pow(x, 1.0 / gamma) + (1.0 - beta);
        }
    }

    /**
     * Power-branch value at x0; RGBs2RGB compares against it to reverse the branch choice.
     */
    public static double y0FromX0Gamma(double x0, double gamma, double beta)
    {
        return beta * Math.pow(x0, 1.0 / gamma) + (1.0 - beta);
    }

    /**
     * Slope that makes the linear piece meet the power branch at x0, that is y0/x0 ≈ 12.92 with
     * the defaults.
     */
    public static double aaFromX0Gamma(double x0, double gamma, double beta)
    {
        return (beta * Math.pow(x0, 1.0 / gamma) + (1.0 - beta)) / x0;
    }

    /**
     * Chosen so the power branch's slope at x0, beta/gamma * x0^(1/gamma - 1), equals aa; solving
     * that gives this expression. Defaults: x0^(1/2.4) ≈ 0.0894, so beta = 2.4/(2.4 - 1.4*0.0894)
     * ≈ 1.055.
     */
    public static double betaFromX0Gamma(double x0, double gamma)
    {
        return gamma
            / (Math.pow(x0, 1.0 / gamma) * (1.0 - gamma) + gamma);
    }

    /**
     * Solves the betaFromX0Gamma formula for x0; beta ≈ 1.055 and gamma 2.4 give back about
     * 0.00304.
     */
    public static double x0FromBetaGamma(double beta, double gamma)
    {
        return Math.pow(
            (1.0 - beta) * gamma / (beta * (1.0 - gamma)),
            gamma);
    }

    /**
     * Takes linear RGB and scales the result by 100, the factor XYZ2matrixRGB divides out.
     */
    public xColorimetry matrixRGB2XYZ(xColorimetry color)
    {
        double r = color.get(0);
        double g = color.get(1);
        double b = color.get(2);
        double x = a11 * r + a12 * g + a13 * b;
        double y = a21 * r + a22 * g + a23 * b;
        double z = a31 * r + a32 * g + a33 * b;
        return new xColorimetry(100 * x, 100 * y, 100 * z, "XYZ");
    }

    /**
     * XYZ is expected on a 0..100 scale, matching the factor 100 in matrixRGB2XYZ.
     */
    public xColorimetry XYZ2matrixRGB(xColorimetry color)
    {
        double x = color.get(0) / 100.0;
        double y = color.get(1) / 100.0;
        double z = color.get(2) / 100.0;
        double r = ia11 * x + ia12 * y + ia13 * z;
        double g = ia21 * x + ia22 * y + ia23 * z;
        double b = ia31 * x + ia32 * y + ia33 * z;
        return new xColorimetry(r, g, b, "RGB");
    }

    /**
     * Every xesRGBinitX0 overload calls this before deriving the curve, so conversions read the
     * coefficients of the primaries last passed here.
     */
    public void setPrimaries(xChromRGB chrom)
    {
        this.typeRGB = chrom;
        this.a11 = chrom.a11();
        this.a12 = chrom.a12();
        this.a13 = chrom.a13();
        this.a21 = chrom.a21();
        this.a22 = chrom.a22();
        this.a23 = chrom.a23();
        this.a31 = chrom.a31();
        this.a32 = chrom.a32();
        this.a33 = chrom.a33();
        this.ia11 = chrom.ia11();
        this.ia12 = chrom.ia12();
        this.ia13 = chrom.ia13();
        this.ia21 = chrom.ia21();
        this.ia22 = chrom.ia22();
        this.ia23 = chrom.ia23();
        this.ia31 = chrom.ia31();
        this.ia32 = chrom.ia32();
        this.ia33 = chrom.ia33();
    }

}
