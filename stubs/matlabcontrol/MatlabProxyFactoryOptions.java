/*
 * Stand-in for matlabcontrol.MatlabProxyFactoryOptions (matlabcontrol drives a MATLAB session, a
 * host program, not rebuilt): the options are taken and have nothing to act on.
 */
package matlabcontrol;

public class MatlabProxyFactoryOptions {
    private MatlabProxyFactoryOptions() {
    }

    public static class Builder {
        public Builder setHidden(boolean hidden) {
            return this;
        }

        public Builder setLogFile(String logFile) {
            return this;
        }

        public Builder setProxyTimeout(long timeout) {
            return this;
        }

        public Builder setUsePreviouslyControlledSession(boolean use) {
            return this;
        }

        public MatlabProxyFactoryOptions build() {
            return new MatlabProxyFactoryOptions();
        }
    }
}
