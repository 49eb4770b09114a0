/*
 * These tests drive the SDK against a test server: each starts an SDK through initialize, seeds
 * the server, calls one SDK method and then polls with waitFor until a broadcast lands in
 * host.received or a stored file changes. Since the work runs on background threads, nothing is
 * checked before that condition holds. The checks then cover both sides: what the game received or
 * stored, and the requests the server logged for a path (with their parameters or JSON body).
 * Retry, token renewal, cooldown and checksum tests count those logged requests to prove how often
 * the SDK called.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The jobs that talk to the game's servers: login, dynamic data, tournaments, challenge counts,
 * user values, match results and settings.
 */
public class ServerJobsTest extends SDKTestCase {

    /**
     * Dates are Unix seconds written as strings: the start is one day (86400 s) after now and the
     * end three days after now, so the tournament is always upcoming when synced; countries holds
     * the country codes it is offered in.
     */
    private static JSONObject tournament(String id, JSONArray countries) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("id", id).put("name", "Cup " + id)
                .put("startDate", Long.toString(now + 86400))
                .put("endDate", Long.toString(now + 3 * 86400))
                .put("countries", countries);
    }

    /**
     * The score is put as a Long (1500L), while the submit tests read it back from the server log
     * as the string "1500".
     */
    private static Map<String, Object> match(String matchId) {
        Map<String, Object> match = new HashMap<String, Object>();
        match.put("tournamentID", "cup-1");
        match.put("matchID", matchId);
        match.put("score", 1500L);
        return match;
    }

    @Test
    public void initializeDynamicsLogsTheGuestInAndStoresTheDynamicData() throws Exception {
        String imageUrl = server.putFile("landscape.png", new byte[] {1, 2, 3});
        server.putDynamicData("landscapeLoadingScreen", "image", imageUrl);

        // The image download finishes on its own thread, so the test waits for the cached-image
        // entry rather than for initializeDynamics to return.
        PropellerSDK.initializeDynamics(GAME_ID, GAME_SECRET);
        waitFor(() -> host.stored(".cached_image").containsKey("landscapeLoadingScreen"));

        assertEquals("harvest", userDetails().getString("type"));
        // The expected id is the one the server derives from the device UID, so the guest login
        // must have sent that UID.
        assertEquals(server.userId("harvest", PropellerSDKUtil.getUID(host.game)), userDetails().getString("id"));
        assertTrue(server.isValidToken(userDetails().getString("id"), userDetails().getString("token")));
        assertEquals(imageUrl, PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(host.game));
        assertEquals(0L, PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.value(host.game));
        // The cached-image store maps the dynamic-data key to a file path; a length of 3 means
        // exactly the three bytes served were written.
        File image = new File((String) host.stored(".cached_image").get("landscapeLoadingScreen"));
        assertEquals(3, image.length());
    }

    @Test
    public void syncTournamentInfoBroadcastsTheSeededTournament() throws Exception {
        PropellerSDK sdk = initialize();
        // Using the default locale's country lets the tournament pass the country filter that
        // tournamentsAreFilteredByCountryAndTestUsers checks.
        server.addTournament(tournament("cup-1", new JSONArray().put(Locale.getDefault().getCountry())));

        sdk.syncTournamentInfo();
        waitFor(() -> host.received.containsKey("PropellerSDKTournamentInfo"));

        Bundle info = host.received.get("PropellerSDKTournamentInfo");
        assertEquals("cup-1", info.getString("id"));
        assertEquals("Cup cup-1", info.getString("name"));
    }

    @Test
    public void syncChallengeCountsBroadcastsTheSeededCount() throws Exception {
        PropellerSDK sdk = initialize();
        String userId = loginWithFacebook("fb-1");
        // Counts for two tournaments are seeded (2 and 3); the broadcast count is their sum, 2 + 3
        // = 5.
        server.setChallengeCount(userId, "cup-1", 2);
        server.setChallengeCount(userId, "cup-2", 3);

        sdk.syncChallengeCounts();
        waitFor(() -> host.received.containsKey("PropellerSDKChallengeCountChanged"));

        assertEquals(5, host.received.get("PropellerSDKChallengeCountChanged").getInt("count"));
    }

    @Test
    public void syncUserValuesBroadcastsTheValuesComputedFromTheConditions() throws Exception {
        PropellerSDK sdk = initialize();
        // Only the first rule matches the conditions set below (level "5"), so bonusCoins = 100 is
        // broadcast and bonusGems is absent.
        server.addUserValueRule("level", "5", "bonusCoins", 100);
        server.addUserValueRule("level", "6", "bonusGems", 1);

        assertTrue(sdk.setUserConditions("{\"level\":\"5\"}"));
        assertTrue(sdk.syncUserValues());
        waitFor(() -> host.received.get("PropellerSDKUserValues") != null);

        Bundle values = host.received.get("PropellerSDKUserValues");
        assertEquals(100, values.getInt("bonusCoins"));
        assertFalse(values.containsKey("bonusGems"));
        // The last /dynamics request body carries both the game's conditions and the automatic
        // ones, whose osType is "Android".
        List<Map<String, String>> posts = server.requests("/dynamics");
        JSONObject posted = new JSONObject(posts.get(posts.size() - 1).get("body"));
        assertEquals("5", posted.getJSONObject("userConditions").getString("level"));
        assertEquals("Android", posted.getJSONObject("userConditionsAutos").getString("osType"));
    }

    @Test
    public void conditionsJsonCannotHoldAreRefusedAndTheStoredOnesKept() throws Exception {
        PropellerSDK sdk = initialize();
        assertTrue(sdk.setUserConditions("{\"level\":\"5\"}"));
        Map<String, Object> conditions = new HashMap<String, Object>();
        // org.json cannot hold NaN, so any conversion of this map to JSON fails.
        conditions.put("ratio", Double.NaN);

        // Both the conditions setter and the analytics cache refuse the map, returning false, and
        // the level "5" stored first is still loaded afterwards.
        assertFalse(sdk.setUserConditions(conditions));
        assertFalse(PropellerSDKStorage.storeCachedAnalyticsEvents(host.game,
                new ArrayList<Object>(Arrays.asList(conditions))));

        assertEquals("5", PropellerSDKStorage.loadUserConditions(host.game)
                .getBundle("userConditions").getString("level"));
    }

    @Test
    public void submitMatchResultReachesTheServerAndClearsTheStoredCopy() throws Exception {
        PropellerSDK sdk = initialize();

        assertTrue(sdk.submitMatchResult(match("match-1")));
        // An empty stored match result marks the end of the submit; the request is then looked up
        // under its full path.
        waitFor(() -> host.stored(".last_match_result").isEmpty());

        Map<String, String> submitted = server.requests("/matches/match-1/submit_score").get(0);
        assertEquals("1500", submitted.get("score"));
        assertEquals("result", submitted.get("action"));
        assertEquals(userDetails().getString("id"), submitted.get("authuser"));
    }

    @Test
    public void settingsChangeOrientationLanguageAndNotificationIcon() throws Exception {
        PropellerSDK sdk = initialize();

        sdk.setOrientation("landscape");
        sdk.setLanguageCode("FR-ca");
        sdk.launch(host.listener);

        // Launch parameters and orientation are extras keyed by the game's package name plus a
        // fixed suffix.
        Bundle launchParams = shadowStartedIntent().getBundleExtra(
                host.game.getPackageName() + ".intent_extra_psdk_launch_params");
        // "FR-ca" is reduced to its lowercased language part, "fr".
        assertEquals("fr", launchParams.getString("langCode"));
        assertEquals("landscape", shadowStartedIntent().getStringExtra(
                host.game.getPackageName() + ".intent_extra_psdk_launch_orientation"));
        // Setting the language also switches LocalizedString, so the Yes string comes back in
        // French.
        assertEquals("Oui", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes));
        assertTrue(sdk.setNotificationIcon(android.R.drawable.star_on));
        assertEquals(android.R.drawable.star_on, PropellerSDKUtil.getNotificationSmallIconResId(host.game));
        // A drawable name that does not resolve makes setNotificationIcon return false.
        assertFalse(sdk.setNotificationIcon("no_such_icon"));
    }

    /**
     * peekNextStartedActivity does not consume the intent, which lets the test read the same
     * intent twice.
     */
    private android.content.Intent shadowStartedIntent() {
        return org.robolectric.Shadows.shadowOf(host.game).peekNextStartedActivity();
    }

    @Test
    public void aStaleTokenIsRenewedAndTheRequestResent() throws Exception {
        PropellerSDK sdk = initialize();
        String userId = userDetails().getString("id");
        String staleToken = userDetails().getString("token");
        // The server now rejects the token read above, so the first submit fails on it and the SDK
        // must fetch a new token and resend.
        server.expireToken(userId);

        sdk.submitMatchResult(match("match-1"));
        waitFor(() -> host.stored(".last_match_result").isEmpty());

        List<Map<String, String>> submits = server.requests("/submit_score");
        // Exactly two submits: the first with the stale token, the second with the renewed token
        // now in the stored user details.
        assertEquals(2, submits.size());
        assertEquals(staleToken, submits.get(0).get("authtoken"));
        assertEquals(userDetails().getString("token"), submits.get(1).get("authtoken"));
        assertTrue(server.isValidToken(userId, submits.get(1).get("authtoken")));
    }

    @Test
    public void aTransportFailureIsRetriedAndTheBacklogResentByTheNextInitialize() throws Exception {
        // A retry limit of 1 allows two attempts per match: match-1 fails once and succeeds on its
        // retry (2 requests); match-2 fails twice (requests 3 and 4) and is kept stored.
        server.putDynamicData("requestRetryLimitSubmitMatchResult", "integer", 1);
        PropellerSDK sdk = initialize();
        server.failNext("/submit_score", 1, 503);

        sdk.submitMatchResult(match("match-1"));
        waitFor(() -> server.requests("/submit_score").size() == 2
                && host.stored(".last_match_result").isEmpty());

        server.failNext("/submit_score", 2, 503);
        sdk.submitMatchResult(match("match-2"));
        waitFor(() -> server.requests("/submit_score").size() == 4);
        // No third attempt: the retry limit is 1.
        org.robolectric.Shadows.shadowOf(host.game.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(500);
        host.idle();
        assertEquals(4, server.requests("/submit_score").size());
        assertFalse(host.stored(".last_match_result").isEmpty());

        // Clearing the SDK's static fields acts like a new process while the stored files remain,
        // so the next initialize finds match-2 and resends it as the fifth request.
        SDKTestSupport.resetStaticState();
        servers.select();
        PropellerSDK.onCreate(host.game);
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
        waitFor(() -> host.stored(".last_match_result").isEmpty());
        assertEquals(5, server.requests("/submit_score").size());
        assertEquals("match-2", server.requests("/submit_score").get(4).get("matchID"));
    }

    @Test
    public void tournamentsAreFilteredByCountryAndTestUsers() throws Exception {
        PropellerSDK sdk = initialize();
        String country = Locale.getDefault().getCountry();
        // "ZZ" does not match the local country, so only "here" is broadcast.
        server.addTournament(tournament("elsewhere", new JSONArray().put("ZZ")));
        server.addTournament(tournament("here", new JSONArray().put(country)));

        sdk.syncTournamentInfo();
        waitFor(() -> host.received.containsKey("PropellerSDKTournamentInfo"));
        // Removing the broadcast makes the next waitFor wait for a new one.
        assertEquals("here", host.received.remove("PropellerSDKTournamentInfo").getString("id"));

        // These two have no countries but a userIDList; only the one listing this user's id is
        // broadcast.
        server.addTournament(tournament("for-testers", new JSONArray())
                .put("userIDList", new JSONArray().put(userDetails().getString("id"))));
        server.addTournament(tournament("for-others", new JSONArray())
                .put("userIDList", new JSONArray().put("someone-else")));
        sdk.syncTournamentInfo();
        waitFor(() -> host.received.containsKey("PropellerSDKTournamentInfo"));
        assertEquals("for-testers", host.received.get("PropellerSDKTournamentInfo").getString("id"));
        // After the second sync the stored tournament data holds a single entry, though four
        // tournaments are on the server.
        JSONArray stored = new JSONArray(PropellerSDKStorage.loadTournamentInfoData(host.game));
        assertEquals(1, stored.length());
    }

    @Test
    public void anUnchangedChecksumKeepsTheStoredDynamicData() throws Exception {
        // A cooldown of 0 lets the second requestDynamicData go out at once.
        server.putDynamicData("cooldownRequestDynamicData", "integer", 0);
        PropellerSDK sdk = initialize();
        String checksum = (String) host.stored(".dynamic_data").get("checksum");

        assertTrue(sdk.requestDynamicData());
        waitFor(() -> server.requests("/dynamic_information").size() == 2);
        host.idle();

        // The second request sends the checksum stored after the first, and the stored checksum
        // stays the same after the answer.
        assertEquals(checksum, server.requests("/dynamic_information").get(1).get("checksum"));
        assertEquals(checksum, host.stored(".dynamic_data").get("checksum"));
        assertEquals(0L, PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.value(host.game));
    }

    @Test
    public void aRunningCooldownStopsASecondRequest() throws Exception {
        server.putDynamicData("cooldownSyncTournamentInfo", "integer", 300);
        PropellerSDK sdk = initialize();
        // Counting after initialize measures only the two calls below; neither adds a request, so
        // the 300 s cooldown was already running, and its end date is recorded.
        int requests = server.requests("/tournaments/presence").size();

        sdk.syncTournamentInfo();
        sdk.syncTournamentInfo();
        host.idle();

        assertEquals(requests, server.requests("/tournaments/presence").size());
        assertNotNull(PropellerSDKCooldownManager.instance().getEndDate("cooldownSyncTournamentInfo"));
    }

    @Test
    public void aServerErrorReachesAnalytics() throws Exception {
        PropellerSDK sdk = initialize();
        // The next /dynamics answer is an error with code RULES_BROKEN.
        server.errorNext("/dynamics", "RULES_BROKEN");

        sdk.setUserConditions("{\"level\":\"5\"}");
        sdk.syncUserValues();
        waitFor(() -> hasErrorEvent("requestUserValues"));

        for (JSONObject event : server.analyticsEvents()) {
            if (event.getString("event").equals("requestUserValues")) {
                // The requestUserValues analytics event carries the server's error code in
                // errorData and the game id; no user values are stored.
                assertEquals("RULES_BROKEN", event.getJSONObject("errorData").getString("code"));
                assertEquals(GAME_ID, event.getString("gameId"));
            }
        }
        assertNull(PropellerSDKStorage.loadUserValues(host.game));
    }

    /**
     * optString avoids an exception for events without an "event" name; a match also needs an
     * "error" field.
     */
    private boolean hasErrorEvent(String name) {
        for (JSONObject event : server.analyticsEvents()) {
            if (event.optString("event").equals(name) && event.has("error")) {
                return true;
            }
        }
        return false;
    }
}
