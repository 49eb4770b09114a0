/*
 * Drives the SDK's page activity inside the example game: each test initializes the SDK against
 * the test servers, launches it, then plays the page's part by feeding bridge URLs through
 * host.answer. Assertions read the listener's recorded calls, the URL the page loaded, stored user
 * and match data, dialogs, and the activities the game started. The host and server fields come
 * from the base class, and launch must be followed by openPage before a bridge answer can reach
 * the page.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import example.GameHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK screen: launch, the page bridge, results to the game, social login and deep links.
 */
public class LaunchTest extends SDKTestCase {

    /**
     * Prefix of every bridge URL the page sends; tests append the action name and any query
     * parameters, e.g. BRIDGE + "respond&matchID=m-1".
     */
    private static final String BRIDGE = "propellersdk://bridge?action=";

    /**
     * Returns the intent of the next activity the game started for a result, or null when none is
     * queued; peek reads it without taking it from the queue.
     */
    private Intent nextStarted() {
        return shadowOf(host.game).peekNextStartedActivityForResult() == null ? null :
                shadowOf(host.game).peekNextStartedActivityForResult().intent;
    }

    /**
     * Asserts that launch is accepted and opens the page it started, so callers get a controller
     * ready for host.answer.
     */
    private ActivityController<PropellerSDKActivity> launch(PropellerSDK sdk) {
        assertTrue(sdk.launch(host.listener));
        return host.openPage();
    }

    /**
     * A social login map in the shape sdkSocialLoginCompleted takes: provider, the provider's user
     * ID, token and email.
     */
    private static Map<String, Object> facebookLogin() {
        Map<String, Object> login = new HashMap<String, Object>();
        login.put("provider", "facebook");
        login.put("id", "fb-7");
        login.put("token", "facebook-token");
        login.put("email", "fb-7@example.com");
        return login;
    }

    @Test
    public void lifecycleHooksStoreTheGameAndReportAResume() throws Exception {
        initialize();
        // During initialize the lifecycle hooks record the game activity's class name as the
        // launch activity data.
        assertEquals(host.game.getClass().getName(),
                PropellerSDKStorage.loadApplicationLaunchActivityData(host.game));

        // Taking the game to the background and back must yield an analytics event whose
        // properties give appRunType resume; the server gets it asynchronously, so waitFor polls
        // every recorded event.
        host.controller.pause().stop();
        host.controller.restart().start().resume();
        waitFor(() -> {
            for (JSONObject event : server.analyticsEvents()) {
                JSONObject properties = event.optJSONObject("properties");
                if (properties != null && "resume".equals(properties.optString("appRunType"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void launchShowsThePageWithTheLaunchParametersUntilItHasLoaded() throws Exception {
        // Serves a portrait loading image through dynamic data; the wait below lets the SDK cache
        // it before launch so the page can show it while loading.
        server.putDynamicData("portraitLoadingScreen", "image",
                server.putFile("portrait.png", new byte[] {1, 2, 3}));
        PropellerSDK sdk = initialize();
        waitFor(() -> host.stored(".cached_image").containsKey("portraitLoadingScreen"));
        // "portrait" must become SCREEN_ORIENTATION_SENSOR_PORTRAIT on the page activity, and the
        // game's volume stream is carried over to the page too.
        sdk.setOrientation("portrait");
        host.game.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityController<PropellerSDKActivity> page = launch(sdk);

        Uri url = GameHost.loadedUrl(page);
        assertTrue(url.toString().startsWith(server.onlineSdkUrl() + "?"));
        assertEquals("launch", url.getQueryParameter("action"));
        assertEquals(GAME_ID, url.getQueryParameter("gameID"));
        assertEquals(userDetails().getString("analyticsId"), url.getQueryParameter("analyticsID"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.get().getRequestedOrientation());
        assertEquals(AudioManager.STREAM_MUSIC, page.get().getVolumeControlStream());
        // While the page is open a second launch is refused.
        assertFalse(sdk.launch(host.listener));
        // The loading image is the web view's sibling at index 1 of the same parent; it stays
        // visible until the page reports loaded.
        View loadingImage = ((ViewGroup) GameHost.webView(page.get()).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, loadingImage.getVisibility());

        host.answer(page, BRIDGE + "loaded");
        assertEquals(View.GONE, loadingImage.getVisibility());
        // Dismiss closes the page: the listener sees create, destroy and exit in that order, and
        // launch is accepted again afterwards.
        host.answer(page, BRIDGE + "dismiss");
        assertEquals(Arrays.asList("sdkOnCreate", "sdkOnDestroy", "sdkCompletedWithExit"), host.listener.calls);
        assertTrue(sdk.launch(host.listener));
    }

    @Test
    public void pageResultsReachTheListener() throws Exception {
        PropellerSDK sdk = initialize();

        // Each launch opens a new page; logout ends it with the same exit callback as dismiss.
        host.answer(launch(sdk), BRIDGE + "logout");
        assertTrue(host.listener.calls.contains("sdkCompletedWithExit"));

        // paramsJSON is URL-encoded JSON that the SDK parses into a params map: "round" holding
        // "3" arrives as the number 3 while "seed" holding "9" stays a string, and the raw
        // paramsJSON and action keys are not passed on to the listener.
        host.answer(launch(sdk), BRIDGE + "respond&tournamentID=cup-1&matchID=m-1&paramsJSON="
                + Uri.encode("{\"round\":\"3\",\"seed\":\"9\"}"));
        Map<?, ?> params = (Map<?, ?>) host.listener.match.get("params");
        assertEquals(3, params.get("round"));
        assertEquals("9", params.get("seed"));
        assertEquals("m-1", host.listener.match.get("matchID"));
        assertFalse(host.listener.match.containsKey("paramsJSON"));
        assertFalse(host.listener.match.containsKey("action"));

        // The reason reaches sdkFailed twice, as the message and inside the map of bridge
        // parameters, which the listener records as one string.
        host.answer(launch(sdk), BRIDGE + "failed&message=" + Uri.encode("Server down"));
        assertEquals("sdkFailed: Server down {message=Server down}",
                host.listener.calls.get(host.listener.calls.size() - 1));
    }

    @Test
    public void challengeCountsAndUserDetailsReachTheSdkWhileThePageStaysOpen() throws Exception {
        PropellerSDK sdk = initialize();
        ActivityController<PropellerSDKActivity> page = launch(sdk);

        // The count arrives while the page is open; the sync afterwards broadcasts it as the count
        // extra of PropellerSDKChallengeCountChanged.
        host.answer(page, BRIDGE + "challengecount&count=4");
        // A guest has no challenges on the server: the SDK broadcasts the count it was given.
        sdk.syncChallengeCounts();
        // Runs queued main-looper work so the broadcast is delivered before it is read.
        host.idle();
        assertEquals(4, host.received.get("PropellerSDKChallengeCountChanged").getInt("count"));

        // setuserdetail writes id and type into the stored user details without finishing the
        // page.
        host.answer(page, BRIDGE + "setuserdetail&id=user-9&token=token-9&type=facebook");
        assertEquals("user-9", userDetails().getString("id"));
        assertEquals("facebook", userDetails().getString("type"));
        assertFalse(page.get().isFinishing());
    }

    @Test
    public void aPageThatCannotLoadShowsTheLocalizedErrorAndFails() throws Exception {
        PropellerSDK sdk = initialize();
        // With Spanish chosen, the dialog text must come from LocalizedString, and the expected
        // values below are looked up the same way.
        sdk.setLanguageCode("es");
        ActivityController<PropellerSDKActivity> page = launch(sdk);
        WebView webView = GameHost.webView(page.get());

        // Reports a host lookup failure for the main frame straight to the page's web view client,
        // as a failed load would.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrameRequest(),
                new WebResourceError() {
                    public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return "host lookup"; }
                });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Network_Error);
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Close),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        // Closing the dialog finishes the page; returnFrom hands its result back to the game,
        // which reports sdkFailed with the localized message and a null parameter map.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        host.returnFrom(page);
        assertEquals("sdkFailed: " + message + " null", host.listener.calls.get(host.listener.calls.size() - 1));
    }

    /**
     * A GET request with isForMainFrame true, marking the error as a failure of the page's own
     * load.
     */
    private static android.webkit.WebResourceRequest mainFrameRequest() {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    @Test
    public void withHostLoginTheFirstLaunchAsksToConnectThenLogsInAndRelaunches() throws Exception {
        // Only social login is declared as done by the game; invite and share are not.
        PropellerSDK sdk = initialize(true, false, false);

        // The first launch shows a connect prompt instead of starting the page; accepting it asks
        // the game to log in, through sdkSocialLogin with true.
        assertTrue(sdk.launch(host.listener));
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook - Connect to play your friends", shadowOf(dialog).getMessage());
        assertNull(nextStarted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Arrays.asList("sdkSocialLogin: true"), host.listener.calls);

        // The game reports its login back, and the SDK then starts the page and stores login data
        // that passes validation. It also logs in to the server under that provider, which waitFor
        // sees in the stored user type.
        assertTrue(sdk.sdkSocialLoginCompleted(facebookLogin()));
        assertNotNull(nextStarted());
        assertTrue(PropellerSDK.validateSocialLoginData(PropellerSDKStorage.loadSocialLoginData(host.game)));
        waitFor(() -> "facebook".equals(host.stored(".user_details").get("type")));
        assertEquals(server.userId("facebook", "fb-7"), userDetails().getString("id"));
        host.answer(host.openPage(), BRIDGE + "dismiss");

        // After the first page is dismissed, a further launch starts the page directly, with no
        // prompt.
        assertTrue(sdk.launch(host.listener));
        assertNotNull(nextStarted());
    }

    @Test
    public void declinedHostLoginLaunchesAtOnce() throws Exception {
        PropellerSDK sdk = initialize(true, false, false);

        sdk.launch(host.listener);
        host.idle();
        // Declining the prompt starts the page at once and calls nothing on the listener.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();

        assertNotNull(nextStarted());
        assertTrue(host.listener.calls.isEmpty());
    }

    @Test
    public void socialRequestsFromThePageReachTheGameAndTheirCompletionRelaunchesOnce() throws Exception {
        PropellerSDK sdk = initialize(true, true, true);
        // All three social actions are declared, and valid login data is stored first, so each
        // launch opens the page at once.
        PropellerSDKStorage.storeSocialLoginData(host.game, new JSONObject(facebookLogin()).toString());

        // Each bridge action closes its page and reaches the matching listener method; sociallogin
        // with allowCache=false is reported as sdkSocialLogin with false.
        host.answer(launch(sdk), BRIDGE + "sociallogin&allowCache=false");
        host.answer(launch(sdk), BRIDGE + "socialinvite&message=join");
        host.answer(launch(sdk), BRIDGE + "socialshare&message=won");
        assertTrue(host.listener.calls.contains("sdkSocialLogin: false"));
        assertTrue(host.listener.calls.contains("sdkSocialInvite: {message=join}"));
        assertTrue(host.listener.calls.contains("sdkSocialShare: {message=won}"));

        // The first completion relaunches the page; once that page is dismissed, later completions
        // still return true but start nothing.
        assertTrue(sdk.sdkSocialShareCompleted());
        assertNotNull(nextStarted());
        host.answer(host.openPage(), BRIDGE + "dismiss");
        assertTrue(sdk.sdkSocialShareCompleted());
        assertTrue(sdk.sdkSocialInviteCompleted());
        assertNull(nextStarted());
    }

    @Test
    public void aStoredMatchResultLaunchesWithItAndAnInvalidOneIsErased() throws Exception {
        PropellerSDK sdk = initialize();
        Map<String, Object> match = new HashMap<String, Object>();
        match.put("tournamentID", "cup-1");
        match.put("matchID", "m-2");
        match.put("score", 77L);
        // A submitted match result is kept, and the next launch opens with action=result and the
        // result's matchID.
        sdk.submitMatchResult(match);

        ActivityController<PropellerSDKActivity> page = launch(sdk);
        assertEquals("result", GameHost.loadedUrl(page).getQueryParameter("action"));
        assertEquals("m-2", GameHost.loadedUrl(page).getQueryParameter("matchID"));
        // resultpost marks the result as posted, so after dismissing, the next launch is back to
        // action=launch.
        host.answer(page, BRIDGE + "resultpost");
        host.answer(page, BRIDGE + "dismiss");
        assertEquals("launch", GameHost.loadedUrl(launch(sdk)).getQueryParameter("action"));
        host.listener.calls.clear();

        // This stored result lacks the tournamentID and score the earlier one had; launch counts
        // it as invalid, still succeeds and erases it.
        Bundle invalid = new Bundle();
        invalid.putString("matchID", "m-3");
        PropellerSDKStorage.storeLastOnlineMatchResultData(host.game, invalid);
        // Clears the SDK's reference to its page activity so this launch is not refused as one
        // already open.
        PropellerSDK.setPropellerSDKActivity(null);
        assertTrue(sdk.launch(host.listener));
        assertTrue(PropellerSDKStorage.loadLastOnlineMatchResultData(host.game).isEmpty());
    }

    @Test
    public void deepLinksReachThePageOrTheNextLaunch() throws Exception {
        PropellerSDK sdk = initialize();
        // A notification payload whose deepLink bundle targets a tournament.
        Bundle payload = new Bundle();
        payload.putString("grantooId", "faddface");
        Bundle deepLink = new Bundle();
        deepLink.putString("action", "tournament");
        deepLink.putString("tournamentID", "cup-1");
        payload.putBundle("deepLink", deepLink);

        ActivityController<PropellerSDKActivity> page = launch(sdk);
        // With the page open, the deep link goes to the page as a deepLink({...}) script call
        // carrying the bundle as JSON.
        assertTrue(PropellerSDK.handleNotification(host.game, payload, false));
        host.idle();
        String script = shadowOf(GameHost.webView(page.get())).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("deepLink({"));
        assertTrue(script.contains("\"tournamentID\":\"cup-1\""));
        host.answer(page, BRIDGE + "dismiss");

        // With no page open, the same payload is kept and the next launch's URL carries the deep
        // link's keys as query parameters.
        assertTrue(PropellerSDK.handleNotification(host.game, payload, false));
        Uri url = GameHost.loadedUrl(launch(sdk));
        assertEquals("tournament", url.getQueryParameter("action"));
        assertEquals("cup-1", url.getQueryParameter("tournamentID"));
    }

    @Test
    public void resultsTheSdkDidNotAskForOrCannotReadAreHandledAsSuch() throws Exception {
        PropellerSDK sdk = initialize();
        sdk.launch(host.listener);

        // Request code 999 is not the SDK's, so the result is ignored and the resume reports
        // nothing.
        PropellerSDK.onActivityResult(host.game, 999, Activity.RESULT_OK, new Intent());
        PropellerSDK.onResume(host.game);
        assertTrue(host.listener.calls.isEmpty());

        // The SDK takes 12345 as its own request code; an intent without its result extra leads to
        // exactly one listener call naming the missing key.
        PropellerSDK.onActivityResult(host.game, 12345, Activity.RESULT_OK, new Intent());
        PropellerSDK.onResume(host.game);
        assertEquals(1, host.listener.calls.size());
        assertTrue(host.listener.calls.get(0).contains("Missing or undefined Intent extra "
                + host.game.getPackageName() + ".intent_extra_psdk_result"));
    }
}
