/*
 * Maps RGB readings to spectra through a principal-component regression fitted in relative-density
 * space. calibrate turns training spectra and RGB rows into densities relative to a single
 * reference row each (paspe, pargb), keeps the strongest eigenvectors of the spectral scatter
 * matrix in pc, and fits ci by least squares from RGB features to component scores. estimate then
 * runs that path backwards: RGB features times ci give scores, pc turns scores into relative
 * densities, and adding back the paspe density gives concentrations. calibrate must run before
 * estimate, and princnum and rgbcalc must already hold their final values when it does.
 */
package xjava.xDiverse.Viggiano;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import xjava.file.xFile;

public class xViggiano {
    /**
     * Number of principal components kept by calibrate; it must lie between 1 and the number of
     * spectral columns, because calibrate takes that many trailing eigenvector columns.
     */
    private int    princnum = 4;
    /**
     * "sqr" doubles the RGB feature columns by appending their squares; any other string keeps
     * them linear. calibrate and estimate both read it, so it must not change between the two or
     * ci no longer fits the feature width.
     */
    private String rgbcalc = "sqr";
    /**
     * Reference rows and model matrices set by calibrate; estimate throws while any of them is
     * still null.
     */
    private Matrix paspe = null;
    private Matrix pargb = null;
    private Matrix pc = null;
    private Matrix ci = null;

    public static void main(String args[]) {
        String inTestFil = null;
        xViggiano x = new xViggiano();
        Matrix spec = x.readMat("Develop/SPEC_TR4.TXT", false);
        Matrix rgb = x.readMat("Develop/PCA_RGB4.TXT", false);
        // Only columns 3 to 5 of the RGB file are used as the three channel values.
        rgb = rgb.getMatrix(0, rgb.getRowDimension() - 1, 3, 5);
        // Both files are handled as blocks of 25 rows: row 0 of a block is the reference row and
        // rows 1 to 24 are the samples; any leftover rows past the last full block are ignored.
        int anz = rgb.getRowDimension() / 25;
        for (int loop = 0; loop < anz; loop++) {
            Matrix specLoop = spec.getMatrix(loop * 25, (loop + 1) * 25 - 1,
                    0, spec.getColumnDimension() - 1);
            Matrix paspeLoop = specLoop.getMatrix(0, 0,
                    0, specLoop.getColumnDimension() - 1);
            Matrix specTrain = specLoop.getMatrix(1, specLoop.getRowDimension() - 1,
                    0, specLoop.getColumnDimension() - 1);
            Matrix rgbLoop = rgb.getMatrix(loop * 25, (loop + 1) * 25 - 1,
                    0, rgb.getColumnDimension() - 1);
            Matrix pargbLoop = rgbLoop.getMatrix(0, 0,
                    0, rgbLoop.getColumnDimension() - 1);
            Matrix rgbTrain = rgbLoop.getMatrix(1, rgbLoop.getRowDimension() - 1,
                    0, rgbLoop.getColumnDimension() - 1);
            // Only the first block calibrates; every later block is estimated with that first
            // model.
            if (loop == 0) {
                x.calibrate(specTrain, rgbTrain, paspeLoop, pargbLoop);
            }
            Matrix r = x.estimate(rgbTrain);
            // Prints columns first and then rows, the reverse of JAMA's usual order.
            System.out.println(r.getColumnDimension() + ", " + r.getRowDimension());
            r.print(8, 4);
        }
    }
    public xViggiano() {
    }
    public xViggiano(Matrix spec, Matrix rgb, Matrix paspe, Matrix pargb) {
        this.calibrate(spec, rgb, paspe, pargb);
    }
    public void setPrincNum(int princnum) {
        this.princnum = princnum;
    }
    public void setRgbCalc(String rgbcalc) {
        this.rgbcalc = rgbcalc;
    }
    /**
     * Reads a whitespace-separated numeric table, one matrix row per text line, optionally
     * transposed.
     */
    public Matrix readMat(String filName, boolean transpose) {
        xFile x = new xFile();
        if (!x.open("R", filName)) {
            throw new IllegalArgumentException("file '" + filName + "' not found");
        }
        String dims;
        double[][] d = new double[x.length()][];
        int zeile = 0;
        while ((dims = x.read()) != null) {
            // Tabs become spaces so that one split rule handles both separators.
            dims = dims.replace('\t', ' ');
            String rest = dims;
            int pos;
            int spanz = 0;
            // Counting pass: each split step drops one token and trims the rest, so runs of blanks
            // count once; for "1 2\t3" it counts 2 separators and the row gets 3 cells.
            while ((pos = rest.indexOf(' ')) > 0) {
                String s2 = rest.substring(0, pos);
                rest = rest.substring(pos).trim();
                spanz++;
            }
            d[zeile] = new double[spanz + 1];
            rest = dims;
            int pos2;
            String s2;
            spanz = 0;
            // Parsing pass with the same splitting; the loop stops before the last token, which is
            // parsed just after it.
            while ((pos2 = rest.indexOf(' ')) > 0) {
                s2 = rest.substring(0, pos2);
                rest = rest.substring(pos2).trim();
                d[zeile][spanz++] = Double.parseDouble(s2);
            }
            d[zeile][spanz++] = Double.parseDouble(rest);
            zeile++;
        }
        x. close();
        // JAMA's double[][] constructor throws if the rows differ in length, so every line needs
        // the same number of values.
        Matrix m = new Matrix(d);
        if (transpose) {
            m = m.transpose();
        }
        return m;
    }
    /**
     * Each input row is turned into RGB features, mapped to component scores by ci, expanded to
     * relative spectral densities by pc, then converted back to concentrations against paspe; the
     * result has one row per input row.
     */
    public Matrix estimate(Matrix rgb) {
        if ((this.paspe == null) || (this.pargb == null) || (this.pc == null) || (this.ci == null)) {
            throw new IllegalArgumentException("calibration must be performed first");
        }
        Matrix esti = null;
        Matrix esti2 = concPapRelDens(rgb, this.pargb, this.rgbcalc);
        esti2 = esti2.times(this.ci);
        esti = this.pc.times(esti2.transpose());
        esti = esti.transpose();
        esti = papRelDensConc(esti, this.paspe);
        return esti;
    }
    /**
     * Rows are samples; spec and rgb must have equal row counts, and so must the two single
     * reference rows.
     */
    public void calibrate(Matrix spec, Matrix rgb, Matrix paspe, Matrix pargb) {
        if (spec.getRowDimension() != rgb.getRowDimension()) {
            throw new IllegalArgumentException("number of spectral functions must match number of rgb values");
        }
        if (paspe.getRowDimension() != pargb.getRowDimension()) {
            throw new IllegalArgumentException("number of spectral functions must match number of rgb values");
        }
        this.paspe = paspe;
        this.pargb = pargb;
        // Spectra always stay linear (empty type), while RGB features follow rgbcalc.
        spec = concPapRelDens(spec, this.paspe, "");
        rgb = concPapRelDens(rgb, this.pargb, this.rgbcalc);
        int nind = spec.getColumnDimension();
        // Scatter matrix of the relative spectral densities, square in the number of spectral
        // columns.
        this.pc = spec.transpose().times(spec);
        EigenvalueDecomposition pceig = this.pc.eig();
        this.pc = pceig.getV();
        // Keeps all rows and the last princnum columns of V; for a symmetric matrix JAMA orders
        // the eigenvalues ascending, so these are the eigenvectors of the largest ones.
        this.pc = this.pc.getMatrix(0, this.pc.getColumnDimension() - 1, this.pc.getRowDimension() - this.princnum, this.pc.getRowDimension() - 1);
        // Component scores, one column per training sample.
        Matrix cnew = this.pc.transpose().times(spec.transpose());
        // Normal equations: ci = (RᵀR)⁻¹ Rᵀ Sᵀ, the least-squares map from the RGB features R to
        // the scores S; the inverse fails if the feature columns are linearly dependent.
        Matrix cnew2 = rgb.transpose().times(rgb);
        cnew2 = cnew2.inverse();
        cnew2 = cnew2.times(rgb.transpose().times(cnew.transpose()));
        this.ci = cnew2;
    }
    // Convert from paspe relative densities to concentrations
    public static Matrix papRelDensConc(Matrix pspec, Matrix paspe) {
        // The reference density row is copied into every row of a zero matrix of pspec's size and
        // added, undoing the subtraction in concPapRelDens before converting back.
        paspe = concToDens(paspe);
        Matrix mpaspe = new Matrix(pspec.getRowDimension(), pspec.getColumnDimension());
        for (int loop1 = 0; loop1 < pspec.getRowDimension(); loop1++) {
            mpaspe.setMatrix(loop1, loop1, 0, paspe.getColumnDimension() - 1, paspe);
        }
        pspec = pspec.plus(mpaspe);
        pspec = densToConc(pspec);
        return pspec;
    }
    // Convert from concentrations to paspe relative densities
    public static Matrix concPapRelDens(Matrix spec, Matrix paspe, String calibType) {
        // Both inputs go to densities first, so the subtraction below means density relative to
        // the reference row.
        paspe = concToDens(paspe);
        spec = concToDens(spec);
        Matrix mpaspe = new Matrix(spec.getRowDimension(), spec.getColumnDimension());
        for (int loop1 = 0; loop1 < spec.getRowDimension(); loop1++) {
            mpaspe.setMatrix(loop1, loop1, 0, paspe.getColumnDimension() - 1, paspe);
        }
        spec = spec.minus(mpaspe);
        // With "sqr", a row [a, b, c] becomes [a, b, c, a², b², c²]; any other type returns the
        // relative densities unchanged.
        if (calibType.equals("sqr")) {
            Matrix arrayprod = spec.arrayTimes(spec);
            Matrix specnew = new Matrix(spec.getRowDimension(), spec.getColumnDimension() * 2);
            int dim = spec.getColumnDimension();
            int rows = spec.getRowDimension();
            specnew.setMatrix(0, rows - 1, 0, dim - 1, spec);
            specnew.setMatrix(0, rows - 1, dim, dim * 2 - 1, arrayprod);
            spec = specnew;
        }
        return spec;
    }
    // Convert densities to concentrations
    public static Matrix densToConc(Matrix dens) {
        // Elementwise 10^-d; density 2 gives 0.01 and density 0 gives 1.
        Matrix conc = new Matrix(dens.getRowDimension(), dens.getColumnDimension());
        for (int row = 0; row < dens.getRowDimension(); row++) {
            for (int col = 0; col < dens.getColumnDimension(); col++) {
                conc.set(row, col, Math.pow(10.0d, -dens.get(row, col)));
            }
        }
        return conc;
    }
    // Convert concentrations to densities
    public static Matrix concToDens(Matrix conc) {
        // Elementwise -log10(c); 0.1 gives 1, a zero entry gives positive infinity and a negative
        // one gives NaN.
        Matrix dens = new Matrix(conc.getRowDimension(), conc.getColumnDimension());
        for (int row = 0; row < conc.getRowDimension(); row++) {
            for (int col = 0; col < conc.getColumnDimension(); col++) {
                dens.set(row, col, -(Math.log(conc.get(row, col)) / Math.log(10)));
            }
        }
        return dens;
    }
}
