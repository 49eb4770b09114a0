package com.solvefen.lib.propeller;

import android.content.Context;

/**
 * Told when a notification type is enabled or disabled.
 * 
 * @see PropellerSDK#setNotificationListener(PropellerSDKNotificationListener)
 */
public interface PropellerSDKNotificationListener {

    void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType notificationType);

    void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType);
}
