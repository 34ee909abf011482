// Stand-in for the Acp permission library (com.mylhyl.acp): what to ask for and the texts shown around it.
package com.mylhyl.acp;

public class AcpOptions {
    String[] permissions = new String[0];
    String deniedMessage;
    String rationalMessage;

    public static class Builder {
        private final AcpOptions options = new AcpOptions();

        public Builder setPermissions(String... permissions) {
            options.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            options.deniedMessage = message;
            return this;
        }

        public Builder setRationalMessage(String message) {
            options.rationalMessage = message;
            return this;
        }

        public AcpOptions build() {
            return options;
        }
    }
}
