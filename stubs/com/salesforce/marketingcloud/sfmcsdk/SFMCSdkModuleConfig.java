/* Stand-in for the Salesforce SDK's module settings: the push module's config. */
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.MarketingCloudConfig;

import java.util.function.Function;

public class SFMCSdkModuleConfig {
    MarketingCloudConfig pushModuleConfig;

    public static SFMCSdkModuleConfig build(Function<Builder, Object> init) {
        Builder builder = new Builder();
        init.apply(builder);
        return builder.config;
    }

    public static class Builder {
        private final SFMCSdkModuleConfig config = new SFMCSdkModuleConfig();

        public void setPushModuleConfig(MarketingCloudConfig pushModuleConfig) {
            config.pushModuleConfig = pushModuleConfig;
        }
    }
}
