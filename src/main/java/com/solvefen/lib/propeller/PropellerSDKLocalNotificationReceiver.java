package com.solvefen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local notification alarms and hands them to the SDK with an intent that opens the
 * game's launch activity.
 */
public final class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String launchActivity = PropellerSDKStorage.loadApplicationLaunchActivityData(context);
        if (launchActivity == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "No launch activity stored for the local notification");
            return;
        }
        Intent launchIntent = new Intent();
        launchIntent.setClassName(context, launchActivity);
        PropellerSDK.handleLocalNotification(context, intent, launchIntent);
    }
}
