/*
 * Computes pi with BigDecimal using Viète's nested-radical product, printing each iteration
 * number, the run time and the result. Further blocks in main use inscribed polygons with doubled
 * sides, the Wallis product, the Leibniz series and the sum of 1/n^2, in both double and
 * BigDecimal arithmetic. The sqrt helper supplies square roots at a given number of decimal
 * places.
 */
import java.math.BigDecimal;

public class xPi {

  public static void main(String[] argv) {

    // Scale, in digits after the point, used for every division and square root.
    int accurancy = 2048;

///////////////////////////////// 1 ////////////////////////////////////

    long startTime = System.currentTimeMillis();
    BigDecimal x =  new BigDecimal("-1");
    BigDecimal y = new BigDecimal("1");
    BigDecimal y0= new BigDecimal("0");
    int i = 0;

    // x starts at -1 so the loop runs at least once, and it ends once an iteration leaves y
    // unchanged at this scale. y0 goes sqrt(2), sqrt(2+sqrt(2)), and so on, and y = y*2/y0
    // multiplies in the Viète factors: 1.414, 1.531, ... toward pi/2, which is printed doubled.
    while (y.compareTo(x) != 0) {
      x = y;
      y0 = sqrt(y0.add(new BigDecimal("2")),accurancy);
      y = y.multiply(new BigDecimal("2")).divide(
          y0,accurancy,BigDecimal.ROUND_HALF_UP);
      i++;
      System.out.println(i);
    }

    System.out.println("time in milliseconds: "+
                       (System.currentTimeMillis()-startTime));

    System.out.println(
        i+": "+"pi "+y.multiply(new BigDecimal("2")));

    System.exit(0);
//////////////////////////////////////////////////////////////////////////////////
    int iter = 512;
    // Inscribed polygon on the unit circle. S starts as the side of the square and r as half its
    // side count, so S*r is half the perimeter, 2*sqrt(2) at first.
    BigDecimal r =  new BigDecimal("2");
    BigDecimal S = sqrt(new BigDecimal("2"),accurancy);
    BigDecimal cw;

    for (int i0 = 1; i0<=iter; i0++) {
      // cw is the distance from the center to the midpoint of a side. The new side runs from half
      // a side out to the arc, sqrt((S/2)^2 + (1-cw)^2), while the side count doubles.
      cw = (sqrt(new BigDecimal("1").subtract(
         (S.divide(new BigDecimal("2"),accurancy,BigDecimal.ROUND_HALF_UP)).
             multiply(S.divide(new BigDecimal("2"),accurancy,BigDecimal.ROUND_HALF_UP)))
          ,accurancy));
      S = sqrt(S.divide(new BigDecimal("2"),accurancy,BigDecimal.ROUND_HALF_UP).multiply(
               S.divide(new BigDecimal("2"),accurancy,BigDecimal.ROUND_HALF_UP)).
               add((new BigDecimal("1").subtract(cw)).
                   multiply(new BigDecimal("1").subtract(cw))),accurancy);
      r = r.multiply(new BigDecimal("2"));
      x = S.multiply(r);
      System.out.println(i0+": "+"pi "+x);
    }

    System.exit(0);
//////////////////////////////////////////////////////////////////////////////////

    double sd = Math.sqrt(2.);
    double rd = 2.;
    int iterD = 32;
    for (int i0 = 1; i0<=iterD; i0++) {
      // The same side halving in double precision; the second printed number is the side count.
      double cd = sd/2.;
      double ed = 1.-Math.sqrt(1.-cd*cd);
      sd = Math.sqrt(cd*cd+ed*ed);
      rd *= 2.;
      System.out.println(sd*rd+", "+rd*2.);
    }

    System.exit(0);
//////////////////////////////////////////////////////////////////////////////////

    double r1 =  1;
    double r2 =  1;
    double pl2= 1;
    double pl3= 0;
    double t  = Math.sqrt(2.);
    double tt = 0.;
    for (int i0 = 1; i0<=iter; i0++) {
      tt = Math.sqrt(tt+2.);
      r1 *= 2./tt;
      // r2 multiplies Wallis factors (2n)^2/((2n-1)(2n+1)) toward pi/2, pl2 sums the Leibniz
      // series toward pi/4, and pl3 sums 1/n^2 toward pi^2/6. r1 repeats Viète's product.
      r2 *= (double)(2*i0)*(2*i0)/((2*i0-1)*(2*i0+1));
      if ((i0%2)>0) pl2=pl2-1./(2*i0+1);
            else    pl2=pl2+1./(2*i0+1);
      pl3+=1./(i0*i0);
      // By the half-angle relation, t becomes the side of the 2^(i0+2)-gon, so t*2*2^i0 is half
      // its perimeter. At i0 = 1 the square side sqrt(2) turns into the octagon side.
      t = Math.sqrt(2.-Math.sqrt(4-t*t));
      System.out.println((t*2.*Math.pow(2.,i0))+", "+Math.pow(2.,i0));
    }
    System.out.println(r1*2+", "+r2*2+", "+pl2*4+", "+Math.sqrt(pl3*6)+
                       ", "+(t*2.*Math.pow(2.,iter)));

    System.exit(0);
//////////////////////////////////////////////////////////////////////////////////

    r =  new BigDecimal("1");
    y=new BigDecimal("1");
    y0=new BigDecimal("1");
    BigDecimal bpl3=new BigDecimal("0");

    for (int i0 = 1; i0<=iter; i0++) {
      // BigDecimal forms of the Wallis, Leibniz and 1/n^2 sums. bpl3 divides at scale iter rather
      // than accurancy.
      cw = new BigDecimal(new Integer(2*i0).toString());

      y = y.multiply(cw).multiply(cw).
         divide((cw.subtract(new BigDecimal("1"))),accurancy,BigDecimal.ROUND_HALF_UP).
         divide((cw.add(new BigDecimal("1"))),accurancy,BigDecimal.ROUND_HALF_UP);
      S = new BigDecimal("1").
         divide((new BigDecimal(new Integer(2*i0+1).toString())),accurancy,BigDecimal.ROUND_HALF_UP);
      if ((i0%2)>0) y0=y0.subtract(S);
             else   y0=y0.add(S);
      bpl3=bpl3.add(new BigDecimal("1").divide(
          (new BigDecimal(new Integer(i0).toString())).
          multiply((new BigDecimal(new Integer(i0).toString())))
          ,iter,BigDecimal.ROUND_HALF_UP));
    }
    System.out.println(r.multiply(new BigDecimal("2"))+", "+
                       y.multiply(new BigDecimal("2"))+", "+
                       y0.multiply(new BigDecimal("4"))+", "+
                       (Math.sqrt(bpl3.multiply(new BigDecimal("6"))
                                  .doubleValue())));
  }

/** This method calculates the square root of "val" up to "prec" decimal
   places and can be used as an infinite SDK precision extension */

  public static BigDecimal sqrt(BigDecimal val, int prec) {
    // Doubling and then halving finds a power of two whose square is at or below val, doubled once
    // more when val is below 1. That value seeds both the guess and the step size.
    BigDecimal Xval = new BigDecimal("1");
    while (Xval.multiply(Xval).compareTo(val) < 0) {
      Xval = Xval.multiply(new BigDecimal("2"));
    }
    while (Xval.multiply(Xval).compareTo(val) > 0) {
      Xval = Xval.divide(new BigDecimal("2"),prec,
                         BigDecimal.ROUND_HALF_UP);
    }
    if (val.compareTo(new BigDecimal("1")) < 0) {
      Xval = Xval.multiply(new BigDecimal("2"));
    }
    BigDecimal perfectXval = Xval.multiply(new BigDecimal("1"));
    int compResult = perfectXval.compareTo(val);
    // perfectXval moves by the step toward the root. Whenever the comparison of its square with
    // val, both rounded to prec-1 digits, changes sign, the step halves. For val 2 the guess goes
    // 1, 2, 1.5, 1, 1.25, 1.5, 1.375, closing in on 1.414.
    while (compResult != 0) {
      int deliniation = compResult;
      if (compResult < 0) {
        perfectXval = perfectXval.add(Xval);
      } else if (compResult > 0) {
        perfectXval = perfectXval.subtract(Xval);
      }
      compResult =
          (perfectXval.multiply(perfectXval)).setScale(prec - 1,
              BigDecimal.ROUND_HALF_UP).
          compareTo(val.setScale(prec - 1,BigDecimal.ROUND_HALF_UP));
      if (compResult != deliniation) {
        Xval = Xval.divide(new BigDecimal("2"),prec,
                           BigDecimal.ROUND_HALF_UP);
      }
    }
    return perfectXval;

  }

}
