/*
 * Computes a parallel-beam projection (sinogram) of a square image by tracing straight rays
 * through its pixel grid. projekt loops over the angles and projekt1 builds one rotated ray per
 * detector column. projSum weights each pixel by the length of ray inside it, and schnittNetz
 * finds those pieces by crossing the ray with the half-integer grid lines through schnittGerade.
 * main first tests the intersection helpers on fixed points, then times and shows the projection
 * of an image read from a TIFF file.
 */
import java.util.Arrays;

import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xUnfallReko {

    private static final boolean DEBUG = true;

    public static void main(String args[]) {
        System.out.println("schnittGerade:");
        double p[] = {4, 2};
        double q[] = {18, 12};
        double r[] = {2, 10};
        double s[] = {17, 5};
        double result[] = schnittGerade(p, q, r, s);
        double px, py;
        if (result != null) {
            px = result[0];
            py = result[1];
            System.out.println("px: " + px + "    py: " + py);
        } else
            System.out.println("null");
        // Both lines are vertical, so the determinant in schnittGerade is 0 and null is printed.
        double p_[] = {4, 0};
        double q_[] = {4, 10};
        double r_[] = {5, 0};
        double s_[] = {5, 10};
        double result_[] = schnittGerade(p_, q_, r_, s_);
        double px_, py_;
        if (result_ != null) {
            px_ = result_[0];
            py_ = result_[1];
            System.out.println("px: " + px_ + "    py: " + py_);
        } else
            System.out.println("null");
        System.out.println("schnittNetz:");

        double p1[] = {-0.51, 0};
        double p2[] = {4, 0};
        double p3[] = {0, 0};
        double p4[] = {4, 2};
        double p5[] = {4, 2};
        double p6[] = {0, 0};
        double p7[] = {0, 0};
        double p8[] = {4, 4};
        double g0[] = {0, 0};
        double g1[] = {2, 4};
        xFormat.printf(
                "g0x: %f, g0y: %f, g1x: %f, g1y: %f\n",
                new xParam().put(g0[0]).put(g0[1]).put(g1[0]).put(g1[1]));
        double schnittmatrix[][] = schnittNetz(g0, g1);
        int anzschnitt = schnittmatrix.length;
        System.out.println("anzschnitt: " + anzschnitt);

        for (int i = 0; i < anzschnitt; i++) {
            xFormat.printf(
                    "ax: %7.3f ay: %7.3f bx: %7.3f by: %7.3f x0: %5.1f y0: %5.1f w: %7.3f\n",
                    new xParam()
                    .put(schnittmatrix[i][0])
                    .put(schnittmatrix[i][1])
                    .put(schnittmatrix[i][2])
                    .put(schnittmatrix[i][3])
                    .put(schnittmatrix[i][4])
                    .put(schnittmatrix[i][5])
                    .put(schnittmatrix[i][6]));
        }
        double image[][] = xReko.readTiff("felix.tif");
        double dummy1 = projSum(g0, g1, image);
        System.out.println(dummy1);
        // 128 angles, each with one column range 0..255 (Z = 1 through normphi). projekt1 clips
        // the range to the image width.
        int nphi = 128;
        int Z = 8;
        int normphi[] = new int[nphi];
        int Pstart[][] = new int[nphi][Z];
        int Pend[][] = new int[nphi][Z];
        for (int i = 0; i < nphi; i++) {
            normphi[i] = 1;
            Pstart[i][0] = 0;
            Pend[i][0] = 256;
        }
        System.out.println("xprojekt:");
        long millisstart = System.currentTimeMillis();
        double sino[][] = projekt(image, nphi, normphi, Pstart, Pend);
        long millisend = System.currentTimeMillis();
        long seconds = millisend - millisstart;
        System.out.println("time in milliseconds: " + seconds);

        xReko.disp("Projections", true, 32, sino);
        xReko.disp("Image", false, 64, image);

    }

    /**
     * Returns null unless the image is square. Row l holds the projection at angle −l·π/nphi, so
     * the rows cover half a turn; nphi = 128 gives a step of about 0.0245 rad.
     */
    public static double[][] projekt(double image[][], int nphi, int normphi[], int Pstart[][], int Pend[][]) {
        double sino[][] = null;
        int nx = image[0].length;
        int ny = image.length;
        boolean quadratisch = true;
        if (nx != ny) {
            quadratisch = false;
        }
        if (quadratisch) {
            sino = new double[nphi][nx];
            double dphi = Math.PI / nphi;
            for (int l = 0; l < nphi; l++) {
                double phi = -l * dphi;
                xFormat.printf("phi[%d] = %f\n",
                        new xParam().put(l).put(phi));
                projekt1(normphi[l], Pstart[l], Pend[l], phi, nphi, image, sino[l]);
            }
        }
        return sino;
    }

    /**
     * Fills sino only for the columns in the Z ranges [Pstart[z], Pend[z]), each clipped to
     * 0..nx−1. If Z exceeds nx, the row is left untouched.
     */
    public static void projekt1(int Z, int Pstart[], int Pend[], double phi, int nphi, double image[][], double sino[]) {
        int nx = image[0].length;
        int ny = image.length;
        double g0[] = new double[2];
        double g1[] = new double[2];
        if (Z > nx) {
            return;
        }
        // Integer division: nx = 255 puts the centre of rotation at 127.
        double gc = nx / 2;
        for (int z = 0; z < Z; z++) {
            for (int s = Pstart[z]; s < Pend[z] && (0 <= s && s < nx); s++) {
                g0[0] = s;
                // The ends −0.51 and ny−0.49 round to −1 and ny in schnittNetz, so the grid lines
                // y = −0.5 … ny−0.5 are all crossed. At phi = 0 this gives ny pieces of length 1,
                // one per row.
                g0[1] = -0.51;
                g1[0] = s;
                g1[1] = ny - 0.49;
                double g0x = Math.cos(phi) * (g0[0] - gc) - Math.sin(phi) * (g0[1] - gc) + gc;
                double g0y = Math.sin(phi) * (g0[0] - gc) + Math.cos(phi) * (g0[1] - gc) + gc;
                g0[0] = g0x;
                g0[1] = g0y;
                double g1x = Math.cos(phi) * (g1[0] - gc) - Math.sin(phi) * (g1[1] - gc) + gc;
                double g1y = Math.sin(phi) * (g1[0] - gc) + Math.cos(phi) * (g1[1] - gc) + gc;
                g1[0] = g1x;
                g1[1] = g1y;
                // Scaled by 2/π and divided by the number of angles.
                sino[s] = 2 / Math.PI * projSum(g0, g1, image) / nphi;
            }
        }
    }

    /**
     * Adds the image value at each piece's cell times the piece's length. Pieces whose column
     * (entry 4) or row (entry 5) falls outside the image are skipped, so only the part of the ray
     * inside the image counts.
     */
    public static double projSum(double g0[], double g1[], double image[][]) {
        double projSum = 0;
        double schnittmatrix[][] = schnittNetz(g0, g1);
        int nx = image[0].length;
        int ny = image.length;
        for (int i = 0; i < schnittmatrix.length; i++) {
            if (0 <= schnittmatrix[i][4] && schnittmatrix[i][4] < nx) {
                if (0 <= schnittmatrix[i][5] && schnittmatrix[i][5] < ny) {
                    projSum = projSum + schnittmatrix[i][6] * image[(int) schnittmatrix[i][5]][(int) schnittmatrix[i][4]];
                }
            }
        }
        return projSum;
    }

    /**
     * Splits segment g0–g1 at its crossings with the grid lines at half-integer x and y between
     * the rounded endpoints. Each row holds the piece's start (0,1), end (2,3), rounded midpoint
     * as column and row (4,5), and length (6). For g0 = (0,0) and g1 = (2,4) there are six
     * crossings and five pieces. The first runs from (0.25,0.5) to (0.5,1), has length about 0.559
     * and lies in cell (0,1).
     */
    public static double[][] schnittNetz(double g0[], double g1[]) {
        double xmin;
        double xmax;
        if (g1[0] < g0[0]) {
            xmin = Math.round(g1[0]) + 0.5;
            xmax = Math.round(g0[0]) - 0.5;
        } else {
            xmin = Math.round(g0[0]) + 0.5;
            xmax = Math.round(g1[0]) - 0.5;
        }
        double ymin;
        double ymax;
        if (g1[1] < g0[1]) {
            ymin = Math.round(g1[1]) + 0.5;
            ymax = Math.round(g0[1]) - 0.5;
        } else {
            ymin = Math.round(g0[1]) + 0.5;
            ymax = Math.round(g1[1]) - 0.5;
        }
        // One slot per grid line. A count is 0 when both endpoints round to the same value,
        // because then xmin exceeds xmax by 1.
        int dummy1 = (int) (xmax - xmin + 1);
        int dummy2 = (int) (ymax - ymin + 1);
        double S[][] = new double[2][dummy1 + dummy2];

        int j = 0;

        /* Schnitte mit den Geraden y = konst */
        for (double y = ymin; y <= ymax; y++) {
            double p[] = new double[2];
            double q[] = new double[2];
            double r[] = new double[2];
            double s[] = new double[2];
            p[0] = 0;
            p[1] = y;
            q[0] = 1;
            q[1] = y;
            r[0] = g0[0];
            r[1] = g0[1];
            s[0] = g1[0];
            s[1] = g1[1];
            // The ray is passed as the first line. A grid line parallel to it gives null and is
            // skipped, so j counts only actual crossings.
            double uv[] = schnittGerade(r, s, p, q);
            if (uv != null) {
                S[0][j] = uv[0];
                S[1][j] = uv[1];
                j++;
            }
        }

        /* Schnitte mit den Geraden x = konst */
        for (double x = xmin; x <= xmax; x++) {
            double p[] = new double[2];
            double q[] = new double[2];
            double r[] = new double[2];
            double s[] = new double[2];
            p[0] = x;
            p[1] = 0;
            q[0] = x;
            q[1] = 1;
            r[0] = g0[0];
            r[1] = g0[1];
            s[0] = g1[0];
            s[1] = g1[1];
            double uv[] = schnittGerade(r, s, p, q);
            if (uv != null) {
                S[0][j] = uv[0];
                S[1][j] = uv[1];
                j++;
            }
        }

        // j crossing points bound j−1 pieces.
        int anzschnitt = j - 1;
        // x and y are sorted independently. Both coordinates change monotonically along a straight
        // line, so reading each list in the direction from g0 to g1 pairs them back into points in
        // order along the ray.
        java.util.Arrays.sort(S[0]);
        java.util.Arrays.sort(S[1]);
        double[][] mat = new double[anzschnitt][7];
        // When g1 is not to the right of g0, the rows run in descending order. Each row's start
        // and end still come from adjacent sorted entries, so midpoints and lengths are
        // unaffected.
        if (g1[0] > g0[0]) {
            for (j = 0; j < anzschnitt; j++) {
                mat[j][0] = S[0][j];
                mat[j][2] = S[0][j + 1];
            }
        } else {
            for (j = 0; j < anzschnitt; j++) {
                mat[j][0] = S[0][anzschnitt - 1 - j];
                mat[j][2] = S[0][anzschnitt - j];
            }
        }
        if (g1[1] > g0[1]) {
            for (j = 0; j < anzschnitt; j++) {
                mat[j][1] = S[1][j];
                mat[j][3] = S[1][j + 1];
            }
        } else {
            for (j = 0; j < anzschnitt; j++) {
                mat[j][1] = S[1][anzschnitt - 1 - j];
                mat[j][3] = S[1][anzschnitt - j];
            }
        }

        for (j = 0; j < anzschnitt; j++) {
            // Rounding the midpoint gives the pixel whose cell holds the piece. Math.rint rounds
            // exact halves to the even integer.
            mat[j][4] = Math.rint((mat[j][0] + mat[j][2]) / 2);
            mat[j][5] = Math.rint((mat[j][1] + mat[j][3]) / 2);
            mat[j][6] = Math.sqrt(Math.pow(mat[j][2] - mat[j][0], 2) + Math.pow(mat[j][3] - mat[j][1], 2));
        }
        return mat;
    }

    /* Schnittpunkt der Geraden durch p,q mit der Geraden durch r,s; null bei Parallelität */
    public static double[] schnittGerade(double p[], double q[], double r[], double s[]) {
        double uv[] = new double[2];
        // det equals the 2D cross product (q−p)×(s−r), which is 0 exactly when the directions are
        // parallel. The threshold is absolute, so very short direction vectors also count as
        // parallel.
        double det = p[1] * r[0] - q[1] * r[0] - p[0] * r[1] + q[0] * r[1] - p[1] * s[0]
                + q[1] * s[0] + p[0] * s[1] - q[0] * s[1];
        if (Math.abs(det) < 1e-12) {
            return null;
        }
        uv[0] = (p[1] * q[0] * r[0] - p[0] * q[1] * r[0] - p[1] * q[0] * s[0] + p[0] * q[1] * s[0]
                - p[0] * r[1] * s[0] + q[0] * r[1] * s[0] + p[0] * r[0] * s[1]
                - q[0] * r[0] * s[1]) / det;
        uv[1] = (p[1] * q[0] * r[1] - p[0] * q[1] * r[1] - p[1] * r[1] * s[0] + q[1] * r[1] * s[0]
                - p[1] * q[0] * s[1] + p[0] * q[1] * s[1] + p[1] * r[0] * s[1] - q[1] * r[0] * s[1])
                / det;
        return uv;
    }


}
