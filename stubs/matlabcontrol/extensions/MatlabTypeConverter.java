/*
 * Stand-in for matlabcontrol.extensions.MatlabTypeConverter (matlabcontrol drives a MATLAB
 * session, a host program, not rebuilt): fetches a numeric MATLAB variable with its size through
 * the proxy.
 */
package matlabcontrol.extensions;

import matlabcontrol.MatlabInvocationException;
import matlabcontrol.MatlabProxy;

public class MatlabTypeConverter {
    private final MatlabProxy proxy;

    public MatlabTypeConverter(MatlabProxy proxy) {
        this.proxy = proxy;
    }

    public MatlabNumericArray getNumericArray(String variableName) throws MatlabInvocationException {
        double[] real = (double[]) proxy.getVariable(variableName);
        double[] size = (double[]) proxy.getVariable("size(" + variableName + ")");
        int[] lengths = new int[size.length];
        for (int i = 0; i < size.length; i++)
            lengths[i] = (int) size[i];
        return new MatlabNumericArray(real, lengths);
    }
}
