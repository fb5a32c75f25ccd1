/*
 * Stand-in for Play In-App Review, which asks the Play Store app on the device. As the store does,
 * the request fails where the Play Store is not installed, and the launch fails for an activity that
 * is finishing; otherwise both complete (the store alone decides whether the card shows).
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    private static final String PLAY_STORE = "com.android.vending";

    public static ReviewManager create(final Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                try {
                    context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i("PlayReview", "requestReviewFlow: no Play Store");
                    return Tasks.forException(new IllegalStateException("Play Store not installed"));
                }
                Log.i("PlayReview", "requestReviewFlow");
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity.isFinishing()) {
                    Log.i("PlayReview", "launchReviewFlow: activity finishing");
                    return Tasks.forException(new IllegalStateException("activity is finishing"));
                }
                Log.i("PlayReview", "launchReviewFlow");
                return Tasks.forResult(null);
            }
        };
    }
}
