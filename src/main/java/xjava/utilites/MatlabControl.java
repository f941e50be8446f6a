package xjava.utilites;

import com.mathworks.jmi.Matlab;

/**
 * Queues Matlab commands through Matlab.whenMatlabReady. eval and feval return at once, and
 * blockingFeval waits for the result.
 */
public class MatlabControl {

  Matlab matlab;
  boolean useCb;
  String callbackFunction;

  public MatlabControl() {
    this(false);
  }

  public MatlabControl(boolean useCb) {
    this(useCb, new String("matlabControlcb"));
  }

  public MatlabControl(boolean useCb, String callbackFunction) {
    matlab = null; //The Matlab engine
    this.useCb = false;  //True if the Matlab callback should be used

    // Attemp to create a new Matlab, print out the exception if unable to
    try {
      if(matlab == null)
       matlab = new Matlab();
    } catch (Exception e) {
      System.out.println(e.toString());
    }

    //Intial return value
    returnVal = new String("noReturnValYet");

    this.useCb = useCb;
    this.callbackFunction = callbackFunction;
  }

  //Evaluate a matlab command
  public void eval(String command) {
    Matlab.whenMatlabReady(new MatlabEvalCommand(command, useCb));
  }

  //Call a matlab command with a list of args
  public void feval(String command, Object[] args) {
    Matlab.whenMatlabReady(new MatlabFevalCommand(command, args, useCb));
  }

  /* Call a matlab command with a list of args, block this thread until the
   * result exists
   */
  public Object blockingFeval(String command, Object[] args) throws InterruptedException {
    //Intial return value
    Object placeholder = new String("noReturnValYet");
    returnVal = placeholder;

    //Queue up a matlab command and block this thread until it returns
    Matlab.whenMatlabReady(new MatlabBlockingFevalCommand(
      command, args, useCb, this));

    //If returnVal is not what it was originally set to exit this function
    {
      // Waits on the monitor of the current placeholder object. setReturnVal replaces the field
      // and notifies that same object, so both sides must lock the old value, not the new one.
      synchronized(placeholder) {
        while(returnVal == placeholder) {
          placeholder.wait();
        }
      }
    }
    return returnVal;
  }

  public void setEchoEval(boolean echo) {
    Matlab.setEchoEval(echo);
  }

  //NOT TO BE USED IN FINAL CODE, FOR TESTING PURPOSES ONLY
  public void testEval(final String command) {
    // Queues the command from a separate thread, and any exception there is discarded.
    class Caller extends Thread {
      public void run() {
        try {
          eval(command);
        } catch (Exception e) {}
      }
    }
    new Caller().start();
  }

  //NOT TO BE USED IN FINAL CODE, FOR TESTING PURPOSES ONLY
  public void testFeval(final String command, final Object[] args) {
    class Caller extends Thread {
      public void run() {
        try {
          feval(command, args);
        } catch (Exception e) {}
      }
    }

    new Caller().start();
  }

  //NOT TO BE USED IN FINAL CODE, FOR TESTING PURPOSES ONLY
  public void testBlockingFeval(final String command, final Object[] args) {
    class Caller extends Thread {
      public void run() {
        try {
          Object[] results = new Object[1];
          results[0] = blockingFeval(command, args);
          feval(new String("disp"), results);
        } catch (Exception e) {}
      }
    }

    new Caller().start();
  }

  /************************************************************
   *  Special code for blockingFeval
   ************************************************************/

  // Non-atomic variable for blocking purposes (use the variable's monitor)
  Object returnVal;

  public void setReturnVal(Object returnVal) {
    // Locks the previous value, which is the object blockingFeval waits on. The field is never
    // null here because the constructor and blockingFeval set a placeholder first.
    synchronized(this.returnVal) {
      Object prev = this.returnVal;
      this.returnVal = returnVal;
      prev.notifyAll();
    }
  }
  
  /**
   * Defaults to eval of a plain command string. The subclasses switch to feval and add arguments.
   */
  protected class MatlabEvalCommand implements Runnable {

    String command;
    boolean useCallback;
    boolean eval;
    Object[] args;

    public MatlabEvalCommand(String command, boolean useCallback) {
      this.command = command;
      this.useCallback = useCallback;
      this.eval = true;
      this.args = null;
    }

    protected Object useMatlabCommandCallback(String command, Object[] args) {
      //If there are elements in args they must be added as an arguement to the
      //callback, if not then just add command as an arguement
      int argsLen = (args == null) ? 0 : args.length;
      // The callback gets the command first and then the arguments, e.g. command "f" with args {1,
      // 2} gives {"f", 1, 2}. Null args give just {"f"}.
      Object[] inputs = new Object[argsLen+1];

      inputs[0] = command;
      for(int i=0;i<argsLen;i++) {
        inputs[i+1] = args[i];
      }
      

      //Call the function with the callback
      try {
        // Any failure inside the callback call turns into a null result instead of an exception.
        return Matlab.mtFevalConsoleOutput(
          callbackFunction, inputs, 0);
      } catch (Exception e) {
        return null;
      }
    }

    public void run() {
      try {
        // useCallback takes precedence, so with it set, eval and feval are both routed through the
        // callback function.
        if(useCallback) {
          useMatlabCommandCallback(command, args);
        } else if(eval) {
          matlab.evalConsoleOutput(command);
        } else {
          matlab.fevalConsoleOutput(command, args, 0, null);
        }
      } catch(Exception e) {
        System.out.println(e.toString());
      }
    }
  }

  protected class MatlabFevalCommand extends MatlabEvalCommand {
    public MatlabFevalCommand(String command, Object[] args, boolean useCallback) {
      super(command, useCallback);
      this.args = args;
      eval = false;
    }
  }

  protected class MatlabBlockingFevalCommand extends MatlabFevalCommand {
    MatlabControl parent;

    public MatlabBlockingFevalCommand(String command, Object[] args, boolean useCallback, MatlabControl parent) {
      super(command, args, useCallback);
      this.parent = parent;
    }

    public void run() {
      try {
        if(useCallback) {
          // The result goes to the parent so the thread in blockingFeval is woken. With the
          // callback path, that result may be null.
          parent.setReturnVal(useMatlabCommandCallback(command, args));
        } else {
          parent.setReturnVal(matlab.mtFevalConsoleOutput(command, args, 0));
        }
      } catch (Exception e) {
        System.out.println(e.toString());
        parent.setReturnVal(null);
      }
    }
  }
}
