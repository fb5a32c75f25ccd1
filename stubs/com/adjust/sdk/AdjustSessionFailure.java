/* Stand-in for the Adjust SDK's failed-session answer. */
package com.adjust.sdk;

public class AdjustSessionFailure {
    public String message;
}
