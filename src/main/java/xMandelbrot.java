/*
 * Computes Mandelbrot escape-time counts over a 256 by 200 grid and shows their logarithms as an
 * image.
 */
import xjava.display.xDisplay;

public class xMandelbrot
{

public static void main(String[] args)
{
  final double X0=-2.0, Y0=-1.0;
  final int SCALE = 100;
  final int MAX_ITER = 255;
  final int XX=256,YY=200;
  float[]m=new float[XX*YY];

  for (int y = 0; y < YY; y++)
  {
    for (int x = 0; x < XX; x++)
    {
      // x 0..255 maps to cx -2.0..0.55 and y 0..199 to cy -1.0..0.99.
      double cx = x / (double)SCALE + X0, cy = y /(double) SCALE + Y0;
      double zx = 0.0, zy = 0.0, zx2 = 0.0, zy2 = 0.0;
      int iter;

      for (iter = 0; iter < MAX_ITER && (zx2 + zy2) < 4.0; iter++)
      {
        // zy is updated first, while zx still holds its old value.
        zy = 2.0 * zx * zy + cy;
        zx = zx2 - zy2 + cx;
        zx2 = zx * zx;
        zy2 = zy * zy;
      }
      m[x+y*XX]=(float)Math.log(iter);
    }
  }
  xDisplay.DispIma(XX,YY,m,"mandelbrot",true,2);
  }
}
