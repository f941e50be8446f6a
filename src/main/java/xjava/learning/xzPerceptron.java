package xjava.learning;

import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.encog.Encog;
import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.ml.train.MLTrain;
import org.encog.neural.networks.training.propagation.Propagation;
import org.encog.neural.networks.training.propagation.back.Backpropagation;
import org.encog.neural.networks.training.propagation.manhattan.ManhattanPropagation;
import org.encog.neural.networks.training.propagation.quick.QuickPropagation;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;
import org.encog.neural.networks.training.propagation.scg.ScaledConjugateGradient;
import org.encog.neural.networks.training.propagation.sgd.StochasticGradientDescent;
import org.encog.plugin.system.SystemLoggingPlugin;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Perceptron is a linear function
 * 
 * <p>
 * |y = sgn(w0 + w1 x1 + w2 x2)            emphasize the basic feature<br>
 * (using bias to remove the threshold)<br>
 * <br>
 * y y = sgn(w1 x1 + w2 x2 + w0 * 1)      keep the equation simple<br>
 * y<br>
 * y                          consider: Y(x)' = PHI(Y(x)), sgn(x) = PHI(x) = { -1, -0.1; +1, +0.1}<br>
 * y       y^ = sgn(w0 * x0 + w1 * x1 + w2 * x2) + W^ = f(X*)<br>
 * <br>
 * y       (._ _.)          (.  .)           ._  _.<br>
 * y      x  x  x        x       x           position<br>
 * y+-------------------------(-----)-------(----)--->=============
 * <br>
 * <br>
 * Loss(y,y^;w) = 0 if y=y^<br>
 * = 1 if y!=y^<br>
 * <br>
 * F(w) = ERROR_x(w) = loss value<br>
 * resort to partial derivation:<br>
 * diff(F(w))   ___   in<br>
 * -------  = \\   w  * diff(Y(x))<br>
 * diff(w0)     //__ i          (0)<br>
 * <br>
 *	diff(Y(x)) = (y^ - y) * x0 * -1, error evaluation function<br>
 *	       (0)<br>
 * Summary: e.g.<br>
 * --------<br>
 * x:  1.2,  2.5, y^: 0, y: 1<br>
 * y  x:  2.0,  3.1, y^: 0, y: 1<br>
 * 	x:  0.9,  1.3, y^: 1, y: 0<br>
 * 	x: -2.2, -2.4, y^: 1, y: 0<br>
 * <br>
 * error = { (x1, y^, y): -x1, -x2} )<br>
 *         { (x1, y^, y): -x1, -x2} )<br>
 *         { (x1, y^, y): -x1, -x2} )<br>
 *         { if ((y^, y) == 1) (x1, x2) else (-x1, -x2) }<br>
 *  NOTE: w^ = f(error)<br>
 *    w^_0 = (1/N) * error1 * 0.01(small number) ...<br>
 *</p>
 */
public class xzPerceptron {

  public static PrintStream ps = System.out;

  public static void main(String[] args) {
    // point distribution type 0..3, see below
    int train_mode = 0;
    // Arguments that are not numbers make parseInt throw. With no arguments, mode 0 and the
    // home-made trainer are used.
    if (args.length > 0) train_mode = Integer.parseInt(args[0]);
    // TRAIN_NETLIB = 0;  TRAIN_ENCOG = 1;
    int train_algorithm = 0;
    if (args.length > 1) train_algorithm = Integer.parseInt(args[1]);
    
    double points0[][] = {
      {-2.5, -2.2}, {-2.3, -1.2}, {-2, -1.5}, {-1.8, -1.1}, {-1.6, -0.8}, {-1.5, -0.9}, {-1.5, 0.6}, 
      {-1.4, -0.2}, {-1.3, -0.2}, {-1.3, -2}, {-1.3, -1.2}, {-1.2, -0.2}, {-1.1, -0.2}, {-1, -3.2}, 
      {-1, -1.5}, {-0.7, -0.2}, {-0.6, -2.6}, {-0.5, -1.7}, {-0.4, -0.2}, {-0.3, -1.6}
    };
    double points1[][] = {
    		{0.0, 0.8}, {0.1, 2.0}, {0.6, 2.1}, {0.6, 0.3}, {0.7, 0.7}, {0.8, 0.6}, {0.9, 0.5}, 
    		{1.0, 1.5}, {1.2, 2.0}, {1.4, 0.9}, {1.5, 0.0}, {1.5, 3.7}, {1.7, 0.6}, {1.9, 0.5}, 
    		{2.0, 3.0}, {2.1, 0.3}, {2.2, 1.5}, {2.2, 2.5}, {2.4, 1.5}, {2.6, 1.6}
    };
    
    
    int i, j;
    // Type 0: Normal points distribution,                                               one  W.S.S.
    // Type 1: Transform the zero from triangle to linear line for number 0, regularity, one  W.S.S.
    // Type 2: Lifting zero points [1,1] to [1-3,1-3] exactly on One, (2-class! irregular) no exist
    // Type 3: Lifting zero points [3,1] to [3-5,1-5] loosely on One, (2-class! irregular) more than 2
    // (i-th) hidden layer net input (before "sigmid"): (j-th) node
    //   net_pj = sum_i(w_ji * o_pi) + (bias/threshold theta)
    // (i-th) hidden layer net output (after "sigmid"): (j-th) node
    //   o_pj = f(net_pj) = 1/(1 + e^(-net_pj))
    // (j-th) hidden layer node weight: (i-th) node error, eta: learning rate, and alpha: last delta
    //   delta_wji(t) = eta * delta_pj * o_pi + alpha[delta_wji(t-1)]
    switch ( train_mode ) {
      // Mode 1 mirrors the y axis of both classes, and the loop below does the same for the One
      // points. Mode 2 moves the Zero points by (+1, +1) and mode 3 by (+3, +1), pushing them onto
      // the One cluster so the two classes overlap.
      case 1:
        for (i=0; i < points0.length; i++) {
          points0[i][0] = points0[i][0] * 1;
          points0[i][1] = -points0[i][1];
        }
        break;
      case 2:
        for (i=0; i < points0.length; i++) {
          points0[i][0] = points0[i][0] + 1;
          points0[i][1] = points0[i][1] + 1;
        }
        break;
      case 3:
        for (i=0; i < points0.length; i++) {
          points0[i][0] = points0[i][0] + 3;
          points0[i][1] = points0[i][1] + 1;
        }
        break;
      default: 
        break;
    }
    // only type 1 changes the ONE points
    for (i=0; i < points1.length; i++) {
      switch ( train_mode ) {
        case 1: 
          points1[i][0] = points1[i][0] * 1;
          points1[i][1] = -points1[i][1]; 
          break;
        case 2:
          points1[i][0] = points1[i][0] * 1;
          points1[i][1] = points1[i][1] * 1;
          break;
        case 3:
          points1[i][0] = points1[i][0] * 1;
          points1[i][1] = points1[i][1] * 1;
          break;  
        default: 
          points1[i][0] = points1[i][0] * 1;
          points1[i][1] = points1[i][1] * 1;
          break;
      }
    }

    // take turns to scroll the 2-d vector matrix for each component, seeking the extreme.
    double minis[] = new double [points0[0].length];
    for (j=0; j < minis.length; j++) {
      // The minimum starts at the largest double and the maximum at -Double.MAX_VALUE, which is
      // the most negative double, since Double.MIN_VALUE would be positive. The first point seen
      // then always replaces both.
      minis[j] = Double.MAX_VALUE;
    }
    double maxs[] = new double [points0[0].length];
    for (j=0; j < maxs.length; j++) {
      maxs[j] = -Double.MAX_VALUE;
    }
    // The extremes are taken after the mode transforms, so the scaling always follows the shifted
    // or mirrored data rather than the raw tables.
    for (j=0; j < minis.length; j++) {
      for (i=0; i < points0.length; i++) {
        points0[i][j] = points0[i][j];
        minis[j] = ((points0[i][j] < minis[j]) ? points0[i][j] : minis[j]);
        maxs[j] = ((points0[i][j] > maxs[j]) ? points0[i][j] : maxs[j]);
      }
      for (i=0; i < points1.length; i++) {
        points1[i][j] = points1[i][j];
        minis[j] = ((points1[i][j] < minis[j]) ? points1[i][j] : minis[j]);
        maxs[j] = ((points1[i][j] > maxs[j]) ? points1[i][j] : maxs[j]);
      }
    }
    for (j=0; j < minis.length; j++) {
      // scale ZERO components into [0,1]
      for (i=0; i < points0.length; i++) {
        // Min-max scaling: with x ranging from -2.5 to 2.6, -2.5 maps to 0 and 2.6 maps to
        // (2.6+2.5)/5.1 = 1. Both classes share one min and max per axis, so their relative
        // position is kept. If every point had the same value on an axis, the division would be
        // 0/0 and give NaN.
        points0[i][j] = (points0[i][j] - minis[j]) / (maxs[j] - minis[j]);
      }
      // scale ONE components into [0,1]
      for (i=0; i < points1.length; i++) {
        points1[i][j] = (points1[i][j] - minis[j]) / (maxs[j] - minis[j]);
      }
    }

    for (i=0; i < points0.length; i++)
      ps.println(points0[i][0] + ", " + points0[i][1] + ": Zero");
    for (i=0; i < points1.length; i++)
      ps.println(points1[i][0] + ", " + points1[i][1] + ": One");

    // Encog training algorithm, selected by its letter
    int encog_algorithm = 'r';
    double weight[] = null;
    // Any train_algorithm other than 0 or 1 skips training entirely. The weights then stay null,
    // and only the points are plotted.
    if (train_algorithm == 0) {
      // ------------
      // Use home -made Perceptron
      // ------------
      xPatternList patterns = new xPatternList();
      // Each pattern gets a constant third input of 1 that acts as the bias weight w0 from the
      // class note. This is why the networks are built with 3 inputs and no bias neurons.
      for (i=0; i < points0.length; i++)
        patterns.add(new double[] { points0[i][0], points0[i][1], 1 }, new double[] { 1.0e-10  });
      for (i=0; i < points1.length; i++)
        patterns.add(new double[] { points1[i][0], points1[i][1], 1 }, new double[] { (1-1.0e-10) });
      ps.println("number of points: " + patterns.size());
      for (i=0; i < patterns.size(); i++)
        ps.println("point" + i + ": " + patterns.get(i));
      // train:
      ps.println("train...");
      xNetWork network = null;
      // A network with 3 inputs, no middle layer and 1 output is the single-layer perceptron. The
      // middle-node printout below therefore allows middleNodes to be null.
      xBackProp bp = new xBackProp(3, 0, 1, 0.25, 0.5);
      // Modes 2 and 3 use fixed counts of 32 and 17 in place of the pattern count. Those
      // overlapping layouts are not cleanly separable, so the run ends on that count rather than
      // on a perfect fit.
      if (train_mode == 1) 
        bp.trainNetwork(patterns, patterns.size(), -1,  0.15, true);
      else
      if (train_mode == 2) 
        bp.trainNetwork(patterns, 32, -1,  0.15, true);
      else 
      if (train_mode == 3) 
        bp.trainNetwork(patterns, 17, -1,  0.15, true);
      else 
        bp.trainNetwork(patterns, patterns.size(),  -1, 0.15, true);
      network = bp.getNetwork();

      xInputNode[] inputNodes = network.getInputNodes();
      xMiddleNode[] middleNodes = network.getMiddleNodes();
      xOutputNode[] outputNodes = network.getOutputNodes();
      for (j=0; j < inputNodes.length; j++) {
        ps.println(inputNodes[j]);
        ArrayList arc = inputNodes[j].getInputArcs();
        ArrayList brc = inputNodes[j].getOutputArcs();
        plotWeights(arc, "weight of input node " + j + ", input arc ");
        plotWeights(brc, "weight of input node " + j + ", output arc ");
        ps.println();
      }
      if (middleNodes != null) {
        for (j=0; j < middleNodes.length; j++) {
          ps.println(middleNodes[j]);
          ArrayList arc = middleNodes[j].getInputArcs();
          ArrayList brc = middleNodes[j].getOutputArcs();
          plotWeights(arc, "weight of middle node " + j + ", input arc ");
          plotWeights(brc, "weight of middle node " + j + ", output arc ");
          ps.println();
        }
      }
      ArrayList arc = null;
      // Only the last output node's input-arc weights are kept for the plot. With one output node
      // these are its three weights.
      for (j=0; j < outputNodes.length; j++) {
        ps.println(outputNodes[j]);
        arc = outputNodes[j].getInputArcs();
        ArrayList brc = outputNodes[j].getOutputArcs();
        weight = plotWeights(arc, "weight of output node " + j + ", input arc ");
        plotWeights(brc, "weight of output node " + j + ", output arc ");
        ps.println();
      }

      // test:
      ps.println("test...");
      boolean bfailed = false;
      for (i=0; i < points0.length; i++) {
        double[] whats = bp.runNetwork(new double[] { points0[i][0], points0[i][1], 1 });
        // Output 0.5 is the decision cut: a Zero point at 0.5 or above is a miss, and a One point
        // below 0.5 is a miss.
        if (whats[0] >= 0.5) {
          bfailed = true;
          ps.println("error in aa[" + i + "] = (" + points0[i][0] + ", " + points0[i][1] + "): " + 
            whats[0] + " instead of " + 1.0e-10);
        }
      }
      for (i=0; i < points1.length; i++) {
        double[] whats = bp.runNetwork(new double[] { points1[i][0], points1[i][1], 1 });
        if (whats[0] < 0.5) {
          bfailed = true;
          ps.println("error in bb[" + i + "] = (" + points1[i][0] + ", " + points1[i][1] + "): " + 
            whats[0] + " instead of " + (1.0 - 1.0e-10));
        }
      }
      if (!bfailed)
        ps.println("successfully tested.");
      

    } else if (train_algorithm == 1) {
      // ------------
      // Use encog
      // ------------
      
      // Construct input and target data, usually normalized into [0,1]
      final double[][] NN_INPUT = new double[points0.length + points1.length][];
      final double[][] NN_IDEAL = new double[points0.length + points1.length][];
      int loop = 0;
      for (i=0; i < points0.length; i++) {
        NN_INPUT[loop] = new double[] { points0[i][0], points0[i][1], 1 };
        NN_IDEAL[loop++] = new double[] { 1.0e-10  };
      }
      for (i=0; i < points1.length; i++) {
        NN_INPUT[loop] = new double[] { points1[i][0], points1[i][1], 1 };
        NN_IDEAL[loop++] = new double[] { (1.0 - 1.0e-10) };
      }
      
      
      ps.println("number of points: " + NN_INPUT.length);
      for (i=0; i < NN_INPUT.length; i++) {
        ps.print("point" + i + ":");
        for (j=0; j < NN_INPUT[i].length; j++)
          ps.print("  " + NN_INPUT[i][j]);
        ps.println();
      }

      // train:
      ps.println("train...");

      // Turn console logging off, it will intefere with the viewing progress of the training
      ((SystemLoggingPlugin) Encog.getInstance().getLoggingPlugin()).stopLogging();

      // Construct network without hidden layer.  No bias neurons on input layer.
      BasicNetwork network = new BasicNetwork();
      network.addLayer(new BasicLayer(null,false,3));
      network.addLayer(new BasicLayer(new ActivationSigmoid(),false,1));
      network.getStructure().finalizeStructure();
      network.reset();

      // Create training data
      BasicMLDataSet trainingSet = new BasicMLDataSet(NN_INPUT, NN_IDEAL);

      // training.iteration() means 1 iteration
      MLTrain training = null;
      // encog_algorithm is fixed to 'r' here. Any letter not listed leaves training null, and the
      // first iteration would then throw.
      switch ( encog_algorithm ) {
        case 'b':  training = new Backpropagation(network, trainingSet);  break;
        case 'm':  training = new ManhattanPropagation(network, trainingSet, 0.01);  break;
        case 'q':  training = new QuickPropagation(network, trainingSet);  break;
        case 'r':  training = new ResilientPropagation(network, trainingSet);  break;
        case 's':  training = new ScaledConjugateGradient(network, trainingSet);  break;
        case 't':  training = new StochasticGradientDescent(network, trainingSet);  break;
      }
      // The stop error is looser for modes 2 and 3 because their classes overlap and cannot reach
      // 0.001. A train_mode outside 0..3 leaves the threshold at 0, and the loop below may then
      // never end.
      double threshold = 0;
      switch ( train_mode ) {
        case 0:  threshold = 0.001;  break;
        case 2:  threshold = 0.05;  break;
        case 3:  threshold = 0.14;  break;
        case 1:  threshold = 0.001;  break;
        
      }

      int epoch = 1;

      // The loop runs until the error drops to the threshold, with no limit on iterations. A data
      // set that never reaches that level keeps it running.
      do {
        training.iteration();
        xFormat.printf("Iter # %d Error: %8f\n", 
          new xParam()
          .put(epoch)
          .put(training.getError()));
        epoch++;
      } while (training.getError() > threshold);
      
      // The flat weights come out in the order the Encog network stores them. The plot takes
      // weight[0] and weight[1] for x and y and weight[2] for the constant third input, so
      // changing the layer layout changes which entry is which.
      weight = ((Propagation)training).getCurrentFlatNetwork().getWeights();
      
      
      // test:
      System.out.println("Neural Network Results:");
      for (i=0; i < NN_INPUT.length; i++)
      {
        double[] output = new double[1];
        network.compute(NN_INPUT[i], output);
        xFormat.printf("%8f", new xParam().put(NN_INPUT[i][0]));
        for (j=1; j < NN_INPUT[i].length; j++)
        xFormat.printf(", %8f", new xParam().put(NN_INPUT[i][j]));
        xFormat.printf(", actual = %8f, ideal = %8f\n", 
            new xParam().put(output[0])
            .put(NN_IDEAL[i][0]));
      }

      // Shut down the training system.
      Encog.getInstance().shutdown();
    }

    // plot pictures
    ps.println("draw plot...");
    xPlot cp = new xPlot("Perceptron"); cp.unitX = "X"; cp.unitY = "Y"; cp.doGrid = true;
    cp.frame.setBorder(0.05, 0.05);
    cp.frame.setSize(700, 700);
    cp.frame.exitOnClose = true;
    cp.frame.setLocation(20, 20);
    cp.frame.setThick(4); cp.frame.setColor(Color.red);
    for (i=0; i < points0.length; i++)
      cp.frame.addPoint( new double[] { points0[i][0], points0[i][1] });
    cp.frame.setColor(Color.blue);
    for (i=0; i < points1.length; i++)
      cp.frame.addPoint( new double[] { points1[i][0], points1[i][1] });
    cp.frame.setThick(1); cp.frame.setColor(Color.black);
    // The plotted line is where the net input is zero, w0*x + w1*y + w2 = 0, so y = (-w2 - w0*x) /
    // w1, drawn across the scaled range x = 0..1. For a sigmoid output that is exactly where the
    // output crosses 0.5, the same cut the tests use. If w1 is 0 the division gives an infinite or
    // NaN end point.
    if (weight != null)
      cp.frame.addLine(
        new double[] {0.0, (-weight[2] - weight[0]*0.0)/weight[1]},
        new double[] {1.0, (-weight[2] - weight[0]*1.0)/weight[1]});
    
  }

  /**
   * Prints each arc weight in list order and returns them in that same order. The list must hold
   * xArc items only, or the cast throws. An empty list returns an empty array.
   */
  public static double[] plotWeights(ArrayList list, String message) {
    double[] weight = new double[list.size()];
    int j=0;
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      weight[j++] = ((xArc)it.next()).getWeight();
      ps.println(message + (j-1) + ": " + weight[j-1]); 
    }
    return weight;
  }


}
