/*
 * Stand-in for matlabcontrol.MatlabProxy (matlabcontrol drives a MATLAB session, a host program,
 * not rebuilt): the calls this project makes on a connected MATLAB. The stand-in factory never
 * connects, so no proxy is ever made.
 */
package matlabcontrol;

public abstract class MatlabProxy {
    public abstract void eval(String command) throws MatlabInvocationException;

    public abstract Object getVariable(String variableName) throws MatlabInvocationException;

    public abstract void exit() throws MatlabInvocationException;

    public abstract boolean disconnect();
}
