/*
 * Fits a cubic smoothing spline through (x, y) samples and evaluates it at query points. csaps
 * passes the data to smooth. smooth calls setupq to build banded matrices and a right-hand side,
 * then calls chol1d one or more times, adjusting the smoothing weight until the residual measure
 * meets the tolerance. smooth leaves per-knot Taylor coefficients in coeff, which ppvalu evaluates
 * piece by piece, with interv locating each piece. The work and coeff arrays are shared in place
 * between these steps, so setupq must run before chol1d. main plots the spline for eleven
 * smoothing settings.
 */
package xjava.polyfit;

import java.awt.Color;
import java.awt.Font;

import xjava.display.xGeomView;

public class xCsaps {
    //############################################################################
    public static final int DEBUG=2;
    //############################################################################
    public static void main(String args[]) {
        // The demo samples sit at unit spacing; xx below reaches one unit past each end, so the
        // plot also shows the end pieces extended outside the data.
        double x[] = new double[]{  1,  2,   3,   4,   5,   6,   7};
        double y[] = new double[]{2.0,2.5, 2.5, 3.4, 3.8, 6.7, 3.0};

        for(int i=0; i<y.length; i++) y[i] = y[i] * 1;
        for(int i=0; i<x.length; i++) x[i] = x[i] * 1;

        double xx[] = new double[1024];
        // With x running 1..7 and 1024 samples, xx goes from 0 to 8 in steps of 8/1023.
        for(int i=0; i<xx.length; i++)
            xx[i] = (x[0]-1) + (x[x.length-1] - x[0] + 2 )*i/(xx.length-1);

        xGeomView f = new xGeomView("xCsaps");
        f.setLocation(0,0);
        f.setSize(700,700);
        f.setBorder(0.05,0.05);
        f.setPaintOrder("glsp");
        f.setRel(false);
        f.setNumXY(1,1);
        f.setPosXY(0,0);
        f.setMouseAct(true,true);

        f.clearAll();
        f.setColor(Color.red);
        f.setThick(7);
        f.addPoints(x, y);

        f.setThick(1);
        f.setColor(Color.blue);
        f.setFont(new Font("Times New Roman",0,16));
        int p_steps = 10;
        for(int i=0; i<=p_steps; i++) {
            // p runs 0.0, 0.1, …, 1.0; p = 1 gives zero tolerance and so the interpolating spline,
            // while p = 0 gives the loosest fit.
            double p = i/(double)p_steps;
            double y_smo[] = csaps( x, y, xx, p );
            f.addLines(xx, y_smo);
            // The label sits just right of and below the curve's last sample.
            f.addText("p="+p,new double[]{xx[xx.length-1]+0.05,y_smo[y_smo.length-1]-0.05});

        }
    }
    //############################################################################
    public static double[] csaps(double x[], double y[], double xx[], double p) {
        // m ends as the largest squared step between neighbouring y values; with fewer than two
        // points the loop never runs and m stays at -Double.MAX_VALUE.
        double m = -Double.MAX_VALUE;
        double mm = 0;
        for(int i=1; i<y.length; i++) {
            mm = Math.pow( y[i] - y[i-1], 2 );
            m = (mm > m) ? ( mm ) : m;
        }
        // The tolerance handed on is 0.7·(1−p)·m, so p = 1 forces zero tolerance, which smooth
        // treats as interpolation. For the demo data the largest jump is 6.7→3.0, so m = 13.69,
        // and p = 0.5 gives 0.5·13.69·0.7 ≈ 4.79.
        return csaps(x,y,xx,1.0,(1-p)*m*0.7);
    }

    /**
     * Here p is the tolerance passed straight to smooth, and w is a single weight copied to every
     * point.
     */
    public static double[] csaps(double x[], double y[], double xx[], double w, double p) {
        double W[] = new double[x.length];
        for(int i=0; i<W.length; i++) W[i] = w;

        // setupq fills all seven work rows, and chol1d overwrites rows 0–2 with its factor while
        // keeping rows 3–6. coeff rows end as value, slope, second and third derivative at each
        // knot.
        double work[][] = new double[7][x.length];
        double  coeff[][] = new double[4][x.length];
        smooth( x, y, W, p, work, coeff);

        int x_length = x.length-1;
        // coeff_ is indexed [piece][order] as ppvalu expects; only the L−1 pieces are copied, so
        // its last row stays zero.
        double  coeff_[][] = new double[coeff[0].length][coeff.length];
        for(int i=0; i<x_length; i++)
            for(int j=0; j<4; j++)
                coeff_[i][j] = coeff[j][i];

        // Row j holds the j-th derivative at each xx, because ppvalu with subInterv j starts at
        // the j-th Taylor term; only row 0, the values, is returned.
        double yy[][] = new double[4][xx.length];
        for(int i=0; i<xx.length; i++)
            for(int j=0; j<4; j++)
                yy[j][i] = ppvalu(x, coeff_, x_length, 4, xx[i], j );
        return yy[0];
    }

    public static double smooth( double x[], double y[], double W[], double p, double work[][], double coeff[][]) {

        int L = x.length;

        // Beyond equal lengths, setupq needs at least three points, because it writes interior
        // entries up to index l−2.
        if (L != y.length) {
            String s = "Length of data points in x ("+x.length+") != length ";
            s       +=  "of data points in y ("+y.length+")";
            throw new IllegalArgumentException(s);
        }

        // setupq leaves interval widths in work[3], the banded products in work[4..6] and the
        // change of slope at each interior knot in coeff[3].
        setupq(x,W,y,work,coeff[3]);

        double lambda=0;
        double r_wgain = 1;
        double r_p;

        // A non-positive tolerance takes the interpolation branch: lambda = 1 removes the data
        // term in chol1d, and r_wgain = 0 keeps coeff[0] equal to y in the loop below.
        if (p <= 0) {
            lambda=1;
            r_wgain = 0;
            r_p =0;
            chol1d(lambda,work, coeff[3], coeff[2], coeff[0]); }
        else {
            // Otherwise the search starts at lambda = 0, the smoothest end, and measures r_p =
            // Σ(6·W·u)², the squared residuals scaled by the weights.
            lambda = 0;
            r_wgain = 6;
            r_p = 0;
            chol1d(lambda,work, coeff[3], coeff[2], coeff[0]);

            double sw = 0;
            for (int i=0; i<L; i++) sw += Math.pow( coeff[0][i] * W[i], 2 );
            r_p = sw * 36;

            // If even the lambda = 0 fit is within tolerance, lambda stays 0 and r_wgain stays 6.
            // Otherwise pjal_ is searched, with lambda = pjal_/(1+pjal_).
            if (r_p > p) {
                sw = 0;
                // sw becomes the roughness term Σ h_i(c_i² + c_i·c_{i+1} + c_{i+1}²) of the lambda
                // = 0 solution and is used only for the first guess.
                for (int i=1; i<L; i++) {
                    sw += work[3][i-1] * (coeff[2][i-1] * (coeff[2][i-1] + coeff[2][i]) + Math.pow(coeff[2][i],2));
                }

                double p_Right = 1/Math.sqrt(p);
                double r_pRight = 1/Math.sqrt(r_p);
                // The first guess comes from the gap between 1/sqrt(r_p) and 1/sqrt(p), scaled by
                // r_p and the roughness; it is positive when sw > 0, since r_p > p here.
                double pjal_ = -(r_pRight - p_Right) * r_p / (6 * sw * r_pRight);

                // p_pLeft and p_pRight hold the previous pjal_ and its 1/sqrt(r_p), the older
                // point of the secant; the first one is pjal_ = 0 with the lambda = 0 value.
                double p_pLeft = 0;
                double p_pRight = r_pRight;

                // secant iteration on 1/sqrt(r_p) until r_p is within 1% of p
                do {
                    lambda = pjal_/(1+pjal_);
                    chol1d(lambda, work, coeff[3], coeff[2], coeff[0]);

                    sw = 0;
                    for (int i=0; i<L; i++) sw += Math.pow( coeff[0][i] * W[i], 2 );
                    // Dividing by (1+pjal_)² matches r_wgain = 6/(1+pjal_) used below, so r_p
                    // measures the residuals of the current fit.
                    r_p = sw * (36 / Math.pow(1+pjal_,2));

                    if (Math.abs(r_p-p) > 0.01 * p) {
                        double r_pNew =  1 / Math.sqrt(r_p);
                        // The line through (p_pLeft, p_pRight) and (pjal_, r_pNew) is followed to
                        // where 1/sqrt(r_p) would equal 1/sqrt(p).
                        double step = (pjal_-p_pLeft) / (r_pNew-p_pRight) * (r_pNew-p_Right);
                        p_pLeft = pjal_;
                        pjal_ -= step;
                        p_pRight = r_pNew;
                    }

                } while (Math.abs(r_p-p) > 0.01 * p);
                lambda = pjal_ / (1 + pjal_);
                r_wgain = 6 / (1 + pjal_);

            }
        }

        // coeff[0] becomes the fitted values: y minus the residual r_wgain·W²·u implied by the
        // solve.
        for (int i=0; i<L; i++)
            coeff[0][i] = y[i] - r_wgain * Math.pow( W[i], 2 ) * coeff[0][i];

        // Scaling by 6·lambda turns chol1d's solution into second derivatives at the knots; with
        // lambda = 0 they are all zero, so each piece is linear.
        lambda *= 6;
        for (int i=0; i<L; i++)
            coeff[2][i] = coeff[2][i] * lambda;

        // The third derivative of each piece comes from the change in second derivative. The slope
        // is the divided difference corrected by the curvature terms, so that c0 + c1·h + c2·h²/2
        // + c3·h³/6 reaches coeff[0][i+1] at the right end. The last knot gets no slope or third
        // derivative.
        for (int i=0; i<L-1; i++) {
            coeff[3][i] = (coeff[2][i+1] - coeff[2][i]) / work[3][i];
            coeff[1][i] = (coeff[0][i+1]-coeff[0][i]) / work[3][i] - (coeff[2][i]+coeff[3][i]/3*work[3][i])/2*work[3][i];
        }

        // The final residual measure is returned; in the p ≤ 0 branch it is 0.
        return r_p;
    }

    public static void setupq(double x[],double W[],double y[], double band[][], double q[]) {
        int L = x.length;
        int l = L - 1;

        // band[3] holds the widths h_i = x[i+1]−x[i]. For each interior knot i, rows 0–2 hold the
        // weighted second-difference entries W[i−1]/h_{i−1}, −W[i](1/h_i + 1/h_{i−1}) and
        // W[i+1]/h_i.
        band[3][0] = x[1] - x[0];
        for (int i=1; i<l; i++) {
            band[3][i] = x[i+1] - x[i];
            band[0][i] = W[i-1] / band[3][i-1];
            band[1][i] = -W[i] / band[3][i] - W[i] / band[3][i-1];
            band[2][i] = W[i+1] / band[3][i];
        }

        band[0][L-1] = 0;
        // Rows 4–6 are the main, first and second off-diagonals of that operator times its
        // transpose, a symmetric pentadiagonal matrix on the interior knots.
        for (int i=1; i<l; i++)
            band[4][i] = Math.pow( band[0][i], 2 ) + Math.pow( band[1][i], 2 ) + Math.pow( band[2][i], 2 );
        if (l >= 3) {
            for (int i=2; i < l; i++)
                band[5][i-1] = band[1][i-1] * band[0][i] + band[2][i-1] * band[1][i];
        }
        // Entries past the last interior knot are zeroed, so chol1d reads zeros at the end of its
        // bands.
        band[5][l-1] = 0;
        if (l >= 4) {
            for (int i=3; i<l; i++)
                band[6][i-2] = band[2][i-2] * band[0][i];
        }
        band[6][l-2] = 0;
        band[6][l-1 ] = 0;

        // q[i] is the change of slope at knot i, (y[i+1]−y[i])/h_i − (y[i]−y[i−1])/h_{i−1}. For
        // example, demo y 2.0, 2.5, 2.5 at unit spacing gives q[1] = 0 − 0.5 = −0.5. q[0] and
        // q[L−1] are not written.
        double temp = (y[1] - y[0]) / band[3][0];
        for (int i=1; i<l; i++) {
            double temp2 = (y[i+1] - y[i]) / band[3][i];
            q[i] = temp2 - temp;
            temp = temp2;
        }
    }

    public static void chol1d(double p, double y[][], double h[], double p_r[], double u[]) {
        int L = p_r.length;
        int l = L - 1;
        // Rows 0–2 become the diagonal and two superdiagonals of 6(1−p) times the row 4–6 product
        // plus p·R, where R has 2(h_{i−1}+h_i) on the diagonal and h_i beside it. p = 0 keeps only
        // the data part, and p = 1 keeps only R.
        double six1mp = (1-p) * 6;
        double u2p = 2 * p;
        for (int i=1; i<l; i++) {
            y[0][i] = six1mp * y[4][i] + u2p * (y[3][i-1] + y[3][i]);
            y[1][i] = six1mp * y[5][i] + p * y[3][i];
            y[2][i] = six1mp * y[6][i];
        }

        double f = 0;
        double g = 0;

        // With a single interior unknown (L = 3) the system is one equation; both end entries are
        // 0.
        if ( (l-1) < 2) {
            p_r[0] = 0;
            p_r[1] = h[1] / y[0][1];
            p_r[2] = 0;
        }
        else {
            // This is an in-place LDLᵀ factorisation: row 0 becomes the pivots and rows 1–2 the
            // multipliers, each step updating the next two rows.
            for (int i=1; i<l-1; i++) {
                f = y[1][i] / y[0][i];
                y[0][i+1] = y[0][i+1] - f * y[1][i];
                y[1][i+1] = y[1][i+1] - f * y[2][i];
                y[1][i] = f;

                g = y[2][i] / y[0][i];
                y[0][i+2] = y[0][i+2] - g * y[2][i];
                y[2][i] = g;
            }

            p_r[0] = 0;
            y[2][0] = 0;

            // Forward substitution uses the unit lower factor; p_r[0] and y[2][0] are zeroed first
            // so the i = 1 step adds nothing from the left.
            p_r[1] = h[1];
            for (int i=1; i<l-1; i++)
                p_r[i+1] = h[i+1] - y[1][i] * p_r[i] - y[2][i-1] * p_r[i-1];

            p_r[L-1] = 0;
            // Back substitution divides by the pivots and removes both superdiagonal terms from
            // knot l−1 down to 1, reading the zeroed p_r[L−1] at the top.
            p_r[l-1] = p_r[l-1] / y[0][l-1];

            for (int i=l-2; i>0; i--)
                p_r[i] = p_r[i]/y[0][i] - p_r[i+1] * y[1][i] - p_r[i+2] * y[2][i];
        }

        double p_h = 0;

        // u receives the second-difference operator applied to the solution, with p_h carrying the
        // previous slope. u[i−1] is the change of slope (p_r[i]−p_r[i−1])/h_{i−1} at knot i−1, the
        // first entry is the first slope itself, and the last is the negated last slope.
        for (int i=1; i<L; i++) {
            u[i] = (p_r[i] - p_r[i-1]) / y[3][i-1];
            u[i-1] = u[i] - p_h;
            p_h = u[i];
        }
        u[L-1] = -u[L-1];

    }

    public static double ppvalu( double xi[] , double coef[][] , int length, int p, double xx, int subInterv) {
        double y = 0;

        // coef rows are Taylor coefficients, so the loop builds c0 + c1·x + c2·x²/2 + c3·x³/6
        // Horner-style. With subInterv = j it starts at the j-th term and yields the j-th
        // derivative, and if subInterv ≥ p the result is 0.
        double left = p - subInterv;
        if (left > 0) {
            int i[] = interv(xi , xx);
            int j = i[0];
            int idummy = i[1];
            // x is the offset from the left knot of the piece that interv found, whose index is
            // 1-based; points outside the data use the first or last piece.
            double x = xx - xi[j-1];
            for (int k=p; k>=subInterv+1; k--) {
                y = y/left*x + coef[j-1][k-1];
                left = left -1;
            }
        }

        return y;
    }

    public static int[] interv( double x[], double p_x) {
        int j = x.length;
        // The search runs as a state machine whose case numbers act as jump targets, and several
        // cases fall into the next one without break. Indices are 1-based, each call starts at ilo
        // = 1, and inside the data the result {ilo, iside} satisfies x[ilo-1] ≤ p_x < x[ilo].
        int state = 0;
        int ihi = 0;
        int ilo = 1;
        int step = 0;
        int middle = 0;
        int iside = 0;

        while (true) {
            switch (state) {
            case 0:
                ihi = ilo+1;
                if (ihi < j) {
                    state = 20;
                    break;
                }

                if (p_x >= x[j-1]) { state = 110; break; }
                if (j <= 1) { state = 90; break; }
                ilo = j-1;
                ihi = j;

            // Cases 20–41 bracket p_x by stepping right or left with doubling step sizes; case 50
            // then bisects the bracket.
            case 20:
                if (p_x >= x[ihi-1]) {
                    state = 40;
                    break;

                }
                if (p_x >= x[ilo-1]) { state = 100; break; }
                state = 31; step = 1;
                break;

            case 31:
                ihi = ilo;
                ilo = ihi - step;
                if (ilo <= 1) {
                    state = 35;
                    break;
                }

                if (p_x >= x[ilo-1]) {
                    state = 50;
                    break;
                }
                state = 31; step = step*2;
                break;

            case 35:
                ilo = 1;
                if (p_x < x[0]) { state = 90; break; }

                state = 50;
                break;

            case 40:
                step = 1;

            case 41:
                ilo = ihi;
                ihi = ilo + step;
                if (ihi >= j) { state = 45; break; }

                if (p_x < x[ihi-1]) {
                    state = 50;
                    break;
                }
                state = 41;
                step = step * 2;
                break;

            case 45:
                if (p_x >= x[j-1]) { state = 110; break; }
                ihi = j;

            // Bisection stops when ilo and ihi are adjacent. For x = 1..7 and p_x = 3.5, the right
            // search brackets 3..5 and bisection narrows it to ilo = 3, giving {3, 0}.
            case 50:
                middle = (ilo+ihi)/2;
                if (middle == ilo) { state = 100; break; }

                if (p_x < x[middle-1])  {state = 53; break;}
                ilo = middle;
                state = 50;
                break;

            case 53:
                ihi = middle;
                state = 50;
                break;

            // Left of x[0] the result is piece 1 with iside −1.
            case 90:
                iside = -1;
                return new int[]{ 1, iside };


            case 100:
                iside = 0;
                return new int[]{ ilo, iside };

            // At or right of the last knot, iside is 1, or 0 on an exact hit, and ilo walks back
            // past knots equal to the last one, so it names the last piece of nonzero width.
            case 110:
                iside = 1;
                if (p_x == x[j-1]) iside = 0;
                ilo = j;

            case 111:
                if (ilo == 1) return new int[]{ ilo, iside };
                ilo = ilo -1;
                if (x[ilo-1] < x[j-1]) return new int[]{ ilo, iside };
                state = 111;
                break;
            }
        }
    }

}
