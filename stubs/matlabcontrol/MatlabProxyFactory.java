/*
 * Stand-in for matlabcontrol.MatlabProxyFactory (matlabcontrol starts or finds a MATLAB session, a
 * host program, not rebuilt): no MATLAB is connected here, so getProxy always fails saying so.
 */
package matlabcontrol;

public class MatlabProxyFactory {
    public MatlabProxyFactory() {
    }

    public MatlabProxyFactory(MatlabProxyFactoryOptions options) {
    }

    public MatlabProxy getProxy() throws MatlabConnectionException {
        throw new MatlabConnectionException("no MATLAB is connected (matlabcontrol stand-in)");
    }
}
