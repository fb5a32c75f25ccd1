/* Stand-in for the Marketing Cloud push SDK's settings: see sfmcsdk.SFMCSdk. */
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {
    public final String applicationId;
    public final String accessToken;
    public final String mid;
    public final String serverUrl;
    public final int smallIcon;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        accessToken = builder.accessToken;
        mid = builder.mid;
        serverUrl = builder.serverUrl;
        smallIcon = builder.options == null ? 0 : builder.options.smallIconResId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String mid;
        private String serverUrl;
        private NotificationCustomizationOptions options;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setMid(String mid) {
            this.mid = mid;
            return this;
        }

        public Builder setMarketingCloudServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            this.options = options;
            return this;
        }

        /**
         * The flag is dropped in this stub, while the Marketing Cloud SDK keeps it in its config.
         */
        public Builder setAnalyticsEnabled(boolean enabled) {
            return this;
        }

        /**
         * Also dropped here, so registration is never delayed, unlike the Marketing Cloud SDK.
         */
        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean delay) {
            return this;
        }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
