import xjava.colorimetry.xColorimetry;
import xjava.pointxd.xPoint2D;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/** 
 * xRect: class to hold rectangles and output them as text.
 */

class xRect {
    /**
     * Fields are public and set as given; arrays are stored by reference, not copied.
     */
    public String file;           // image ID to which this xRect relates to
    public String typeRGB;        // image type
    public int mx, my;            // image size
    public int crnCnt;            // number of corners identified in the image
    public xPoint2D[] crn;        // corners coordinates
    public int rctCnt;            // number of rectangles identified in the image
    public xPoint2D[][] rct;      // rectangles first and second corner coordinates
    public  xColorimetry[] col;   // rectangles colorimetries

    public xRect(
        String file,
        String typeRGB,
        int mx, int my,
        int crnCnt,
        xPoint2D[] crn,
        int rctCnt,
        xPoint2D[][] rct,
        xColorimetry[] col
    ) {
        this.file = file;
        this.typeRGB = typeRGB;
        this.mx = mx;
        this.my = my;
        this.crnCnt = crnCnt;
        this.crn = crn;
        this.rctCnt = rctCnt;
        this.rct = rct;
        this.col = col;
    } // public xRect()

    // output --------------------------------------------------------

    /** Output as string. */
    public String toString() {
        String s = "";
        s += "File:           " + file + "\r\n";
        s += "RGB type:       " + typeRGB + "\r\n";
        s += xFormat.sprintf("Dimensions:     (%4d, %4d)\r\n", new xParam().put(mx).put(my));
        s += "# Corners:      " + crnCnt + "\r\n";
        // crn must hold at least crnCnt points, since the counter and not the array length sets
        // the loop bound.
        for (int n = 0; n < crnCnt; n++)
          s += xFormat.sprintf("           %3d: (%4d, %4d)\r\n", new xParam().put(n).put(crn[n].get(0)).put(crn[n].get(1)));
        s += "# Rectangles:   " + rctCnt + "\r\n";
        // rct and col must each hold at least rctCnt entries; each rectangle is printed with its
        // two corners and three colour values.
        for (int n = 0; n < rctCnt; n++)
          s += xFormat.sprintf("           %3d: (%4d, %4d) --- (%4d, %4d), (%7.2f, %7.2f, %7.2f)\r\n",
            new xParam()
              .put(n)
              .put(rct[n][0].get(0)).put(rct[n][0].get(1))
              .put(rct[n][1].get(0)).put(rct[n][1].get(1))
              .put(col[n].get(0)).put(col[n].get(1)).put(col[n].get(2))
          );
        // Lines end in CRLF regardless of the platform.
        return s;
    } // public String toString()

} // xRect.java
