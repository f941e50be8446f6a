/*
 * Drives MATLAB from Java through com.mathworks.jmi.Matlab, queueing every request as a Runnable
 * with Matlab.whenMatlabReady. eval and feval return at once, while blockingFeval parks on a
 * placeholder in returnVal until the queued MatlabBlockingFevalCommand passes its result to
 * setReturnVal. When useCb is set, each command is routed through the MATLAB function named by
 * callbackFunction, with the requested command or function name as its first argument. The test
 * methods make the same calls from a fresh thread each, and main evals the command given with -c.
 */
package xjava.utilities;

import com.mathworks.jmi.Matlab;

public class xMatlabControl{

	
	public static void main(String[] args){
		Object[] a = null;
		String command = null;
		if (args.length == 0){
			String[] tmpargs = {"-u"};
			args = tmpargs;
		}
		a =	xArgs.getArgs(args,
				"xjava.utilities.xMatlabControl",
				"This program tests the functions of xMatlabControl.",
				new xArgs().
					put("-c  <command>", 's',
						"Matlab command." + "  " +
						"(Default: '" + command + "')")
			);
		int i = 0;
		if (a[i++] != null)
			command = (String)a[i-1];
		xMatlabControl mc = new xMatlabControl();
		
		mc.eval(new String(command));
	}
	
	
	/**
	 * Stays null if the Matlab constructor throws, since that exception is only printed.
	 */
	Matlab matlab = null;
	/**
	 * It must never be null, because setReturnVal synchronizes on its current value.
	 */
	Object returnVal; //put object here to be used as syncronization lock
	String callbackFunction;
	boolean useCb = false;
	
	public xMatlabControl(){
		this(false);
	}
	public xMatlabControl(boolean useCallback){
		this(useCallback, new String("matlabControlcb"));
	}
	public xMatlabControl(boolean useCallback, String callback){
		
		try {
			if (matlab == null)
				matlab = new Matlab();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		
		// Gives setReturnVal a non-null lock before any blockingFeval has run.
		returnVal = new String("noReturnValYet");		
		useCb = useCallback;
		callbackFunction = callback;
	}
	public void eval(String command){
		Matlab.whenMatlabReady(new MatlabEvalCommand(command, useCb));
	}
	public void feval(String function, Object[] args){
		Matlab.whenMatlabReady(new MatlabFevalCommand(function, args, useCb));
	}
	public Object blockingFeval(String function, Object[] args) throws InterruptedException{
		// new String gives each call its own object, so the identity test below cannot mistake a
		// returned string of the same text for the placeholder.
		Object placeholder = new String("noReturnValYet");
		returnVal = placeholder;
		Matlab.whenMatlabReady(new MatlabBlockingFevalCommand(function, args, useCb, this));
		
		// The check and the wait are under the placeholder's lock, which setReturnVal also holds.
		synchronized(placeholder){
			// The loop also covers a result that arrived before the wait and wakeups that leave
			// returnVal unchanged.
			while (returnVal == placeholder){
				placeholder.wait();
			}
		}
		// This is the command's return value, or null when it threw.
		return returnVal;
	}
	/**
	 * Runs on MATLAB's side once queued; the eval flag picks evalConsoleOutput or
	 * fevalConsoleOutput, and the subclasses only change eval, args and the result handling.
	 */
	protected class MatlabEvalCommand implements Runnable{
		String command;
		boolean useCallback;
		boolean eval;
		Object[] args;
		
		public MatlabEvalCommand(String c, boolean useCallback){
			command = c;
			this.useCallback = useCallback;
			eval = true;
			args = null;
		}
		
		/**
		 * Prepends the function name to the arguments, so function "disp" with args {x} calls the
		 * callback with {"disp", x}; it returns null if that call throws.
		 */
		protected Object useMatlabCommandCallback(String function, Object[] arg){
			int i = 0;
			int len;
			if (arg == null)
				len = 0;
			else
				len = arg.length;
			// A null argument array counts as empty, leaving only the function name.
			Object[] a = new Object[len + 1];
			a[0] = function;
			for (i = 0; i < len; i++){
				a[i + 1] = arg[i];
			}
			try {
				// The callback name comes from the callbackFunction field.
				return Matlab.mtFevalConsoleOutput(callbackFunction, a, 0);
			} catch (Exception e) {
				return null;
			}
		}
		
		public void run(){
			try {
				// useCallback takes precedence over the eval flag.
				if (useCallback){
					useMatlabCommandCallback(command, args);
				}
				else{
					if (eval)
						matlab.evalConsoleOutput(command);
					else
						matlab.fevalConsoleOutput(command, args, 0, null);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}
	protected class MatlabFevalCommand extends MatlabEvalCommand{
		
		public MatlabFevalCommand(String c, Object[] a, boolean useCallback){
			super(c, useCallback);
			args = a;
			eval = false;
		}
	}
	/**
	 * Like MatlabFevalCommand, but it always hands an outcome to the parent, which releases the
	 * thread waiting in blockingFeval.
	 */
	protected class MatlabBlockingFevalCommand extends MatlabFevalCommand{
		
		xMatlabControl parent;
		
		public MatlabBlockingFevalCommand(String c, Object[] a, boolean useCallback, xMatlabControl c2){
			super(c, a, useCallback);
			parent = c2;
		}
		/**
		 * Any exception is printed and null is passed to setReturnVal, so blockingFeval
		 * returns null.
		 */
		public void run(){
			try {
				if (useCallback)
					parent.setReturnVal(useMatlabCommandCallback(command, args));
				else
					parent.setReturnVal(matlab.mtFevalConsoleOutput(command, args, 0));
			} catch (Exception e) {
				System.out.println(e.toString());
				parent.setReturnVal(null);
			}
			
		}
	}
	public void setEchoEval(boolean b){
		Matlab.setEchoEval(b);
	}
	public void testEval(String s){
		new EvalCaller(this, s).start();
	}
	/**
	 * eval only queues the command, so this thread ends quickly; any exception is dropped.
	 */
	class EvalCaller extends Thread{
		private final String command;
		private final xMatlabControl parent;
		EvalCaller(xMatlabControl parent, String command){
			this.parent = parent;
			this.command = command;
		}
		public void run(){
			try{
				parent.eval(command);
			} catch (Exception e){
				
			}
		}
	}
	public void testFeval(String s, Object[] a){
		new FevalCaller(this, s, a).start();
	}
	class FevalCaller extends Thread{
		private final String command;
		private final Object[] args;
		private final xMatlabControl parent;
		FevalCaller(xMatlabControl parent, String command, Object[] args){
			this.parent = parent;
			this.command = command;
			this.args = args;
		}
		public void run(){
			try{
				parent.feval(command, args);
			} catch (Exception e){
				
			}
		}
	}
	public void testBlockingFeval(String s, Object[] a){
		new BlockingFevalCaller(this, s, a).start();
	}
	/**
	 * Waits for the result off the caller's thread and then shows it in MATLAB with disp; an
	 * interruption or other exception is dropped.
	 */
	class BlockingFevalCaller extends Thread{
		private final String command;
		private final Object[] args;
		private final xMatlabControl parent;
		BlockingFevalCaller(xMatlabControl parent, String command, Object[] args){
			this.parent = parent;
			this.command = command;
			this.args = args;
		}
		public void run(){
			try{
				Object[] a = new Object[1];
				a[0] = parent.blockingFeval(command, args);
				parent.feval(new String("disp"), a);
			} catch (Exception e){
				
			}
		}
	}
	/**
	 * Locks and notifies the old value, since that is the placeholder blockingFeval waits on; the
	 * swap happens before notifyAll so the woken loop sees a changed returnVal.
	 */
	public void setReturnVal(Object returnVal){
		synchronized (this.returnVal){
			Object o = this.returnVal;
			this.returnVal = returnVal;
			
			o.notifyAll();
		}
	}
}
