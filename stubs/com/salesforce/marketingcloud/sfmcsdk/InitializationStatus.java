/* Stand-in for the Salesforce SDK's start-up result: see SFMCSdk. */
package com.salesforce.marketingcloud.sfmcsdk;

public class InitializationStatus {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    private final int status;

    InitializationStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
