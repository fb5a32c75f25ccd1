/* Stand-in for the Adjust SDK's tracked-session answer. */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
}
