/*
 * These tests cover virtual goods for a game logged in through Facebook: seeded goods come back in
 * the list broadcast with a transaction id. Acknowledging that id as consumed removes them from
 * the transaction server, while declining keeps them. A refused or broken connection leads to a
 * rollback broadcast. The transaction server's session flag is polled to see when a sync or
 * acknowledgement has finished.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Virtual goods: a logged-in game syncs them from the transaction server, gets them in the
 * PropellerSDKVirtualGoodList broadcast, and acknowledges them as consumed or declined.
 */
public class VirtualGoodsTest extends SDKTestCase {

    /**
     * Broadcast names that act as keys into host.received.
     */
    private static final String LIST = "PropellerSDKVirtualGoodList";
    private static final String ROLLBACK = "PropellerSDKVirtualGoodRollback";

    @Test
    public void consumingTheListedGoodsTakesThemOffTheServerAndAnEmptyListEndsTheSession()
            throws Exception {
        PropellerSDK sdk = initialize();
        String userId = loginWithFacebook("fb-1");
        seedCoinsAndSword(userId);

        Bundle list = sync(sdk);
        // Goods arrive in the order seeded, with their amounts (coins: 100).
        assertEquals(Arrays.asList("coins", "sword"), goodIds(list));
        assertEquals(100, list.<Bundle>getParcelableArrayList("virtualGoods").get(0).getInt("amount"));
        String transactionId = list.getString("transactionID");
        assertNotNull(transactionId);

        assertTrue(sdk.acknowledgeVirtualGoods(transactionId, true));
        // Consuming removes both goods from the server and ends the session without a rollback
        // broadcast.
        waitFor(() -> servers.transactions.goods(userId).isEmpty() && !sessionActive());
        host.idle();
        assertFalse(host.received.containsKey(ROLLBACK));

        // A sync with nothing on the server still broadcasts a list, which is empty, and the
        // session then ends.
        assertTrue(goodIds(sync(sdk)).isEmpty());
        waitFor(() -> !sessionActive());
    }

    @Test
    public void decliningKeepsTheGoodsWhileWrongIdsAndSecondSyncsAreRefused() throws Exception {
        PropellerSDK sdk = initialize();
        String userId = loginWithFacebook("fb-1");
        seedCoinsAndSword(userId);
        String transactionId = sync(sdk).getString("transactionID");

        // A second sync while the transaction is open is refused, and so is an acknowledgement
        // with a transaction id that is not the open one.
        assertFalse(sdk.syncVirtualGoods());
        assertFalse(sdk.acknowledgeVirtualGoods("other", true));
        assertTrue(sdk.acknowledgeVirtualGoods(transactionId, false));
        waitFor(() -> !sessionActive());
        // Declining leaves both goods on the server, so the next sync lists them again.
        assertEquals(2, servers.transactions.goods(userId).size());

        assertEquals(Arrays.asList("coins", "sword"), goodIds(sync(sdk)));
    }

    @Test
    public void aFailedConnectionRollsBackTheOpenTransaction() throws Exception {
        PropellerSDK sdk = initialize();
        seedCoinsAndSword(loginWithFacebook("fb-1"));
        String transactionId = sync(sdk).getString("transactionID");
        assertTrue(sdk.acknowledgeVirtualGoods(transactionId, false));
        waitFor(() -> !sessionActive());

        // With the transaction server closed, syncVirtualGoods still returns true, and the failure
        // arrives later as a rollback naming the transaction id from the earlier sync.
        servers.transactions.close();
        assertTrue(sdk.syncVirtualGoods());

        waitFor(() -> host.received.containsKey(ROLLBACK) && !sessionActive());
        assertEquals(transactionId, host.received.get(ROLLBACK).getString("transactionID"));
    }

    @Test
    public void aGuestGetsNoListAndNoSession() throws Exception {
        PropellerSDK sdk = initialize();
        // The guest's id from the stored user details gets goods, yet the guest receives no list.
        seedCoinsAndSword((String) host.stored(".user_details").get("id"));

        sdk.syncVirtualGoods();
        host.idle();

        // The connect is refused on the main thread, before any socket exists.
        assertFalse(sessionActive());
        assertFalse(host.received.containsKey(LIST));
    }

    private void seedCoinsAndSword(String userId) throws Exception {
        servers.transactions.addGoods(userId,
                new JSONObject().put("goodId", "coins").put("amount", 100),
                new JSONObject().put("goodId", "sword").put("amount", 1));
    }

    /** Starts a sync and returns the list it broadcast. */
    private Bundle sync(PropellerSDK sdk) throws Exception {
        // Removing the old list makes waitFor wait for a new broadcast.
        host.received.remove(LIST);
        assertTrue(sdk.syncVirtualGoods());
        waitFor(() -> host.received.containsKey(LIST));
        return host.received.get(LIST);
    }

    /**
     * Reads the goodId of each Bundle in the virtualGoods list, in list order.
     */
    private static List<String> goodIds(Bundle list) {
        List<String> ids = new ArrayList<String>();
        for (Bundle good : list.<Bundle>getParcelableArrayList("virtualGoods")) {
            ids.add(good.getString("goodId"));
        }
        return ids;
    }

    /**
     * True while FuelTransactionAPI reports its virtual-goods server connection active.
     */
    private static boolean sessionActive() {
        return FuelTransactionAPI.instance().vgServerActive();
    }
}
