package xjava.fft;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 *    Multidimensionale diskrete Korrelationsfunktion.
 *    <br>Es wird kein Zeropadding verwendet, die Korrelation ist zyklisch (Zirkularfaltung).
 *    <br>Die simprel-Varianten rechnen dasselbe ohne FFT zur Kontrolle.
 *    <table border=0 BORDER=0 COLS=2 WIDTH="00%" >
 *    <tr><td>1d</td><td>y[n] = Summe_k( x[(n+k)%Nx]*h[k] )</td></tr>
 *    <tr><td></td><td>Y=SQRT(Lx)*X*H</td></tr>
 *    <tr><td>2d</td><td>y[n] = Summe_k( x[(n+k)%(Nx*Ny)]*h[k] )</td></tr>
 *    <tr><td></td><td>Y=SQRT(LxLy)*X*H</td></tr>
 *    <tr><td>3d</td><td>y[n] = Summe_k( x[(n+k)%(Nx*Ny*Nz)]*h[k] )</td></tr>
 *    <tr><td></td><td>Y=SQRT(LxLyLz)*X*H</td></tr>
 *    </table>
 */


public class xCorrel {


   //********************************** main *****************************
   /**
   *   Test-Methode.
   */
   public static void main(String[] args) {
      double[] x;
      double[] y;
   // nur Power 2 fuer FFT geeignet!
      x =new double[32*512];
      y =new double[32*512];
   // erzeugt Felder mit Zufallszahlen
      Random generator;
      generator =new Random (new Date().getTime());
      for (int i =0; i < x.length; i++) {
  	     // Random integer samples in [-32767, 32767].
  	     x[i] =Math.rint(32767*(-1.0+2.0*generator.nextDouble()));
  	     y[i] =Math.rint(32767*(-1.0+2.0*generator.nextDouble()));
      }
   //calculates correl3d for x and y using FFT (with Power of 2 only)
      double[] correl3d;
      double[] correl;
      Calendar time;
      time =Calendar.getInstance();
      System.out.println("Start at "+time.getTime());
      double eps =1e-9;
      System.out.println("Correlation 3D with FFT");
      correl3d  = correl_3d(   x, y, 256,16,4);
      System.out.println("Correlation 3D without FFT");
      correl = simprel_3d(x,y,256,16,4);
      time =Calendar.getInstance();
      System.out.println("End at   "+time.getTime());
      for (int i =0; i < correl3d.length; i++) {
	     // Relative error check; a zero FFT result divides by zero and gives NaN or Infinity, with
	     // NaN never reported.
	     if (Math.abs((correl3d[i]-correl[i])/correl3d[i]) > eps)
	     xFormat.printf("error [%d]: %20.4f, %20.4f\n",new xParam().put(i).put(correl3d[i]).put(correl[i]));
      }
   }


   //----------------------------- normAutoCorr_1d ----------------------------
   /**
   *      Normierte AutoKorrellation (&1d)<br>
   *      1dFFT z.Z. nur fuer Power 2 Felder geeigent
   *      <br>TODO: Fuer Felder mit beliebiger Laenge
   *      <br>Normiert wird mit mw-mw*mw (mw = Mittelwert).
   */
   public static double[] normAutoCorr_1d (double[] x, int Nx) {
      double sum =0, mw =0;
      for (int i =0; i < Nx; i++) sum +=x[i];
      mw  =sum/Nx;
      double[] h =new double[Nx];
      // Subtracting the mean first keeps the DC term from dominating every lag.
      for (int k =0; k < Nx; k++) h[k] =x[k]-mw;  // mittelwertfrei
      // Passing h twice takes the autocorrelation branch, since x==y is tested by reference.
      double[] corr =correl_1d (h, h);
      // Divides by mw-mw*mw, which is zero for a mean of 0 or 1 and then gives Infinity or NaN;
      // e.g. mean 0.25 gives 0.1875.
      for (int k =0; k < Nx; k++) corr[k] /=mw-mw*mw;
      return corr;
   }
   //----------------------------- normAutoCorr_2d ----------------------------
   /**
   *      Normierte AutoKorrellation (&2d)<br>
   *      2dFFT z.Z. nur fuer Power 2 Felder geeigent
   *      <br>TODO: Fuer Felder mit beliebiger Laenge
   *      <br>Normiert wird mit mw-mw*mw (mw = Mittelwert).
   */
   public static double[] normAutoCorr_2d (double[] x, int Nx, int Ny) {
      double sum =0, mw =0;
      for (int i =0; i < Nx*Ny; i++) sum +=x[i];
      mw  =sum/(Nx*Ny);
      double[] h =new double[Nx*Ny];
      for (int k =0; k < Nx*Ny; k++) h[k] =x[k]-mw;  // mittelwertfrei
      double[] corr =correl_2d (h, h, Nx, Ny);
      // Same normalisation as the 1d case, over Nx*Ny samples.
      for (int k =0; k < Nx*Ny; k++) corr[k] /=mw-mw*mw;
      return corr;
   }

   //----------------------------- normAutoCorr_3d ----------------------------
   /**
   *      Normierte AutoKorrellation (&3d)<br>
   *      Normiert wird mit mw-mw*mw (mw = Mittelwert).
   */
   public static double[] normAutoCorr_3d (double[] x, int Nx, int Ny, int Nz) {
      double sum =0, mw =0;
      for (int i =0; i < Nx*Ny*Nz; i++) sum +=x[i];
      mw  =sum/(Nx*Ny*Nz);
      double[] h =new double[Nx*Ny*Nz];
      for (int k =0; k < h.length; k++) h[k] =x[k]-mw;  // mittelwertfrei
      double[] corr =correl_3d(h, h, Nx, Ny, Nz);
      // Same normalisation as the 1d case, over Nx*Ny*Nz samples.
      for (int k =0; k < Nx*Ny*Nz; k++) corr[k] /=mw-mw*mw;
      return corr;
   }



   //*********************************** correl_3d **************************************
   /**
   *      Correlation f_1(x) * f_2(y+x). Fuer Power2 Felder.
   *      Es wird die gleiche Dimension der Eingabefelder verwendet wie die der Correlationsfelder.
   *      <br>Bei y==null oder y==x Autokorrelation, sonst Kreuzkorrelation.
   *
   *      @param    x    Feld mit Daten der Dim Nx*ny*Nz
   *      @param    y    Feld mit Daten der Dim Nx*ny*Nz
   *      @param    Nx   Groesse Field
   *      @param    ny   Groesse Field
   *      @param    Nz   Groesse Field
   *
   *      @return   Correlationsfeld
   */
   public static double[] correl_3d (double x[], double y[], int Nx, int ny, int Nz) {
      // Row 0 holds real parts, row 1 imaginary parts; inputs are real so row 1 starts at zero.
      double[][] fd1 =new double[2][x.length];
      double[][] fd2 =new double[2][x.length];  // komplexes Speichermodell
      int i;
      for (i =0; i < x.length; i++) fd1[0][i] =x[i];
      // Transform is done in place; all dimensions must be powers of two.
      xFFT.fft_3d_in (fd1, Nx, ny, Nz);
      if (y != null && x != y) {
         double[][] fd3 =new double[2][x.length];   // FFT von y
      	// Checked only after x has been transformed; y may be shorter than x, its missing tail
      	// then counts as zeros.
      	if (x.length < y.length) throw new IllegalArgumentException("1st array must not have smaller dimensions than the 2nd array");
         for (i =0; i < y.length; i++) fd3[0][i] =y[i];
         xFFT.fft_3d_in (fd3, Nx, ny, Nz);
         // The sqrt(N) factor undoes the unitary normalisation of the transforms; e.g. 256*16*4 =
         // 16384 gives a factor of 128.
         double faktdo =Math.sqrt(Nx*ny*Nz);
         for (i =0; i < fd1[0].length; i++) {
            // Multiplies FFT(x) by the conjugate of FFT(y), which turns the cyclic convolution
            // into the cyclic correlation y[n] = sum_k x[(n+k)%N]*h[k].
            fd2[0][i] =faktdo * (fd1[0][i]*fd3[0][i] + fd1[1][i]*fd3[1][i]);
            fd2[1][i] =faktdo * (fd1[1][i]*fd3[0][i] - fd1[0][i]*fd3[1][i]);
      	}
      } else {
         double faktdo =Math.sqrt(Nx*ny*Nz);
         // For autocorrelation the product is |X|^2, purely real, so the imaginary part of fd2
         // stays zero.
         for (i =0; i < fd1[0].length; i++) fd2[0][i] =faktdo* (fd1[0][i]*fd1[0][i] + fd1[1][i]*fd1[1][i]);
      }
      xFFT.ifft_3d_in (fd2, Nx, ny, Nz);
      // Only the real part is returned; for real inputs the imaginary part is zero up to rounding.
      return fd2[0];    // Imaginary == 0
   }

   //------------------------------- correl_2d ------------------------------------
   /**
   *   correl with arrays, 2d
   *   <br>Bei y==null oder y==x Autokorrelation, sonst Kreuzkorrelation.
   */
   public static double[] correl_2d (double x[], double y[], int Nx, int ny) {
      double[][] fd1 =new double[2][x.length];
      double[][] fd2 =new double[2][x.length];  // komplexes Speichermodell
      int i;
      for (i =0; i < x.length; i++) fd1[0][i] =x[i];
      xFFT.fft_2d_in (fd1, Nx, ny);
      if (y != null && x != y) {
         double[][] fd3 =new double[2][x.length];   // FFT von y
      	if (x.length < y.length) throw new IllegalArgumentException("1st array must not have smaller dimensions than the 2nd array");
         for (i =0; i < y.length; i++) fd3[0][i] =y[i];
         xFFT.fft_2d_in (fd3, Nx, ny);
         double faktdo =Math.sqrt(Nx*ny);
         for (i =0; i < fd1[0].length; i++) {
            fd2[0][i] =faktdo * (fd1[0][i]*fd3[0][i] + fd1[1][i]*fd3[1][i]);
            fd2[1][i] =faktdo * (fd1[1][i]*fd3[0][i] - fd1[0][i]*fd3[1][i]);
      	}
      } else {
         double faktdo =Math.sqrt(Nx*ny);
         for (i =0; i < fd1[0].length; i++) fd2[0][i] =faktdo * (fd1[0][i]*fd1[0][i] + fd1[1][i]*fd1[1][i]);
      }
      xFFT.ifft_2d_in (fd2, Nx, ny);
      return fd2[0];    // Imaginary == 0
   }

   //----------------------------- correl_1d ----------------------------
   /**
   *       Korrelationsfunktion 1d (zyklisch, ohne Zeropadding).
   *       <br>Bei y==null oder y==x Autokorrelation, sonst Kreuzkorrelation.
   */
   public static double[] correl_1d (double[] x, double[] y) {
      double[][] fd1 =new double[2][x.length];
      double[][] fd2 =new double[2][x.length];  // komplexes Speichermodell
      int i;
      for (i =0; i < x.length; i++) fd1[0][i] =x[i];
      xFFT.fft_1d_in (fd1);
      if (y != null && x != y) {
       double[][] fd3 =new double[2][x.length];   // FFT von y
       if (x.length < y.length) throw new IllegalArgumentException("1st array must not have smaller dimensions than the 2nd array");
       for (i =0; i < y.length; i++) fd3[0][i] =y[i];
       xFFT.fft_1d_in (fd3);
       double faktdo =Math.sqrt(fd1[0].length);
       for (i =0; i < fd1[0].length; i++) {
            fd2[0][i] =faktdo * (fd1[0][i]*fd3[0][i] + fd1[1][i]*fd3[1][i]);
            fd2[1][i] =faktdo * (fd1[1][i]*fd3[0][i] - fd1[0][i]*fd3[1][i]);
          }
      } else {
         double faktdo =Math.sqrt(fd1[0].length);
         for (i =0; i < fd1[0].length; i++) fd2[0][i] =faktdo * (fd1[0][i]*fd1[0][i] + fd1[1][i]*fd1[1][i]);
      }
      xFFT.ifft_1d_in (fd2);
      return fd2[0];    // Imaginary == 0
   }


   //********************************** simprel_3d *****************************
   /**
   *      Simple Correlation unter Verwendung der langsamen Korrelationsfunktion Faltung 3d
   *      - zur Testkontrolle der Korrelationsmethoden.
   *
   *      @param    x    Feld mit Daten der Dim Nx*ny*Nz
   *      @param    y    bei null oder ==x Autokorrelation von x, sonst Kreuzkorrelation
   *      @param    Nx   Groesse Field
   *      @param    ny   Groesse Field
   *      @param    Nz   Groesse Field
   */
   public static double[] simprel_3d (double[] x, double[] y,  int Nx, int ny, int Nz) {
      // O(N^2) reference version; for the 16384 samples in main this is about 2.7e8
      // multiplications.
      double[] ret =new double[x.length];
      int ix,iy,iz,kx,ky,kz;
      double sum;
      if (y!=null && x!=y) {
         for (iz=0; iz<Nz; iz++)
            for (iy=0; iy<ny; iy++)
               for (ix=0; ix<Nx; ix++) {
                  for (sum=0.0,kz=0; kz<Nz; kz++)
                     for (ky=0; ky<ny; ky++)
                        for (kx=0; kx<Nx; kx++)
				     sum +=x[(kx+ix)%Nx+ (ky+iy)%ny*Nx+ (kz+iz)%Nz*Nx*ny] * y[kx+ky*Nx+kz*Nx*ny];
                  ret[ix+iy*Nx+iz*Nx*ny] =sum;
               }
      } else {
         for (iz=0; iz<Nz; iz++)
            for (iy=0; iy<ny; iy++)
               for (ix=0; ix<Nx; ix++) {
                  for (sum=0.0,kz=0; kz<Nz; kz++)
                     for (ky=0; ky<ny; ky++)
                        for (kx=0; kx<Nx; kx++)
				     sum +=x[(kx+ix)%Nx+ (ky+iy)%ny*Nx+ (kz+iz)%Nz*Nx*ny] * x[kx+ky*Nx+kz*Nx*ny];
                  ret[ix+iy*Nx+iz*Nx*ny] =sum;
               }
      }
      return ret;
   }
   //********************************** simprel_2d *****************************
   /**
   *      Simple Correlation unter Verwendung der langsamen Korrelationsfunktion Faltung 2d
   *      - zur Testkontrolle der Korrelationsmethoden.
   *
   *      @param    x    Feld mit Daten der Dim Nx*ny
   *      @param    y    bei null oder ==x Autokorrelation von x, sonst Kreuzkorrelation
   *      @param    Nx   Groesse Field
   *      @param    ny   Groesse Field
   */
   public static double[] simprel_2d (double[] x, double[] y,  int Nx, int ny) {
      double[] ret =new double[x.length];
      int ix,iy,kx,ky;
      double sum;
      if (y!=null && x!=y) {
         for (iy=0; iy<ny; iy++)
            for (ix=0; ix<Nx; ix++) {
               for (sum=0.0,ky=0; ky<ny; ky++)
                  for (kx=0; kx<Nx; kx++)
			      sum +=x[(kx+ix)%Nx+ (ky+iy)%ny*Nx] * y[kx+ky*Nx];
               ret[ix+iy*Nx] =sum;
            }
      } else {
         for (iy=0; iy<ny; iy++)
            for (ix=0; ix<Nx; ix++) {
               for (sum=0.0,ky=0; ky<ny; ky++)
                  for (kx=0; kx<Nx; kx++)
			      sum +=x[(kx+ix)%Nx+ (ky+iy)%ny*Nx] * x[kx+ky*Nx];
               ret[ix+iy*Nx] =sum;
            }
      }
      return ret;
   }
   /**
    * Simple Correlation unter Verwendung der <b>langsamen</b> <i>Korrelationsfunktion Faltung 1d</i>
    * - zur Testkontrolle der Korrelationsmethoden.
    *
    */
   public static double[] simprel_1d (double[] x, double[] y) {
      double[] ret =new double[x.length];
      int ix,kx;
      double sum;
      if (y!=null && x!=y) {
         for (ix=0; ix<x.length; ix++) {
            for (sum=0.0,kx=0; kx<x.length; kx++)
               sum +=x[(kx+ix)%x.length] * y[kx];
            ret[ix] =sum;
         }
      } else {
         for (ix=0; ix<x.length; ix++) {
            for (sum=0.0,kx=0; kx<x.length; kx++)
               sum +=x[(kx+ix)%x.length] * x[kx];
            ret[ix] =sum;
         }
      }
      return ret;
   }

} //------------------------------- END xCorrel.java -------------------------------
