package com.solvefen.lib.propeller;

import android.content.Context;

/**
 * Keeps which notification types are enabled, as a mask in storage.
 */
final class PropellerSDKNotificationManager {

    private static final PropellerSDKNotificationType[] SINGLE_TYPES = {
            PropellerSDKNotificationType.PUSH,
            PropellerSDKNotificationType.LOCAL
    };

    private PropellerSDKNotificationManager() {
    }

    /**
     * Enables or disables the type, then tells the listener, if any, of each single type whose
     * state changed.
     * 
     * @return {@code true} if the new state has been stored.
     */
    static boolean setEnabled(Context context,
            boolean enabled,
            PropellerSDKNotificationListener listener,
            PropellerSDKNotificationType notificationType) {
        if (context == null || notificationType == null) {
            return false;
        }
        int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
        int updatedMask = enabled ? mask | notificationType.mask() : mask & ~notificationType.mask();
        if (!PropellerSDKStorage.storeEnabledNotificationsMask(context, updatedMask)) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        for (PropellerSDKNotificationType singleType : SINGLE_TYPES) {
            if ((mask & singleType.mask()) == (updatedMask & singleType.mask())) {
                continue;
            }
            if (enabled) {
                listener.sdkOnNotificationEnabled(context, singleType);
            } else {
                listener.sdkOnNotificationDisabled(context, singleType);
            }
        }
        return true;
    }

    static boolean isEnabled(Context context, PropellerSDKNotificationType notificationType) {
        int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
        return (mask & notificationType.mask()) == notificationType.mask();
    }
}
