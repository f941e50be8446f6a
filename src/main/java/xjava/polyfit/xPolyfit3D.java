/*
 * Fits a polynomial to a cube of anzpnt³ samples taken from a flat array in which x varies
 * fastest, then evaluates or differentiates it. The constructor checks the sizes and builds one
 * convolution mask per coefficient triple from the table CC. polyfit3d takes the dot product of a
 * data window with each mask, then converts the resulting orthogonal-basis coefficients into
 * power-basis coefficients stored in aa. funcVal evaluates that power series at coordinates
 * centred on the window. Each fit overwrites aa, so evaluation and derivatives use the most recent
 * fit.
 */
package xjava.polyfit;

import java.util.Date;
import java.util.Random;

public class xPolyfit3D {
    /**
     * Table of basis coefficients. fx3d reads CC[N-1][a][i] as the coefficient of power i in basis
     * function a for an N-point window.
     */
    public static final double[][][] CC = xCC.CC;

    /**
     * When set, masks with a+b+c >= anzkoeff stay all zero, so the fit keeps only terms of total
     * degree below anzkoeff.
     */
    public boolean maxgrad;

    /**
     * anzpnt is the window edge length in samples (odd); anzkoeff is the number of coefficients
     * per axis.
     */
    public int anzpnt, anzkoeff;

    /**
     * Power-basis coefficients, where index a + b*anzkoeff + c*anzkoeff² holds the factor of x^a
     * y^b z^c. Stays null until polyfit3d runs.
     */
    public double[] aa = null;

    /**
     * Masks indexed [c][b][a][z][y][x], one N³ grid per coefficient triple.
     */
    public double[][][][][][] faltungsmsk = null;

    public static void main(String[] args) {
        int N = 3;
        int k = 3;
        boolean maxgrad = false;
        int maxval = 10;
        // The seed comes from the clock unless args[4] supplies one, so runs repeat only when a
        // seed is given.
        long seed = new Date().getTime();

        if (args.length > 0)
            N = Integer.parseInt(args[0]);
        if (args.length > 1)
            k = Integer.parseInt(args[1]);
        if (args.length > 2)
            maxgrad = new Boolean(args[2]).booleanValue();
        if (args.length > 3)
            maxval = Integer.parseInt(args[3]);
        if (args.length > 4)
            seed = Integer.parseInt(args[4]);

        Random rnd = new Random(seed);
        double[] arrayInt = new double[N * N * N];
        for (int i = 0; i < N * N * N; i++)
            arrayInt[i] = rnd.nextInt(maxval);

        // Erzeugung eines Polynoms für einen Hyperebenenausschnitt
        xPolyfit3D p = new xPolyfit3D(N, k, maxgrad);
        // Fits the whole cube at offset 0, so centred coordinates -N/2..N/2 cover every sample.
        p.polyfit3d(arrayInt, 0, N, N);
        double sqe = 0.0;
        double yP, y;
        int iP, jP, kP;
        for (kP = -N / 2; kP <= N / 2; kP++) {
            for (jP = -N / 2; jP <= N / 2; jP++) {
                for (iP = -N / 2; iP <= N / 2; iP++) {
                    yP = p.funcVal(iP, jP, kP);
                    // Adding N/2 maps a centred coordinate back to the 0..N-1 array index.
                    y = arrayInt[(iP + N / 2) + (jP + N / 2) * N + (kP + N / 2) * N * N];
                    System.out.println("Point (" + iP + ", " + jP + ", " + kP + ") original, fit: "
                            + y + ", " + yP);
                    sqe += Math.pow(y - yP, 2.0);
                }
            }
        }
        sqe = Math.pow(sqe / (double) N, 2.0);
        System.out.println("square mean error: " + sqe);
        System.out.println();

        // komplett für beliebiges sqArray
        p = new xPolyfit3D(N, k, maxgrad);
        sqe = 0.0;
        int i, j;
        // k is reused as the z counter here; p was already built with the parsed coefficient
        // count.
        for (k = 0; k < N; k++) {
            for (j = 0; j < N; j++) {
                for (i = 0; i < N; i++) {
                    // Each call picks a window around (i,j,k), refits it and evaluates there.
                    yP = p.funcVal(arrayInt, N, N, i, j, k);
                    y = arrayInt[i + j * N + k * N * N];
                    System.out.println("Point (" + i + ", " + j + ", " + k + ") original, fit: "
                            + y + ", " + yP);
                    sqe += Math.pow(y - yP, 2.0);
                }
            }
        }
        sqe = Math.pow(sqe / (double) N, 2.0);
        System.out.println("square mean error: " + sqe);
    }

    public xPolyfit3D(int anzpnt, int anzkoeff, boolean maxgrad) {
        this.anzpnt = anzpnt;
        this.anzkoeff = anzkoeff;
        this.maxgrad = maxgrad;

        if (anzpnt < 0)
            throw new IllegalArgumentException("number of points (" + anzpnt
                    + ") must be larger than zero");

        if (anzkoeff < 0)
            throw new IllegalArgumentException("number of coefficients (" + anzkoeff
                    + ") must be larger than zero");

        // More coefficients than points per axis would make the fit underdetermined.
        if (anzpnt < anzkoeff)
            throw new IllegalArgumentException("number of points (" + anzpnt
                    + ") must be at least as large as the " + "polynom degree (" + anzkoeff + ")");

        // An odd edge length gives a whole-number centre sample at index anzpnt/2.
        if (anzpnt % 2 != 1)
            throw new IllegalArgumentException("number of points (" + anzpnt + ") must be odd");

        if (anzkoeff > CC.length - 1)
            throw new IllegalArgumentException(
                    "number of coefficients must not exceed " + (CC.length - 1));

        // The masks depend only on the constructor arguments, so they are built once and reused by
        // every fit.
        faltungsmsk = faltungsmsk3d(anzpnt, anzkoeff, maxgrad);
    }

    public double funcVal(double[] array, int nx, int ny, double i, double j, double k) {
        if (array.length < anzpnt * anzpnt)
            throw new IllegalArgumentException("array size (" + array.length
                    + ") too small, must be at least as " + "large as polynom size (" + anzpnt
                    + " * " + anzpnt + ")");
        // Centres the window on the rounded point, then clamps it inside the array. Example:
        // anzpnt=3, nx=10, i=9 gives im=8; since 8+3 > 10, im becomes 7.
        int im = (int) Math.round(i) - anzpnt / 2;
        if (im < 0)
            im = 0;
        if (im + anzpnt > nx)
            im = nx - anzpnt;
        int jm = (int) Math.round(j) - anzpnt / 2;
        if (jm < 0)
            jm = 0;
        if (jm + anzpnt > ny)
            jm = ny - anzpnt;
        int km = (int) Math.round(k) - anzpnt / 2;
        if (km < 0)
            km = 0;
        // The depth is taken as array.length/(nx*ny).
        if (km + anzpnt > (array.length / (nx * ny)))
            km = (array.length / (nx * ny)) - anzpnt;

        // Polynomkoeffizienten berechnen
        polyfit3d(array, im + jm * nx + km * nx * ny, nx, ny);
        // relative Koordinaten aus absoluten erzeugen
        i = i - im - anzpnt / 2;
        j = j - jm - anzpnt / 2;
        k = k - km - anzpnt / 2;

        return funcVal(i, j, k);
    }

    /**
     * Needs a prior polyfit3d, because it reads aa. Powers of i, j and k are built up by repeated
     * multiplication, not Math.pow. Coordinates are relative to the window centre, matching the
     * offsets used in faltungsmsk3d.
     */
    public double funcVal(double i, double j, double k) {
        double y = 0;
        double ii, jj, kk;
        int i1, j1, k1;
        kk = 1;
        for (k1 = 0; k1 < anzkoeff; k1++) {
            jj = 1;
            for (j1 = 0; j1 < anzkoeff; j1++) {
                ii = 1;
                for (i1 = 0; i1 < anzkoeff; i1++) {
                    y += (aa[i1 + j1 * anzkoeff + k1 * anzkoeff * anzkoeff] * ii * jj * kk);
                    ii *= i;
                }
                jj *= j;
            }
            // kk is advanced only after the inner loops finish, so every term in the k1 pass
            // shares k^k1.
            kk *= k;
        }
        return y;
    }

    /**
     * offset is the flat index of the window's low corner. nx and ny are the row and plane strides
     * of the full array.
     */
    public double[] polyfit3d(double[] array, int offset, int nx, int ny) {
        // A fresh array is allocated each time, because the loop accumulates with +=.
        aa = new double[anzkoeff * anzkoeff * anzkoeff];

        for (int c = 0; c < anzkoeff; c++) {
            for (int b = 0; b < anzkoeff; b++) {
                for (int a = 0; a < anzkoeff; a++) {
                    for (int k = 0; k < anzpnt; k++) {
                        for (int j = 0; j < anzpnt; j++) {
                            for (int i = 0; i < anzpnt; i++) {
                                // Dot product of the window with mask (a,b,c). This gives the
                                // coefficient of that product basis function.
                                aa[a + b * anzkoeff + c * anzkoeff * anzkoeff] += array[i + j * nx
                                        + k * nx * ny + offset]
                                        * faltungsmsk[c][b][a][k][j][i];
                            }
                        }
                    }
                }
            }
        }

        // Turns the orthogonal-basis coefficients into power-basis coefficients so funcVal can
        // evaluate them directly.
        aa = orthonat3d(anzpnt, anzkoeff, aa);
        return aa;
    }

    // coeff enthält die Koeffizienten der Orthogonalfunktionen,
    // zurückgegeben werden die Koeffizienten der Potenzbasis
    public static double[] orthonat3d(int N, int k, double[] coeff) {
        double[] y = new double[coeff.length];

        for (int c = 0; c < k; c++) {
            for (int b = 0; b < k; b++) {
                for (int a = 0; a < k; a++) {
                    for (int k1 = 0; k1 < k; k1++) {
                        for (int j1 = 0; j1 < k; j1++) {
                            for (int i1 = 0; i1 < k; i1++) {
                                // Each basis function expands as the product of three
                                // one-dimensional series. Term (i1,j1,k1) adds coeff *
                                // CC[i1][a]*CC[j1][b]*CC[k1][c] to the x^a y^b z^c coefficient.
                                y[a + b * k + c * k * k] += coeff[i1 + j1 * k + k1 * k * k]
                                        * CC[N - 1][i1][a] * CC[N - 1][j1][b] * CC[N - 1][k1][c];
                            }
                        }
                    }
                }
            }
        }
        return y;
    }

    public static double[][][][][][] faltungsmsk3d(int N, int k, boolean maxgrad) {
        double[][][][][][] s = new double[k][k][k][N][N][N];
        double r;
        // Offset that centres grid indices, e.g. N=5 gives coordinates -2..2.
        int isq = N / 2;

        for (int c = 0; c < k; c++) {
            for (int b = 0; b < k; b++) {
                for (int a = 0; a < k; a++) {
                    if (maxgrad && (a + b + c) >= k)
                        continue;
                    r = 0.0;
                    for (int k1 = 0; k1 < N; k1++) {
                        for (int j1 = 0; j1 < N; j1++) {
                            for (int i1 = 0; i1 < N; i1++) {
                                s[c][b][a][k1][j1][i1] =
                                        fx3d(N, k, a, b, c, i1 - isq, j1 - isq, k1 - isq);
                                // r collects the squared norm of this mask over the grid.
                                r += Math.pow(s[c][b][a][k1][j1][i1], 2.0);
                            }
                        }
                    }

                    for (int k1 = 0; k1 < N; k1++) {
                        for (int j1 = 0; j1 < N; j1++) {
                            for (int i1 = 0; i1 < N; i1++) {
                                // Dividing by r itself, not its square root, makes the data dot
                                // product in polyfit3d equal to data·p / p·p for the basis
                                // function p.
                                s[c][b][a][k1][j1][i1] /= r;
                            }
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Evaluates the product of basis functions a, b and c of the N-point table at one point. Each
     * factor is a power series of k terms.
     */
    public static double fx3d(int N, int k, int a, int b, int c, double i1, double j1, double k1) {
        double x;
        double y;
        double z;
        x = 0;
        double ii = 1;
        for (int i = 0; i < k; i++) {
            x += CC[N - 1][a][i] * ii;
            ii = ii * i1;
        }

        y = 0;
        double jj = 1;
        for (int i = 0; i < k; i++) {
            y += CC[N - 1][b][i] * jj;
            jj = jj * j1;
        }

        z = 0;
        double kk = 1;
        for (int i = 0; i < k; i++) {
            z += CC[N - 1][c][i] * kk;
            kk = kk * k1;
        }
        return x * y * z;
    }

    public Object clone() {
        // The constructor rebuilds the masks. Only aa is copied, and it must be non-null.
        xPolyfit3D x = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);
        x.aa = new double[aa.length];
        System.arraycopy(aa, 0, x.aa, 0, aa.length);
        return x;
    }

    /**
     * Differentiates in x: the coefficient of x^i times i moves to slot i-1. Example: 5x² becomes
     * 10x. The top x slot stays zero.
     */
    public xPolyfit3D derivX() {
        xPolyfit3D p = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);
        p.aa = new double[p.anzkoeff * p.anzkoeff * p.anzkoeff];
        for (int c = 0; c < anzkoeff; c++)
            for (int j = 0; j < anzkoeff; j++)
                for (int i = 1; i < anzkoeff; i++)
                    p.aa[(i - 1) + j * p.anzkoeff + c * p.anzkoeff * p.anzkoeff] =
                            (i) * aa[(i) + j * anzkoeff + c * anzkoeff * anzkoeff];
        return p;
    }

    /**
     * Same rule as derivX, applied to the y exponent j.
     */
    public xPolyfit3D derivY() {
        xPolyfit3D p = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);
        p.aa = new double[p.anzkoeff * p.anzkoeff * p.anzkoeff];
        for (int c = 0; c < anzkoeff; c++)
            for (int j = 1; j < anzkoeff; j++)
                for (int i = 0; i < anzkoeff; i++)
                    p.aa[i + (j - 1) * p.anzkoeff + c * p.anzkoeff * p.anzkoeff] =
                            (j) * aa[(i) + j * anzkoeff + c * anzkoeff * anzkoeff];
        return p;
    }

    /**
     * Same rule as derivX, applied to the z exponent c.
     */
    public xPolyfit3D derivZ() {
        xPolyfit3D p = new xPolyfit3D(anzpnt, anzkoeff, maxgrad);
        p.aa = new double[p.anzkoeff * p.anzkoeff * p.anzkoeff];
        for (int c = 1; c < anzkoeff; c++)
            for (int j = 0; j < anzkoeff; j++)
                for (int i = 0; i < anzkoeff; i++)
                    p.aa[i + j * p.anzkoeff + (c - 1) * p.anzkoeff * p.anzkoeff] =
                            (c) * aa[(i) + j * anzkoeff + c * anzkoeff * anzkoeff];
        return p;
    }
}
