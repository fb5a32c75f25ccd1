/* Stand-in for an Adjust SDK listener: see Adjust. */
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onSessionTrackingFailed(AdjustSessionFailure failure);
}
