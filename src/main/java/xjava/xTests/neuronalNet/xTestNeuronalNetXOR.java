package xjava.xTests.neuronalNet;

import java.io.PrintStream;

import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.ml.data.MLData;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.ml.svm.SVM;
import org.encog.ml.svm.training.SVMSearchTrain;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.Train;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;

import xjava.learning.xBackProp;
import xjava.learning.xPatternList;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xTestNeuronalNetXOR {
	/** min. value */
    public final static double ZERO = 0.0d;
	/** max. value */
    public final static double ONE = 1.0d;
	/**Default output stream to console*/
	public static PrintStream ps= System.out;
	
    /**
     * The first argument picks the model: 0 xBackProp, 1 Encog network, 2 Encog SVM; a non-numeric
     * argument throws NumberFormatException.
     */
    public static void main(String[] args) {
    	//if 0: xjava.learning.xBackProp
    	//if 1: org.encog.neural.networks.BasicNetwork
    	//if 2: org.encog.ml.svm.SVM
        int kind=0;		
        
        if (args!=null && args.length>0)
        	kind = Integer.parseInt (args [0]);
    	
        // training data
        double inp[][] = { 
                { ZERO, ZERO }, 
                { ONE, ZERO }, 
                { ZERO, ONE }, 
                { ONE, ONE } };
        // Expected outputs follow XOR of the two inputs, row by row with inp.
        double out[][] = { 
                { ZERO }, 
                { ONE }, 
                { ONE },
                { ZERO } };
        // models used to classify data
        xBackProp back= null;			// in class xjava.learning.xBackProp
        BasicNetwork network= null;		// in class org.encog.neural.networks.BasicNetwork
        SVM svm= null;					// in class org.encog.ml.svm.SVM
        MLData data= null;   			// in class org.encog.ml.data.MLData

        // Hidden nodes, target error and iteration cap are shared by the Encog branches; only
        // anzNodes is used by xBackProp.
        int anzNodes=3;
        double error=0.00001;
        int anzCycles=1000000;

        if (kind==0) {
        	// initialize patterns for xBackProp
            xPatternList pats;

            pats = new xPatternList();
            for (int j = 0; j < inp.length; j++)
            	pats.add(inp [j], out [j]);
            
            //use normal MultiDim Perceptron network with the following structure
            
            back=new xBackProp(2,anzNodes,1,0.25,0.5);    // num of: in,hid,out Nodes, Training-Rate, Momentum 
            back.setPrintInterval (1000);
            // Training stops on the 0.05 error, not on a cycle count, because iterations is -1.
            back.trainNetwork(pats,pats.size(),-1,0.05,true); // no of patterns, iterations (-1=use error), acceptable error, linear output 
        } else if (kind==1) {
        	//Setup Encog network
        	network= new BasicNetwork();
        	// create input layer
        	network.addLayer (new BasicLayer(null,false,2));
        	// create hidden layer
        	network.addLayer (new BasicLayer(new ActivationSigmoid(),false,anzNodes));
        	// create output layer
        	network.addLayer (new BasicLayer(new ActivationSigmoid(),false,1));
        	//Define structure of network
        	network.getStructure().finalizeStructure();
        	// reset randomizes the weights, so results differ between runs.
        	network.reset();
        	//Define training set in right form
        	BasicMLDataSet trainingSet = new BasicMLDataSet(inp,out);
        	//Define training method for network
        	Train train = new ResilientPropagation(network, trainingSet);
        	int j2=1;
        	do {
        		//train with training set
        		train.iteration();
        		// Logs every iteration up to 10, then every 10th below 100, every 100th below
        		// 1000, and so on: 1..10, 20, 30, ..., 90, 100, 200, ...
        		if (j2<=10 || (j2<100 && j2%10==0) || (j2<1000 && j2%100==0) || (j2<10000 && j2%1000==0) || (j2<100000 && j2%10000==0) || j2%100000==0)
        			xFormat.printf ("Iter # %d Error: %8f\n",new xParam().put(j2).put(train.getError()));
        		j2++;
        	} while (train.getError()>error && j2<anzCycles);
        	// j2 is one past the last iteration run because it is incremented before the loop
        	// test.
        	ps.println ("maxErr: "+error+", anzCycles: "+j2);
        } else if (kind==2) {
        	//Setup support vector machine
        	svm = new SVM(2,true);
        	//Define training set in right form
        	BasicMLDataSet trainingSet = new BasicMLDataSet(inp,out);
        	//Define training method for network
        	SVMSearchTrain train = new SVMSearchTrain (svm,trainingSet);
        	int j2=1;
        	do {
        		//train with training set
        		train.iteration();
        		if (j2<=10 || (j2<100 && j2%10==0) || (j2<1000 && j2%100==0) || (j2<10000 && j2%1000==0) || (j2<100000 && j2%10000==0) || j2%100000==0)
        			xFormat.printf ("Iter # %d Error: %8f\n",new xParam().put(j2).put(train.getError()));
        		j2++;
        	} while (train.getError()>error && j2<anzCycles);
        }

        // test the neural net
        for (int patNo = 0; patNo < inp.length; patNo++) {
	           // Only kinds 0, 1 and 2 assign outV before it is printed.
	           double[] outV = null;
        	   //Calculate output for each pattern inp
        	   if (kind==0)
         		   //use xBackProp
 	               outV = back.runNetwork(inp [patNo]);
        	   else if (kind==1) {
         		   //use Encog
        		   outV = new double[1];
            	   // compute fills outV in place; its length must match the single output node.
            	   network.compute(inp[patNo],outV);
        	   } else if (kind==2) {
        		   //use Encog
        		   data=svm.compute(new BasicMLData(inp[patNo]));
        		   outV=new double[1]; 
        		   // The SVM returns one value per pattern, copied into a one-element array so
        		   // printing works as for the networks.
        		   outV[0]=data.getData(0);
        	   }
 	           // print output
        	   ps.print(inp[patNo][0]);
	           // Inputs are printed space-separated, then a colon and the outputs.
	           for (int j = 1; j < inp[patNo].length; j++)
	        	   ps.print("  "+inp[patNo][j]);
	           
	           ps.print(": "+outV[0]);
	           for (int j = 1; j < outV.length; j++)
	        	   ps.print("  "+outV[j]);
	           ps.println();
        }

    }

}
