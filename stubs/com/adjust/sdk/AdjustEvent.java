/* Stand-in for an Adjust SDK event: its token, revenue and parameters, shown by toString. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private String revenue = "none";
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double amount, String currency) {
        revenue = amount + " " + currency;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    /**
     * Only this stub defines toString: one line of token, revenue and both parameter maps, for log
     * checks.
     */
    @Override
    public String toString() {
        return eventToken + " revenue=" + revenue + " callback=" + callbackParameters + " partner=" + partnerParameters;
    }
}
