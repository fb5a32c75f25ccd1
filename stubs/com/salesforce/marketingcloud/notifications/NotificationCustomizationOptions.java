/* Stand-in for the Marketing Cloud push SDK's notification options: the small icon. */
package com.salesforce.marketingcloud.notifications;

public class NotificationCustomizationOptions {
    public final int smallIconResId;

    private NotificationCustomizationOptions(int smallIconResId) {
        this.smallIconResId = smallIconResId;
    }

    public static NotificationCustomizationOptions create(int smallIconResId) {
        return new NotificationCustomizationOptions(smallIconResId);
    }
}
