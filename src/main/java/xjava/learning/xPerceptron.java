/*
 * Trains a single perceptron online on two labelled sets of 2-D points and shows each step in a
 * plot window. main optionally mirrors or shifts the points by a mode argument, then cycles
 * through both classes, lowering the learning rate with each update and redrawing the decision
 * line. learn applies the delta rule through func, which feeds the weighted sum with a bias weight
 * into sig, a steep logistic or a hard step. Training stops on low mean error or after 10 epochs,
 * and the final class output for every point is printed.
 */
package xjava.learning;

import java.awt.Color;
import java.io.PrintStream;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * xPerceptron
 *
 *
 */

public class xPerceptron
{
  /**
   * Index 0 is the bias; weight i for i >= 1 multiplies input p[i-1].
   */
  public double weights[];
  public double alfa;
  /**
   * Steepness of the logistic in sig; 0 switches to a hard 0/1 step.
   */
  public double sigcc = 1*1000;
  public static PrintStream ps = System.out;
  public static void main(String args[]) {
    int mode = 0;
    if (args.length > 0) {
      // Mode 1 mirrors both sets across the x axis; mode 2 shifts set a by (+1,+1) and mode 3 by
      // (+3,+1), leaving set b unchanged; any other mode keeps the data as is.
      mode = Integer.parseInt(args[0]);
    }
    double patterns_a[][] = {
        {-2.5, -2.2},
        {-2.3, -1.2},
        {-2.0, -1.5},
        {-1.8, -1.1},
        {-1.6, -0.8},
        {-1.5, -0.9},
        {-1.5, 0.6 },
        {-1.4, -0.2},
        {-1.3, -0.2},
        {-1.3, -2.0},
        {-1.3, -1.2},
        {-1.2, -0.2},
        {-1.1, -0.2},
        {-1.0, -3.2},
        {-1.0, -1.5},
        {-0.7, -0.2},
        {-0.6, -2.6},
        {-0.5, -1.7},
        {-0.4, -0.2},
        {-0.3, -1.6},
    };
    double patterns_b[][] = {
        {0.0, 0.8},
        {0.1, 2.0},
        {0.6, 2.1},
        {0.6, 0.3},
        {0.7, 0.7},
        {0.8, 0.6},
        {0.9, 0.5},
        {1.0, 1.5},
        {1.2, 2.0},
        {1.4, 0.9},
        {1.5, 0.0},
        {1.5, 3.7},
        {1.7, 0.6},
        {1.9, 0.5},
        {2.0, 3.0},
        {2.1, 0.3},
        {2.2, 1.5},
        {2.2, 2.5},
        {2.4, 1.5},
        {2.6, 1.6},
    };
    for (int i=0; i<patterns_a.length; i++) {
      if (mode == 1) {
        patterns_a[i][0] =  patterns_a[i][0];
        patterns_a[i][1] = -patterns_a[i][1];
      }
      else if (mode == 2) {
        patterns_a[i][0] =  patterns_a[i][0] + 1.0;
        patterns_a[i][1] =  patterns_a[i][1] + 1.0;
      }
      else if (mode == 3) {
        patterns_a[i][0] =  patterns_a[i][0] + 3.0;
        patterns_a[i][1] =  patterns_a[i][1] + 1.0;
      }
    }
    for (int i=0; i<patterns_b.length; i++) {
      if (mode == 1) {
        patterns_b[i][0] =  patterns_b[i][0];
        patterns_b[i][1] = -patterns_b[i][1];
      }
      else if (mode == 2) {
        patterns_b[i][0] =  patterns_b[i][0];
        patterns_b[i][1] =  patterns_b[i][1];
      }
      else if (mode == 3) {
        patterns_b[i][0] =  patterns_b[i][0];
        patterns_b[i][1] =  patterns_b[i][1];
      }
    }

    // The bounding box over both sets sets the plot range and the x ends of the drawn decision
    // line.
    double minx = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    for (int i=0; i<patterns_a.length; i++) {
      minx = patterns_a[i][0] < minx ?  patterns_a[i][0] : minx;
      maxx = patterns_a[i][0] > maxx ?  patterns_a[i][0] : maxx;
      miny = patterns_a[i][1] < miny ?  patterns_a[i][1] : miny;
      maxy = patterns_a[i][1] > maxy ?  patterns_a[i][1] : maxy;
    }
    for (int i=0; i<patterns_b.length; i++) {
      minx = patterns_b[i][0] < minx ?  patterns_b[i][0] : minx;
      maxx = patterns_b[i][0] > maxx ?  patterns_b[i][0] : maxx;
      miny = patterns_b[i][1] < miny ?  patterns_b[i][1] : miny;
      maxy = patterns_b[i][1] > maxy ?  patterns_b[i][1] : maxy;
    }
    xPlot p = new  xPlot("Perceptron");
    p.unitX = "X";
    p.unitY = "Y";
    p.doGrid = true;
    p.frame.setBorder(0.05,0.05);
    p.frame.setSize(700,700);
    p.frame.exitOnClose = true;
    p.frame.setLocation(20,20);
    p.frame.minx = minx;
    p.frame.maxx = maxx;
    p.frame.miny = miny;
    p.frame.maxy = maxy;

    xPerceptron perceptron = new xPerceptron();
    perceptron.weights = new double[3];
    perceptron.alfa = 1.0;
    double xerror = Double.MAX_VALUE;
    double xval   = Double.MAX_VALUE;
    int lernen = 0;
    // Stops once an epoch's mean absolute error drops to 0.225 or below, or after 10 epochs.
    for(int count = 0; xval > 0.225 && count < 10; count++) {
      // Looping to the longer set's length and taking one point from each set per step interleaves
      // the classes: a gets target 0, b gets target 1.
      int anz_pattern = (patterns_a.length > patterns_b.length ?
                         patterns_a.length : patterns_b.length);
      double error = 0;
      double anz   = 0.0;
      for (int i=0; i<anz_pattern; i++) {
        if (i < patterns_a.length) {
          lernen++;
          // Rate decays over all updates, not per epoch: the 3rd update uses 1/3, the 41st update
          // (first of epoch 2) uses 1/41.
          perceptron.alfa = 1.0/(double)lernen;
          xerror = perceptron.learn(patterns_a[i],0.0);
          error += Math.abs(xerror);
          anz++;
          xFormat.printf("a: %4.1f, sum %8.6f                ",new xParam().put(xerror).put(error/anz));
          perceptron.print();
          p.frame.removeLines(1);
          p.frame.setThick(4); p.frame.setColor(Color.red);
          p.frame.addPoint(new double[]{patterns_a[i][0],patterns_a[i][1]});
          p.frame.setThick(1); p.frame.setColor(Color.black);
          // The line is w0 + w1*x + w2*y = 0 solved for y. First step from zero weights: func
          // gives sig(0) = 0.5, error 0 - 0.5 = -0.5 on point (-2.5,-2.2), so the weights become
          // -0.5, 1.25, 1.1.
          p.frame.addLine(new double[]{minx,
                                       (-perceptron.weights[0]-perceptron.weights[1]*minx)/perceptron.weights[2]},
            new double[]{maxx,
                         (-perceptron.weights[0]-perceptron.weights[1]*maxx)/perceptron.weights[2]});
          try {Thread.sleep(100);} catch (InterruptedException x) { throw new AssertionError(x); }
        }
        if (i < patterns_b.length) {
          lernen++;
          perceptron.alfa = 1.0/(double)lernen;
          xerror = perceptron.learn(patterns_b[i], 1.0);
          error += Math.abs(xerror);
          anz++;
          xFormat.printf("b: %4.1f, sum %8.6f                ",new xParam().put(xerror).put(error/anz));
          perceptron.print();
          p.frame.removeLines(1);
          p.frame.setThick(4); p.frame.setColor(Color.blue);
          p.frame.addPoint(new double[]{patterns_b[i][0],patterns_b[i][1]});
          p.frame.setThick(1); p.frame.setColor(Color.black);
          p.frame.addLine(new double[]{minx,
                                       (-perceptron.weights[0]-perceptron.weights[1]*minx)/perceptron.weights[2]},
            new double[]{maxx,
                         (-perceptron.weights[0]-perceptron.weights[1]*maxx)/perceptron.weights[2]});
          try {Thread.sleep(100);} catch (InterruptedException x) { throw new AssertionError(x); }
        }
      }
      ps.println();
      // Divides by the total point count, giving the mean absolute error of this epoch.
      xval = error/(patterns_a.length + patterns_b.length);
    }
    for (int i=0; i<patterns_a.length; i++) {
      xFormat.printf("aa %3d (%7.3f, %7.3f): %4.1f\n",new xParam().put(i)
                                                                  .put(patterns_a[i][0])
                                                                  .put(patterns_a[i][1])
                                                                  .put(perceptron.func(patterns_a[i])));
    }
    for (int i=0; i<patterns_b.length; i++) {
      xFormat.printf("bb %3d (%7.3f, %7.3f): %4.1f\n",new xParam().put(i)
                                                                  .put(patterns_b[i][0])
                                                                  .put(patterns_b[i][1])
                                                                  .put(perceptron.func(patterns_b[i])));
    }
    perceptron.print();
  }
  /**
   * Mean absolute error of one pass over p with the same target; an empty p gives 0/0 = NaN.
   */
  public double learn(double p[][], double gewollt)
  {
    double error = 0.0;
    for (int i=0; i<p.length; i++) {
      error += Math.abs(this.learn(p[i],gewollt));
    }
    return error/(double)p.length;
  }
  /**
   * Delta rule: error is target minus current output; the bias moves by alfa*error and each input
   * weight by alfa*error*input. p needs at least weights.length-1 entries.
   */
  public double learn(double p[], double gewollt)
  {
    double error = this.func(p);
    error = gewollt - error;
    weights[0] = weights[0] + alfa * error;
    for (int i=1; i<weights.length; i++) {
      weights[i] = weights[i] + alfa * error * p[i-1];
    }
    return error;
  }
  public double func(double p[])
  {
    double sum = weights[0];
    for (int i=1; i<weights.length; i++) {
      sum += weights[i] * p[i-1];
    }
    return this.sig(sum);
  }
  /**
   * With sigcc 1000, x = 0.01 gives 1/(1+e^-10), about 0.99995, so the curve acts almost as a
   * step; x = 0 gives exactly 0.5.
   */
  public double sig(double x)
  {
    if (sigcc == 0.0) {
      return x >= 0.0 ? 1.0: 0.0;
    }
    else {
      return 1.0/(1.0+Math.exp(-1.0*sigcc*x));
    }
  }
  public void print()
  {
    String form = "";
    xParam param = new xParam();
    for (int i=0; i<weights.length; i++) {
      // Three weights build "%8.4f, %8.4f, %8.4f, " and the substring drops the trailing ", "; an
      // empty weights array makes substring(0,-2) throw.
      form = form + "%8.4f, ";
      param = param.put(weights[i]);
    }
    xFormat.printf(form.substring(0,form.length()-2) + "\n",param);
  }
}
