/*
 * Holds anzspec spectra sampled at shared positions ww, with the values interleaved in ss so that
 * all anzspec values for sample i sit at i*anzspec .. i*anzspec+anzspec-1. Accessors take sample i
 * and spectrum j; the one-index getss/setss address spectrum 0. The no-argument constructor leaves
 * both arrays null, so every accessor except getanzspec throws NullPointerException.
 */
package xjava.colorimetry;

/**
 * xSpectrum - data to be used in colorimetry.
 * @see xColorimetry
 */
public class xSpectrum {

    private int anzspec = 1;
    private double[] ww = null;
    private double[] ss = null;

    public xSpectrum() {}

    public xSpectrum( int len ) {
        ww = new double[len];
        ss = new double[anzspec*len];
    }

    public xSpectrum( int anzspec, int len ) {
        this.anzspec = anzspec;
        ww = new double[len];
        ss = new double[this.anzspec*len];
    }

    /**
     * ss must have at most anzspec*ww.length entries or arraycopy throws; a shorter ss leaves the
     * remaining values at zero.
     */
    public xSpectrum( int anzspec, double[] ww, double[] ss ) {
        this.anzspec = anzspec;
        this.ww = new double[ww.length];
        System.arraycopy( ww, 0, this.ww, 0, ww.length );
        this.ss = new double[this.anzspec*ww.length];
        System.arraycopy( ss, 0, this.ss, 0, ss.length );
    }

    public int getlen() {
        return ww.length;
    }

    public int getanzspec() {
        return anzspec;
    }

    public double getww( int i ) {
        return ww[i];
    }

    public double getss( int i ) {
        return ss[i*anzspec];
    }

    /**
     * Example: anzspec 3, sample i = 2, spectrum j = 1 reads ss[1+2*3] = ss[7].
     */
    public double getss( int i, int j ) {
        return ss[j+i*anzspec];
    }

    public double[] getwww() {
        double wwww[] = new double[ww.length];
        for( int i = 0; i < ww.length; i++ ) wwww[i] = ww[i];
        return wwww;
    }

    public double[] getsss( int j ) {
        double ssss[] = new double[ww.length];
        for( int i = 0; i < ww.length; i++ ) ssss[i] = ss[j+i*anzspec];
        return ssss;
    }

    /**
     * Gathers spectrum j into a new single-spectrum object; the constructor copies ww, so the
     * result shares no arrays with this one.
     */
    public xSpectrum getsspec( int j ) {
	double[] ssss = new double[ww.length];
        for( int i = 0; i < ww.length; i++ ) ssss[i] = ss[j+i*anzspec];
        return new xSpectrum( 1, ww, ssss );
    }

    public void setww( int i, double wi ) {
        ww[i] = wi;
    }

    public void setss( int i, double si ) {
        ss[i*anzspec] = si;
    }

    public void setss( int i, int j, double sij ) {
        ss[j+i*anzspec] = sij;
    }

    /**
     * Formats sample n as its position followed by every spectrum's value, e.g. "(w, s0, s1)" for
     * two spectra.
     */
    public String toString( int n ) {
        String tostr = "(";
        tostr += ww[n];
        for( int j = 0; j < anzspec; j++ ) {
            tostr += ", "+ss[j+anzspec*n];
        }
        tostr += ")";
        return tostr;
    }
}
