/*
 * Builds a fully connected feed-forward network of input nodes, an optional middle layer and
 * output nodes, joining every pair of adjacent-layer nodes with its own xArc. runNetWork writes
 * the input values, runs the middle nodes and then the output nodes, and collects the output
 * values. trainNetWork writes per-output errors, then trains the output nodes and after them the
 * middle nodes, each layer from its highest index down. Training runs either in the calling thread
 * or split into index slices over worker threads that read the node arrays directly. When no
 * middle layer exists, every path skips it.
 */
package xjava.learning;

import java.io.Serializable;

/**
 * xNetWork
 * 
 * 
 */

public class xNetWork
implements Serializable
{
  private final xInputNode   _inputz[];
  private final xMiddleNode  _middlez[];
  private final xOutputNode  _outputz[];
  /**
   * Holds every arc in creation order: all input-side arcs first, then, with a middle layer, all
   * middle-to-output arcs.
   */
  private final xArc         _arcz[];
  private boolean            _twoLayersOnly = false;
  /**
   * Number of training threads; 1 makes trainNetWork train in the calling thread, and any other
   * value takes the threaded path.
   */
  private int                _anzThread     = 1;
  

  public xNetWork (
    int                        anz_inputz,
    int                        anz_middlez,
    int                        anz_outputz,
    double                     random_low,
    double                     random_high
  )
  {
    // Zero or a negative middle count selects the two-layer net, and _middlez stays null, so
    // getMiddleNodes then returns null.
    if (anz_middlez <= 0) {
      _twoLayersOnly = true;
    }
    
    if (_twoLayersOnly) {
      _inputz = new xInputNode[anz_inputz];
      for (int x = 0 ; _inputz.length > x ; x++) {
        _inputz[x] = new xInputNode();
      }
      
      _middlez = null;
  
      _outputz = new xOutputNode[anz_outputz];
      for (int y = 0 ; _outputz.length > y ; y++) {
        _outputz[y] = new xOutputNode(random_low, random_high);
      }
      
      // One arc per input/output pair; 3 inputs and 2 outputs give 6 arcs, and arc x*2+z joins
      // input x to output z.
      _arcz = new xArc[anz_inputz * anz_outputz];
      for (int a = 0 ; _arcz.length > a ; a++) {
        _arcz[a] = new xArc();
      }
  
      int arc = 0;
      for (int x = 0 ; _inputz.length > x ; x++) {
        for (int z = 0 ; _outputz.length > z ; z++) {
          _inputz[x].connect(_outputz[z], _arcz[arc++]);
        }
      }
    }
    else {
      _inputz = new xInputNode[anz_inputz];
      for (int x = 0 ; _inputz.length > x ; x++) {
        _inputz[x] = new xInputNode();
      }
      
      _middlez = new xMiddleNode[anz_middlez];
      for (int y = 0 ; _middlez.length > y ; y++) {
        _middlez[y] = new xMiddleNode(random_low, random_high);
      }
  
      _outputz = new xOutputNode[anz_outputz];
      for (int z = 0 ; _outputz.length > z ; z++) {
        _outputz[z] = new xOutputNode(random_low, random_high);
      }
  
      // Example: 3 inputs, 4 middle and 2 outputs give 3*4 + 4*2 = 20 arcs; arcs 0..11 join input
      // x to middle y at x*4+y, arcs 12..19 join middle y to output z.
      _arcz = new xArc[anz_inputz * anz_middlez + anz_middlez * anz_outputz];
      for (int a = 0 ; _arcz.length > a ; a++) {
        _arcz[a] = new xArc();
      }
  
      int arc = 0;
      for (int x = 0 ; _inputz.length > x ; x++) {
        for (int y = 0 ; _middlez.length > y ; y++) {
          _inputz[x].connect(_middlez[y], _arcz[arc++]);
        }
      }
      for (int y = 0 ; _middlez.length > y ; y++) {
        for (int z = 0 ; _outputz.length > z ; z++) {
          _middlez[y].connect(_outputz[z], _arcz[arc++]);
        }
      }
    }
  }
  
  /**
   * The getters hand out the internal arrays themselves, so changes made through them act on this
   * network.
   */
  public xInputNode[] getInputNodes ()
  {
    return this._inputz;
  }

  public xMiddleNode[] getMiddleNodes ()
  {
    return this._middlez;
  }

  public xOutputNode[] getOutputNodes ()
  {
    return this._outputz;
  }
  
  public xArc[] getArcs ()
  {
    return this._arcz;
  }
  
  /**
   * After this call both run and train take the paths that skip the middle layer, even when middle
   * nodes were built.
   */
  public void setTwoLayersOnly ()
  {
    _twoLayersOnly = true;
  }

  public double[] runNetWork (
    double[]                   inputz_value
  )
  {
    if (_twoLayersOnly) {
      // Loops over the given values, not the nodes: a shorter array leaves the remaining inputs at
      // their earlier values, a longer one throws ArrayIndexOutOfBoundsException.
      for (int x = 0 ; inputz_value.length > x ; x++) {
        _inputz[x].setValue(inputz_value[x]);
      }
  
      for (int z = 0 ; _outputz.length > z ; z++) {
        _outputz[z].runNode();
      }
  
      double[] result = new double[_outputz.length];
      for (int z = 0 ; _outputz.length > z ; z++) {
        result[z] = _outputz[z].getValue();
      }
      
      return result;
    }
    else {
      for (int x = 0 ; inputz_value.length > x ; x++) {
        _inputz[x].setValue(inputz_value[x]);
      }
  
      // Middle nodes run before output nodes, the order in which the layers are connected.
      for (int y = 0 ; _middlez.length > y ; y++) {
        _middlez[y].runNode();
      }
  
      for (int z = 0 ; _outputz.length > z ; z++) {
        _outputz[z].runNode();
      }
  
      double[] result = new double[_outputz.length];
      for (int z = 0 ; _outputz.length > z ; z++) {
        result[z] = _outputz[z].getValue();
      }
      
      return result;
    }
  }

  public double[] trainNetWork (
    double[]                   outputz_error
  )
  {
    // The result holds the output node values read after training, not the errors passed in.
    if (_anzThread == 1) {
      if (_twoLayersOnly) {
        // Only as many outputs as there are errors get a new error; the rest keep their previous
        // one.
        for (int z = 0 ; outputz_error.length > z ; z++) {
          _outputz[z].setError(outputz_error[z]);
        }
          
        for (int z = _outputz.length - 1 ; 0 <= z ; z--) {
          _outputz[z].trainNode();
        }
  
        double[] result = new double[_outputz.length];
        for (int z = 0 ; _outputz.length > z ; z++) {
          result[z] = _outputz[z].getValue();
        }
        
        return result;
      }
      else {
        for (int z = 0 ; outputz_error.length > z ; z++) {
          _outputz[z].setError(outputz_error[z]);
        }
          
        for (int z = _outputz.length - 1 ; 0 <= z ; z--) {
          _outputz[z].trainNode();
        }
        
        // Middle nodes are trained only after every output node, mirroring the reverse of the run
        // order.
        for (int y = _middlez.length - 1 ; 0 <= y ; y--) {
          _middlez[y].trainNode();
        }
  
        double[] result = new double[_outputz.length];
        for (int z = 0 ; _outputz.length > z ; z++) {
          result[z] = _outputz[z].getValue();
        }
        
        return result;
      }
    }
    else {
      if (_twoLayersOnly) {
        for (int z = 0 ; outputz_error.length > z ; z++) {
          _outputz[z].setError(outputz_error[z]);
        }
          
        NetWorkTrainTread treadz[] = new NetWorkTrainTread[_anzThread];
        // each thread trains one slice of the nodes, walking from its highest index down
        for (int t = _anzThread - 1 ; 0 <= t ; t--) {
          // Slices split the outputs evenly without overlap; with 10 outputs and 3 threads, t=2
          // gets 9..6, t=1 gets 5..3 and t=0 gets 2..0. With more threads than nodes some slices
          // come out empty, e.g. 2 outputs and 3 threads give t=0 the range -1..0, which the
          // thread's loop skips.
          int start = ((t+1)*_outputz.length/_anzThread) - 1;
          int end   = (t*_outputz.length)/_anzThread;
          treadz[t] = new NetWorkTrainTread(this, 1, start, end);
          treadz[t].start();
        }
        // Joining every thread before reading results means all slices have finished; on
        // interruption only a message is printed and the values are read anyway.
        try {
          for (int t = _anzThread - 1 ; 0 <= t ; t--) {
            treadz[t].join();
          }
        }
        catch (InterruptedException x) {
          System.out.println("error xNewWork: synchronization failed");
        }
        
        double[] result = new double[_outputz.length];
        for (int z = 0 ; _outputz.length > z ; z++) {
          result[z] = _outputz[z].getValue();
        }
        
        return result;
      }
      else {
        for (int z = 0 ; outputz_error.length > z ; z++) {
          _outputz[z].setError(outputz_error[z]);
        }
          
        NetWorkTrainTread treadz[] = new NetWorkTrainTread[_anzThread];
        for (int t = _anzThread - 1 ; 0 <= t ; t--) {
          int start = ((t+1)*_outputz.length/_anzThread) - 1;
          int end   = (t*_outputz.length)/_anzThread;
          treadz[t] = new NetWorkTrainTread(this, 1, start, end);
          treadz[t].start();
        }
        // All output slices must be joined before the middle slices start, so no middle node
        // trains while an output node is still training.
        try {
          for (int t = _anzThread - 1 ; 0 <= t ; t--) {
            treadz[t].join();
          }
        }
        catch (InterruptedException x) {
          System.out.println("error xNewWork: synchronization failed");
        }
        
        // The same thread array is refilled with new threads in mode 2, slicing the middle layer
        // the same way as the outputs.
        for (int t = _anzThread - 1 ; 0 <= t ; t--) {
          int start = ((t+1)*_middlez.length/_anzThread) - 1;
          int end   = (t*_middlez.length)/_anzThread;
          treadz[t] = new NetWorkTrainTread(this, 2, start, end);
          treadz[t].start();
        }
        try {
          for (int t = _anzThread - 1 ; 0 <= t ; t--) {
            treadz[t].join();
          }
        }
        catch (InterruptedException x) {
          System.out.println("error xNewWork: synchronization failed");
        }
  
        double[] result = new double[_outputz.length];
        for (int z = 0 ; _outputz.length > z ; z++) {
          result[z] = _outputz[z].getValue();
        }
        
        return result;
      }
    }
  }
  

  /**
   * Trains a slice of a node array chosen by its runtime array type, output or middle, from _start
   * down to _end inclusive.
   */
  private static class NetWorkOutTrainTread extends Thread
  {
    private final xNetWork network;
    private xAbstractNode _outputz[];
    private int           _start;
    private int           _end;
    
    public NetWorkOutTrainTread (
      xNetWork                 network,
      xAbstractNode[]          outputz,
      int                      start,
      int                      end
    )
    {
      super();
      this.network  = network;
      this._outputz = outputz;
      this._start   = start;
      this._end     = end;
    }

    @Override
    public void run ()
    {
      if (_outputz instanceof xOutputNode[]) {
        xOutputNode z_nodez[] = (xOutputNode[]) this._outputz;
        for (int z = this._start ; z >= this._end ; z--) {
          z_nodez[z].trainNode();
        }
      }
      else if (_outputz instanceof xMiddleNode[]) {
        xMiddleNode y_nodez[] = (xMiddleNode[]) this._outputz;
        for (int y = this._start ; y >= this._end ; y--) {
          y_nodez[y].trainNode();
        }
      }
    }
  }
  

  /**
   * Worker for one training slice: mode 1 walks the network's output nodes and mode 2 its middle
   * nodes, from _start down to _end inclusive, reaching the enclosing class's private arrays
   * directly.
   */
  private static class NetWorkTrainTread extends Thread
  {
    private final xNetWork network;
    private int            _mode;
    private int            _start;
    private int            _end;
    
    public NetWorkTrainTread (
      xNetWork                 network,
      int                      mode,
      int                      start,
      int                      end
    )
    {
      super();
      this.network  = network;
      this._mode    = mode;
      this._start   = start;
      this._end     = end;
    }

    @Override
    public void run ()
    {
      if (_mode == 1) {
        // If _start is below _end the loop body never runs, which is how empty slices pass without
        // error.
        for (int z = this._start ; z >= this._end ; z--) {
          this.network._outputz[z].trainNode();
        }
      }
      else if (_mode == 2) {
        for (int y = this._start ; y >= this._end ; y--) {
          this.network._middlez[y].trainNode();
        }
      }
      else {
        System.out.println("error unknown mode " + _mode);
      }
    }
  }
}
