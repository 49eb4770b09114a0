package com.solvefen.lib.propeller;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Gives each test a fresh SDK: the singletons and static state of the SDK's classes are cleared,
 * as in a new process.
 */
final class SDKTestSupport {

    private SDKTestSupport() {
    }

    static void resetStaticState() throws Exception {
        Class<?>[] classes = {PropellerSDK.class, FuelAPI.class, FuelTransactionAPI.class,
                PropellerSDKAnalytics.class, PropellerSDKCooldownManager.class,
                LocalizedString.class, PropellerSDKUtil.class};
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                field.set(null, fieldType == boolean.class ? false :
                        fieldType == int.class ? 0 : null);
            }
        }
    }
}
