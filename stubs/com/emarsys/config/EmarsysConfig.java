/* Stand-in for the Emarsys SDK's settings: see Emarsys. */
package com.emarsys.config;

import android.app.Application;

public class EmarsysConfig {
    public final String applicationCode;
    public final int contactFieldId;

    private EmarsysConfig(String applicationCode, int contactFieldId) {
        this.applicationCode = applicationCode;
        this.contactFieldId = contactFieldId;
    }

    public static class Builder {
        private String applicationCode;
        private int contactFieldId;

        /**
         * The application is ignored in this stub, while the Emarsys SDK keeps it in its config.
         */
        public Builder application(Application application) {
            return this;
        }

        public Builder mobileEngageApplicationCode(String applicationCode) {
            this.applicationCode = applicationCode;
            return this;
        }

        public Builder contactFieldId(int contactFieldId) {
            this.contactFieldId = contactFieldId;
            return this;
        }

        public EmarsysConfig build() {
            return new EmarsysConfig(applicationCode, contactFieldId);
        }
    }
}
