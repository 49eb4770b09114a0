/*
 * These Robolectric tests call the storage and dynamic-data code directly on the application
 * context, without a server. Their static state is cleared before each test. They check that
 * Bundles stored as JSON load back with their Java value types, and that each dynamic-data value
 * is read according to its declared data type, falling back to the default when it cannot be read
 * that way.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the stored data rests on: Bundles kept as JSON come back with their types, and the
 * dynamic data is typed by its data type, else the default.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the SDK's static fields so that nothing cached from another test is read instead
        // of what is stored here.
        SDKTestSupport.resetStaticState();
    }

    @Test
    public void bundlesStoredAsJsonKeepTheirValueTypes() {
        Bundle nested = new Bundle();
        nested.putBoolean("flag", true);
        Bundle conditions = new Bundle();
        conditions.putInt("level", 5);
        // 5000000000 is above the int range, so it must load back as a long, not be cut down to an
        // int.
        conditions.putLong("since", 5000000000L);
        conditions.putDouble("ratio", 1.5);
        conditions.putString("name", "ann");
        conditions.putBundle("nested", nested);
        // A serializable list is stored as a JSON array and must load back as an equal list.
        conditions.putSerializable("tags", new ArrayList<Object>(Arrays.asList("a", "b")));
        PropellerSDKStorage.storeUserConditions(context, conditions);

        Bundle loaded = PropellerSDKStorage.loadUserConditions(context);
        assertEquals(5, loaded.getInt("level"));
        assertEquals(5000000000L, loaded.getLong("since"));
        assertEquals(1.5, loaded.getDouble("ratio"), 0);
        assertEquals("ann", loaded.getString("name"));
        assertTrue(loaded.getBundle("nested").getBoolean("flag"));
        assertEquals(Arrays.asList("a", "b"), loaded.getSerializable("tags"));

        Bundle match = new Bundle();
        match.putString("tournamentID", "cup-1");
        match.putString("matchID", "m-1");
        match.putLong("score", 150L);
        PropellerSDKStorage.storeLastMatchResultData(context, match);
        // get returns the raw object, so the score must come back as a Long (150L), not as an
        // Integer.
        assertEquals(150L, PropellerSDKStorage.loadLastMatchResultData(context).get("score"));
    }

    @Test
    public void dynamicDataIsTypedByItsDataTypeElseTheDefault() {
        Bundle dynamicData = new Bundle();
        // The integer 42 reads as the long 42L.
        dynamicData.putString("cooldownSyncUserValues", "{\"dataType\":\"integer\",\"dataValue\":42}");
        // The decimal "2.5", though stored as a string, reads as the double 2.5.
        dynamicData.putString("analyticsSamplingFactor", "{\"dataType\":\"decimal\",\"dataValue\":\"2.5\"}");
        // "many" is not an integer, so the value falls back to the key's default.
        dynamicData.putString("requestRetryLimitSubmitMatchResult", "{\"dataType\":\"integer\",\"dataValue\":\"many\"}");
        dynamicData.putString("fuelApiUrl", "{\"dataType\":\"string\",\"dataValue\":\"http://127.0.0.1:1\"}");
        PropellerSDKStorage.storeDynamicData(context, dynamicData);

        assertEquals(42L, PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.value(context));
        assertEquals(2.5, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context));
        assertEquals(PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT.defaultValue(),
                PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT.value(context));
        assertEquals("http://127.0.0.1:1", PropellerSDKDynamicData.FUEL_API_URL.value(context));
        // CDN_API_URL was not stored, so its default is read, which is the production
        // environment's CDN URL.
        assertEquals(PropellerSDKEnvironment.PRODUCTION.cdnApiUrl(),
                PropellerSDKDynamicData.CDN_API_URL.value(context));
    }
}
