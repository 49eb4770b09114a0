/*
 * Checks that the two-argument initialize still creates the SDK singleton when no servers are
 * started. It also checks that initialize stores a non-empty analytics ID in the user details and
 * turns on both push and local notifications.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import example.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Before
    public void setUp() throws Exception {
        // Clears SDK statics left by earlier tests, so instance() can only be non-null here if
        // this test's initialize created it.
        SDKTestSupport.resetStaticState();
    }

    @Test
    public void initializeWithoutServersCreatesTheSdkAndEnablesNotifications() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();

        PropellerSDK.initialize("game-1", "secret-1");

        assertNotNull(PropellerSDK.instance());
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        assertFalse(userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()).isEmpty());
        assertTrue(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.PUSH));
        assertTrue(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.LOCAL));
    }
}
