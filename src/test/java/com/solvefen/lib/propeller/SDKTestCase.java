package com.solvefen.lib.propeller;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import example.DebugServers;
import example.GameHost;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServers;

/**
 * A fresh SDK in the example game, pointed at freshly started stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SDKTestCase {

    static final String GAME_ID = "game-1";
    static final String GAME_SECRET = "secret-1";

    DebugServers servers;
    GameServers server;
    GameHost host;

    @Before
    public void startGame() throws Exception {
        SDKTestSupport.resetStaticState();
        servers = DebugServers.start(GAME_ID, GAME_SECRET);
        server = servers.game;
        host = GameHost.start();
    }

    @After
    public void stopServers() {
        servers.close();
    }

    /**
     * Initializes the SDK as a game that fetches the dynamic data first: once the guest login
     * and the dynamic data are stored, initialize runs with the stand-in's settings. Returns once
     * the first run's tournament sync has been answered, with no broadcast kept.
     */
    PropellerSDK initialize() throws Exception {
        return initialize(false, false, false);
    }

    /**
     * The same, declaring which social actions the game performs for the SDK.
     */
    PropellerSDK initialize(boolean login, boolean invite, boolean share) throws Exception {
        PropellerSDK.initializeDynamics(GAME_ID, GAME_SECRET);
        waitFor(() -> host.stored(".user_details").containsKey("token")
                && host.stored(".dynamic_data").containsKey("checksum"));
        PropellerSDK.initialize(GAME_ID, GAME_SECRET, login, invite, share);
        waitFor(() -> host.received.containsKey("PropellerSDKTournamentInfo"));
        host.received.clear();
        return PropellerSDK.instance();
    }

    /**
     * The game hands the SDK its Facebook login; returns the user's ID once the SDK has logged
     * in with it.
     */
    String loginWithFacebook(String facebookId) throws Exception {
        Map<String, Object> login = new HashMap<String, Object>();
        login.put("provider", "facebook");
        login.put("id", facebookId);
        login.put("token", "facebook-token");
        login.put("email", facebookId + "@example.com");
        PropellerSDK.instance().sdkSocialLoginCompleted(login);
        waitFor(() -> "facebook".equals(host.stored(".user_details").get("type")));
        return server.userId("facebook", facebookId);
    }

    Bundle userDetails() {
        return PropellerSDKStorage.loadUserDetails(host.game);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", DebugServers.waitFor(condition));
    }
}
