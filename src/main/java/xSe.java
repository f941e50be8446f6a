/**
 * Reflects point (cx, cy) across the line through the origin along (bx, by), using projection
 * factor m, then prints it.
 */
public class xSe {

public static void main (String[] arg) {
  double bx = Double.parseDouble(arg[0]);
  double by = Double.parseDouble(arg[1]);
  double cx = Double.parseDouble(arg[2]);
  double cy = Double.parseDouble(arg[3]);
  double m  = (bx * cx + by * cy)/
              (bx * bx + by * by);

  System.out.println("cx = "+(2. * m * bx - cx)+", cy = "+(2. * m * by - cy));
}
}
