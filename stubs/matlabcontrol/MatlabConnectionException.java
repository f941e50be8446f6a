/*
 * Stand-in for matlabcontrol.MatlabConnectionException (matlabcontrol drives a MATLAB session, a
 * host program, not rebuilt): thrown when no MATLAB can be connected, which here is always.
 */
package matlabcontrol;

public class MatlabConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatlabConnectionException(String message) {
        super(message);
    }
}
