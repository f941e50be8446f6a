/*
 * Shows a double array as an mx by my image. Each constructor casts every value to int, which
 * truncates toward zero (2.9 to 2, -2.9 to -2), and passes the ints to a new xDisplay window with
 * the given title or an empty one.
 */
package xjava.canny;

import xjava.array.xArr2D;
import xjava.display.xDisplay;

class xDisp {

  public xDisp(xArr2D mat) {
    disp(mat.dat,mat.mx,mat.my);
  }

  public xDisp(double[] dat, int mx, int my) {
    disp(dat,mx,my);
  }

  public xDisp(String ident, double[] dat, int mx, int my) {
    disp(ident,dat,mx,my);
  }

  public void disp(double[] dat, int mx, int my) {
    int[] data = new int[dat.length];
    for (int i=0;i<dat.length;i++) data[i] = (int)dat[i];
    xDisplay disp = new xDisplay("");
    disp.keepRel = true;
    disp.exitOnWindow = true;
    disp.xdisp(mx,my,data);
  }

  public void disp(String ident, double[] dat, int mx, int my) {
    int[] data = new int[dat.length];
    for (int i=0;i<dat.length;i++) data[i] = (int)dat[i];
    xDisplay disp = new xDisplay(ident);
    disp.keepRel = true;
    disp.exitOnWindow = true;
    disp.xdisp(mx,my,data);
  }

}
