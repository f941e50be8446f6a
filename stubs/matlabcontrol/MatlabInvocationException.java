/*
 * Stand-in for matlabcontrol.MatlabInvocationException (matlabcontrol drives a MATLAB session, a
 * host program, not rebuilt): a MATLAB call that failed.
 */
package matlabcontrol;

public class MatlabInvocationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatlabInvocationException(String message) {
        super(message);
    }
}
