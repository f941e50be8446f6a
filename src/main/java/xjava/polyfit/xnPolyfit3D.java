package xjava.polyfit;

import java.util.Date;
import java.util.Random;

/**
 * Orthogonaler Polynomfit fuer 3D-Arrays
 */
public class xnPolyfit3D {
    // Koeffizienten der orthogonalen Polynome: [anzpnt-1][Nummer der Funktion][Potenz]
    public static final double[][][] CC = xCC.CC;
    public boolean maxgrad;
    public int anzpnt;
    public int anzkoeff;
    // Polynomkoeffizienten, Index: Potenz x + Potenz y * anzkoeff + Potenz z * anzkoeff^2
    public double[] aa = null;
    // Die Faltungsmsk wird einmal im Konstruktor berechnet und bei jedem Aufruf von polyfit3d wiederverwendet, sodass
    // nicht jedesmal die Berechnung dieser Faltungsmsk noetig ist
    public double[][][][][][] faltungsmsk = null;

    public static void main(String[] args) {
        int anzpnt = 3;
        int anzkoeff = 3;
        boolean maxgrad = false;
        int maxcol = 10;
        long time = new Date().getTime();

        if (args.length > 0) anzpnt = Integer.parseInt(args[0]);
        if (args.length > 1) anzkoeff = Integer.parseInt(args[1]);
        if (args.length > 2) maxgrad = (new Boolean(args[2])).booleanValue();
        if (args.length > 3) maxcol = Integer.parseInt(args[3]);
        if (args.length > 4) time = Integer.parseInt(args[4]);
        Random rand = new Random(time);
        double[][] data = new double[anzpnt][anzpnt * anzpnt];

        // mit Zufallszahlen mit int-Werten fuellen:
        for (int i = 0; i < anzpnt; i++)
            for (int j = 0; j < anzpnt * anzpnt; j++) data[i][j] = rand.nextInt(maxcol);


        // Polynom berechnen
        xnPolyfit3D polyfit = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);
        polyfit.polyfit3d(data, 0L, anzpnt, anzpnt);
        double sum = 0;
        double val;

        // Ausgeben
        for (int k = -anzpnt / 2; k <= anzpnt / 2; k++)
            for (int j = -anzpnt / 2; j <= anzpnt / 2; j++)
                for (int i = -anzpnt / 2; i <= anzpnt / 2; i++) {
                    val = polyfit.funcVal(i, j, k);
                    // data is laid out as data[z][x + y*anzpnt]. The loop coordinates run centred,
                    // so they are shifted by anzpnt/2.
                    double soll = data[k + anzpnt / 2][i + anzpnt / 2 + (j + anzpnt / 2) * anzpnt];

                    System.out.println("Point (" + i + ", " + j + ", " + k + ") original, fit: " + soll + ", " + val);
                    sum += Math.pow(soll - val, 2);
                }
        sum = Math.pow(sum / anzpnt, 2);
        System.out.println("square mean error: " + sum);
        System.out.println();
        // Zum Vergleichen: Funktion ueber funcVal mit dem Datenarray berechnen:
        polyfit = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);
        sum = 0;
        for (int k = 0; k < anzpnt; k++)
            for (int j = 0; j < anzpnt; j++)
                for (int i = 0; i < anzpnt; i++) {
                    // This fresh instance fits a new kernel around each point. At the border the
                    // kernel is clamped, so the point is not always at its centre.
                    val = polyfit.funcVal(data, anzpnt, anzpnt, i, j, k);
                    double soll = data[k][i + j * anzpnt];

                    System.out.println("Point (" + i + ", " + j + ", " + k + ") original, fit: " + soll + ", " + val);
                    sum += Math.pow(soll - val, 2);
                }
        sum = Math.pow(sum / anzpnt, 2);
        System.out.println("square mean error: " + sum);
    }

    // anzpnt ist die Kerngroesse je Achse, anzkoeff die Anzahl der Koeffizienten je Achse.
    // maxgrad: die Polynome der drei Achsen werden miteinander multipliziert. Ist maxgrad==true, so werden nur
    // die Kombinationen mit kleiner Gradsumme verwendet (z.b. (0,1,1), (2,0,0), (0,0,1), aber nicht (0,2,1) bei 3
    // Koeffs jeweils)
    // --> Reduzierung der Anzahl der Faltungsfaktoren
    public xnPolyfit3D(int anzpnt, int anzkoeff, boolean maxgrad) {
        this.anzpnt = anzpnt;
        this.anzkoeff = anzkoeff;
        this.maxgrad = maxgrad;

        if (this.anzpnt < 0) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be larger than zero");
        if (this.anzkoeff < 0) throw new IllegalArgumentException("number of coefficients (" + this.anzkoeff + ") must be larger than zero");
        // Each axis needs at least as many samples as coefficients to determine them.
        if (this.anzpnt < this.anzkoeff) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be at least as large as the " + "polynom degree (" + this.anzkoeff + ")");
        // An odd size gives the kernel a sample at its integer centre, with offsets from -anzpnt/2
        // to anzpnt/2.
        if (this.anzpnt % 2 != 1) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be odd");
        // CC must hold polynomials for every coefficient index used.
        if (this.anzkoeff > CC.length - 1) throw new IllegalArgumentException("number of coefficients must not exceed " + (CC.length - 1));

        // die Faltungsmaske nur 1* errechnen:
        faltungsmsk = faltungsmsk3d(this.anzpnt, this.anzkoeff, this.maxgrad);
    }

    // in data wird um Koordinate (x0,y0,z0) der 3D-Kern des Polynoms gefittet und der Wert dort geliefert.
    public double funcVal(double[][] data, int imgwidth, int imgheight, double x0, double y0, double z0) {
        if (data.length < anzpnt || data[0].length < anzpnt * anzpnt) throw new IllegalArgumentException("array size (" + data.length + "," + data.length + ") too small, must be " + "at least as large as polynom size (" + anzpnt + " * " + anzpnt + ")");
        // keep space for polynom within array
        int x = (int) Math.round(x0);
        int y = (int) Math.round(y0);
        int z = (int) Math.round(z0);

        // Shift the kernel so its centre falls on the rounded point, then clamp it so the whole
        // anzpnt cube lies inside the image and plane range.
        x -= anzpnt / 2;
        if (x < 0) x = 0;
        if (x + anzpnt > imgwidth) x = imgwidth - anzpnt;
        y -= anzpnt / 2;
        if (y < 0) y = 0;
        if (y + anzpnt > imgheight) y = imgheight - anzpnt;
        z -= anzpnt / 2;
        if (z < 0) z = 0;
        if (z + anzpnt > data.length) z = data.length - anzpnt;

        // calculate values for original array at fit polynom
        polyfit3d(data, x + y * imgwidth + (long) z * imgwidth * imgheight, imgwidth, imgheight);

        // Map back to polynomial coordinates, whose origin is the kernel centre. For example, with
        // anzpnt=5 and x0=1.0, x is clamped to 0 and the local x is 1-0-2 = -1.
        return funcVal(x0 - x - anzpnt / 2, y0 - y - anzpnt / 2, z0 - z - anzpnt / 2);
    }

    /**
     * Evaluates the power polynomial at coordinates relative to the kernel centre. aa must have
     * been filled by polyfit3d, or by a clone or derivative, beforehand.
     */
    public double funcVal(double x, double y, double z) {
        double result = 0;
        double val3 = 1;

        for (int k3 = 0; k3 < anzkoeff; k3++) {
            double val2 = 1;

            for (int k2 = 0; k2 < anzkoeff; k2++) {
                double val = 1;

                for (int k = 0; k < anzkoeff; k++) {
                    // aa is indexed as x power + y power*anzkoeff + z power*anzkoeff^2. val, val2
                    // and val3 hold the current powers of x, y and z.
                    result += aa[k + k2 * anzkoeff + k3 * anzkoeff * anzkoeff] * val * val2 * val3;
                    val *= x;
                }
                val2 *= y;
            }
            val3 *= z;
        }
        return result;
    }

    // Berechnet die Koeffizienten des 3D-Polynoms fuer den Kern ab offset in data (Ebene = offset / (imgwidth*imgheight))
    public double[] polyfit3d(double[][] data, long offset, int imgwidth, int imgheight) {
        // The offset is x + y*imgwidth + z*imgwidth*imgheight. The remainder is the index within
        // the plane (x + y*imgwidth) and the quotient is the plane, so it is the first data index.
        // With width and height 10 and offset 123, x0=23 and y0=1.
        int x0 = (int) (offset % (imgwidth * imgheight));
        int y0 = (int) (offset / (imgwidth * imgheight));

        // Coefficients are rebuilt on every call, so earlier results held in aa are replaced by a
        // new array.
        aa = new double[anzkoeff * anzkoeff * anzkoeff];


        for (int k3 = 0; k3 < anzkoeff; k3++)
            for (int k2 = 0; k2 < anzkoeff; k2++)
                for (int k = 0; k < anzkoeff; k++)
                    for (int j = 0; j < anzpnt; j++)
                        for (int j2 = 0; j2 < anzpnt; j2++)
                            for (int i = 0; i < anzpnt; i++)
                                aa[k + k2 * anzkoeff + k3 * anzkoeff * anzkoeff] += data[j + y0][i + j2 * imgwidth + x0] * faltungsmsk[k3][k2][k][j][j2][i];

        // das Polynom hat seinen Ursprung in der Kernmitte (x,y,z von -anzpnt/2 bis anzpnt/2)
        aa = orthonat3d(anzpnt, anzkoeff, aa);
        return aa;
    }

    /**
     * Rechnet die Koeffizienten der orthogonalen Polynome in Koeffizienten der Potenzen x^i * y^j * z^k um.
     */
    public static double[] orthonat3d(int anzpnt, int anzkoeff, double[] matrix) {
        double[] temp = new double[matrix.length];

        for (int z = 0; z < anzkoeff; z++)
            for (int y = 0; y < anzkoeff; y++) {
                for (int x = 0; x < anzkoeff; x++)
                    for (int z2 = 0; z2 < anzkoeff; z2++)
                        for (int y2 = 0; y2 < anzkoeff; y2++)
                            for (int x2 = 0; x2 < anzkoeff; x2++)
                                temp[x + y * anzkoeff + z * anzkoeff * anzkoeff] += matrix[x2 + y2 * anzkoeff + z2 * anzkoeff * anzkoeff] * CC[anzpnt - 1][x2][x] * CC[anzpnt - 1][y2][y] * CC[anzpnt - 1][z2][z];
            }

        return temp;
    }

    /**
     * Faltungsmasken fuer 3 Dimensionen: pro Koeffizientenkombination (kz, ky, kx) ein Kern der Groesse n*n*n.
     * 
     * @param n die Kernbreite
     * @param k die Anzahl der Koeffizienten je Achse
     * @param maxgrad wenn true, werden nur Kombinationen mit kx+ky+kz kleiner <code>k</code> berechnet
     * @return die Faltungsmasken, Index [kz][ky][kx][z][y][x]
     */
    public static double[][][][][][] faltungsmsk3d(int n, int k, boolean maxgrad) {
        int mitte = n / 2;
        double[][][][][][] fsmsk = new double[k][k][k][n][n][n];

        for (int kz = 0; kz < k; kz++)
            for (int ky = 0; ky < k; ky++)
                for (int kx = 0; kx < k; kx++) {
                    // With maxgrad, only degree combinations whose sum is below k get a mask; all
                    // others stay zero from the array allocation.
                    if (!maxgrad || kx + ky + kz < k) {
                        double felder = 0.0;

                        // Als Koeffizientenfaktor wird ein 3-dimensionales Polynom eingesetzt.
                        // Die Ordnung wird durch kx, ky und kz eingeschraenkt
                        for (int z = 0; z < n; z++)
                            for (int y = 0; y < n; y++)
                                for (int x = 0; x < n; x++) {
                                    fsmsk[kz][ky][kx][z][y][x] = fx3d(n, k, kx, ky, kz, x - mitte, y - mitte, z - mitte);
                                    // The sum of squares over the kernel is used below as the
                                    // normaliser.
                                    felder += Math.pow(fsmsk[kz][ky][kx][z][y][x], 2.0);
                                }

                        // auf die Summe der Quadrate normieren:
                        for (int z = 0; z < n; z++)
                            for (int y = 0; y < n; y++)
                                for (int x = 0; x < n; x++) fsmsk[kz][ky][kx][z][y][x] /= felder;
                    }
                }
        return fsmsk;
    }

    /**
     * Berechnet an der Stelle (x, y, z) das Produkt der orthogonalen Polynome kx, ky und kz.
     * 
     * @param n anzpnt
     * @param k die Anzahl der Koeffizienten
     * @param x
     * @param y
     * @param z
     * @return Wert des Polynomprodukts
     */
    public static double fx3d(int n, int k, int kx, int ky, int kz, double x, double y, double z) {
        double resultx = 0.0;
        // aktuelle Potenz der Koordinate
        double diff = 1.0;

        for (int ix = 0; ix < k; ix++) {
            // CC[n-1][kx][ix] is the factor of power ix in orthogonal polynomial kx for kernel
            // size n. Only the first k powers are summed.
            resultx += diff * CC[n - 1][kx][ix];
            diff *= x;
        }

        double resulty = 0.0;
        diff = 1.0;
        for (int iy = 0; iy < k; iy++) {
            resulty += diff * CC[n - 1][ky][iy];
            diff *= y;
        }

        double resultz = 0.0;
        diff = 1.0;
        for (int iz = 0; iz < k; iz++) {
            resultz += diff * CC[n - 1][kz][iz];
            diff *= z;
        }

        // The 3D basis function is separable: the product of one polynomial per axis.
        return resultx * resulty * resultz;
    }


    public Object clone() {
        // Kopie erstellen
        xnPolyfit3D tmp = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);

        // Only the coefficients are copied; the constructor rebuilds the mask. aa must not be null
        // here.
        tmp.aa = new double[aa.length];
        System.arraycopy(aa, 0, tmp.aa, 0, aa.length);
        return tmp;
    }

    // Ableitung nach x
    public xnPolyfit3D derivX() {
        xnPolyfit3D tmp = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);

        tmp.aa = new double[anzkoeff * anzkoeff * anzkoeff];
        for (int iz = 0; iz < anzkoeff; iz++)
            for (int iy = 0; iy < anzkoeff; iy++)
                for (int ix = 1; ix < anzkoeff; ix++) tmp.aa[ix - 1 + iy * tmp.anzkoeff + iz * tmp.anzkoeff * tmp.anzkoeff] = ix * aa[(ix) + iy * (anzkoeff) + iz * anzkoeff * anzkoeff];
        return tmp;
    }

    // Ableitung nach y
    public xnPolyfit3D derivY() {
        xnPolyfit3D tmp = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);

        tmp.aa = new double[anzkoeff * anzkoeff * anzkoeff];
        for (int iz = 0; iz < anzkoeff; iz++)
            for (int iy = 1; iy < anzkoeff; iy++)
                for (int ix = 0; ix < anzkoeff; ix++) tmp.aa[ix + (iy - 1) * tmp.anzkoeff + iz * tmp.anzkoeff * tmp.anzkoeff] = iy * aa[(ix) + iy * (anzkoeff) + iz * anzkoeff * anzkoeff];
        return tmp;
    }

    // Ableitung nach z
    public xnPolyfit3D derivZ() {
        xnPolyfit3D tmp = new xnPolyfit3D(anzpnt, anzkoeff, maxgrad);

        tmp.aa = new double[anzkoeff * anzkoeff * anzkoeff];
        for (int iz = 1; iz < anzkoeff; iz++)
            for (int iy = 0; iy < anzkoeff; iy++)
                for (int ix = 0; ix < anzkoeff; ix++) tmp.aa[ix + iy * tmp.anzkoeff + (iz - 1) * tmp.anzkoeff * tmp.anzkoeff] = iz * aa[(ix) + iy * (anzkoeff) + iz * anzkoeff * anzkoeff];
        return tmp;
    }
}
