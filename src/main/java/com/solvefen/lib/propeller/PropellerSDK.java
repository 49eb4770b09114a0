package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.solvefen.lib.propeller.FuelAPI.Request;
import com.solvefen.lib.propeller.FuelAPI.RequestCallback;
import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderItem;
import com.solvefen.lib.propeller.PropellerSDKDownloader.PropellerSDKDownloaderListener;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main interface to the PropellerSDK.
 * 
 * @see PropellerSDKListener
 */
@SuppressWarnings("deprecation")
public final class PropellerSDK implements PropellerSDKNotificationListener,
        FuelTransactionAPIListener {

    /**
     * The Android GCM Services payload key.
     * 
     * @see Intent
     */
    private static final String NOTIFICATION_KEY_PAYLOAD = "payload";

    /**
     * The Apple Push Notification Services payload key.
     * 
     * @see #NOTIFICATION_KEY_PAYLOAD
     */
    private static final String NOTIFICATION_KEY_APS = "aps";

    /**
     * The Android GCM Services custom payload data key.
     * 
     * @see Intent
     */
    private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";
    
    /**
     * The notification ticker key.
     * The message displayed on the status bar as the notification message arrives.
     * 
     * @see #NOTIFICATION_KEY_TEXT
     * @see #NOTIFICATION_KEY_TITLE
     * @see #NOTIFICATION_KEY_NUMBER
     */
    private static final String NOTIFICATION_KEY_TICKER = "ticker";

    /**
     * The notification title key.
     * 
     * @see #NOTIFICATION_KEY_TICKER
     * @see #NOTIFICATION_KEY_TEXT
     * @see #NOTIFICATION_KEY_NUMBER
     */
    private static final String NOTIFICATION_KEY_TITLE = "title";

    /**
     * The notification text key.
     * 
     * @see #NOTIFICATION_KEY_TICKER
     * @see #NOTIFICATION_KEY_TITLE
     * @see #NOTIFICATION_KEY_NUMBER
     */
    private static final String NOTIFICATION_KEY_TEXT = "text";

    /**
     * The notification number key.
     * Number of events represented by the notification.
     * 
     * @see #NOTIFICATION_KEY_TICKER
     * @see #NOTIFICATION_KEY_TITLE
     * @see #NOTIFICATION_KEY_TEXT
     */
    private static final String NOTIFICATION_KEY_NUMBER = "number";

    /**
     * The notification deep link key.
     * 
     * @see #NOTIFICATION_KEY_TICKER
     * @see #NOTIFICATION_KEY_TITLE
     * @see #NOTIFICATION_KEY_NUMBER
     */
    private static final String NOTIFICATION_KEY_DEEP_LINK = "deepLink";

    /**
     * The singleton instance.
     */
    private static PropellerSDK sInstance;

    /**
     * The host Activity currently associated with the SDK.
     */
    private static Activity sActivity;

    /**
     * Here for provision of PropellerSDK calls from PropellerSDKActivity.
     */
    private static PropellerSDKActivity sPropellerSDKActivity;

    /**
     * The SDK environment where PropellerSDK services are physically located.
     */
    private static PropellerSDKEnvironment sEnvironment;

    /**
     * The native service notification token provided by the sending server.
     */
    private static String sNotificationToken;

    /**
     * The most recently set native service notification token, even though it
     * may not have been processed yet. For verification against
     * {@link #sNotificationToken}.
     */
    private static String sNotificationTokenCache;

    /**
     * Whether the FuelAPI user Response result handler needs to set the
     * notification token.
     */
    private static boolean sRequestUpdatePushNotificationDetails;

    /**
     * Whether the PropellerSDKActivity is currently starting up.
     * Used to ignore any application on pause operations associated with this
     * transition.
     */
    private static boolean sIsStartingPropellerSDKActivity;

    /**
     * Whether the application is in the background.
     * Originally {@code false} and transitioning to {@code true} when first
     * starting an operation that results in a soft application onPause.
     * Transitions back to {@code false} specifically when the application
     * returns to the foreground.
     */
    static boolean sApplicationHasResumedFromBackground;

    /**
     * Optional callback notification methods for monitoring notification
     * events.
     */
    private static PropellerSDKNotificationListener sNotificationListener;

    /**
     * Deep link data provided by armed notification.
     * Provided to both the PropellerSDKActivity and the WebView.
     * 
     * @see Intent
     */
    private static Bundle sDeepLinkData;
    
    /**
     * A flag to note whether the host successfully logged in to the social
     * provider at least once.
     */
    private static boolean sHasHostLoggedIn;

    /**
     * Staging area for handling notification initiated application on resume
     * events.
     */
    private static PropellerSDKApplicationState sNotificationApplicationState;
    
    /**
     * The game ID associated with this SDK instance.
     */
    private String mGameId;

    /**
     * The game secret associated with this SDK instance.
     */
    private String mGameSecret;

    /**
     * The currently set game orientation.
     */
    private PropellerSDKOrientation mGameOrientation;
    
    /**
     * The currently set game language code.
     */
    private String mGameLangCode;
    
    /**
     * Details about the device on which this SDK is running.
     */
    private String mDeviceId;
    private String mOSVersion;
    private String mPlatform;

    /**
     * The reference to the callback handler provided by the host application.
     */
    private PropellerSDKListener mListener;
    
    /**
     * The result data passed back from the Activity associated with an
     * |onActivityResult| request.
     * 
     * @see #onActivityResult(Activity, int, int, Intent)
     */
    private Intent mResultData;

    /**
     * The number of pending challenges associated with the current user's
     * running tournaments.
     * Used for caching.
     */
    private int mChallengeCount;

    /**
     * Information about the social providers and what they can or cannot do.
     */
    private PropellerSDKSocialProviderManager mSocialProviderManager;

    /**
     * Tracks the social action initiated.
     */
    private PropellerSDKSocialAction mSocialActionInitiated;

    /**
     * Returns the single instance for the SDK Factory class.
     * Once the PropellerSDK has been initialized this method will always return
     * the initialization instance.
     * 
     * @return The single instance for the Factory class.
     * 
     * @see #initialize(String, String)
     */
    public static PropellerSDK instance() {
        return sInstance;
    }
    
    /**
     * Set the SDK environment to use the sandbox link.
     * This method only works prior to an initialize call.
     * 
     * @see #initialize(String, String)
     */
    public static void useSandbox() {
        // The environment can be chosen only once. After initialize has defaulted to PRODUCTION,
        // this only logs a warning.
        if (sEnvironment != null) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Attempting to use a Sandbox configuration on an already defined " +
                    sEnvironment.value() +
                    " environment");
        } else {
            sEnvironment = PropellerSDKEnvironment.SANDBOX;
        }
    }
    
    /**
     * Set the SDK environment to use the specified debug servers.
     * 
     * @param onlineSdkUrl The URL for the Online SDK server.
     * @param fuelApiUrl The URL for the FUEL API server.
     * @param tournamentApiUrl The URL for the Tournament API server.
     * @param challengeApiUrl The URL for the Challenge API server.
     * @param cdnApiUrl The URL for the CDN API server.
     * @param transactionApiUrl The URL for the Transaction API server.
     * @param dynamcisApiUrl The URL for the Dynamics API server.
     * 
     * @see #initialize(String, String)
     */
    private static void useDebugServers(
            String onlineSdkUrl,
            String fuelApiUrl,
            String tournamentApiUrl,
            String challengeApiUrl,
            String cdnApiUrl,
            String transactionApiUrl,
            String dynamcisApiUrl) {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Attempting to use a Debug configuration on an already defined " +
                    sEnvironment.value() +
                    " environment");
        } else {
            // Debug servers reuse the sandbox analytics ID.
            PropellerSDKEnvironment.setDebugEnvironment(
                    onlineSdkUrl,
                    fuelApiUrl,
                    tournamentApiUrl,
                    challengeApiUrl,
                    cdnApiUrl,
                    transactionApiUrl,
                    dynamcisApiUrl,
                    PropellerSDKEnvironment.SANDBOX.analyticsId());
            sEnvironment = PropellerSDKEnvironment.DEBUG;
        }
    }

    /**
     * No social login.
     * 
     * @param gameId The identifier that has been assigned to the game.
     * @param gameSecret The shared secret that has been assigned to the game.
     * 
     * @see #initialize(String, String, String)
     */
    public static void initialize(String gameId, String gameSecret) {
        initialize(gameId, gameSecret, null);
    }
    
    /**
     * Social login with {@code capabilities} for Facebook, hosted.
     * 
     * @param gameId The identifier that has been assigned to the game.
     * @param gameSecret The shared secret that has been assigned to the game.
     * @param loginDefault The default value of the Facebook {@code LOGIN}
     * capability.
     * @param inviteDefault The default value of the Facebook {@code INVITE}
     * capability.
     * @param shareDefault The default value of the Facebook {@code SHARE}
     * capability.
     * 
     * @see #initialize(String, String)
     */
    public static void initialize(
            String gameId,
            String gameSecret,
            boolean loginDefault,
            boolean inviteDefault,
            boolean shareDefault) {
        // Disabled capabilities become JSON nulls, which parseSocialProviderManager skips. With
        // only login enabled, the array holds the LOGIN value followed by two nulls.
        String[] capabilities = {
                loginDefault ? "\"" + PropellerSDKSocialAction.LOGIN.value() + "\"" : "null",
                inviteDefault ? "\"" + PropellerSDKSocialAction.INVITE.value() + "\"" : "null",
                shareDefault ? "\"" + PropellerSDKSocialAction.SHARE.value() + "\"" : "null"
        };
        String auxData =
                "{" +
                    "\"social\":[" +
                    "{" +
                        "\"provider\":\"facebook\"," +
                        "\"cap\":[" +
                            TextUtils.join(",", capabilities) +
                        "]" +
                    "}" +
                ']' +
            '}';
        initialize(gameId, gameSecret, auxData);
    }
    
    /**
     * Initialize the SDK. This will perform an immediate request to update
     * any tournament information immediately.
     * 
     * @param gameId The identifier that has been assigned to the game.
     * @param gameSecret The shared secret that has been assigned to the game.
     * @param auxData The social provider data in JSON format as illustrated in
     * the examples below:
     * <br><p>
     *     game hosted login
     * </p>
     * <pre>
     * <b>{@code
     *     {
     *         "social":[
     *             {
     *                 "provider":"facebook",
     *                 "cap":[
     *                     "login"
     *                 ]
     *             }
     *         ]
     *     }
     * }</b>
     * </pre>
     * 
     * @see #setSocialLoginData(Map)
     */
    private static void initialize(String gameId, String gameSecret, String auxData) {
        // Must run first: it creates the singleton through initializeCore, and
        // PropellerSDK.instance() below would otherwise be null.
        initializeDynamics(gameId, gameSecret);
        
        /* Validate the defined server URLs.
         */
        String onlineSdkUrl = (String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
        String tournamentApiUrl = (String) PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
        String challengeApiUrl = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
        String cdnApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
        String transactionApiUrl = (String) PropellerSDKDynamicData.TRANSACTION_API_URL.value(sActivity);
        
        // junit Assert throws AssertionFailedError, an Error, so a bad URL aborts initialization
        // instead of returning.
        Assert.assertTrue("The online SDK server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(onlineSdkUrl));
        Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(tournamentApiUrl));
        Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(challengeApiUrl));
        Assert.assertTrue("The CDN API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(cdnApiUrl));
        Assert.assertTrue("The TRANSACTION API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(transactionApiUrl));
        
        // On a repeated call, initializeCore returns early but the steps below still run against
        // the existing instance, resetting social state, orientation, language and challenge
        // count, and requesting again.
        PropellerSDK instance = PropellerSDK.instance();
        
        /* Assume not logged in by default.
         */
        sHasHostLoggedIn = false;

        /* Clear out any social login action started.
         * New operations now apply.
         */
        instance.mSocialActionInitiated = null;

        instance.mSocialProviderManager = parseSocialProviderManager(auxData);

        /* The auto orientation responds to the current device view orientation
         * (portrait or landscape).
         */
        instance.mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        
        /* Assume a default of EN for english.
         */
        instance.mGameLangCode = "en";

        instance.mChallengeCount = 0;
        
        instance.initCooldowns();

        instance.initNotifications();
        
        /* Push any match result that has not yet reached the server.
         */
        instance.processMatchResultBacklog();
        
        // false: the result is stored and notifications are scheduled, but no tournament broadcast
        // is sent during initialization.
        instance.requestTournamentInfo(false);
    }
    
    /**
     * Initialize the SDK core and validate the Dynamics API server URL.
     * 
     * @param gameId The identifier that has been assigned to the game.
     * @param gameSecret The shared secret that has been assigned to the game.
     * 
     * @see #initialize(String, String, String)
     */
    public static void initializeDynamics(String gameId, String gameSecret) {
        initializeCore(gameId, gameSecret);
        
        /* Validate the defined server URLs.
         */
        String dynamicsApiUrl = (String) PropellerSDKDynamicData.DYNAMICS_API_URL.value(sActivity);
        Assert.assertTrue("The Dynamics API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(dynamicsApiUrl));
    }
    
    /**
     * Creates the SDK singleton and requests the current user's information.
     * 
     * @param gameId The identifier that has been assigned to the game.
     * @param gameSecret The shared secret that has been assigned to the game.
     * 
     * @see #initialize(String, String, String)
     */
    private static void initializeCore(String gameId, String gameSecret) {
        /* There is no need to make any changes to the environment if the SDK
         * has already been initialized.
         */
        if (PropellerSDK.instance() != null) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Attempting to re-initialize the Propeller SDK");
            return;
        }
        
        /* If any one of the following checks fails, then the application moves
         * into a pre-sdk launch failure state. The game must be completely
         * reloaded.
         */
        Assert.assertTrue("The game ID is undefined or the format is invalid",
                PropellerSDK.isValidGameId(gameId));
        Assert.assertTrue("The game secret is undefined or the format is invalid",
                PropellerSDK.isValidGameSecret(gameSecret));
        // setActivity (through onCreate) must have run, since the constructor and every
        // dynamic-data lookup use sActivity.
        Assert.assertNotNull("Must call setActivity() first", sActivity);
        
        /* Default to production if not already defined.
         */
        if (sEnvironment == null) {
            sEnvironment = PropellerSDKEnvironment.PRODUCTION;
        }
        
        /* Start the singleton flow for the SDK.
         */
        sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment);

        /* Fetch the latest version of the logged in user's information from
         * the server.
         */
        PropellerSDK.requestUserInfo();
    }

    /**
     * Returns whether PropellerSDKActivity has been launched.
     * A launched application is treated differently than a closed
     * application when handling notifications.
     * 
     * @return {@code true} if launched, {@code false} otherwise.
     */
    private static boolean isLaunched() {
        return sPropellerSDKActivity != null;
    }
    
    /**
     * Returns whether the specified game identifier is valid.
     * 
     * @param gameId The game identifier.
     * 
     * @return {@code true} if the identifier is valid, {@code false} otherwise.
     */
    private static boolean isValidGameId(String gameId) {
        return !TextUtils.isEmpty(gameId);
    }

    /**
     * Returns whether the specified game secret is valid.
     * 
     * @param secret The game secret.
     * 
     * @return {@code true} if the secret is valid, {@code false} otherwise.
     */
    private static boolean isValidGameSecret(String secret) {
        return !TextUtils.isEmpty(secret);
    }

    /**
     * Check to make sure that the game orientation format is valid.
     * 
     * @param orientation The game orientation.
     * 
     * @return {@code true} if the format is valid, {@code false} otherwise.
     * 
     * @see PropellerSDKOrientation#findByValue(String)
     */
    private static boolean isValidGameOrientation(String orientation) {
        return PropellerSDKOrientation.findByValue(orientation) != null;
    }

    /**
     * Check to make sure that the server URL is properly formed.
     * 
     * @param url The server URL.
     * 
     * @return {@code true} if the URL is valid, {@code false} otherwise.
     */
    private static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        
        boolean valid;
        try {
            // java.net.URI also accepts relative references, so this rejects only malformed syntax
            // such as embedded spaces, not a missing scheme or host.
            new URI(url);
            valid = true;
        } catch (URISyntaxException urise) {
            valid = false;
        }
        
        return valid;
    }
    
    /**
     * Returns whether the specified tournament identifier is valid.
     * 
     * @param tournamentId The identifier for the tournament.
     * 
     * @return {@code true} if the tournament identifier is valid,
     * {@code false} otherwise.
     */
    private static boolean isValidTournamentId(String tournamentId) {
        return !TextUtils.isEmpty(tournamentId);
    }
    
    /**
     * Returns whether the specified match identifier is valid.
     * 
     * @param matchId The identifier for the match.
     * 
     * @return {@code true} if the match identifier is valid,
     * {@code false} otherwise.
     */
    private static boolean isValidMatchId(String matchId) {
        return !TextUtils.isEmpty(matchId);
    }
    
    /**
     * Returns whether the specified score value is valid.
     * 
     * @param score The score for the round.
     * 
     * @return {@code true} if the score is valid.
     * {@code false} otherwise.
     */
    private static boolean isValidScore(Object score) {
        return score != null;
    }

    /**
     * Verifies that the match result data has all of the expected details and
     * formatted information.
     * 
     * @param matchResult The match data.
     * 
     * @return {@code true} if valid, {@code false} otherwise.
     */
    private static boolean isValidMatchResult(Bundle matchResult) {
        if (matchResult == null) {
            return false;
        }
        // All three keys must be present. Bundle.getString returns null when the stored value is
        // not a String, so a numeric tournament or match ID fails the checks below even though the
        // key exists.
        if (!matchResult.containsKey(PropellerSDKParam.TOURNAMENT_ID.value())
                || !matchResult.containsKey(PropellerSDKParam.MATCH_ID.value())
                || !matchResult.containsKey(PropellerSDKParam.SCORE.value())) {
            return false;
        }
        
        if (PropellerSDK.isValidTournamentId(
                matchResult.getString(PropellerSDKParam.TOURNAMENT_ID.value())) == false) {
            return false;
        }
        
        if (PropellerSDK.isValidMatchId(
                matchResult.getString(PropellerSDKParam.MATCH_ID.value())) == false) {
            return false;
        }

        // The score may be of any type; only its presence is checked.
        if (PropellerSDK.isValidScore(matchResult.get(PropellerSDKParam.SCORE.value())) == false) {
            return false;
        }
        
        return true;
    }

    /**
     * Saves the reference to the current singleton activity. Because the
     * singleton could be referenced internally by a static method, the host
     * singleton must be called prior to any internal operations.
     * 
     * @param activity The singleton activity associated with the SDK.
     * 
     * @see #onCreate(Activity)
     */
    private static void setActivity(Activity activity) {
        Assert.assertNotNull("The Activity set for the SDK is null", activity);
        sActivity = activity;
    }

    /**
     * Reference storing for the currently running PropellerSDKActivity.
     * Performed by the PropellerSDKActivity itself.
     * 
     * @param propellerSDKActivity The currently running PropellerSDKActivity.
     */
    static void setPropellerSDKActivity(PropellerSDKActivity propellerSDKActivity) {
        sPropellerSDKActivity = propellerSDKActivity;
    }
    
    /**
     * Sets the host login data received.
     * 
     * @param socialLoginData The social login information.
     * 
     * @return {@code true} for success, {@code false} for failure
     * 
     * @see #initialize(String, String, String)
     * @see #updateUserDetails(Bundle)
     * @see #requestUserInfo()
     */
    private boolean setSocialLoginData(Map<String, Object> socialLoginData) {
        if (sActivity == null
                || socialLoginData == null) {
            return false;
        }
        
        if (PropellerSDK.validateSocialLoginData(socialLoginData) == false) {
            return false;
        }
        
        JSONObject socialLoginDataJSON = null;
        try {
            socialLoginDataJSON = JSONHelper.toJSONObject(socialLoginData);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem coercing a Map into a JSON object");
            return false;
        }
        
        PropellerSDKStorage.storeSocialLoginData(PropellerSDK.sActivity, socialLoginDataJSON.toString());
        
        /* Once social login data has been obtained, the user has a chance of
         * being modified. Clear out the user details and refresh the user
         * info.
         */
        PropellerSDK.this.updateUserDetails(new Bundle());
        PropellerSDK.requestUserInfo();

        return true;
    }

    /**
     * Notification that the number of challenges associated with the current
     * user has changed.
     * 
     * @param count The number of challenges.
     */
    void setChallengeCounts(int count) {
        this.mChallengeCount = count;
    }
    
    /**
     * Stores the game orientation. This information should be provided prior
     * to initialization, otherwise the SDK will start with the default.
     * 
     * @param orientation The defined game screen orientation.
     * 
     * @see PropellerSDKOrientation#findByValue(String)
     */
    public void setOrientation(String orientation) {
        PropellerSDKUtil.log(LogLevel.DEBUG, "setOrientation to " + orientation);
        Assert.assertTrue("The gameOrientation format is invalid",
                PropellerSDK.isValidGameOrientation(orientation));
        this.mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
    }
    
    /**
     * Set the preferred language code. The user will have the option to change this
     * after launching the SDK.
     * @param langCode The language code. Typically two characters, "en" for English.
     */
    @SuppressLint("DefaultLocale")
    public void setLanguageCode(String langCode) {
        if (langCode == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Undefined language code");
            return;
        }
        // "en-US" becomes "en"; one-character codes and null are rejected and leave the previous
        // code in place.
        if (langCode.length() < 2) {
            PropellerSDKUtil.log(LogLevel.WARN, "Invalid language code: " + langCode);
            return;
        }
        PropellerSDKUtil.log(LogLevel.DEBUG, "Setting language code to " + langCode);
        this.mGameLangCode = langCode.substring(0, 2).toLowerCase();
        
        /* Only the first two characters, the language code, are used.
         */
        LocalizedString.sharedInstance().setLanguage(mGameLangCode);
    }
    
    /**
     * Sets the default image resource to use with the notifications posted by
     * the SDK. The {@code iconResId} is normally a drawable resource.
     * 
     * @param iconResId The resource identifier for the drawable or mipmap.
     * 
     * @return {@code true} if the icon resource ID has been set, {@code false}
     * otherwise.
     */
    public boolean setNotificationIcon(int iconResId) {
        return PropellerSDKUtil.setNotificationSmallIconResId(iconResId);
    }

    /**
     * Sets the default image resource to use with the notifications posted by
     * the SDK. By default, this will search for a drawable resource. To search
     * for a mipmap resource, include the resource type in the string name
     * (e.g., "mipmap/logo").
     * 
     * @param iconName The name of the drawable or mipmap.
     * 
     * @return {@code true} if the icon resource ID has been set, {@code false}
     * otherwise.
     */
    public boolean setNotificationIcon(String iconName) {
        int iconResId = 0;
        
        if (iconName != null) {
            String packageName = sActivity.getPackageName();
            
            Resources resources = sActivity.getResources();
            // Only drawable resources are looked up by name. A null name passes 0 to the int
            // overload.
            iconResId = resources.getIdentifier(iconName, "drawable", packageName);
            if (iconResId == 0) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Unable to retrieve the drawable resource ID for " + iconName);
                return false;
            }
        }
        
        return setNotificationIcon(iconResId);
    }

    /**
     * Handles the native service notification token. This method simply sets
     * the token cache and leaves the actual operation of sending the token to
     * |setInnerNotificationToken|. The inner call is used by the SDK when
     * handling notification enabled and disabled callbacks.
     * 
     * @param notificationToken The service-provided notification token.
     * 
     * @see #setInnerNotificationToken(String)
     */
    public static void setNotificationToken(String notificationToken) {
        // Repeated calls with the same token, including repeated nulls, are ignored. The cache
        // always holds the last token the host supplied, so enabling PUSH later can send it
        // through sdkOnNotificationEnabled.
        if (TextUtils.equals(notificationToken, sNotificationTokenCache)) {
            return;
        }

        /* A valid notification token might not actually be processed if the
         * notification type is not enabled. It will be if the notification
         * type is enabled. Regardless, the SDK still needs to bookkeep the
         * token. The inner call will identify any changes in state of the
         * token and update the server accordingly.
         */
        sNotificationTokenCache = notificationToken;
        boolean notificationsEnabled = PropellerSDK.isNotificationEnabled(sActivity,
                PropellerSDKNotificationType.PUSH);

        /* Neither of these flags can be both set to true. At most, one can be
         * set.
         * ( cached notification token is empty ) and
         *     ( notification is not being enabled ) and
         *     ( current notification token is not empty ) =
         *         notification is being disabled
         * ( cached notification token is not empty ) and
         *     ( notification is being enabled ) and
         *     ( current notification token is empty ) =
         *         notification is being enabled
         */
        boolean synchronizeNotificationState =
                (TextUtils.isEmpty(notificationToken) &&
                    !notificationsEnabled &&
                    !TextUtils.isEmpty(sNotificationToken)) ||
                (!TextUtils.isEmpty(notificationToken) &&
                    notificationsEnabled &&
                    TextUtils.isEmpty(sNotificationToken));

        if (synchronizeNotificationState) {
            PropellerSDK.setInnerNotificationToken(notificationToken);
        }
    }

    /**
     * Handles the native service notification token. This method will assume
     * that the caller has determined if the notification state is able to
     * modified. 
     * 
     * @param notificationToken The service-provided notification token.
     * 
     * @see #setNotificationToken(String)
     */
    private static void setInnerNotificationToken(String notificationToken) {
        /* Nothing to do if there was no actual change in token.
         */
        if (TextUtils.equals(notificationToken, sNotificationToken)) {
            return;
        }
        
        sNotificationToken = notificationToken;
        
        // The flag records a request that could not be made, for example when called before the
        // singleton exists. The user-info callback then retries the request with the current token
        // and clears the flag.
        sRequestUpdatePushNotificationDetails =
                !PropellerSDK.requestUpdatePushNotificationDetails(sNotificationToken);
    }
    
    /**
     * Returns the data associated with host social login capabilities
     * available.
     * 
     * @return {@link JSONObject} mapping each login capable provider to
     * whether the host has logged in. For example, the format for a Facebook
     * capable system:
     * <pre>
     * <b>{@code
     *     {
     *         "facebook":false
     *     }
     * }</b>
     * </pre>
     * 
     * @see #initialize(String, String, String)
     */
    private JSONObject getHostLoginData() {
        /* Only the login capability is of interest here.
         */
        String[] capabilities = new String[] {
                PropellerSDKSocialAction.LOGIN.value()
        };

        // Every login-capable provider gets the same flag, for example {"facebook":true} after a
        // successful host login.
        Set<String> providers = this.mSocialProviderManager.getProviders(capabilities);
        
        JSONObject hostLoginData = new JSONObject();
        
        for (String provider : providers) {
            if (TextUtils.isEmpty(provider)) {
                continue;
            }
            
            try {
                hostLoginData.put(provider, PropellerSDK.sHasHostLoggedIn);
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                        "Problem setting the host login data for " + provider);
            }
        }
        
        return hostLoginData;
    }
    /**
     * Returns a list of tournaments and their details obtained from the
     * server.
     * 
     * @return the cached list of tournaments.
     */
    private List<Object> getTournaments() {
        String jsonString = PropellerSDKStorage.loadTournamentInfoData(PropellerSDK.sActivity);
        if (jsonString == null) {
            return null;
        }
        try {
            return JSONHelper.toList(new JSONArray(jsonString), true);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem parsing tournament info");
        }
        return null;
    }
    
    /**
     * Returns the information regarding the running tournament that ends
     * first.
     * 
     * @return the best tournament information available.
     */
    private Bundle getTournamentInfo() {
        // Picks the tournament with the earliest end date that is still in the future, whether or
        // not it has started. Entries lacking either date are skipped, and on equal end dates the
        // first one wins.
        List<Object> list = this.getTournaments();
        if (list == null) {
            return null;
        }
        long currentDate = System.currentTimeMillis();
        String startDateKey = "startDate";
        String endDateKey = "endDate";
        long tournamentStartDate = 0;
        long tournamentEndDate = Long.MAX_VALUE;
        Bundle tournamentInfo = null;
        for (Object object : list) {
            Bundle resultItem = (Bundle)object;
            
            long startDate = resultItem.getLong(startDateKey, -1L);
            long endDate = resultItem.getLong(endDateKey, -1L);
            if (startDate == -1L
                    || endDate == -1L) {
                continue;
            }
            
            if (currentDate < endDate
                    && endDate < tournamentEndDate) {
                tournamentInfo = resultItem;
                tournamentStartDate = startDate;
                tournamentEndDate = endDate;
            }
        }
        
        if (tournamentInfo != null) {
            // Stored dates are in milliseconds, and the broadcast uses seconds. For example,
            // 120000 becomes 120.
            tournamentInfo.putLong(startDateKey, tournamentStartDate / 1000L);
            tournamentInfo.putLong(endDateKey, tournamentEndDate / 1000L);
        }
        
        return tournamentInfo;
    }
    
    /**
     * Starts the PropellerSDKActivity for processing.
     * 
     * @param action The PropellerSDKActivity action to perform.
     * @param params The parameters associated with the specified launch action.
     * @param listener The optional callback handler for progress events.
     * 
     * @return {@code true} if launching, {@code false} otherwise.
     * 
     * @see PropellerSDKAction
     */
    private boolean launch(
            PropellerSDKAction action,
            Bundle params,
            PropellerSDKListener listener) {
        if (action == null) {
            return false;
        }
        
        mListener = listener;
        
        // The application package name is used so the prefix matches the key that onResume builds
        // from the application context.
        String packageName = sActivity.getApplicationContext().getPackageName();
        
        Intent intent = new Intent(sActivity, PropellerSDKActivity.class);
        // Every extra key is prefixed with the host package name, and PropellerSDKActivity and
        // onResume must build the same keys.
        intent.putExtra(packageName + ".intent_extra_psdk_url",
                Uri.parse((String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(PropellerSDK.sActivity)));
        intent.putExtra(packageName + ".intent_extra_psdk_params",
                params == null ? new Bundle() : params);
        intent.putExtra(packageName + ".intent_extra_psdk_launch_params",
                this.getLaunchParams(action));
        // The action is passed by enum ordinal, so PropellerSDKActivity must decode it with the
        // same PropellerSDKAction declaration order.
        intent.putExtra(packageName + ".intent_extra_psdk_launch_action", action.ordinal());
        intent.putExtra(packageName + ".intent_extra_psdk_launch_orientation",
                mGameOrientation == null ? PropellerSDKOrientation.CURRENT_AUTO.value() :
                    mGameOrientation.value());
        intent.putExtra(packageName + ".intent_extra_psdk_volume_control_stream",
                sActivity.getVolumeControlStream());

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        // Set before startActivityForResult because starting the SDK activity pauses the host.
        // onPause consumes this flag once, so that pause is not counted as the application going
        // to the background.
        PropellerSDK.sIsStartingPropellerSDKActivity = true;
        
        sActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        // Pairs with FLAG_ACTIVITY_NO_ANIMATION to suppress the transition on both the intent and
        // the pending-transition level.
        sActivity.overridePendingTransition(0, 0);
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
            PropellerSDKUtil.dumpMemoryInfo(true);
        }
        
        return true;
    }

    /**
     * Starts the PropellerSDKActivity for processing.
     * 
     * @param listener The optional callback handler for progress events.
     * 
     * @return {@code true} if launching, {@code false} otherwise.
     * 
     * @see PropellerSDKAction
     */
    public boolean launch(PropellerSDKListener listener) {
        /* No action to take if already launched.
         */
        if (PropellerSDK.isLaunched()) {
            return false;
        }
        
        /* A pending online match result takes precedence over a normal
         * launch. Invalid leftover match data is discarded.
         */
        Bundle matchData = PropellerSDKStorage.loadLastOnlineMatchResultData(sActivity);
        // A stored online match result always wins over a plain launch and is replayed with the
        // RESULT action. An entry that fails validation is erased below so it is not retried on
        // every launch.
        if (PropellerSDK.isValidMatchResult(matchData)) {
            return launchWithMatchResult(matchData, listener);
        }
        if (matchData != null && !matchData.isEmpty()) {
            PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, null);
        }
        
        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
        if (analytics.shouldSendAnalytics(sActivity)) {
            analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH);
        }
        
        /* This result should be true only when the social login flow is
         * invoked.
         */
        if (validateDelayedLaunch(PropellerSDK.sActivity)
                && delayedLaunch(listener)) {
            return true;
        }
        
        /* Otherwise, nothing else will impact the normal launch process.
         */
        return launch(PropellerSDKAction.LAUNCH, null, listener);
    }

    /**
     * Starts the PropellerSDKActivity for processing a match result.
     * 
     * @param matchResult Required. Contains the details about the match, such
     * as the tournament and match identifiers.
     * @param listener Optional. The callback handler for progress events.
     * 
     * @return {@code true} if launching, {@code false} otherwise.
     * 
     * @see PropellerSDKAction
     */
    private boolean launchWithMatchResult(
            Bundle matchResult,
            PropellerSDKListener listener) {
        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
        if (analytics.shouldSendAnalytics(sActivity)) {
            Map<PropellerSDKAnalytics.Property, Object> data =
                    new HashMap<PropellerSDKAnalytics.Property, Object>();
            data.put(PropellerSDKAnalytics.Property.TOURNAMENT_ID,
                    matchResult.get(PropellerSDKParam.TOURNAMENT_ID.value()));
            data.put(PropellerSDKAnalytics.Property.MATCH_ID,
                    matchResult.get(PropellerSDKParam.MATCH_ID.value()));
            analytics.sendAnalytics(sActivity,
                    PropellerSDKAnalytics.Event.LAUNCH_WITH_RESULT,
                    data);
        }
        
        return launch(PropellerSDKAction.RESULT, matchResult, listener);
    }

    /**
     * Asks the user whether to connect with the social provider before
     * launching, then either starts the social login or launches directly.
     * 
     * @param listener The optional callback handler for progress events.
     * @return {@code true} if the deferred launch operation has begun,
     * otherwise {@code false}.
     * @see PropellerSDKAction
     */
    private boolean delayedLaunch(final PropellerSDKListener listener) {
        mListener = listener;
        // A listener is required because social login is delegated to the host through it. Without
        // one the caller falls back to a normal launch.
        if (listener == null) {
            return false;
        }
        
        // Returns as soon as the dialog is queued; the real launch happens in one of the
        // runnables. "Yes" tries social login and falls back to a plain launch if the host
        // refuses. "No" or cancel launches directly.
        return requestSocialLoginPermission(sActivity,
                new Runnable() {
                    @Override
                    public void run() {
                        // When socialLogin returns true, it has marked LOGIN as initiated, and the
                        // launch happens later when the host calls sdkSocialLoginCompleted.
                        if (socialLogin(true, listener)) {
                            return;
                        }
                        launch(PropellerSDKAction.LAUNCH, null, listener);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        launch(PropellerSDKAction.LAUNCH, null, listener);
                    }
                });
    }
    
    /**
     * Returns the data to send to the PropellerSDKActivity.
     * 
     * @param action The launch action.
     * 
     * @return The parameters specifically designed for PropellerSDKActivity
     * launches
     */
    private Bundle getLaunchParams(PropellerSDKAction action) {
        Bundle params = new Bundle();
        params.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), "4.3");
        params.putString(PropellerSDKParam.BUILD_NUMBER.value(), "192");
        params.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
        params.putString(PropellerSDKParam.GAME_ID.value(), this.mGameId);
        params.putString(PropellerSDKParam.GAME_SECRET.value(), this.mGameSecret);
        params.putString(PropellerSDKParam.DEVICE_ID.value(), this.mDeviceId);
        params.putString(PropellerSDKParam.LANG_CODE.value(), this.mGameLangCode);
        params.putString(PropellerSDKParam.OS_TYPE.value(), "Android");
        params.putString(PropellerSDKParam.OS_VERSION.value(), this.mOSVersion);
        params.putString(PropellerSDKParam.PLATFORM_VERSION.value(), this.mPlatform);
        
        // Token details are sent only while PUSH is enabled, matching what the server was last
        // told.
        if (PropellerSDK.sNotificationToken != null
                && PropellerSDKNotificationManager.isEnabled(sActivity,
                        PropellerSDKNotificationType.PUSH)) {
            params.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), "gcms");
            params.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(),
                    PropellerSDK.sNotificationToken);
            params.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(), "2");
        }

        Resources resources = PropellerSDK.sActivity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        params.putString(PropellerSDKParam.SCREEN_DENSITY.value(),
                Float.toString(displayMetrics.density));
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            params.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
        }
        // Host login data is sent only when a provider declared the login capability.
        if (this.hasSocialLogin()) {
            params.putString(PropellerSDKParam.HOST_LOGIN.value(),
                    getHostLoginData().toString());
        }

        String userStartDate = null;
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);
        if (userDetails != null) {
            userStartDate = userDetails.getString(PropellerSDKUserDetail.START_DATE.value());
        }
        // "1" when stored user details include a start date, otherwise "0".
        params.putString(PropellerSDKParam.USER_PRESENT.value(),
                TextUtils.isEmpty(userStartDate) ? "0" : "1");
        
        String analyticsId = userDetails == null ? null : userDetails.getString(
                PropellerSDKUserDetail.ANALYTICS_ID.value());
        params.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);
        
        this.processDeepLinkForLaunch(params);
        
        return params;
    }
    
    /**
     * Makes a request to the server to obtain the current challenge count of
     * the current user.
     * The count will be provided through a local broadcast.
     */
    public void syncChallengeCounts() {
        if (PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity) == false) {
            return;
        }

        /* "0" requests a count across all tournaments.
         */
        List<String> tournamentList = new ArrayList<String>();
        // The single ID "0" asks for one total across all tournaments.
        tournamentList.add("0");
        
        // If no request could be made, the cached count is broadcast instead. Offline, nothing is
        // broadcast.
        if (requestChallengeCounts(tournamentList) == false) {
            broadcastChallengeCount(this.mChallengeCount);
        }
    }
    
    /**
     * Requests the server to provide tournament details.
     */
    public void syncTournamentInfo() {
        if (PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity) == false) {
            return;
        }

        /* If no request could be made, broadcast the cached data instead.
         */
        if (requestTournamentInfo(true) == false) {
            broadcastTournamentInfo(getTournamentInfo());
        }
    }
    
    /**
     * Requests the server to provide a list of available virtual goods.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean syncVirtualGoods() {
        PropellerSDKUtil.log(LogLevel.DEBUG, "syncVirtualGoods");
        if (PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity) == false) {
            return false;
        }
        
        FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
        
        // A second sync while a session is active is refused, so two sessions never run at once.
        if (FuelTransactionAPI.instance().vgServerActive()) {
            return false;
        }
        
        /* We must request virtual goods on the UI thread.
         */
        PropellerSDK.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PropellerSDK.this.requestVirtualGoods();
            }
        });
        return true;
    }
    
    /**
     * Acknowledges virtual goods as either consumed or failed.
     * 
     * @param transactionId The transaction identifier associated with the
     *        original virtual good.
     * @param consumed {@code true} if the virtual good has been successfully
     *        processed, {@code false} otherwise.
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean acknowledgeVirtualGoods(final String transactionId, final boolean consumed) {
        if (PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity) == false) {
            return false;
        }

        FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
        
        if (!FuelTransactionAPI.instance().vgServerActive()) {
            return false;
        }

        final String vgTransactionID = FuelTransactionAPI.instance().vgServerTransactionID();
        if (TextUtils.isEmpty(vgTransactionID)) {
            return false;
        }
        if (TextUtils.isEmpty(transactionId)) {
            return false;
        }
        // The acknowledgement must name the transaction of the active session; any other ID is
        // rejected before anything is sent.
        if (transactionId.equals(vgTransactionID) == false) {
            return false;
        }
        
        /* We must acknowledge virtual goods on the UI thread.
         */
        PropellerSDK.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PropellerSDK.this.ackVirtualGoods(transactionId, consumed);
            }
        });
        return true;
    }

    /**
     * Performs cleanup after a request to the host to login against the social
     * provider.
     * 
     * @param socialLoginData Optional. Provides login information if a user
     * has logged in, {@code null} otherwise. The required keys are
     * "provider", "id", "token" and "email".
     * 
     * @return {@code true} for success, {@code false} for failure
     */
    public boolean sdkSocialLoginCompleted(Map<String, Object> socialLoginData) {
        // A null map means the user cancelled: nothing is stored, the host-login flag becomes
        // false, and this still counts as success.
        PropellerSDK.sHasHostLoggedIn = socialLoginData != null;
        
        boolean operationSuccessful = false;
        
        /* A null value means cancellation. Do not update anything.
         */
        if (socialLoginData == null) {
            operationSuccessful = true;
        } else if (setSocialLoginData(socialLoginData) == true) {
            operationSuccessful = true;
        } else {
            String resultString = PropellerSDKUtil.toString(socialLoginData);
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Unable to store the social login data: " + resultString);
        }
        
        // The launch check is evaluated first, so the SDK relaunches even when storing the login
        // data failed; the return value then reports false.
        return sdkSocialActionCompleted(PropellerSDKSocialAction.LOGIN) && operationSuccessful;
    }

    /**
     * Performs cleanup after a request to the host to invite a friend.
     * 
     * @return {@code true} for success, {@code false} for failure
     */
    public boolean sdkSocialInviteCompleted() {
        return sdkSocialActionCompleted(PropellerSDKSocialAction.INVITE);
    }

    /**
     * Performs cleanup after a request to the host to share with a friend.
     * 
     * @return {@code true} for success, {@code false} for failure
     */
    public boolean sdkSocialShareCompleted() {
        return sdkSocialActionCompleted(PropellerSDKSocialAction.SHARE);
    }

    /**
     * Performs cleanup after any request to the host to perform any action
     * via its social provider.
     * 
     * @return {@code true} for success, {@code false} for failure
     */
    private boolean sdkSocialActionCompleted(PropellerSDKSocialAction socialAction) {
        // Only the completion of the action that was initiated triggers a relaunch, and the marker
        // is cleared first so that a duplicate completion call returns true without launching
        // again.
        if (mSocialActionInitiated == socialAction) {
            mSocialActionInitiated = null;
            return launch(PropellerSDKAction.LAUNCH, null, mListener);
        }

        return true;
    }
    
    /**
     * Static method hooked with the Activity onCreate method.
     * 
     * @param activity The current Activity reference.
     */
    public static void onCreate(Activity activity) {
        PropellerSDK.setActivity(activity);
        
        PropellerSDKUtil.clearNotifications(activity);

        PropellerSDKStorage.storeApplicationData(activity);
    }

    /**
     * Static method hooked with the Activity onActivityResult method.
     * 
     * @param activity The current Activity reference.
     */
    public static void onActivityResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent data) {
        PropellerSDK.setActivity(activity);
        
        PropellerSDK instance = PropellerSDK.instance();
        if (instance == null) {
            return;
        }
        
        // The host forwards all of its activity results, so anything that is not this SDK's
        // request code is ignored. The host's own request codes must therefore not reuse
        // ACTIVITY_REQUEST_CODE.
        if (requestCode != ACTIVITY_REQUEST_CODE) {
            return;
        }
        
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        
        if (data == null) {
            instance.reportSdkFailed(activity,
                    "Missing or undefined expected Intent");
            return;
        }
        // The result is only stored here. It is processed in onResume, which Android calls after
        // onActivityResult, and a RESULT_CANCELED return leaves any earlier stored data untouched.
        instance.mResultData = data;
    }

    /**
     * Static method hooked with the Activity onResume method.
     * 
     * @param activity The current Activity reference.
     */
    public static void onResume(Activity activity) {
        PropellerSDK.setActivity(activity);
        
        // The flag is cleared before the analytics are sent, so a single background period
        // produces at most one resume event even if onResume runs again.
        if (PropellerSDK.sApplicationHasResumedFromBackground) {
            PropellerSDK.sApplicationHasResumedFromBackground = false;
            
            PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
            
            if (analytics != null && analytics.shouldSendAnalytics(activity)) {
                Map<PropellerSDKAnalytics.Property, Object> data =
                        new HashMap<PropellerSDKAnalytics.Property, Object>();
                data.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                analytics.sendAnalytics(PropellerSDK.sActivity,
                        PropellerSDKAnalytics.Event.APP_RUN,
                        data);

                if (PropellerSDKUtil.hasUser(activity)) {
                    data = new HashMap<PropellerSDKAnalytics.Property, Object>();
                    data.put(PropellerSDKAnalytics.Property.CONTEXT, "resume");
                    analytics.sendAnalytics(activity,
                            PropellerSDKAnalytics.Event.ACTIVE_USER, data);
                }
            }
        }
        
        // A notification application state is staged by handleNotification while the SDK activity
        // is not running. It is consumed exactly once here and becomes an implicit-launch
        // broadcast.
        if (PropellerSDK.sNotificationApplicationState != null) {
            PropellerSDKApplicationState applicationState =
                    PropellerSDK.sNotificationApplicationState;
            PropellerSDK.sNotificationApplicationState = null;
            
            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                PropellerSDKUtil.log(LogLevel.DEBUG,
                        "Notification application state: " + applicationState.value());
            }
    
            PropellerSDK.broadcastImplicitLaunch(activity, applicationState);
        } else if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(LogLevel.DEBUG,
                    "Notification application state is not defined");
        }
        
        /* Result processing requires an initialized instance.
         */
        PropellerSDK instance = PropellerSDK.instance();
        if (instance == null) {
            return;
        }
        
        if (instance.mResultData == null) {
            return;
        }
        
        // The result is cleared before it is handled, so a failure below cannot cause the same
        // result to be processed again on the next resume.
        Intent resultData = instance.mResultData;
        instance.mResultData = null;

        String packageName = activity.getApplicationContext().getPackageName();
        String key = packageName + ".intent_extra_psdk_result";
        
        PropellerSDKResult result =
                (PropellerSDKResult)resultData.getParcelableExtra(key);
        if (result == null) {
            instance.reportSdkFailed(activity,
                    "Missing or undefined Intent extra " + key);
            return;
        }
        
        PropellerSDKResult.State resultState = result.getState();
        if (resultState == null) {
            instance.reportSdkFailed(activity,
                    "Result state is not set");
            return;
        }
        
        switch (resultState) {
            case SUCCESS:
                instance.handleActivityResultSuccess(activity, result);
                break;
            case FAILED:
                instance.handleActivityResultFailed(activity, result);
                break;
            default:
                break;
        }

        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
            PropellerSDKUtil.dumpMemoryInfo(true);
        }
    }

    /**
     * Static method hooked with the Activity onPause method.
     * 
     * @param activity The current Activity reference.
     */
    public static void onPause(Activity activity) {
        PropellerSDK.setActivity(activity);

        // Consumes the one pause caused by launching PropellerSDKActivity. Any other pause marks
        // the app as backgrounded unless the activity is finishing, and the next onResume then
        // reports a "resume" app run.
        if (PropellerSDK.sIsStartingPropellerSDKActivity) {
            PropellerSDK.sIsStartingPropellerSDKActivity = false;
        } else {
            PropellerSDK.sApplicationHasResumedFromBackground = !activity.isFinishing();
        }
    }
    
    /**
     * Performs notification to the SDK that is based upon a GCM server push
     * notification. This is expected to handle local silent notification
     * processing if the application is running or create the actual
     * notification otherwise.
     * 
     * @param context The application context.
     * @param gcmData The GCM provider specific data.
     * @param launchIntent The Intent to use with either an implicit launch or
     * the local notification launch.
     * 
     * @return {@code true} if the notification was handled, {@code false}
     * otherwise.
     */
    public static boolean handleGCMNotification(Context context,
            Intent gcmData,
            Intent launchIntent) {
        if (context == null || gcmData == null) {
            return false;
        }
        
        String payloadJSONString = gcmData.getStringExtra(PropellerSDK.NOTIFICATION_KEY_PAYLOAD);
        JSONObject payloadJSONObject = JSONHelper.parseJSONObject(payloadJSONString);
        if (payloadJSONObject == null) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Problem parsing the GCM notification playload");
            return false;
        }
        
        Bundle payload = null;
        
        try {
            payload = JSONHelper.toBundle(payloadJSONObject);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem coercing JSON object to a Bundle");
            return false;
        }
        
        if (PropellerSDK.validateNotification(context, payload) == false) {
            return false;
        }
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(LogLevel.DEBUG, "GCM notification: " + payload.toString());
        }
        
        // In a running app the notification is not posted. A deep link goes straight to the open
        // SDK, or otherwise becomes an implicit launch broadcast. The notification is handled even
        // without a deep link.
        if (PropellerSDKUtil.isApplicationRunning(context, true) == true) {
            if (PropellerSDK.handleDeepLinkData(context, payload)) {
                if (PropellerSDK.isLaunched()) {
                    PropellerSDK.instance().processDeepLinkForWebView();
                } else {
                    // RUNNING tells the host that the app was already in the foreground when the
                    // notification arrived.
                    PropellerSDK.broadcastImplicitLaunch(context,
                            PropellerSDKApplicationState.RUNNING);
                }
            }
            return true;
        }

        /* No action if push notifications are not enabled.
         */
        if (PropellerSDKNotificationManager.isEnabled(context,
                PropellerSDKNotificationType.PUSH) == false) {
            return true;
        }
        
        String ticker = null;
        String title = null;
        
        /* The notification text is provided inside of an aps bundle object.
         */
        Bundle aps = payload.getBundle(PropellerSDK.NOTIFICATION_KEY_APS);
        if (aps == null) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "GCM notification aps content is missing or invalid");
            return false;
        }
        
        String text = aps.getString("alert");
        
        int number = aps.getInt("badge", 0);
        
        /* The optional custom data may override the ticker and title.
         */
        String customDataJSONString = gcmData.getStringExtra(PropellerSDK.NOTIFICATION_KEY_CUSTOM_DATA);
        // If custom data is present but unparsable, the whole notification fails. optString with a
        // null fallback leaves missing fields null, so the ticker defaults to the alert text and
        // the title to the application label.
        if (TextUtils.isEmpty(customDataJSONString) == false) {
            JSONObject customDataJSONObject = JSONHelper.parseJSONObject(customDataJSONString);
            if (customDataJSONObject == null) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Problem parsing the GCM notification custom data");
                return false;
            }
            
            ticker = customDataJSONObject.optString(PropellerSDK.NOTIFICATION_KEY_TICKER,
                    ticker);
            title = customDataJSONObject.optString(PropellerSDK.NOTIFICATION_KEY_TITLE,
                    title);
        }
        
        if (ticker == null) {
            ticker = text;
        }
        if (title == null) {
            title = PropellerSDKUtil.getApplicationLabel(context);
        }
        
        // launchIntent must be non-null here. It carries the whole payload, including any deep
        // link, into the activity that handleNotification later reads.
        launchIntent.putExtras(payload);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!PropellerSDKUtil.postNotification(context,
                launchIntent,
                PropellerSDKUtil.getNotificationSmallIconResId(context),
                ticker,
                PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                title,
                text,
                number)) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Problem posting the GCM notification message");
            return false;
        }
        
        return true;
    }
    
    /**
     * Performs notification to the SDK that is based upon local notifications.
     * This is expected to handle local silent notification processing if the
     * application is running or create the actual notification otherwise.
     * 
     * @param context The application context.
     * @param localData The local provider specific data.
     * @param launchIntent The Intent to use with either an implicit launch or
     * the local notification launch.
     * 
     * @return {@code true} if the notification was handled, {@code false}
     * otherwise.
     */
    public static boolean handleLocalNotification(Context context,
            Intent localData,
            Intent launchIntent) {
        if (context == null || localData == null) {
            return false;
        }
        
        Bundle payload = localData.getExtras();
        if (PropellerSDK.validateNotification(context, payload) == false) {
            return false;
        }
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(LogLevel.DEBUG, "Local notification: " + payload.toString());
        }
        
        if (PropellerSDKUtil.isApplicationRunning(context, true) == true) {
            if (PropellerSDK.handleDeepLinkData(context, payload)) {
                if (PropellerSDK.isLaunched()) {
                    PropellerSDK.instance().processDeepLinkForWebView();
                } else {
                    PropellerSDK.broadcastImplicitLaunch(context,
                            PropellerSDKApplicationState.RUNNING);
                }
            }

            return true;
        }

        /* No action if local notifications are not enabled.
         */
        if (PropellerSDKNotificationManager.isEnabled(context,
                PropellerSDKNotificationType.LOCAL) == false) {
            return true;
        }

        launchIntent.putExtras(payload);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!PropellerSDKUtil.postNotification(context,
                launchIntent,
                PropellerSDKUtil.getNotificationSmallIconResId(context),
                payload.getString(NOTIFICATION_KEY_TICKER),
                PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                payload.getString(NOTIFICATION_KEY_TITLE),
                payload.getString(NOTIFICATION_KEY_TEXT),
                payload.getInt(NOTIFICATION_KEY_NUMBER, 0))) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Problem posting the local notification");
            return false;
        }
        
        return true;
    }
    
    /**
     * Handles notification data delivered to the application, either as part
     * of a new launch or an application resume.
     * 
     * @param context The application context.
     * @param payload The notification data being processed.
     * @param newLaunch Whether the notification triggered a new application
     * launch.
     * 
     * @return {@code true} if processing notification, {@code false}
     * otherwise.
     */
    public static boolean handleNotification(Context context, Bundle payload, boolean newLaunch) {
        if (PropellerSDK.validateNotification(context, payload) == false) {
            return false;
        }
        
        if (PropellerSDK.handleDeepLinkData(context, payload)) {
            if (PropellerSDK.isLaunched()) {
                PropellerSDK.instance().processDeepLinkForWebView();
            } else {
                // Without a running SDK activity, the state is staged and onResume turns it into
                // an implicit launch broadcast. A new launch is reported as STARTING, and a return
                // from the background as RESUMING.
                sNotificationApplicationState = newLaunch ?
                        PropellerSDKApplicationState.STARTING :
                        PropellerSDKApplicationState.RESUMING;
            }
        }

        return true;
    }
    
    /**
     * Static method for validating a notification.
     * 
     * @param context The application context.
     * @param payload The notification information provided by the
     * notifications provider.
     * 
     * @return {@code true} if the notification is valid, {@code false}
     * otherwise.
     */
    private static boolean validateNotification(Context context, Bundle payload) {
        if (payload == null) {
            return false;
        }

        // The payload is accepted only when "grantooId" carries exactly the expected fixed value;
        // other pushes are rejected and left to the host.
        String fuelId = payload.getString("grantooId");
        if (fuelId == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Notification ID is missing");
            return false;
        }
        if (!fuelId.equals("faddface")) {
            PropellerSDKUtil.log(LogLevel.WARN, "Notification ID is invalid");
            return false;
        }
        
        return true;
    }

    /**
     * Returns the data provided by the host in the details about the social
     * providers, such as whether host login, invite, or share is available via
     * the hosted container.
     * 
     * @param auxData The data to parse.
     * @return The social providers manager. Never {@code null}.
     * 
     * @see #initialize(String, String, String)
     */
    private static PropellerSDKSocialProviderManager parseSocialProviderManager(String auxData) {
        PropellerSDKSocialProviderManager socialProviderManager =
                new PropellerSDKSocialProviderManager();
        
        // Never returns null: empty, null or "social":null input yields an empty manager, so every
        // has-capability check is simply false.
        if (TextUtils.isEmpty(auxData)) {
            return socialProviderManager;
        }
        
        try {
            JSONObject auxJSON = new JSONObject(auxData);
            if (auxJSON.isNull("social")) {
                return socialProviderManager;
            }
            JSONArray providerArrayJSON = auxJSON.getJSONArray("social");
            int providerArrayLength = providerArrayJSON.length();

            for (int providerIndex = 0; providerIndex < providerArrayLength; providerIndex++) {
                JSONObject providerJSON = providerArrayJSON.getJSONObject(providerIndex);
                
                String provider = providerJSON.isNull("provider") ?
                        null :
                        providerJSON.getString("provider");
                JSONArray capabilityArrayJSON = providerJSON.isNull("cap") ?
                        new JSONArray() :
                        providerJSON.getJSONArray("cap");

                Set<String> capabilities = new HashSet<String>();
                int capabilityArrayLength = capabilityArrayJSON.length();
                for (int capabilityIndex = 0; capabilityIndex < capabilityArrayLength; capabilityIndex++) {
                    // Null capability entries are dropped, which is how disabled capabilities from
                    // the hosted initialize overload disappear.
                    String capability = capabilityArrayJSON.isNull(capabilityIndex) ?
                            null :
                            capabilityArrayJSON.getString(capabilityIndex);
                    if (capability == null) {
                        continue;
                    }
                    
                    capabilities.add(capability);
                }
                
                // On a JSON error, the providers added before the bad entry are kept. A null
                // provider name is passed to the manager as is.
                socialProviderManager.add(provider, capabilities);
            }
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem parsing social provider data");
        }
        
        return socialProviderManager;
    }

    /**
     * Validates the application's state and decides whether a delayed launch
     * should be performed.
     * 
     * @param context The application context.
     * 
     * @return {@code true} if the application should launch, {@code false}
     * otherwise.
     */
    private boolean validateDelayedLaunch(Context context) {
        // A delayed launch happens only when the host supports login, no valid login data is
        // stored yet, and the stored user type is "harvest" or unknown.
        boolean hasSocialLogin = this.hasSocialLogin();
        if (!hasSocialLogin) {
            return false;
        }
        
        /* With this condition checked first, it prevents the possibly
         * necessary Facebook login dialog from appearing with every launch.
         */
        String socialLoginJSONString = PropellerSDKStorage.loadSocialLoginData(context);
        if (PropellerSDK.validateSocialLoginData(socialLoginJSONString)) {
            return false;
        }
        
        /* Only users of the "harvest" type, or without a known type, are
         * prompted.
         */
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails != null) {
            String type = userDetails.getString(PropellerSDKUserDetail.TYPE.value());
            if (type != null && !type.equals("harvest")) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Validates social login data in the format and field matching that
     * provided by the native client when requesting a user's handling of
     * social login. The structure must not provide anything below the first
     * level of information. This method needs to be used when processing
     * data originating from the host.
     * 
     * @param socialLoginData the social login data that has been originally
     * provided by the native client or persisted data.
     * @return {@code true} if valid, {@code false} otherwise.
     * 
     * @see #validateSocialLoginData(String)
     */
    private static boolean validateSocialLoginData(Map<String, Object> socialLoginData) {
        if (socialLoginData == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Social login data is undefined");
            return false;
        }
        if (socialLoginData.isEmpty()) {
            PropellerSDKUtil.log(LogLevel.WARN, "Social login data is empty");
            return false;
        }
        
        PropellerSDKSocialParam[] parameters = {
                PropellerSDKSocialParam.PROVIDER,
                PropellerSDKSocialParam.ID,
                PropellerSDKSocialParam.TOKEN,
                PropellerSDKSocialParam.EMAIL
        };
        
        for (PropellerSDKSocialParam parameter : parameters) {
            String key = parameter.value();
            
            if (!socialLoginData.containsKey(key)) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Missing expected required parameter: " + key);
                return false;
            }

            Object valueObject = socialLoginData.get(key);
            
            if (valueObject == null) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Invalid value for parameter: " + key);
                return false;
            }
            if (!(valueObject instanceof String)) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Invalid value type for parameter: " + key);
                return false;
            }
            
            String value = (String)valueObject;
            if (TextUtils.isEmpty(value)) {
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Empty value for parameter: " + key);
                return false;
            }
        }

        return true;
    }

    /**
     * Validates social login data stored as a JSON string, such as the data
     * persisted by {@link #setSocialLoginData(Map)}.
     * 
     * @param socialLoginData the social login data in JSON format.
     * @return {@code true} if valid, {@code false} otherwise.
     * 
     * @see #validateSocialLoginData(Map)
     */
    static boolean validateSocialLoginData(String socialLoginData) {
        if (socialLoginData == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Social login data is undefined");
            return false;
        }
        
        JSONObject socialLoginDataJSON = JSONHelper.parseJSONObject(socialLoginData);
        if (socialLoginDataJSON == null) {
            PropellerSDKUtil.log(LogLevel.WARN, "Problem parsing social login data");
            return false;
        }

        Map<String, Object> socialLoginDataMap = null;
        
        try {
            socialLoginDataMap = JSONHelper.toMap(socialLoginDataJSON);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem coercing JSON object into a Map");
            return false;
        }
        
        return PropellerSDK.validateSocialLoginData(socialLoginDataMap);
    }

    /**
     * Queues up downloads for the loading screen images not yet cached on
     * the device.
     * 
     * @param context The application context.
     */
    private void updateCachedImages(Context context) {
        this.updateCachedImage(context,
                PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(),
                (String) PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(context));
        this.updateCachedImage(context,
                PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(),
                (String) PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.value(context));
    }
    
    /**
     * Retrieves the latest image information designated by the specified
     * key and adds an image download process to update the cached image if
     * necessary.
     * 
     * @param context The application context.
     * @param imageCacheKey The key for the cached image data stored.
     * @param imageUrlString The URL for the image download.
     */
    private void updateCachedImage(
            final Context context,
            final String imageCacheKey,
            final String imageUrlString) {
        if (TextUtils.isEmpty(imageUrlString)) {
            return;
        }
        
        String[] imageUrlStringParts = TextUtils.split(imageUrlString, "/");
        if (imageUrlStringParts.length == 0) {
            return;
        }
        
        // The last path segment is the cache identity. For "a/b/load.png" the remote name is
        // "load.png", and nothing is downloaded when the cached file has the same name.
        String remoteFilename = imageUrlStringParts[imageUrlStringParts.length - 1];
        
        final Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);
        // Without stored image cache data, no download is made.
        if (cachedImageData == null) {
            return;
        }
        
        final String localFilepath = cachedImageData.getString(imageCacheKey);
        if (localFilepath != null) {
            File file = new File(localFilepath);
            if (file.exists() && file.isFile()) {
                String localFilename = file.getName();
                if (localFilename.equals(remoteFilename)) {
                    return;
                }
            } else {
                /* This is a state error. Get rid of the information. It will be
                 * completely replaced below anyways.
                 */
                cachedImageData.remove(imageCacheKey);
                PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
            }
        }
        
        PropellerSDKDownloaderListener downloaderListener = new PropellerSDKDownloaderListener() {
            @Override
            public void onCompleted(PropellerSDKDownloaderItem ... downloaderItems) {
                if (downloaderItems == null || downloaderItems.length == 0) {
                    return;
                }
                
                PropellerSDKDownloaderItem downloaderItem = downloaderItems[0];
                if (downloaderItem.completed() == false) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Problem downloading image to cache");
                    // A failed download's partial file is removed and the previous cached image is
                    // kept.
                    if (!downloaderItem.destinationFile().delete()) {
                        PropellerSDKUtil.log(LogLevel.WARN,
                                "Problem cleaning up cached image partial");
                    }
                    
                    return;
                }
                
                cachedImageData.putString(imageCacheKey,
                        downloaderItem.destinationFile().getAbsolutePath());
                // The new path is stored before the previous file is deleted, so the record never
                // points at a deleted file.
                PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
                
                if (localFilepath == null) {
                    return;
                }
                
                File file = new File(localFilepath);
                if (file.delete() == false) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Problem cleaning up previous cached image");
                }
            }
        };

        PropellerSDKUtil.downloadFile(context,
                imageUrlString,
                null,
                remoteFilename,
                downloaderListener);
    }

    /**
     * Stores the user details and refreshes the Fuel data when the user has
     * changed.
     * 
     * @param details The user details, such as the user ID and player token.
     * 
     * @return {@code true} if the details have been persisted,
     * {@code false} otherwise.
     * 
     * @see #requestUserInfo()
     */
    boolean updateUserDetails(Bundle details) {
        if (details == null) {
            return false;
        }
        
        // An empty bundle means the user was cleared, so the cached challenge count is dropped
        // with it.
        if (details.isEmpty()) {
            this.mChallengeCount = 0;
        }
        
        boolean syncFuelData = true;
        
        /* Only compare if the current data is available. If it is not, then
         * follow through with just updating the user details, simultaneously
         * requesting the getting of the data.
         */
        final String userIDKey = PropellerSDKUserDetail.ID.value();
        Bundle existingUserDetails = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);
        // Fuel data is resynced unless both the stored and the new user IDs are non-empty and
        // equal; any missing ID counts as a user change.
        if (existingUserDetails != null) {
            String existingUserID = existingUserDetails.getString(userIDKey);
            if (!TextUtils.isEmpty(existingUserID)) {
                String newUserID = details.getString(userIDKey);
                if (!TextUtils.isEmpty(newUserID)) {
                    if (newUserID.equals(existingUserID)) {
                        /* If the user is the same, then don't bother syncing the data.
                         */
                        syncFuelData = false;
                    }
                }
            }
        }
        
        // Stored before the sync so that the Fuel data request works from the new details.
        boolean result = PropellerSDKStorage.storeUserDetails(PropellerSDK.sActivity, details);

        if (syncFuelData) {
            /* New/missing user. Get the latest information.
             */
            syncFuelData();
        }
        
        return result;
    }

    /**
     * Returns whether the host is capable of handling login operations.
     * 
     * @return {@code true} if the host can permit login operations,
     * {@code false} otherwise.
     */
    boolean hasSocialLogin() {
        return this.mSocialProviderManager.hasCapabilities(
                PropellerSDKSocialAction.LOGIN.value());
    }

    /**
     * Returns whether the host is capable of handling invites.
     * 
     * @return {@code true} if the host can permit invite operations,
     * {@code false} otherwise.
     */
    boolean hasSocialInvite() {
        return this.mSocialProviderManager.hasCapabilities(
                PropellerSDKSocialAction.INVITE.value());
    }
    
    /**
     * Returns whether the host is capable of handling sharing.
     * 
     * @return {@code true} if the host can permit share operations,
     * {@code false} otherwise.
     */
    boolean hasSocialShare() {
        return this.mSocialProviderManager.hasCapabilities(
                PropellerSDKSocialAction.SHARE.value());
    }

    /**
     * Prompts the native client to request a login against a social provider
     * on behalf of the game.
     * 
     * @param allowCache {@code true} if allowing the host to provide cached
     * provider information, {@code false} if the host should only use live
     * provider data.
     */
    boolean socialLogin(boolean allowCache) {
        return socialLogin(allowCache, this.mListener);
    }

    /**
     * Same as {@link #socialLogin(boolean)} but with a parameter to specify an
     * external listener.
     * 
     * @param allowCache {@code true} if allowing the host to provide cached
     * provider information, {@code false} if the host should only use live
     * provider data.
     * @param listener The {@link PropellerSDKListener} to use.
     * 
     * @see #socialLogin(boolean)
     */
    private boolean socialLogin(boolean allowCache, PropellerSDKListener listener) {
        if (!this.hasSocialLogin()) {
            return false;
        }
        
        if (listener == null) {
            return false;
        }
        
        this.mSocialActionInitiated = PropellerSDKSocialAction.LOGIN;
        
        return listener.sdkSocialLogin(allowCache);
    }

    /**
     * Requests that the native client invite a friend.
     * 
     * @param inviteDetail Provides the details that will be associated with the
     * invite.
     */
    boolean socialInvite(Map<String, Object> inviteDetail) {
        if (!this.hasSocialInvite()) {
            return false;
        }
        
        if (this.mListener == null) {
            return false;
        }

        this.mSocialActionInitiated = PropellerSDKSocialAction.INVITE;
        
        return this.mListener.sdkSocialInvite(inviteDetail);
    }

    /**
     * Requests that the native client share with a friend.
     * 
     * @param shareDetail Provides the details that will be associated with the
     * share.
     */
    boolean socialShare(Map<String, Object> shareDetail) {
        if (!this.hasSocialShare()) {
            return false;
        }
        
        if (this.mListener == null) {
            return false;
        }

        this.mSocialActionInitiated = PropellerSDKSocialAction.SHARE;
        
        return this.mListener.sdkSocialShare(shareDetail);
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnCreate method.
     * 
     * @param context The application context.
     * @param savedInstanceState Information about the state of the Activity
     * when it suspended.
     */
    void sdkOnCreate(Context context, Bundle savedInstanceState) {
        if (this.mListener != null) {
            this.mListener.sdkOnCreate(context, savedInstanceState);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnRestart method.
     * 
     * @param context The application context.
     */
    void sdkOnRestart(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnRestart(context);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnStart method.
     * 
     * @param context The application context.
     */
    void sdkOnStart(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnStart(context);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnRestoreInstanceState
     * method.
     * 
     * @param context The application context.
     * @param savedInstanceState Information about the state of the Activity
     * when it suspended.
     */
    void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
        if (this.mListener != null) {
            this.mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnActivityResult method.
     * 
     * @param context The application context.
     * @param requestCode Request code identifier for the activity that is
     * returning the data.
     * @param resultCode Result code information from the activity that is
     * returning the data.
     * @param data The actual resulting data to provide back to the SDK.
     */
    void sdkOnActivityResult(
            Context context,
            int requestCode,
            int resultCode,
            Intent data) {
        if (this.mListener != null) {
            this.mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnResume method.
     * 
     * @param context The application context.
     */
    void sdkOnResume(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnResume(context);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnPause method.
     * 
     * @param context The application context.
     */
    void sdkOnPause(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnPause(context);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnSaveInstanceState method.
     * 
     * @param context The application context.
     * @param outState Information about the state of the Activity's bundle at
     * the time of suspending.
     */
    void sdkOnSaveInstanceState(Context context, Bundle outState) {
        if (this.mListener != null) {
            this.mListener.sdkOnSaveInstanceState(context, outState);
        }
    }

    /**
     * Implicit call to the PropellerSDKListener#sdkOnStop method.
     * 
     * @param context The application context.
     */
    void sdkOnStop(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnStop(context);
        }
    }

    /**
     * Passes the onDestroy notification to the SDK listener.
     * 
     * @param context The application context.
     */
    void sdkOnDestroy(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkOnDestroy(context);
        }
    }

    /**
     * Returns the value associated with the static instance.
     * 
     * @return {@code PropellerSDKEnvironment} for success, {@code null} for failure
     */
    static PropellerSDKEnvironment getEnvironment() {
        return PropellerSDK.sEnvironment;
    }

    /**
     * General handling of the activity action result.
     * 
     * @param context The application context.
     * @param resultData The information returned from the SDK.
     * @return {@link PropellerSDKAction} for success, {@code null} for failure
     */
    private PropellerSDKAction getResultAction(Context context, Bundle resultData) {
        if (resultData == null || resultData.isEmpty()) {
            this.reportSdkFailed(context, "Missing expected result data");
            return null;
        }

        String key = PropellerSDKParam.SDK_ACTION.value();
        String value = resultData.getString(key);
        if (TextUtils.isEmpty(value)) {
            this.reportSdkFailed(context, "Missing expected result data type " + key);
            return null;
        }
        PropellerSDKAction resultAction = PropellerSDKAction.findByValue(value);
        if (resultAction == null) {
            this.reportSdkFailed(context, "Invalid or unhandled result data action");
            return null;
        }
        // The action key is removed so that handlers and listener maps receive only the payload.
        resultData.remove(key);

        return resultAction;
    }

    /**
     * Processes the result information upon a successfully closing the
     * PropellerSDKActivity.
     * 
     * @param context The application context.
     * @param result The data object representing the information returned from
     * the PropellerSDKActivity.
     * 
     * @see PropellerSDKAction
     */
    private void handleActivityResultSuccess(Context context, PropellerSDKResult result) {
        Bundle resultData = result.getData();
        PropellerSDKAction resultAction = this.getResultAction(context, resultData);
        if (resultAction == null) {
            return;
        }
        
        switch (resultAction) {
            case DISMISS:
            case LOGOUT:
                this.handleSdkCompletedWithExit(context);
                break;
            case RESPOND:
                this.handleSdkCompletedWithMatch(context, resultData);
                break;
            case SOCIAL_LOGIN:
                this.handleSdkSocialLogin(resultData);
                break;
            case SOCIAL_INVITE:
                this.handleSdkSocialPost(resultData, PropellerSDKSocialAction.INVITE);
                break;
            case SOCIAL_SHARE:
                this.handleSdkSocialPost(resultData, PropellerSDKSocialAction.SHARE);
                break;
            default:
                this.reportSdkFailed(context,
                        "Invalid or unhandled success result (" + resultAction.name() + ")");
                break;
        }
    }

    /**
     * Processes the result information upon a failure when closing the
     * PropellerSDKActivity.
     * 
     * @param context The application context.
     * @param result The data object representing the information returned from
     * the PropellerSDKActivity.
     * 
     * @see PropellerSDKAction
     */
    private void handleActivityResultFailed(Context context, PropellerSDKResult result) {
        Bundle resultData = result.getData();
        String resultMessage = result.getMessage();
        
        // Failure results without data skip action parsing and go straight to the listener with a
        // null map.
        if (resultData == null) {
            this.handleSdkFailed(context, resultMessage, resultData);
            return;
        }
        
        PropellerSDKAction resultAction = this.getResultAction(context, resultData);
        if (resultAction == null) {
            return;
        }
        
        switch (resultAction) {
            case FAILED:
                this.handleSdkFailed(context, resultMessage, resultData);
                break;
            default:
                this.reportSdkFailed(context,
                        "Invalid or unhandled failed result (" + resultAction.name() + ")");
                break;
        }
    }

    /**
     * Processes termination of the SDK without providing match result data.
     * 
     * @param context The application context.
     */
    private void handleSdkCompletedWithExit(Context context) {
        if (this.mListener != null) {
            this.mListener.sdkCompletedWithExit();
        }
    }

    /**
     * Processes termination of the SDK while providing match result data.
     * 
     * @param context The application context.
     * @param result The result data obtained from the PropellerSDKActivity.
     */
    private void handleSdkCompletedWithMatch(Context context, Bundle result) {
        if (result == null) {
            this.reportSdkFailed(context, "Missing expected match result");
            return;
        }
        
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            resultMap.putAll(PropellerSDKUtil.toMap(result));
        } catch (IllegalArgumentException illegalArgumentException) {
            PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
                    "Problem converting sdk match result data bundle to a map");
        }
        
        /* The match parameters are passed through to the callback under
         * "params".
         */
        Map<String, Object> params = new HashMap<String, Object>();
        // The parsed "paramsJSON" pairs are exposed to the listener as a nested "params" map, and
        // the raw JSON string is removed.
        resultMap.put("params", params);
        
        /* Remove the parameters JSON as this is just used temporarily.
         */
        String paramsJSON = (String)resultMap.remove("paramsJSON");
        
        JSONObject jsonObject = JSONHelper.parseJSONObject(paramsJSON);
        if (jsonObject != null) {
            try {
                params.putAll(JSONHelper.toMap(jsonObject));
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                        "Problem parsing sdk match result params JSON to a map");
            }
            
            Object round = params.get("round");
            if (round instanceof String) {
                params.put("round", Integer.valueOf((String)round));
            }
        }
        
        if (this.mListener != null) {
            this.mListener.sdkCompletedWithMatch(resultMap);
        }
    }

    /**
     * Processes the failure upon closing the PropellerSDKActivity.
     * 
     * @param context The application context.
     * @param message Explanation about why the failure occurred.
     * @param result Optional. Specific details about the failure that occurred.
     */
    private void handleSdkFailed(Context context, String message, Bundle result) {
        Map<String, Object> resultMap = null;
        try {
            resultMap = PropellerSDKUtil.toMap(result);
        } catch (IllegalArgumentException illegalArgumentException) {
            PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
                    "Problem converting sdk failure data bundle to a map");
        }
        
        if (this.mListener != null) {
            this.mListener.sdkFailed(message, resultMap);
        }
        
        // The alert dialog is shown only in DEBUG mode; release builds report failures only
        // through the listener.
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(context);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Propeller SDK Failure");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(true);
            
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Processes the data returned by PropellerSDKActivity to handle social
     * login requests.
     * 
     * @param result The result data obtained from the PropellerSDKActivity.
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean handleSdkSocialLogin(Bundle result) {
        String param = PropellerSDKParam.ALLOW_CACHE.value();
        String allowCacheString = result.getString(param);
        if (allowCacheString == null) {
            PropellerSDKUtil.log(LogLevel.ERROR, "Missing expected query parameter " + param);
            return false;
        }
        // Only values that PropellerSDKUtil recognizes as true or false are accepted; anything
        // else aborts the social login request.
        if (!PropellerSDKUtil.isFalse(allowCacheString)
                && !PropellerSDKUtil.isTrue(allowCacheString)) {
            PropellerSDKUtil.log(LogLevel.ERROR,
                    "Invalid value for " + param + ": " + allowCacheString);
            return false;
        }
        boolean allowCache = PropellerSDKUtil.isTrue(allowCacheString);
        
        return this.socialLogin(allowCache);
    }

    /**
     * Processes the data returned by PropellerSDKActivity to handle social
     * post requests.
     * 
     * @param result The result data obtained from the PropellerSDKActivity.
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean handleSdkSocialPost(Bundle result, PropellerSDKSocialAction action) {
        Map<String, Object> socialPostDetail = PropellerSDKUtil.toMap(result);
        if (socialPostDetail == null) {
            PropellerSDKUtil.log(LogLevel.ERROR, "Invalid social post details");
            return false;
        }
        if (socialPostDetail.isEmpty()) {
            PropellerSDKUtil.log(LogLevel.ERROR, "Missing social post details");
            return false;
        }
        
        switch (action) {
            case INVITE:
                return this.socialInvite(socialPostDetail);
            case SHARE:
                return this.socialShare(socialPostDetail);
            default:
                PropellerSDKUtil.log(LogLevel.ERROR,
                        "Social action is not a 'post' type: " + action.value());
                return false;
        }
    }

    /**
     * Internal error with the SDK. There is nothing the parent application can
     * do about this, so not much else for the SDK to do except report it.
     * 
     * @param context The application context.
     * @param errorMessage The internal error message for the failure.
     */
    private void reportSdkFailed(Context context, String errorMessage) {
        PropellerSDKUtil.log(LogLevel.ERROR, errorMessage, 1);
        this.handleSdkFailed(context, PropellerSDKUtil.getLogString(errorMessage, 1), null);
    }

    /**
     * Sends the FUEL API request that obtains details about the current user.
     * 
     * @see #updateUserDetails(Bundle)
     */
    private static boolean requestUserInfo() {
        if(PropellerSDK.sActivity == null) {
            return false;
        }

        if(PropellerSDK.sInstance == null) {
            return false;
        }
        
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> data) {
                super.onCompleted(request, data);
                
                // While the SDK activity is open, user info from this request is discarded so it
                // cannot overwrite what the running SDK manages.
                if (PropellerSDK.isLaunched()) {
                    PropellerSDKUtil.log(LogLevel.DEBUG,
                            "SDK active ... user info request result ignored");
                    return;
                }
                
                Map<String, Object> result = (Map<String, Object>)data.get(
                        FuelAPI.DataField.RESULT.value());
                Map<String, Object> user = (Map<String, Object>)result.get(
                        FuelAPI.DataField.USER.value());
                
                Bundle userDetails = new Bundle();
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.ID,
                        user,
                        FuelAPI.DataField.ID);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.TOKEN,
                        result,
                        FuelAPI.DataField.PLAYER_TOKEN);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.ANALYTICS_ID,
                        user,
                        FuelAPI.DataField.ANALYTICS_ID);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.TYPE,
                        user,
                        FuelAPI.DataField.USER_TYPE);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.START_DATE,
                        user,
                        FuelAPI.DataField.CREATED_AT);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.COUNTRY,
                        user,
                        FuelAPI.DataField.COUNTRY_CODE);
                setUserDetail(userDetails,
                        PropellerSDKUserDetail.ANALYTICS_PROPERTIES,
                        user,
                        FuelAPI.DataField.ANALYTICS_PROPERTIES);
                
                PropellerSDK propellerSdk = PropellerSDK.instance();
                if (propellerSdk == null) {
                    PropellerSDKUtil.log(LogLevel.ERROR,
                            "Propeller SDK instance is null");
                    return;
                }
                
                if (!propellerSdk.updateUserDetails(userDetails)) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Unable to update user details");
                    return;
                }
                
                // Sends a push-token update that was deferred because it could not be made
                // earlier; the flag is cleared first so the update is sent only once.
                if (PropellerSDK.sRequestUpdatePushNotificationDetails) {
                    PropellerSDK.sRequestUpdatePushNotificationDetails = false;
                    PropellerSDK.requestUpdatePushNotificationDetails(
                            PropellerSDK.sNotificationToken);
                }
                
                PropellerSDKUtil.log(LogLevel.DEBUG, "Logged in user");
                
                PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                if (analytics != null
                        && analytics.shouldSendAnalytics(PropellerSDK.sActivity)) {
                    if (PropellerSDKUtil.hasUser(PropellerSDK.sActivity)) {
                        Map<PropellerSDKAnalytics.Property, Object> analyticsData =
                                new HashMap<PropellerSDKAnalytics.Property, Object>();
                        analyticsData.put(PropellerSDKAnalytics.Property.CONTEXT, "login");
                        analytics.sendAnalytics(PropellerSDK.sActivity,
                                PropellerSDKAnalytics.Event.ACTIVE_USER, analyticsData);
                    }
                }
            }
            
            @Override
            public void onError(Request request, Map<String, Object> errorData) {
                super.onError(request, errorData);
                
                PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
                if (analytics != null) {
                    Map<String, Object> analyticsErrorData =
                            new HashMap<String, Object>();
                    analyticsErrorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(),
                            errorData.get(FuelAPI.DataField.ERROR_CODE.value()));
                    analyticsErrorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(),
                            request.url);
                    analytics.sendErrorAnalytics(PropellerSDK.sActivity,
                            PropellerSDKAnalytics.Event.REQUEST_USER_INFO,
                            "Server application error",
                            analyticsErrorData);
                }
            }
            
            private boolean setUserDetail(
                    Bundle userDetails,
                    PropellerSDKUserDetail userDetail,
                    Map<String, Object> data,
                    FuelAPI.DataField dataField) {
                // Map and List values are stored as JSON text and other values as trimmed strings.
                // A missing or blank field is skipped, and the other fields are still stored.
                Object userDetailValueObject = data.get(dataField.value());
                if (userDetailValueObject == null) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Missing " + dataField.name() + " info field");
                    return false;
                }
                String userDetailValue = null;
                if (userDetailValueObject instanceof Map) {
                    Map<String, Object> userDetailValueMap = (Map<String, Object>)userDetailValueObject;
                    JSONObject userDetailValueJSONObject = null;
                    try {
                        userDetailValueJSONObject = JSONHelper.toJSONObject(userDetailValueMap);
                    } catch (JSONException jsonException) {
                        PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                                "Unable to coerce Map into JSONObject");
                        return false;
                    }
                    userDetailValue = userDetailValueJSONObject.toString();
                } else if (userDetailValueObject instanceof List) {
                    List<Object> userDetailValueList = (List<Object>)userDetailValueObject;
                    JSONArray userDetailValueJSONArray = null;
                    try {
                        userDetailValueJSONArray = JSONHelper.toJSONArray(userDetailValueList);
                    } catch (JSONException jsonException) {
                        PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                                "Unable to coerce List into JSONArray");
                        return false;
                    }
                    userDetailValue = userDetailValueJSONArray.toString();
                } else {
                    userDetailValue = userDetailValueObject.toString().trim();
                    if (TextUtils.isEmpty(userDetailValue)) {
                        PropellerSDKUtil.log(LogLevel.WARN,
                                "Invalid " + dataField.name() + " info field");
                        return false;
                    }
                }
                userDetails.putString(userDetail.value(), userDetailValue);
                
                return true;
            }
        };
        
        return FuelAPI.instance().
                requestUserInfo(PropellerSDK.sActivity,
                        PropellerSDKUtil.getUID(PropellerSDK.sActivity),
                        PropellerSDK.sNotificationToken,
                        "2",
                        requestCallback);
    }

    /**
     * Sends the FUEL API request that obtains challenge counts.
     * 
     * @param tournamentList List representing the tournaments for which their
     * challenge count is requested. Can be "0" to get a total of all the
     * tournaments associated with the user.
     * 
     * @return {@code true} if performed, {@code false} otherwise.
     */
    private boolean requestChallengeCounts(List<String> tournamentList) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> data) {
                super.onCompleted(request, data);
                
                List<Object> resultList = (List<Object>)data.get(
                        FuelAPI.DataField.RESULT.value());
                int count = 0;
                for (Object object : resultList) {
                    Map<String, Object> resultItem = (Map<String, Object>)object;
                    int tournamentCount = (Integer)resultItem.get(
                            FuelAPI.DataField.COUNT.value());
                    PropellerSDKUtil.log(LogLevel.DEBUG,
                            "retrieveChallengeCount of " + tournamentCount);
                    // Counts are summed across all entries; for example, entries of 2 and 3
                    // broadcast 5.
                    count += tournamentCount;
                }
                
                PropellerSDK propellerSDK = PropellerSDK.instance();
                if (propellerSDK == null) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Propeller SDK instance is null");
                    return;
                }
                
                PropellerSDK.this.mChallengeCount = count;
                propellerSDK.broadcastChallengeCount(PropellerSDK.this.mChallengeCount);
            }
        };

        return FuelAPI.instance().requestChallengeCounts(PropellerSDK.sActivity,
                tournamentList,
                requestCallback);
    }
    
    /**
     * Sends the FUEL API request that obtains tournament details.
     * 
     * @param broadcastResult Whether to broadcast the results upon return.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean requestTournamentInfo(boolean broadcastResult) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                
                if (responseResult == null || responseResult.isEmpty()) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Missing tournament info request result");
                    return;
                }
                List<Object> result = (List<Object>)responseResult.get(
                        FuelAPI.DataField.RESULT.value());
                if (result == null) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Missing tournament info result");
                    return;
                }
                
                List<Object> liveFilteredResultList = new ArrayList<Object>();
                List<Bundle> liveNotificationDataList = new ArrayList<Bundle>();
                List<Object> testFilteredResultList = new ArrayList<Object>();
                List<Bundle> testNotificationDataList = new ArrayList<Bundle>();

                // The user's stored country overrides the device locale country unless the server
                // recorded it as "unknown".
                String countryCode = Locale.getDefault().getCountry();
                String userId = null;
                Bundle userDetails = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);
                if (userDetails != null) {
                    String userCountryCode = userDetails.getString(
                            PropellerSDKUserDetail.COUNTRY.value());
                    if (userCountryCode != null
                            && !userCountryCode.equals("unknown")) {
                        countryCode = userCountryCode;
                    }
                    userId = userDetails.getString(
                            PropellerSDKUserDetail.ID.value());
                }
                // An empty user ID never matches a target, because empty target IDs are skipped
                // below; without a stored user no test tournament is selected.
                if (userId == null) {
                    userId = "";
                }
                
                PropellerSDK propellerSDK = PropellerSDK.instance();
                if (propellerSDK == null) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Propeller SDK instance is null");
                    return;
                }
                
                for (Object resultItemObject : result) {
                    boolean isTestTournamentData = false;
                    Map<String, Object> resultItem = (Map<String, Object>)resultItemObject;
                    
                    /* Only valid entries may be considered. The country array
                     * may be missing for test tournaments, in which case the
                     * target array will be provided, which must be checked
                     * instead.
                     */
                    String key = FuelAPI.DataField.COUNTRIES.value();
                    List<Object> countries = (List<Object>)resultItem.get(key);
                    // A missing or empty country list marks a test tournament. Such an entry is
                    // kept only if its user ID list contains the current user; an entry with
                    // neither is skipped.
                    if (countries == null || countries.isEmpty()) {
                        /* Look for test user target list.
                         * If either the target list is missing or not valid,
                         * this tournament entry is considered invalid.
                         */
                        key = FuelAPI.DataField.USER_ID_LIST.value();
                        if (!resultItem.containsKey(key)) {
                            PropellerSDKUtil.log(LogLevel.WARN,
                                    "Missing expected test tournament targets");
                            continue;
                        }
                        Object userIdListObject = resultItem.get(key);
                        if (!(userIdListObject instanceof List)) {
                            PropellerSDKUtil.log(LogLevel.WARN,
                                    "Invalid test tournament targets");
                            continue;
                        }
                        List<Object> userIdList = (List<Object>)userIdListObject;
                        
                        /* Walk through target user IDs and check for a match
                         * against the currently logged in user ID.
                         */
                        for (Object userIdObject : userIdList) {
                            if (userIdObject == null) {
                                PropellerSDKUtil.log(LogLevel.WARN,
                                        "Undefined test tournament target");
                                continue;
                            }
                            if (!(userIdObject instanceof String)) {
                                PropellerSDKUtil.log(LogLevel.WARN,
                                        "Invalid test tournament target type");
                                continue;
                            }
                            String userIdItem = (String)userIdObject;
                            if (TextUtils.isEmpty(userIdItem)) {
                                PropellerSDKUtil.log(LogLevel.WARN,
                                        "Invalid test tournament target");
                                continue;
                            }
                            if (userId.equals(userIdItem)) {
                                isTestTournamentData = true;
                                break;
                            }
                        }
                        if (!isTestTournamentData) {
                            continue;
                        }
                    } else {
                        boolean isValidCountry = false;
                        for (Object countryObject : countries) {
                            String country = (String)countryObject;
                            if (countryCode.equals(country)) {
                                isValidCountry = true;
                                break;
                            }
                        }
                        if (!isValidCountry) {
                            continue;
                        }
                    }
                    
                    Map<String, Object> filteredResultItem = new HashMap<String, Object>();
                    Bundle notificationData = new Bundle();
                    
                    key = FuelAPI.DataField.ID.value();
                    if (resultItem.containsKey(key)) {
                        String id = (String)resultItem.get(key);
                        filteredResultItem.put("id", id);
                        notificationData.putString("id", id);
                    }
                    key = FuelAPI.DataField.NAME.value();
                    if (resultItem.containsKey(key)) {
                        filteredResultItem.put("name", resultItem.get(key));
                    }
                    key = FuelAPI.DataField.CAMPAIGN_NAME.value();
                    if (resultItem.containsKey(key)) {
                        filteredResultItem.put("campaignName", resultItem.get(key));
                    }
                    key = FuelAPI.DataField.SPONSOR_NAME.value();
                    if (resultItem.containsKey(key)) {
                        filteredResultItem.put("sponsorName", resultItem.get(key));
                    }
                    key = FuelAPI.DataField.START_DATE.value();
                    if (resultItem.containsKey(key)) {
                        try {
                            // Server dates are in seconds and are stored in milliseconds. For
                            // example, "120" becomes 120000. getTournamentInfo divides them back
                            // to seconds before broadcasting.
                            long startDate = 1000L * Long.parseLong((String)resultItem.get(key));
                            filteredResultItem.put("startDate", startDate);
                            notificationData.putLong("startDate", startDate);
                        } catch (NumberFormatException numberFormatException) {
                            PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
                                    "Problem parsing start date");
                        }
                    }
                    key = FuelAPI.DataField.END_DATE.value();
                    if (resultItem.containsKey(key)) {
                        try {
                            long endDate = 1000L * Long.parseLong((String)resultItem.get(key));
                            filteredResultItem.put("endDate", endDate);
                            notificationData.putLong("endDate", endDate);
                        } catch (NumberFormatException numberFormatException) {
                            PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
                                    "Problem parsing end date");
                        }
                    }
                    key = FuelAPI.DataField.SDK_LOGO.value();
                    if (resultItem.containsKey(key)) {
                        filteredResultItem.put("logo", resultItem.get(key));
                    }
                    key = FuelAPI.DataField.NOTIFICATIONS.value();
                    if (resultItem.containsKey(key)) {
                        try {
                            notificationData.putBundle("notifications",
                                    PropellerSDKUtil.toBundle((Map<String, Object>)resultItem.get(key)));
                        } catch (IllegalArgumentException illegalArgumentException) {
                            PropellerSDKUtil.log(LogLevel.WARN, illegalArgumentException,
                                    "Problem converting tournament notifications data map to a bundle");
                        }
                    }
                    
                    if (isTestTournamentData) {
                        testFilteredResultList.add(filteredResultItem);
                        testNotificationDataList.add(notificationData);
                    } else {
                        liveFilteredResultList.add(filteredResultItem);
                        liveNotificationDataList.add(notificationData);
                    }
                }
                
                // Test tournaments take precedence: if any test entry targets the current user,
                // only test entries are stored and scheduled, and all live tournaments are dropped
                // for this response.
                boolean useTestTournamentData = !testFilteredResultList.isEmpty();
                List<Object> filteredResultList = useTestTournamentData ?
                        testFilteredResultList : liveFilteredResultList;
                List<Bundle> notificationDataList = useTestTournamentData ?
                        testNotificationDataList : liveNotificationDataList;
                
                /* If notifications are enabled at this time, then generate a
                 * new set of valid local notifications.
                 *
                 * Existing notifications are not cancelled here when local
                 * notifications are disabled.
                 */
                if (PropellerSDKNotificationManager.isEnabled(PropellerSDK.sActivity,
                        PropellerSDKNotificationType.LOCAL)) {
                    Class<?> broadcastReceiverClass =
                            PropellerSDKUtil.getLocalNotificationReceiverClass(PropellerSDK.sActivity);
                    for (Bundle notificationData : notificationDataList) {
                        // A fresh set per tournament limits normalization collisions to that
                        // tournament's own four notifications.
                        Set<PropellerSDKLocalNotification> normalizedNotifications =
                                new HashSet<PropellerSDKLocalNotification>();
                        // The order matters: END, END_WARN, START, START_WARN. Among the types
                        // whose time is shifted by normalization, only the first in this order is
                        // scheduled.
                        propellerSDK.scheduleTournamentNotification(PropellerSDK.sActivity,
                                broadcastReceiverClass,
                                PropellerSDKLocalNotification.TOURNAMENT_END,
                                notificationData,
                                normalizedNotifications);
                        propellerSDK.scheduleTournamentNotification(PropellerSDK.sActivity,
                                broadcastReceiverClass,
                                PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
                                notificationData,
                                normalizedNotifications);
                        propellerSDK.scheduleTournamentNotification(PropellerSDK.sActivity,
                                broadcastReceiverClass,
                                PropellerSDKLocalNotification.TOURNAMENT_START,
                                notificationData,
                                normalizedNotifications);
                        propellerSDK.scheduleTournamentNotification(PropellerSDK.sActivity,
                                broadcastReceiverClass,
                                PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
                                notificationData,
                                normalizedNotifications);
                    }
                }

                JSONArray tournamentInfoJSON = null;
                try {
                    tournamentInfoJSON = JSONHelper.toJSONArray(filteredResultList);
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                            "Problem encoding the tournament info");
                    return;
                }
                // Storage is replaced on every response, even when local notifications are
                // disabled, so getTournaments always reflects the latest filtered list.
                PropellerSDKStorage.storeTournamentInfoData(PropellerSDK.sActivity,
                        tournamentInfoJSON.toString());

                if (broadcastResult) {
                    propellerSDK.broadcastTournamentInfo(propellerSDK.getTournamentInfo());
                }
            }
        };

        return FuelAPI.instance().requestTournamentInfo(PropellerSDK.sActivity,
                requestCallback);
    }
    
    /**
     * Sends the FUEL API request that obtains available dynamic data.
     * 
     * @return {@code true} if performed, {@code false} otherwise.
     */
    boolean requestDynamicData() {
        /* We derive the dynamic data request data from whatever the database
         * already contains.
         */
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(PropellerSDK.sActivity);
        if (dynamicData == null) {
            return false;
        }

        // The checksum of the stored data is sent so the server can answer "unchanged". If no
        // dynamic data is stored at all, no request is made.
        final String checksum = dynamicData.getString(FuelAPI.DataField.CHECKSUM.value());
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                PropellerSDK.this.handleDynamicData(PropellerSDK.sActivity,
                        responseResult,
                        checksum);
            }
            @Override
            public void onError(Request request, Map<String, Object> errorData) {
                // Every kind of failure falls back to the secondary request with the same
                // checksum. The fallback has no error handling of its own, so a second failure is
                // dropped.
                PropellerSDK.this.requestDynamicDataFallback(checksum);
            }
            @Override
            public void onNonRecoverableError(Request request, Exception exception) {
                PropellerSDK.this.requestDynamicDataFallback(checksum);
            }
            @Override
            public void onFailed(Request request, HttpResponse httpResponse) {
                PropellerSDK.this.requestDynamicDataFallback(checksum);
            }
        };

        return FuelAPI.instance().requestDynamicData(PropellerSDK.sActivity,
                checksum,
                requestCallback);
    }
    
    /**
     * Sends the FUEL Dynamics API fallback request.
     * 
     * @param checksum The current dynamics info checksum.
     * 
     * @return {@code true} if performed, {@code false} otherwise.
     * 
     * @see #requestDynamicData()
     */
    private boolean requestDynamicDataFallback(final String checksum) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                PropellerSDK.this.handleDynamicData(PropellerSDK.sActivity,
                        responseResult,
                        checksum);
            }
        };

        return FuelAPI.instance().requestDynamicDataFallback(PropellerSDK.sActivity,
                checksum,
                requestCallback);
    }

    /**
     * Stores the dynamic data retrieved from the server.
     * 
     * @param context The application context.
     * @param responseResult The result response provided by the server.
     * @param checksum The previous server-provided checksum for dynamic data.
     */
    private void handleDynamicData(
            Context context,
            Map<String, Object> responseResult,
            String checksum) {
        Map<String, Object> result = (Map<String, Object>)responseResult.get(
                FuelAPI.DataField.RESULT.value());
        
        String updatedChecksum = (String)result.get(FuelAPI.DataField.CHECKSUM.value());
        if (TextUtils.isEmpty(updatedChecksum)) {
            PropellerSDKUtil.log(LogLevel.WARN,
                    "Missing expected checksum value from result");
            return;
        }
        
        /* An unchanged checksum means that there is no change in the data.
         */
        if (!updatedChecksum.equals(checksum)) {
            Bundle updatedDynamicData = new Bundle();
            
            Map<String, Object> data = (Map<String, Object>)result.get(
                    FuelAPI.DataField.DATA.value());
            if (data != null && !data.isEmpty()) {
                for (String dataKey : data.keySet()) {
                    Map<String, Object> dataValue = (Map<String, Object>)data.get(dataKey);

                    JSONObject json = null;
                    try {
                        json = JSONHelper.toJSONObject(dataValue);
                    } catch (JSONException jsonException) {
                        PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                                "Problem parsing dynamic data");
                        continue;
                    }
                    
                    if (json.length() == 0) {
                        continue;
                    }
                    
                    updatedDynamicData.putString(dataKey, json.toString());
                }
            }
            
            updatedDynamicData.putString(FuelAPI.DataField.CHECKSUM.value(),
                    updatedChecksum);
            
            PropellerSDKStorage.storeDynamicData(context, updatedDynamicData);
        }

        // The cached loading images are refreshed even when the data is unchanged, so a missing or
        // stale image file gets downloaded again.
        this.updateCachedImages(context);
    }
    
    /**
     * Sends the FUEL API request that updates the user's notification details.
     * 
     * @param notificationToken The notification token, {@code null} to
     * disable push notifications.
     * 
     * @return {@code true} if performed successfully, {@code false} if not.
     */
    private static boolean requestUpdatePushNotificationDetails(final String notificationToken) {
        if (PropellerSDK.sInstance == null) {
            return false;
        }
        
        // A null token is the disable signal: provider and version are sent as null along with the
        // device UID.
        boolean disabled = notificationToken == null;
        
        final String notificationProvider = disabled ? null : "gcms";
        final String notificationVersion = disabled ? null : "2";
        final String deviceId = PropellerSDKUtil.getUID(PropellerSDK.sActivity);
        
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
            }
        };

        return FuelAPI.instance().requestUpdatePushNotificationDetails(
                PropellerSDK.sActivity,
                notificationToken,
                notificationProvider,
                notificationVersion,
                deviceId,
                requestCallback);
    }
    
    /**
     * Stores the current match result so that it can be delivered at any
     * time, and submits it to the server.
     * 
     * @param matchResult The data containing the match result.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean submitMatchResult(Map<String, Object> matchResult) {
        Bundle matchResultBundle = null;
        try {
            matchResultBundle = PropellerSDKUtil.toBundle(matchResult);
        } catch (IllegalArgumentException illegalArgumentException) {
            PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
                    "Problem converting match result data map to a bundle");
            return false;
        }
        return submitMatchResult(matchResultBundle);
    }
    
    /**
     * Stores the current match result so that it can be delivered at any
     * time, and submits it to the server.
     * 
     * @param matchResult The data containing the match result.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean submitMatchResult(Bundle matchResult) {
        if (!PropellerSDK.isValidMatchResult(matchResult)) {
            return false;
        }
        
        // The result is stored twice on purpose. The "last" copy is the backlog that initialize()
        // resends and that cleanup removes once the server has it. The "last online" copy feeds
        // the next launch(listener), which opens the SDK with a RESULT action.
        PropellerSDKStorage.storeLastMatchResultData(PropellerSDK.sActivity, matchResult);
        PropellerSDKStorage.storeLastOnlineMatchResultData(PropellerSDK.sActivity, matchResult);
        
        // The submission starts at retry count 0; the stored copies written above let the result
        // survive a process death before the request finishes.
        return this.performSubmitMatchResult(matchResult, 0);
    }

    /**
     * Submits the match result to the server.
     * 
     * @param matchResult The match result information.
     * @param retryCount The number of retry attempts so far.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean performSubmitMatchResult(Bundle matchResult, long retryCount) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                // An onError answer means the server processed the request and returned an
                // application error, so it is treated as final and the backlog entry is cleared
                // just as on success.
                this.cleanupSubmitMatchResult();
            }
            @Override
            public void onError(Request request, Map<String, Object> errorData) {
                super.onError(request, errorData);
                this.cleanupSubmitMatchResult();
            }
            @Override
            public void onFailed(Request request, HttpResponse httpResponse) {
                super.onFailed(request, httpResponse);

                // Only transport-level failures and exceptions are retried; the stored copy stays
                // in place until a retry reaches onCompleted or onError.
                this.retrySubmitMatchResult();
            }
            @Override
            public void onNonRecoverableError(Request request, Exception exception) {
                super.onNonRecoverableError(request, exception);

                this.retrySubmitMatchResult();
            }
            
            private void retrySubmitMatchResult() {
                /* Retry after a delay until the retry limit is reached. A
                 * limit of zero or less means no limit.
                 * onError is not considered for retry.
                 */
                PropellerSDKDynamicData dynamicData =
                        PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT;
                long retryLimit = (Long) dynamicData.value(PropellerSDK.sActivity);
                // The limit is read on every retry rather than once, so a dynamic-data update
                // received between attempts takes effect for the next retry decision.
                if (retryLimit > 0 && retryCount >= retryLimit) {
                    return;
                }

                dynamicData =
                        PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT;
                long delay = (Long) dynamicData.value(PropellerSDK.sActivity);
                // Retries carry retryCount + 1, so a limit of 3 allows four attempts in all: the
                // first with count 0, then retries with counts 1, 2 and 3. A limit of 0 or less
                // retries forever, spaced by the configured delay.
                PropellerSDK.this.performSubmitMatchResult(matchResult, retryCount + 1, delay);
            }
            
            private void cleanupSubmitMatchResult() {
                /* The request has completed, so the stored match result can be
                 * deleted.
                 */
                Bundle matchData = PropellerSDKStorage.loadLastMatchResultData(PropellerSDK.sActivity);
                if (matchData == null || matchData.isEmpty()) {
                    return;
                }

                // Deletes the stored result only if it is still the one this request sent. If a
                // newer match was stored while the request was in flight, its match ID differs and
                // the newer result is kept for the backlog.
                if (!TextUtils.equals(matchData.getString(PropellerSDKParam.MATCH_ID.value()),
                        matchResult.getString(PropellerSDKParam.MATCH_ID.value()))) {
                    /* A newer match result has been stored in the meantime,
                     * so it must be retained.
                     */
                    return;
                }
                
                PropellerSDKStorage.storeLastMatchResultData(PropellerSDK.sActivity, null);
            }
        };

        return FuelAPI.instance().requestSubmitMatchResult(
                PropellerSDK.sActivity,
                matchResult,
                requestCallback);
    }

    /**
     * Performs the match result submission after a predefined delay.
     * 
     * @param delay The time to wait before submitting the match result.
     * 
     * @see #performSubmitMatchResult(Bundle, long)
     */
    private void performSubmitMatchResult(
            final Bundle matchResult,
            final long retryCount,
            long delay) {
        // The no-argument Handler binds to the Looper of the calling thread, so this overload must
        // run on a thread that has one; the retry is posted back to that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PropellerSDK.this.performSubmitMatchResult(matchResult, retryCount);
            }
        },
        delay);
    }

    @Override
    public void fuelTransactionAPICallback(boolean netSuccess, Bundle netResult) {
        PropellerSDKUtil.log(LogLevel.DEBUG, "fuelTransactionAPICallback");
        
        String transactionID = FuelTransactionAPI.instance().vgServerTransactionID();
        // When the transport fails, a rollback is broadcast only if a transaction ID is known, and
        // no disconnect is sent.
        if (netSuccess == false) {
            PropellerSDKUtil.log(LogLevel.DEBUG, "failed netSuccess");
            if (!TextUtils.isEmpty(transactionID)) {
                Bundle resultBundle = new Bundle();
                resultBundle.putString("transactionID", transactionID);
                
                this.broadcastVirtualGoodRollback(resultBundle);
            }
            
            return;
        }
        
        // An empty result or an unsuccessful answer rolls back the transaction and closes the
        // server session.
        if (netResult == null || netResult.isEmpty()) {
            PropellerSDKUtil.log(LogLevel.DEBUG, "failed netResult");
            Bundle resultBundle = new Bundle();
            resultBundle.putString("transactionID", transactionID);
            
            this.broadcastVirtualGoodRollback(resultBundle);
            
            FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                    FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            return;
        }
        
        boolean success = netResult.getBoolean("success", false);
        if (!success) {
            PropellerSDKUtil.log(LogLevel.DEBUG, "failed success");
            Bundle resultBundle = new Bundle();
            resultBundle.putString("transactionID", transactionID);
            
            this.broadcastVirtualGoodRollback(resultBundle);
            
            FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                    FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            return;
        }
        
        // The "type" value is used as an index into VGServerResponse.values(), so the sender must
        // use the same enum declaration order.
        int vgsr = netResult.getInt("type");
        FuelTransactionAPI.VGServerResponse vgServerResponse = FuelTransactionAPI.VGServerResponse.values()[vgsr];
        switch (vgServerResponse) {
            // The flow is CONNECT, then CONNECTED, then QUERY, then QUERYRESULT, where the list is
            // broadcast. The host then acknowledges with acknowledgeVirtualGoods, which sends
            // PROCESS, and PROCESSED sends DISCONNECT.
            case VGSR_CONNECTED:
                PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_CONNECTED");
                boolean result = netResult.getBoolean("result", false);
                if (result) {
                    FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                            FuelTransactionAPI.VGServerMessage.VGSM_QUERY);
                }
                break;
            case VGSR_QUERYRESULT:
                PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_QUERYRESULT");
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("transactionID", transactionID);
                
                String virtualGoodsAsJSON = netResult.getString("result");
                List<Object> virtualGoods = new ArrayList<Object>();
                JSONArray jsonArray;
                try {
                    // A malformed list is logged and broadcast as empty, which then closes the
                    // session below.
                    jsonArray = new JSONArray(virtualGoodsAsJSON);
                    virtualGoods.addAll(JSONHelper.toList(jsonArray, false));
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                            "Problem converting virtual goods JSON to a list");
                }
                resultMap.put("virtualGoods", virtualGoods);
                
                Bundle resultBundle = null;
                try {
                    resultBundle = PropellerSDKUtil.toBundle(resultMap);
                } catch (IllegalArgumentException illegalArgumentException) {
                    PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
                            "Problem converting virtual goods data map to a bundle");
                }
                
                this.broadcastVirtualGoodList(resultBundle);
                
                /* Close the connection on the server end if there were no
                 * virtual goods provided. If there were virtual goods
                 * provided, then the acknowledgement will handle the
                 * disconnect.
                 */
                if (virtualGoods.isEmpty()) {
                    FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                            FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
                }
                break;
            case VGSR_PROCESSED:
                PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_PROCESSED");
                boolean processed = netResult.getBoolean("result", false);
                // A PROCESSED answer with a false result asks the host to roll back; the session
                // is closed either way.
                if (!processed) {
                    Bundle rollback = new Bundle();
                    rollback.putString("transactionID", transactionID);
                    this.broadcastVirtualGoodRollback(rollback);
                }
                
                FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                        FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
                break;
            case VGSR_CLOSED:
                PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_CLOSED");
                break;
            default:
                break;
        }
    }
    
    /**
     * Starts the virtual goods request process by first connecting to the
     * virtual goods server in order to make the query for virtual goods.
     */
    private void requestVirtualGoods() {
        PropellerSDKUtil.log(LogLevel.DEBUG, "requestVirtualGoods");

        if (FuelTransactionAPI.instance().vgServerActive()) {
            return;
        }
        
        FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                FuelTransactionAPI.VGServerMessage.VGSM_CONNECT);
    }
    
    /**
     * Acknowledges the processing of the virtual good provided by the host
     * application, otherwise disconnects from the server. If the virtual goods
     * server is not active, then nothing is done.
     * 
     * @param transactionId The transaction identifier originally provided by
     *        the server.
     * @param consumed {@code true} if the virtual good has been successfully
     *        processed, {@code false} otherwise.
     */
    private void ackVirtualGoods(final String transactionId, final boolean consumed) {
        // Checked again because this runs later on the UI thread, and the session may have closed
        // in the meantime.
        if (!FuelTransactionAPI.instance().vgServerActive()) {
            return;
        }
        
        String transactionID = FuelTransactionAPI.instance().vgServerTransactionID();
        if (TextUtils.isEmpty(transactionID)) {
            return;
        }

        // A failed PROCESS send is rolled back immediately. Declining the good only disconnects
        // and does not broadcast a rollback.
        if (consumed) {
            boolean result = FuelTransactionAPI.instance().sendMessageToVGServer(
                    PropellerSDK.sActivity,
                    FuelTransactionAPI.VGServerMessage.VGSM_PROCESS);
            if (!result) {
                Bundle rollback = new Bundle();
                rollback.putString("transactionID", transactionID);
                this.broadcastVirtualGoodRollback(rollback);
            }
        } else {
            FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity,
                    FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
        }
    }

    /**
     * Broadcasts the updated challenge count.
     * 
     * @param count The integer representing the updated challenge count.
     */
    private void broadcastChallengeCount(int count) {
        Intent intent = new Intent(CHALLENGE_COUNT_CHANGED_INTENT);
        intent.putExtra(CHALLENGE_COUNT_KEY, count);
        
        LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
    }
    
    /**
     * Broadcasts the updated tournament info.
     * 
     * @param data The {@link Bundle} representing the updated tournament info.
     */
    private void broadcastTournamentInfo(Bundle data) {
        Intent intent = new Intent(TOURNAMENT_INFO_INTENT);
        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
    }
    
    /**
     * Broadcasts the updated virtual good list.
     * 
     * @param data The {@link Bundle} representing the virtual good list.
     */
    private void broadcastVirtualGoodList(Bundle data) {
        Intent intent = new Intent(VIRTUAL_GOOD_LIST_INTENT);
        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
    }
    
    /**
     * Broadcasts the transaction that must be rolled back.
     * 
     * @param data The {@link Bundle} representing the transaction.
     */
    private void broadcastVirtualGoodRollback(Bundle data) {
        Intent intent = new Intent(VIRTUAL_GOOD_ROLLBACK_INTENT);
        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts an implicit launch request for the given application state.
     * 
     * @param context The application context.
     * @param applicationState The state of the application.
     */
    private static void broadcastImplicitLaunch(
            Context context,
            PropellerSDKApplicationState applicationState) {
        Intent intent = new Intent(IMPLICIT_LAUNCH_INTENT);
        intent.putExtra(IMPLICIT_LAUNCH_APPLICATION_STATE_KEY, applicationState.value());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(LogLevel.DEBUG,
                    "Broadcasting implicit launch for application state: " +
                    applicationState.value());
        }
    }

    /**
     * Looks over a tournament notification and adds it as a scheduled
     * notification item.
     * 
     * @param context The application context.
     * @param broadcastReceiverClass The specific broadcast receiver that
     *        will be used to create the notifications when the alarm expires.
     * @param type The notification type to add.
     * @param data The tournament data used for notification details.
     * @param normalizedSet A set that indicates what tournament notifications
     *        have already been normalized.
     * @return {@code true} if the notification has been scheduled,
     *         {@code false} otherwise.
     */
    private boolean scheduleTournamentNotification(
            Context context,
            Class<?> broadcastReceiverClass,
            PropellerSDKLocalNotification type,
            Bundle data,
            Set<PropellerSDKLocalNotification> normalizedSet) {
        if (context == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        if (data == null || data.isEmpty()) {
            return false;
        }
        if (normalizedSet == null) {
            return false;
        }
        
        String tournamentId = data.getString("id");
        if (tournamentId == null) {
            return false;
        }
        
        String text = null;
        Bundle notificationMessages = data.getBundle("notifications");
        if (notificationMessages != null && !notificationMessages.isEmpty()) {
            text = notificationMessages.getString(type.value());
            if (text != null && text.equals("")) {
                /* An empty string from the server means no notification.
                 */
                return false;
            }
        }
        
        // Only END_WARN and START have localized default text. END and START_WARN are scheduled
        // only when the server supplies their text, and an explicit empty string suppresses any
        // type.
        if (text == null) {
            switch (type) {
                case TOURNAMENT_END_WARN:
                    text = LocalizedString.sharedInstance().localString(
                            LocalizedStringEnum.LSE_Tournament_End_Warn);
                    break;
                case TOURNAMENT_START:
                    text = LocalizedString.sharedInstance().localString(
                            LocalizedStringEnum.LSE_Tournament_Start);
                    break;
                default:
                    return false;
            }
        }

        long date = 0;
        switch (type) {
            case TOURNAMENT_END_WARN:
            case TOURNAMENT_END:
                date = data.getLong("endDate");
                break;
            case TOURNAMENT_START_WARN:
            case TOURNAMENT_START:
                date = data.getLong("startDate");
                break;
            default:
                return false;
        }
        // getLong returns 0 for a missing key, so a tournament whose date failed to parse gets no
        // notification of that type.
        if (date == 0) {
            return false;
        }
        
        /* Warning notifications fire before the tournament date.
         */
        switch (type) {
            case TOURNAMENT_END_WARN:
                // int arithmetic fits: 3 * 60 * 60 * 1000 = 10,800,000 ms is subtracted from the
                // end date.
                date -= 3 * 60 * 60 * 1000; // 3 hours prior
                break;
            case TOURNAMENT_START_WARN:
                // 24 * 3600 * 1000 = 86,400,000 ms, which is still below Integer.MAX_VALUE, so the
                // int product does not overflow before the long subtraction.
                date -= 24 * 3600 * 1000; // 1 day prior
                break;
            default:
                break;
        }
        
        long normalizedDate = PropellerSDKUtil.normalizeLocalNotificationTime(date);
        // When normalization moves the time, only the first moved type for this tournament is
        // scheduled. A second moved type makes the set size exceed 1 and is skipped, which keeps
        // two warnings from collapsing onto the same slot.
        boolean normalizedDateDisparity = normalizedDate != date;
        if (normalizedDateDisparity) {
            normalizedSet.add(type);
            if (normalizedSet.size() > 1) {
                return false;
            }
        }

        Bundle extras = new Bundle();
        extras.putString(NOTIFICATION_KEY_TICKER, text);
        extras.putString(NOTIFICATION_KEY_TITLE, PropellerSDKUtil.getApplicationLabel(context));
        extras.putString(NOTIFICATION_KEY_TEXT, text);
        extras.putInt(NOTIFICATION_KEY_NUMBER, 0);
        
        Bundle deepLinkBundle = new Bundle();
        deepLinkBundle.putString(PropellerSDKParam.SDK_ACTION.value(), "tournament");
        deepLinkBundle.putString(PropellerSDKParam.TYPE.value(), type.value());
        extras.putBundle(NOTIFICATION_KEY_DEEP_LINK, deepLinkBundle);
        
        // The alarm ID is derived from type and tournament ID, so rescheduling the same tournament
        // replaces its earlier alarm, and cancelTournamentNotifications can find it with the same
        // ID.
        return PropellerSDKUtil.scheduleAlarm(context,
                type.notificationId(tournamentId),
                broadcastReceiverClass,
                extras,
                normalizedDateDisparity ? normalizedDate : date,
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    
    private boolean cancelTournamentNotifications(
            Context context,
            Class<?> broadcastReceiverClass,
            PropellerSDKLocalNotification type,
            List<Object> tournamentList) {
        if (context == null
                || broadcastReceiverClass == null
                || type == null
                || tournamentList == null
                || tournamentList.isEmpty()) {
            return false;
        }
        
        for (Object object : tournamentList) {
            if (object == null) {
                continue;
            }
            Bundle tournament = (Bundle)object;
            
            String tournamentId = tournament.getString("id");
            if (tournamentId == null) {
                continue;
            }

            String alarmId = type.notificationId(tournamentId);
            
            PropellerSDKUtil.cancelAlarm(context, alarmId, broadcastReceiverClass);
        }
        
        return true;
    }
    
    /**
     * Prompts the user to allow social provider access at the native layer.
     * This gives the user a dialog in which to choose.
     * 
     * @param context The Activity context.
     * @param clickRunnable The action for the dialog on a click event.
     * @param cancelRunnable The action for the dialog on cancel events.
     * @return {@code true} if the request has been executed, {@code false}
     * otherwise.
     */
    @SuppressLint("DefaultLocale")
    private boolean requestSocialLoginPermission(
            Context context,
            final Runnable clickRunnable,
            final Runnable cancelRunnable) {
        /* Only interested in login capabilities for this request.
         */
        String[] capabilities = new String[] {
                PropellerSDKSocialAction.LOGIN.value()
        };
        Set<String> providers = this.mSocialProviderManager.getProviders(capabilities);
        
        String provider = "";
        // The last non-empty login provider in set iteration order is used. It is capitalized for
        // display, so "facebook" becomes "Facebook".
        for (String item : providers) {
            item = item.trim();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            
            provider = item;
        }
        if (provider.length() > 0) {
            provider = provider.substring(0, 1).toUpperCase() +
                    provider.substring(1, provider.length());
        }
        
        final String message = LocalizedString.sharedInstance().localString(
                LocalizedStringEnum.LSE_Connect_Social, provider);
        
        /* Show the dialog on the main thread.
         */
        PropellerSDK.sActivity.runOnUiThread(new Runnable() {
            // The dialog must be built on the UI thread. Both the negative button and back/outside
            // cancel run cancelRunnable, so every dismissal leads to some launch.
            @Override
            public void run() {
                AlertDialog.Builder builder =
                        PropellerSDKUtil.createAlertDialogBuilder(PropellerSDK.sActivity);
                builder.setCancelable(true);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setPositiveButton(
                        LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* Proceed with a login action.
                                 */
                                clickRunnable.run();
                            }
                        });
                builder.setNegativeButton(
                        LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_No),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* No more action should occur on this
                                 * login request.
                                 */
                                cancelRunnable.run();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        /* No more action should occur on this
                         * login request.
                         */
                        cancelRunnable.run();
                    }
                });
                
                builder.show();
            }
        });
        
        return true;
    }
    
    /**
     * Field order matters: mOSVersion and mPlatform must be set before initAnalytics reads them,
     * and FuelAPI is initialized last because it immediately sends requests that use the device
     * data.
     */
    private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment) {
        Assert.assertNotNull("The SDK environment is undefined", environment);
        
        String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.value(sActivity);
        Assert.assertTrue("The Fuel API server URL is undefined or the format is invalid",
                PropellerSDK.isValidUrl(fuelApiUrl));

        this.mGameId = gameId;
        this.mGameSecret = gameSecret;
        
        this.mDeviceId = PropellerSDKUtil.getUID(PropellerSDK.sActivity);
        
        this.mPlatform = Build.MODEL;
        
        // For example, API level 19 gives "level 19".
        this.mOSVersion = "level " + Build.VERSION.SDK_INT;
        
        this.logSDKInfo();
        
        this.initAnalytics(gameId, environment.analyticsId());
        
        this.initFuelAPI(gameId, gameSecret);
    }
    
    private void logSDKInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("Client Version: ").append("4.3.192");
        PropellerSDKUtil.log(LogLevel.INFO, builder.toString());
        
        builder = new StringBuilder();
        builder.append("Environment: ").append(PropellerSDK.sEnvironment.value()).append(" (").append(PropellerSDK.sEnvironment).append(")").append("\n");
        builder.append("Game ID: ").append(this.mGameId);
        PropellerSDKUtil.log(LogLevel.DEBUG, builder.toString());
        
        builder = new StringBuilder();
        // The secret is never written to the log.
        builder.append("Game Secret: ").append("********").append("\n");
        builder.append("Online SDK URL: ").append(PropellerSDK.sEnvironment.onlineSdkUrl()).append("\n");
        builder.append("Fuel API URL: ").append(PropellerSDK.sEnvironment.fuelApiUrl()).append("\n");
        builder.append("Tournament API URL: ").append(PropellerSDK.sEnvironment.tournamentApiUrl()).append("\n");
        builder.append("Challenge API URL: ").append(PropellerSDK.sEnvironment.challengeApiUrl()).append("\n");
        builder.append("CDN API URL: ").append(PropellerSDK.sEnvironment.cdnApiUrl()).append("\n");
        builder.append("Transaction API URL: ").append(PropellerSDK.sEnvironment.transactionApiUrl()).append("\n");
        builder.append("Analytics ID: ").append(PropellerSDK.sEnvironment.analyticsId());
        PropellerSDKUtil.log(LogLevel.VERBOSE, builder.toString());
    }
    
    private void initAnalytics(String gameId, String analId) {
        // Runs before analytics starts so that a stored analytics ID exists for the first events.
        this.initDefaultUserAnalyticsId(PropellerSDK.sActivity);

        PropellerSDKUtil.log(LogLevel.DEBUG,
                "PropellerSDK Initialize starting Analytics");
        PropellerSDKAnalytics.init(gameId,
                analId,
                "Android",
                this.mOSVersion,
                this.mPlatform,
                "4.3",
                "192");

        PropellerSDKUtil.log(LogLevel.DEBUG,
                "PropellerSDK sending analytics");
        PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
        if (analytics.shouldSendAnalytics(sActivity)) {
            Map<PropellerSDKAnalytics.Property, Object> data =
                    new HashMap<PropellerSDKAnalytics.Property, Object>();
            data.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");
            analytics.sendAnalytics(sActivity,
                    PropellerSDKAnalytics.Event.APP_RUN, data);

            if (PropellerSDKUtil.hasUser(sActivity)) {
                data = new HashMap<PropellerSDKAnalytics.Property, Object>();
                data.put(PropellerSDKAnalytics.Property.CONTEXT, "init");
                analytics.sendAnalytics(sActivity,
                        PropellerSDKAnalytics.Event.ACTIVE_USER, data);
            }
        }
    }
    
    private void initDefaultUserAnalyticsId(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        
        String userAnalyticsId = null;
        if (userDetails != null) {
            userAnalyticsId = userDetails.getString(
                    PropellerSDKUserDetail.ANALYTICS_ID.value());
        }
        if (!TextUtils.isEmpty(userAnalyticsId)) {
            return;
        }
        
        if (userDetails == null) {
            userDetails = new Bundle();
        }
        
        // A random UUID is generated only when none is stored, so the same ID is kept across runs
        // until user details are replaced without one.
        userDetails.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(),
                UUID.randomUUID().toString());
        
        PropellerSDKStorage.storeUserDetails(context, userDetails);
    }
    
    private void initFuelAPI(String gameId, String gameSecret) {
        PropellerSDKUtil.log(LogLevel.DEBUG,
                "PropellerSDK Initialize starting Fuel API");
        FuelAPI.init(gameId, gameSecret);
        
        /* Get a fresh copy of the dynamic data from the server.
         */
        this.requestDynamicData();
        
        this.syncFuelData();
    }
    
    private void initCooldowns() {
        this.initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
        this.initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
    }
    
    private void initCooldown(Context context, PropellerSDKDynamicData dynamicData) {
        long cooldownEndDate = PropellerSDKStorage.loadCooldownData(PropellerSDK.sActivity,
                dynamicData.key());
        // Cooldown end dates and the current time are both wall-clock milliseconds.
        long currentDate = System.currentTimeMillis();
        // Cooldowns that have already ended are not restarted.
        if (cooldownEndDate <= currentDate) {
            return;
        }
        
        /* The stored end date may not exceed the configured cooldown period
         * (in seconds) from now.
         */
        long cooldownEndDateLimit = (Long) dynamicData.value(context);
        // The configured period is in seconds. For example, a 300 s limit at time T clamps a
        // stored end of T + 900000 ms down to T + 300000 ms, giving a 300000 ms cooldown.
        cooldownEndDateLimit = cooldownEndDateLimit * 1000 + currentDate;
        if (cooldownEndDate > cooldownEndDateLimit) {
            cooldownEndDate = cooldownEndDateLimit;
        }

        long cooldownPeriod = cooldownEndDate - currentDate;
        
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        cooldownManager.start(context, dynamicData.key(), cooldownPeriod);
    }

    private void initNotifications() {
        /* Notifications default to being enabled on the first application run
         * or when no enabled notifications mask has been stored.
         */
        if (PropellerSDKUtil.isApplicationFirstRun(PropellerSDK.sActivity) ||
                !PropellerSDKStorage.hasEnabledNotificationsMask(PropellerSDK.sActivity)) {
            // Enabling all types here calls back into sdkOnNotificationEnabled, which syncs
            // tournaments and sends the cached push token.
            PropellerSDKNotificationManager.setEnabled(sActivity,
                    true,
                    PropellerSDK.instance(),
                    PropellerSDKNotificationType.ALL);
        }
    }
    
    private void processMatchResultBacklog() {
        Bundle matchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);
        
        if (PropellerSDK.isValidMatchResult(matchResult)) {
            // The backlog is resent without being stored again, and an entry that fails validation
            // is erased so it cannot block later launches.
            this.performSubmitMatchResult(matchResult, 0);
        } else if (matchResult != null && !matchResult.isEmpty()) {
            PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
        }
    }

    /**
     * Handles the enabling of a notification type and informs the optional
     * notification listener.
     * 
     * @param context The application context.
     * @param notificationType The notification type that has been enabled.
     */
    public void sdkOnNotificationEnabled(Context context,
            PropellerSDKNotificationType notificationType) {
        boolean result = true;
        
        switch (notificationType) {
            case PUSH:
                // Enabling PUSH sends the most recently cached token, so a token received while
                // push was disabled reaches the server now. If the cache equals the active token,
                // nothing is sent.
                PropellerSDK.setInnerNotificationToken(PropellerSDK.sNotificationTokenCache);
                break;
            case LOCAL:
                String dynamicDataKey =
                        PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
                PropellerSDKCooldownManager cooldownManager =
                        PropellerSDKCooldownManager.instance();
                // The tournament-sync cooldown is cleared both in memory and in storage before
                // syncing, so initCooldown on a later start does not restore it.
                cooldownManager.clear(dynamicDataKey);
                PropellerSDKStorage.storeCooldownData(context, dynamicDataKey, 0L);
                
                this.syncTournamentInfo();
                break;
            default:
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Unhandled notification type " + notificationType.name());
                return;
        }
        
        if (result) {
            if (PropellerSDK.sNotificationListener != null) {
                PropellerSDK.sNotificationListener.sdkOnNotificationEnabled(context,
                        notificationType);
            }
        } else {
            PropellerSDKNotificationManager.setEnabled(context, false, null, notificationType);
        }
    }

    /**
     * Handles the disabling of a notification type and informs the optional
     * notification listener.
     * 
     * @param context The application context.
     * @param notificationType The notification type that has been disabled.
     */
    public void sdkOnNotificationDisabled(Context context,
            PropellerSDKNotificationType notificationType) {
        boolean result = false;
        
        switch (notificationType) {
            case PUSH:
                // Disabling PUSH clears the active token and sends a null-token update. The cache
                // keeps the last host token for a later re-enable.
                PropellerSDK.setInnerNotificationToken(null);
                result = true;
                break;
            case LOCAL:
                /* Cancel any scheduled tournament notifications.
                 */
                Class<?> broadcastReceiverClass =
                        PropellerSDKUtil.getLocalNotificationReceiverClass(context);
                // Only tournaments in the cached list have their alarms cancelled. getTournaments
                // may return null, in which case each cancel call returns false without doing
                // anything.
                List<Object> list = this.getTournaments();
                this.cancelTournamentNotifications(context,
                        broadcastReceiverClass,
                        PropellerSDKLocalNotification.TOURNAMENT_END,
                        list);
                this.cancelTournamentNotifications(context,
                        broadcastReceiverClass,
                        PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
                        list);
                this.cancelTournamentNotifications(context,
                        broadcastReceiverClass,
                        PropellerSDKLocalNotification.TOURNAMENT_START,
                        list);
                this.cancelTournamentNotifications(context,
                        broadcastReceiverClass,
                        PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
                        list);
                result = true;
                break;
            default:
                PropellerSDKUtil.log(LogLevel.WARN,
                        "Unhandled notification type " + notificationType.name());
                return;
        }
        
        if (result) {
            if (PropellerSDK.sNotificationListener != null) {
                PropellerSDK.sNotificationListener.sdkOnNotificationDisabled(context,
                        notificationType);
            }
        } else {
            PropellerSDKNotificationManager.setEnabled(context, true, null, notificationType);
        }
    }

    /**
     * Specifies an optional callback interface for notifications.
     * 
     * @param notificationListener Optional. The notification listener for SDK
     * notification events.
     */
    public static void setNotificationListener(
            PropellerSDKNotificationListener notificationListener) {
        PropellerSDK.sNotificationListener = notificationListener;
    }

    /**
     * Enables specific available notification types.
     * 
     * @param notificationType The notification type to enable.
     * 
     * @return {@code true} if notifications are enabled, {@code false}
     * otherwise.
     */
    public static boolean enableNotification(PropellerSDKNotificationType notificationType) {
        if (notificationType == null) {
            return false;
        }
        
        return PropellerSDKNotificationManager.setEnabled(
                PropellerSDK.sActivity,
                true,
                PropellerSDK.instance(),
                notificationType);
    }

    /**
     * Disables specific available notification types.
     * 
     * @param notificationType The notification type to disable.
     * 
     * @return {@code true} if notifications are disabled, {@code false}
     * otherwise.
     */
    public static boolean disableNotification(PropellerSDKNotificationType notificationType) {
        if (notificationType == null) {
            return false;
        }
        
        return PropellerSDKNotificationManager.setEnabled(
                PropellerSDK.sActivity,
                false,
                PropellerSDK.instance(),
                notificationType);
    }

    /**
     * Returns whether the specified notification type is enabled.
     * 
     * @return {@code true} if the notification type is enabled, {@code false}
     * otherwise.
     */
    public static boolean isNotificationEnabled(
            Context context,
            PropellerSDKNotificationType notificationType) {
        if (context == null || notificationType == null) {
            return false;
        }
        
        return PropellerSDKNotificationManager.isEnabled(context, notificationType);
    }

    /**
     * Sets the user-defined values to match preset conditions.
     * 
     * @param userConditions The user-defined data to provide matching
     * conditions.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean setUserConditions(Map<String, Object> userConditions) {
        if (userConditions == null || userConditions.isEmpty()) {
            return false;
        }
        
        Map<String, Object> data = new HashMap<String, Object>();
        
        data.put(PropellerSDKParam.USER_CONDITIONS.value(), userConditions);
        // Conditions set by the host are always stamped with version "1.1", the version
        // setUserConditionsAutos expects.
        data.put(PropellerSDKParam.VERSION.value(), "1.1");

        return PropellerSDKStorage.storeUserConditions(PropellerSDK.sActivity,
                PropellerSDKUtil.toBundle(data));
    }

    /**
     * Sets the user-defined values to match preset conditions.
     * 
     * @param userConditionsJSONString The user-defined data to provide matching
     * conditions in JSON format.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean setUserConditions(String userConditionsJSONString) {
        if (TextUtils.isEmpty(userConditionsJSONString)) {
            return false;
        }
        
        JSONObject userConditionsJSON = JSONHelper.parseJSONObject(userConditionsJSONString);
        if (userConditionsJSON == null) {
            return false;
        }
        
        Map<String, Object> userConditions = null;
        try {
            userConditions = JSONHelper.toMap(userConditionsJSON);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem coercing a JSON object to a Map");
            return false;
        }
        
        return this.setUserConditions(userConditions);
    }
    
    /**
     * Sets automatically determined user conditions in the cache.
     * 
     * @see #syncUserValues()
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean setUserConditionsAutos() {
        Bundle userConditions = PropellerSDKStorage.loadUserConditions(PropellerSDK.sActivity);
        
        Map<String, Object> userConditionsMap = null;
        String version = null;
        if (userConditions != null) {
            userConditionsMap = PropellerSDKUtil.toMap(userConditions);
            Object versionObject = userConditionsMap.get(PropellerSDKParam.VERSION.value());
            if (versionObject != null && versionObject instanceof String) {
                version = (String)versionObject;
            }
        }
        
        // Stored conditions without a version string are discarded entirely, including any host
        // conditions, and stamped as "1.1". An unknown version leaves the storage unchanged and
        // makes the sync fail.
        if (version == null) {
            version = "1.1";
            if (userConditionsMap != null) {
                userConditionsMap.clear();
            } else {
                userConditionsMap = new HashMap<String, Object>();
            }
            userConditionsMap.put(PropellerSDKParam.VERSION.value(), version);
        } else {
            // The automatic values are rebuilt on every sync, so the previous set is removed
            // first.
            userConditionsMap.remove(PropellerSDKParam.USER_CONDITIONS_AUTOS.value());
        }
        
        Map<String, Object> userConditionsAutosMap = new HashMap<String, Object>();
        
        if (version.equals("1.1") ||
                version.equals("1.0")) {
            userConditionsAutosMap.put(PropellerSDKParam.DEVICE_ID.value(), this.mDeviceId);
            
            userConditionsAutosMap.put(PropellerSDKParam.PLATFORM_VERSION.value(), this.mPlatform);
            
            userConditionsAutosMap.put(PropellerSDKParam.OS_VERSION.value(), this.mOSVersion);
            
            userConditionsAutosMap.put(PropellerSDKParam.COUNTRY_CODE.value(),
                    Locale.getDefault().getCountry());
            
            userConditionsAutosMap.put(PropellerSDKParam.OS_TYPE.value(), "Android");
            
            userConditionsAutosMap.put(PropellerSDKParam.BUILD_NUMBER.value(), "192");
            
            userConditionsAutosMap.put(PropellerSDKParam.GAME_VERSION.value(),
                    PropellerSDKUtil.getApplicationVersionName(PropellerSDK.sActivity));
            
            userConditionsAutosMap.put(PropellerSDKParam.GAME_BUILD.value(),
                    Integer.toString(
                    PropellerSDKUtil.getApplicationVersionCode(PropellerSDK.sActivity)));
            
            Point rawDisplaySize = PropellerSDKUtil.getRawDisplaySize(PropellerSDK.sActivity);
            // Long and short sides are independent of orientation; for example, 1080 x 1920 gives
            // long 1920 and short 1080 in either rotation.
            if (rawDisplaySize.x < rawDisplaySize.y) {
                userConditionsAutosMap.put(PropellerSDKParam.RESOLUTION_LONG.value(),
                        Integer.toString(rawDisplaySize.y));
                userConditionsAutosMap.put(PropellerSDKParam.RESOLUTION_SHORT.value(),
                        Integer.toString(rawDisplaySize.x));
            } else {
                userConditionsAutosMap.put(PropellerSDKParam.RESOLUTION_LONG.value(),
                        Integer.toString(rawDisplaySize.x));
                userConditionsAutosMap.put(PropellerSDKParam.RESOLUTION_SHORT.value(),
                        Integer.toString(rawDisplaySize.y));
            }
            
            TimeZone timeZone = TimeZone.getDefault();
            // The raw offset excludes daylight saving. Float division keeps fractional zones:
            // 19800000 ms becomes 5.5, and -18000000 ms becomes -5.0.
            float timeZoneOffset = timeZone.getRawOffset();
            // Convert milliseconds to hours
            timeZoneOffset = timeZoneOffset / (60 * 60 * 1000);
            userConditionsAutosMap.put(PropellerSDKParam.TIMEZONE.value(),
                    Float.toString(timeZoneOffset));
        } else {
            return false;
        }
        
        userConditionsMap.put(PropellerSDKParam.USER_CONDITIONS_AUTOS.value(), userConditionsAutosMap);
        
        return PropellerSDKStorage.storeUserConditions(PropellerSDK.sActivity, PropellerSDKUtil.toBundle(userConditionsMap));
    }

    /**
     * Broadcasts the cached user values, then requests to update the
     * conditions-derived values from the server and saves the latest user
     * values to storage.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    public boolean syncUserValues() {
        // The cached values are broadcast first, even offline, so listeners always get an answer.
        // A successful request broadcasts again.
        this.broadcastUserValues(null);
        
        if (!PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity)) {
            return false;
        }

        if (!this.setUserConditionsAutos()) {
            return false;
        }
        
        return this.requestUserValues(true);
    }
    
    /**
     * Requests to update the Fuel data from the server.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean syncFuelData() {
        if (!PropellerSDKUtil.hasNetworkConnection(PropellerSDK.sActivity)) {
            return false;
        }

        if (!this.setUserConditionsAutos()) {
            return false;
        }
        
        return this.requestUserValues(false);
    }
    
    /**
     * Requests to update the conditions-derived values from the server. The
     * request will include whatever information that has already been defined
     * by the setUserConditions method along with the parameters provided by
     * setUserConditionsAutos. The Fuel data of the response is always stored;
     * the game data is stored and broadcast only for game data requests.
     * 
     * @param isGameDataRequest Whether the game data is requested.
     * 
     * @return {@code true} for success, {@code false} for failure.
     */
    private boolean requestUserValues(final boolean isGameDataRequest) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                
                if (responseResult == null || responseResult.isEmpty()) {
                    PropellerSDKUtil.log(LogLevel.WARN,
                            "Missing conditions info request result");
                    return;
                }

                Bundle userValues = null;
                try {
                    userValues = PropellerSDKUtil.toBundle(responseResult);
                } catch (IllegalArgumentException illegalArgumentException) {
                    PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
                            "Problem converting responseResult data map to a bundle");
                }
                if (userValues == null) {
                    return;
                }
                
                Bundle result = userValues.getBundle(
                        FuelAPI.DataField.DYNAMICS_RESULT.value());
                if (result == null) {
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity,
                            PropellerSDKAnalytics.Event.REQUEST_USER_VALUES,
                            "Server returned result is null", null);
                    return;
                }
                
                Bundle fuelData = result.getBundle(
                        FuelAPI.DataField.FUEL_DATA.value());
                if (fuelData != null) {
                    // Fuel data is stored for both request kinds; game data is handled only for
                    // game data requests.
                    PropellerSDKStorage.storeFuelData(PropellerSDK.sActivity, fuelData);
                }
                
                if (isGameDataRequest) {
                    Bundle gameData = result.getBundle(
                            FuelAPI.DataField.GAME_DATA.value());
                    if (gameData != null) {
                        PropellerSDKStorage.storeUserValues(PropellerSDK.sActivity, gameData);
                    }
                    // When the response has no game data, this broadcasts the cached values again,
                    // because broadcastUserValues loads the cache for null.
                    PropellerSDK.this.broadcastUserValues(gameData);
                }
            }
            
            @Override
            public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
                super.onError(request, errorResult);
                
                Map<String, Object> errorData = new HashMap<String, Object>();
                String errorCode = (String)errorResult.get(FuelAPI.DataField.ERROR_CODE.value());
                errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity,
                        PropellerSDKAnalytics.Event.REQUEST_USER_VALUES,
                        "Server application error", errorData);
            }

            @Override
            public void onNonRecoverableError(Request request, Exception exception) {
                super.onNonRecoverableError(request, exception);
                Map<String, Object> errorData = new HashMap<String, Object>();
                errorData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), exception.toString());
                errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity,
                        PropellerSDKAnalytics.Event.REQUEST_USER_VALUES,
                        "Request exception", errorData);
            }

            @Override
            public void onFailed(Request request, HttpResponse httpResponse) {
                super.onFailed(request, httpResponse);
                Map<String, Object> errorData = new HashMap<String, Object>();
                String errorCode = Integer.toString(httpResponse.getStatus());
                errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity,
                        PropellerSDKAnalytics.Event.REQUEST_USER_VALUES,
                        "HTTP request error", errorData);
            }
        };
        
        return FuelAPI.instance().requestUserValues(PropellerSDK.sActivity, requestCallback, isGameDataRequest);
    }
    
    /**
     * Broadcasts the user values, loading the cached ones if none are given.
     * 
     * @param userValues The {@link Bundle} representing the user values.
     */
    private void broadcastUserValues(Bundle userValues) {
        if (userValues == null) {
            userValues = PropellerSDKStorage.loadUserValues(PropellerSDK.sActivity);
        }
        
        Intent intent = new Intent(USER_VALUES_INTENT);
        if (userValues != null) {
            intent.putExtras(userValues);
        }

        LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
    }

    /**
     * Provide the deep link, if any, to the launch parameters passed to
     * PropellerSDKActivity. Each call to this method will cause the saved deep
     * link data to be reset to {@code null} to prohibit reloading of that deep
     * link data to the WebView.
     * 
     * @param launchParams The launch parameters passed to PropellerSDKActivity.
     * @return {@code true} if a deep link has been provided, {@code false}
     * otherwise.
     * 
     * @see #getLaunchParams(PropellerSDKAction)
     * @see #handleDeepLinkData(Context, Bundle)
     */
    private boolean processDeepLinkForLaunch(Bundle launchParams) {
        if (PropellerSDK.sDeepLinkData == null) {
            return false;
        }
        
        String action = launchParams.getString(PropellerSDKParam.SDK_ACTION.value());
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        // A deep link is consumed by the first launch. For a RESULT launch it is discarded instead
        // of applied, so the match result screen is not redirected.
        if (!action.equals(PropellerSDKAction.RESULT.value())) {
            Bundle deepLinkData = PropellerSDK.sDeepLinkData;
            PropellerSDK.sDeepLinkData = null;
            
            // Deep link keys are merged last and overwrite launch parameters with the same name.
            launchParams.putAll(deepLinkData);
            
            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
                Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
                String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);
                PropellerSDKUtil.log(LogLevel.DEBUG, deepLinkDataString);
            }
            
            return true;
        }
        
        PropellerSDK.sDeepLinkData = null;
        
        return false;
    }

    /**
     * Passes the stored deep link information to the running WebView.
     * 
     * @return {@code true} if a deep link has been provided, {@code false}
     * otherwise.
     * 
     * @see #handleDeepLinkData(Context, Bundle)
     */
    private boolean processDeepLinkForWebView() {
        if (PropellerSDK.sDeepLinkData == null) {
            return false;
        }
        
        Bundle deepLinkData = PropellerSDK.sDeepLinkData;
        // Cleared before conversion, so a deep link that fails to convert or to reach the WebView
        // is dropped instead of retried.
        PropellerSDK.sDeepLinkData = null;
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
            Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
            String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);
            PropellerSDKUtil.log(LogLevel.DEBUG, deepLinkDataString);
        }
        
        JSONObject deepLinkDataJSONObject = null;
        try {
            deepLinkDataJSONObject = JSONHelper.toJSONObject(deepLinkData);
        } catch (JSONException jsonException) {
            PropellerSDKUtil.log(LogLevel.WARN, jsonException,
                    "Problem coercing bundle into a JSON object");
        }
        if (deepLinkDataJSONObject == null) {
            return false;
        }

        String deepLinkDataString = deepLinkDataJSONObject.toString();
        // Callers reach this only after isLaunched() returned true, so the SDK activity reference
        // is set.
        if (!PropellerSDK.sPropellerSDKActivity.callJSFunction("deepLink", deepLinkDataString)) {
            return false;
        }

        return true;
    }

    /**
     * Looks through the notification data bundle and extracts the deep link
     * data from it, if present as a {@link Bundle}.
     * 
     * @param notificationData The data provided by the notification.
     * 
     * @return {@code true} if a deep link has been provided, {@code false}
     * otherwise.
     * 
     * @see #NOTIFICATION_KEY_DEEP_LINK
     * @see #processDeepLinkForLaunch(Bundle)
     * @see #processDeepLinkForWebView()
     */
    private static boolean handleDeepLinkData(Context context, Bundle notificationData) {
        if (notificationData == null || notificationData.isEmpty()) {
            return false;
        }
        
        String deepLinkKey = PropellerSDK.NOTIFICATION_KEY_DEEP_LINK;
        Object deepLinkObject = notificationData.get(deepLinkKey);
        // Only a Bundle under the deep link key counts; any other value type is ignored and the
        // stored deep link stays as it was.
        if (deepLinkObject == null || !(deepLinkObject instanceof Bundle)) {
            return false;
        }
        
        Bundle deepLinkData = (Bundle)deepLinkObject;
        
        /* Save the deep link data for use by the launch parameters or the
         * WebView.
         */
        PropellerSDK.sDeepLinkData = deepLinkData;
        
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
            Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
            String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);
            PropellerSDKUtil.log(LogLevel.DEBUG, deepLinkDataString);
        }

        return true;
    }
    
    private Map<String, Object> getPropellerEnvironment() {
        Map<String, Object> environmentMap = new HashMap<String, Object>();
        environmentMap.put("onlineSdkUrl", sEnvironment.onlineSdkUrl());
        environmentMap.put("fuelApiUrl", sEnvironment.fuelApiUrl());
        environmentMap.put("tournamentApiUrl", sEnvironment.tournamentApiUrl());
        environmentMap.put("challengeApiUrl", sEnvironment.challengeApiUrl());
        environmentMap.put("cdnApiUrl", sEnvironment.cdnApiUrl());
        environmentMap.put("transactionApiUrl", sEnvironment.transactionApiUrl());
        environmentMap.put("analyticsApiUrl", PropellerSDKDynamicData.ANALYTICS_API_URL.value(PropellerSDK.sActivity));
        environmentMap.put("analyticsSamplingFactor", PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(PropellerSDK.sActivity));
        environmentMap.put("dynamicsApiUrl", sEnvironment.dynamicsApiUrl());
        environmentMap.put("analyticsId", sEnvironment.analyticsId());
        environmentMap.put("osType", "Android");
        environmentMap.put("osVersion", mOSVersion);
        environmentMap.put("platform", mPlatform);
        environmentMap.put("launcherVersion", "4.3");
        environmentMap.put("buildNumber", "192");
        
        return environmentMap;
    }
    
    private static final int ACTIVITY_REQUEST_CODE = 12345;
    
    private static final String CHALLENGE_COUNT_KEY = "count";
    
    private static final String CHALLENGE_COUNT_CHANGED_INTENT = "PropellerSDKChallengeCountChanged";
    
    private static final String TOURNAMENT_INFO_INTENT = "PropellerSDKTournamentInfo";
    
    private static final String VIRTUAL_GOOD_LIST_INTENT = "PropellerSDKVirtualGoodList";
    
    private static final String VIRTUAL_GOOD_ROLLBACK_INTENT = "PropellerSDKVirtualGoodRollback";
    
    private static final String IMPLICIT_LAUNCH_INTENT = "PropellerSDKImplicitLaunch";
    
    private static final String IMPLICIT_LAUNCH_APPLICATION_STATE_KEY = "applicationState";
    
    private static final String USER_VALUES_INTENT = "PropellerSDKUserValues";
}
