/*
 * Stand-in for com.mathworks.jmi.Matlab, the Java interface that exists only inside a running
 * MATLAB (a host program, not rebuilt). Here no MATLAB is ever connected: making one fails with
 * that message, queued commands are reported and dropped, and no command is evaluated.
 */
package com.mathworks.jmi;

public class Matlab {
    private static final String NONE = "no MATLAB is connected (com.mathworks.jmi stand-in)";

    public Matlab() throws Exception {
        throw new Exception(NONE);
    }

    /** MATLAB never becomes ready here, so the command never runs. */
    public static void whenMatlabReady(Runnable command) {
        System.out.println(NONE + ": command not run");
    }

    public static void setEchoEval(boolean echo) {
    }

    public static Object mtFevalConsoleOutput(String function, Object[] args, int nargout) throws Exception {
        throw new Exception(NONE);
    }

    public void evalConsoleOutput(String command) throws Exception {
        throw new Exception(NONE);
    }

    public Object fevalConsoleOutput(String function, Object[] args, int nargout, Object opts) throws Exception {
        throw new Exception(NONE);
    }
}
