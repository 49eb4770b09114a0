package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.solvefen.lib.propeller.FuelAPI.DataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides static access methods for accessing persistent storage information used by the SDK.
 * This is a utility class and should only be used internally by the SDK.
 */
final class PropellerSDKStorage {
    /* Shared preference qualifiers */
    private static enum SharedPreferenceType {
        /**
         * Each constant names its own preferences file, "<package>.psdk" plus the qualifier.
         * Version 0 stores every Bundle entry as its own typed preference. Version 1 stores the
         * whole Bundle as JSON under "data", alongside a "version" int. Renaming a qualifier
         * leaves the old file behind unread. Changing a version makes the next store clear the
         * file and rewrite it.
         */
        USER_DETAILS(".user_details"),
        SOCIAL_LOGIN(".social_login"),
        DYNAMIC_DATA(".dynamic_data"),
        TOURNAMENT_INFO(".tournament_info"),
        COOLDOWN(".cooldown"),
        APPLICATION(".application"),
        LAST_MATCH_RESULT(".last_match_result", 1),
        LAST_ONLINE_MATCH_RESULT(".last_online_match_result", 1),
        CACHED_IMAGE(".cached_image"),
        ANALYTICS_EVENTS(".analytics_events"),
        USER_CONDITIONS(".user_conditions", 1),
        USER_VALUES(".user_values", 1),
        FUEL_DATA(".fuel_data", 1),
        ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask");

        private String mQualifier;
        private int mVersion;

        private SharedPreferenceType(String qualifier) {
            // Types without an explicit version use the per-key format, version 0.
            this(qualifier, 0);
        }

        private SharedPreferenceType(String qualifier, int version) {
            mQualifier = qualifier;
            mVersion = version;
        }

        public String qualifier() {
            return mQualifier;
        }

        public int version() {
            return mVersion;
        }
    }

    /* Shared preferences keys */
    private static final String SHARED_PREFERENCES_KEY_VERSION = "version";
    private static final String SHARED_PREFERENCES_KEY_DATA = "data";

    private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN = "applicationFirstRun";

    /**
     * Private constructor so this utility class cannot be instantiated
     */
    private PropellerSDKStorage() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Returns the SharedPreferences instance for the specified SharedPreferenceType.
     *
     * @param context A valid Context
     * @param type A valid SharedPreferenceType
     * @param reportErrors true if any errors should be reported as analytics; otherwise, false
     * @return The SharedPreferences instance
     */
    private static SharedPreferences getSharedPreferences(Context context, SharedPreferenceType type, boolean reportErrors) {
        if (context == null || type == null) {
            return null;
        }

        // Resolving the application context means every caller, Activity or not, gets the same
        // per-package file name.
        context = context.getApplicationContext();

        // For example, package "com.example.game" with USER_DETAILS gives the file name
        // "com.example.game.psdk.user_details".
        String sharedPreferencesName = context.getPackageName();
        sharedPreferencesName += ".psdk";
        sharedPreferencesName += type.qualifier();

        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
        // An error is reported only when the file could not be obtained and analytics is
        // available.
        if (sharedPreferences == null && reportErrors && propellerSDKAnalytics != null) {
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put(ErrorDataField.TYPE.value(), type.name());

            propellerSDKAnalytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to retrieve shared preferences for type", errorData);
        }

        return sharedPreferences;
    }

    /**
     * Loads the Bundle stored with the specified SharedPrefenceType specifier.
     *
     * @param context A valid Context
     * @param type A valid SharedPreferenceType
     * @param reportErrors true if any errors should be reported as analytics;
     * otherwise, false
     * @return The loaded Bundle stored with the specifier; otherwise, null
     */
    private static Bundle loadBundle(Context context, SharedPreferenceType type, boolean reportErrors) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportErrors);
        if (sharedPreferences == null) {
            return null;
        }

        Bundle data = null;

        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        // The branch is chosen by what the file says it holds, not by type.version(), so files
        // written under an older format still load.
        switch (version) {
            case 0:
                // Default (no version)
                data = new Bundle();

                Map<String, ?> map = sharedPreferences.getAll();
                for (String key : map.keySet()) {
                    // The version marker describes the file and is not part of the payload.
                    if (key == null || key == SHARED_PREFERENCES_KEY_VERSION) {
                        continue;
                    }

                    Object value = map.get(key);
                    if (value == null) {
                        continue;
                    }

                    // These branches mirror the value types a preference can hold. Anything else,
                    // such as a string set, falls through to the warning below.
                    if (value instanceof String) {
                        data.putString(key, (String)value);
                    }
                    else if (value instanceof Long) {
                        data.putLong(key, (Long)value);
                    }
                    else if (value instanceof Integer) {
                        data.putInt(key, (Integer)value);
                    }
                    else if (value instanceof Double) {
                        data.putDouble(key, (Double)value);
                    }
                    else if (value instanceof Float) {
                        data.putFloat(key, (Float)value);
                    }
                    else if (value instanceof Boolean) {
                        data.putBoolean(key, (Boolean)value);
                    }
                    else {
                        // An unhandled entry is left out of the result, and the remaining entries
                        // still load.
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled type for " + key);

                        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
                        // The analytics instance may not exist yet. In that case the problem is
                        // only logged.
                        if (reportErrors && propellerSDKAnalytics != null) {
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put(ErrorDataField.KEY.value(), key);
                            errorData.put(ErrorDataField.DATA.value(), value.getClass().getSimpleName());
                            errorData.put(ErrorDataField.TYPE.value(), type.name());
                            errorData.put(ErrorDataField.VERSION.value(), version);

                            propellerSDKAnalytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unhandled type while loading Bundle", errorData);
                        }
                    }
                }
                break;
            case 1:
                // JSON format
                String jsonDataString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                // A missing string and malformed JSON both end in the same null result.
                JSONObject jsonData = JSONHelper.parseJSONObject(jsonDataString);
                // If the "data" string is missing or does not parse, data stays null and the
                // method returns null.
                if (jsonData != null) {
                    try {
                        data = JSONHelper.toBundle(jsonData);
                    }
                    catch (JSONException jsonException) {
                        // On a conversion failure the raw JSON string is attached to the error
                        // report.
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce JSONObject to Bundle");
                        if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put(ErrorDataField.DATA.value(), jsonDataString);
                            errorData.put(ErrorDataField.TYPE.value(), type.name());
                            errorData.put(ErrorDataField.VERSION.value(), version);

                            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to coerce JSONObject while loading Bundle", errorData);
                        }
                    }
                }
                break;
            // A version this code does not know yields null, and the file is left untouched.
            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled version " + version);
                if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                    Map<String, Object> errorData = new HashMap<String, Object>();
                    errorData.put(ErrorDataField.TYPE.value(), type.name());
                    errorData.put(ErrorDataField.VERSION.value(), version);

                    PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unsupported version while loading Bundle", errorData);
                }
                break;
        }

        // An absent or never-written file has no version key and so reads as version 0, which
        // yields an empty, non-null Bundle even for types whose own version is 1. The
        // load-modify-store callers depend on this for their first write. Null comes back only
        // when the preferences are unavailable, version-1 JSON cannot be read, or the stored
        // version is unknown.
        return data;
    }

    /**
     * Loads the List stored with the specified SharedPrefenceType specifier.
     *
     * @param context A valid Context
     * @param type A valid SharedPreferenceType
     * @param reportErrors true if any errors should be reported as analytics; otherwise, false
     * @return The loaded List stored with the specifier; otherwise, null
     */
    private static List<Object> loadList(Context context, SharedPreferenceType type, boolean reportErrors) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportErrors);
        if (sharedPreferences == null) {
            return null;
        }

        List<Object> data = null;

        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
        // Lists have always been stored as a JSON array under "data", even at version 0, unlike
        // Bundles.
        switch (version) {
            case 0:
                // Default (no version)
                String jsonDataString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                JSONArray jsonData = JSONHelper.parseJSONArray(jsonDataString);
                // If the "data" string is missing or does not parse, null is returned.
                if (jsonData != null) {
                    try {
                        data = JSONHelper.toList(jsonData, false);
                    }
                    catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce JSONArray to List");

                        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
                        if (reportErrors && propellerSDKAnalytics != null) {
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put(ErrorDataField.DATA.value(), jsonDataString);
                            errorData.put(ErrorDataField.TYPE.value(), type.name());
                            errorData.put(ErrorDataField.VERSION.value(), version);

                            propellerSDKAnalytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to coerce JSONArray while loading List", errorData);
                        }
                    }
                }
                break;
            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to load unhandled version " + version);
                if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                    Map<String, Object> errorData = new HashMap<String, Object>();
                    errorData.put(ErrorDataField.TYPE.value(), type.name());
                    errorData.put(ErrorDataField.VERSION.value(), version);

                    PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unsupported version while loading List", errorData);
                }
                break;
        }

        return data;
    }

    /**
     * Serializes the specified data and stores it as the SharedPreferenceType specifier in the application's persistent storage.
     *
     * @param context A valid Context
     * @param type A valid SharedPreferenceType
     * @param data A valid Bundle or null to clear the stored data
     * @param reportErrors true if any errors should be reported as analytics;
     * otherwise, false
     * @return true if the Bundle was successfully stored using the specifier; otherwise, false.
     */
    private static boolean storeBundle(Context context, SharedPreferenceType type, Bundle data, boolean reportErrors) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportErrors);
        if (sharedPreferences == null) {
            return false;
        }

        Editor editor = sharedPreferences.edit();
        // Null or empty data clears the whole file, version marker included, so the next load sees
        // an empty version-0 file.
        if (data != null && !data.isEmpty()) {
            int storedVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int storingVersion = type.version();

            // Switching formats wipes the file first, so per-key entries and the JSON blob never
            // coexist. Otherwise an old "version" value of 1 would survive a version-0 write and
            // the next load would look for JSON under "data".
            if (storedVersion != storingVersion) {
                editor.clear();
            }

            // The format written follows the type's current version, while loads follow the
            // version found in the file. A file written under an older version still loads until
            // the next store rewrites it in the new format.
            switch (storingVersion) {
                case 0:
                    // In version 0, only the keys present in data are written. Keys stored earlier
                    // but missing from data stay in the file, which is why single-value callers
                    // load the whole Bundle, change it, and store it back.
                    for (String key : data.keySet()) {
                        if (key == null) {
                            continue;
                        }

                        Object value = data.get(key);
                        if (value == null) {
                            // A key mapped to null is deleted from the file. For example,
                            // storeSocialLoginData with a null userID removes that one entry and
                            // leaves the rest of the file in place.
                            editor.remove(key);
                        }
                        else if (value instanceof String) {
                            editor.putString(key, (String)value);
                        }
                        else if (value instanceof Long) {
                            editor.putLong(key, (Long)value);
                        }
                        else if (value instanceof Integer) {
                            editor.putInt(key, (Integer)value);
                        }
                        // Note: the preference editor has no double support, so Double values are reported as unhandled
                        else if (value instanceof Float) {
                            editor.putFloat(key, (Float)value);
                        }
                        else if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean)value);
                        }
                        else {
                            // The unhandled entry is skipped, and the other keys in this store are
                            // still committed.
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled type for " + key);

                            PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
                            if (reportErrors && propellerSDKAnalytics != null) {
                                Map<String, Object> errorData = new HashMap<String, Object>();
                                errorData.put(ErrorDataField.KEY.value(), key);
                                errorData.put(ErrorDataField.DATA.value(), value.getClass().getSimpleName());
                                errorData.put(ErrorDataField.TYPE.value(), type.name());
                                errorData.put(ErrorDataField.VERSION.value(), storingVersion);

                                propellerSDKAnalytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unhandled type while storing Bundle", errorData);
                            }
                        }
                    }
                    break;
                case 1:
                    JSONObject jsonData = null;
                    try {
                        jsonData = JSONHelper.toJSONObject(data);
                    }
                    catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce Bundle into JSONObject");
                        if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put(ErrorDataField.TYPE.value(), type.name());
                            errorData.put(ErrorDataField.VERSION.value(), storingVersion);

                            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to coerce to JSONObject while storing Bundle", errorData);
                        }
                        return false;
                    }

                    // Version 1 replaces the whole payload on every store. Nothing from the
                    // previous contents is merged.
                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, storingVersion);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonData.toString());
                    break;
                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled version " + storingVersion);
                    if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put(ErrorDataField.TYPE.value(), type.name());
                        errorData.put(ErrorDataField.VERSION.value(), storingVersion);

                        PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unsupported version while storing Bundle", errorData);
                    }
                    break;
            }
        }
        else {
            // The clear runs even for types whose version is 1, leaving neither a version marker
            // nor payload.
            editor.clear();
        }

        // commit writes synchronously and reports whether the change reached storage, so the
        // result is meaningful to callers.
        boolean result = editor.commit();

        if (!result && reportErrors && PropellerSDKAnalytics.instance() != null) {
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put(ErrorDataField.TYPE.value(), type.name());

            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to commit changes while storing Bundle", errorData);
        }

        return result;
    }

    /**
     * Serializes the specified data and stores it as the SharedPreferenceType specifier in the application's persistent storage.
     *
     * @param context A valid Context
     * @param type A valid SharedPreferenceType
     * @param data A valid List or null to clear the stored data
     * @param reportErrors true if any errors should be reported as analytics; otherwise, false
     * @return true if the List was successfully stored using the specifier; otherwise, false.
     */
    private static boolean storeList(Context context, SharedPreferenceType type, List<Object> data, boolean reportErrors) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type, reportErrors);
        if (sharedPreferences == null) {
            return false;
        }

        Editor editor = sharedPreferences.edit();
        // Null or an empty list clears the file, the same as storeBundle.
        if (data != null && !data.isEmpty()) {
            int storedVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int storingVersion = type.version();

            // Clearing on a version change keeps stale keys from another format out of the file.
            if (storedVersion != storingVersion) {
                editor.clear();
            }

            switch (storingVersion) {
                case 0:
                    // Default (no version)
                    JSONArray jsonData = null;
                    try {
                        jsonData = JSONHelper.toJSONArray(data);
                    }
                    catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce List into JSONArray");

                        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
                        if (reportErrors && propellerSDKAnalytics != null) {
                            Map<String, Object> errorData = new HashMap<String, Object>();
                            errorData.put(ErrorDataField.TYPE.value(), type.name());
                            errorData.put(ErrorDataField.VERSION.value(), storingVersion);

                            propellerSDKAnalytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to coerce to JSONArray while storing List", errorData);
                        }
                        return false;
                    }

                    // The version is written explicitly, even when it is 0, so the stored format
                    // is always recorded for lists.
                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, storingVersion);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonData.toString());
                    break;
                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store unhandled version " + storingVersion);
                    if (reportErrors && PropellerSDKAnalytics.instance() != null) {
                        Map<String, Object> errorData = new HashMap<String, Object>();
                        errorData.put(ErrorDataField.TYPE.value(), type.name());
                        errorData.put(ErrorDataField.VERSION.value(), storingVersion);

                        PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Encountered unsupported version while storing List", errorData);
                    }
                    break;
            }
        }
        else {
            // The clear leaves an empty file, which later loads as version 0 with no "data" entry.
            editor.clear();
        }

        boolean result = editor.commit();

        if (!result && reportErrors && PropellerSDKAnalytics.instance() != null) {
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put(ErrorDataField.TYPE.value(), type.name());

            PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE, "Unable to commit changes while storing List", errorData);
        }

        return result;
    }

    /**
     * Returns the user details retrieved internally by the Propeller SDK.
     *
     * @param context A valid Context
     * @return Returns a Bundle containing user details.
     */
    public static Bundle loadUserDetails(Context context) {
        return loadUserDetails(context, true);
    }

    /**
     * Returns the user details retrieved internally by the Propeller SDK.
     *
     * @param context A valid Context
     * @param reportErrors Specifies true if errors should be reported; otherwise, false.
     * @return Returns a Bundle containing user details.
     */
    public static Bundle loadUserDetails(Context context, boolean reportErrors) {
        return loadBundle(context, SharedPreferenceType.USER_DETAILS, reportErrors);
    }

    /**
     * Returns the social login information cached by the Propeller SDK.
     *
     * @param context A valid Context
     * @return Returns the social login information cached by the Propeller SDK.
     */
    public static String loadSocialLoginData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }

        // The string is stored under the qualifier text itself, ".social_login", as its key.
        return bundle.getString(SharedPreferenceType.SOCIAL_LOGIN.qualifier());
    }

    /**
     * Returns the dynamic data collected during the session.
     *
     * @param context A valid Context
     * @return Returns a Bundle containing the dynamic data collected during the session.
     */
    public static Bundle loadDynamicData(Context context) {
        return loadBundle(context, SharedPreferenceType.DYNAMIC_DATA, true);
    }

    /**
     * Returns the last tournament information loaded.
     *
     * @param context A valid Context
     * @return Returns the last tournament information loaded.
     */
    public static String loadTournamentInfoData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }

        // The string is stored under the qualifier text ".tournament_info" as its key.
        return bundle.getString(SharedPreferenceType.TOURNAMENT_INFO.qualifier());
    }

    /**
     * Returns the cooldown data loaded or 0 if no cooldown exists.
     *
     * @param context A valid Context
     * @param name The name of the cooldown to load
     * @return Returns the cooldown data loaded or 0 if no cooldown exists.
     */
    public static long loadCooldownData(Context context, String name) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
        if (bundle == null || bundle.isEmpty()) {
            return 0;
        }

        // All cooldowns share one file with one key per name. An unknown name reads as 0, the same
        // as no cooldown.
        return bundle.getLong(name);
    }

    /**
     * Returns the launch activity data stored or null if no data exists.
     *
     * @param context A valid Context
     * @return Returns the launch activity data stored or null if no data exists.
     */
    public static String loadApplicationLaunchActivityData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }

        // The launch Activity class name is written by storeApplicationData.
        return bundle.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
    }

    /**
     * Returns the application's icon or 0 if no data exists.
     *
     * @param context A valid Context
     * @return Returns the application's icon or 0 if no data exists.
     */
    public static int loadApplicationIconData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if (bundle == null || bundle.isEmpty()) {
            return 0;
        }

        // A missing icon entry reads as 0.
        return bundle.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
    }

    /**
     * Returns a boolean signifying whether or not the application has been run before.
     *
     * @param context A valid Context
     * @return Returns true if this is the first run (or no flag is stored yet); false if no data could be loaded or the application ran before.
     */
    public static boolean loadApplicationFirstRun(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);
        if (bundle == null) {
            return false;
        }

        // A missing flag defaults to true, so a fresh install reports a first run. After the first
        // storeApplicationData it still reports true, and only from the second store on does it
        // report false. If the file cannot be loaded, this returns false.
        return bundle.getBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, true);
    }

    /**
     * Returns the last match result data stored.
     *
     * @param context A valid Context
     * @return Returns the last match result data stored or null if no data exists.
     */
    public static Bundle loadLastMatchResultData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, true);
        if (bundle == null) {
            return null;
        }

        // Upgrade SCORE items stored as Int to be Long (for backwards compatibility)
        int version = SharedPreferenceType.LAST_MATCH_RESULT.version();
        // This upgrade runs only while the type's version is 1. Raising that version without
        // adding a case here drops the conversion.
        switch (version) {
            case 1:
                // Bundle.getLong on an Integer entry returns the default 0 instead of throwing, so
                // a 0 here means the score is either missing, really 0, or stored as an int. For
                // example, an Integer score of 150 gives getLong 0 and getInt 150, and is replaced
                // by the Long 150. A true 0 is left unchanged either way.
                long longScore = bundle.getLong(PropellerSDKParam.SCORE.value());
                if (longScore == 0) {
                    int intScore = bundle.getInt(PropellerSDKParam.SCORE.value());
                    if (intScore != 0) {
                        bundle.remove(PropellerSDKParam.SCORE.value());
                        bundle.putLong(PropellerSDKParam.SCORE.value(), intScore);
                    }
                }
                break;
        }

        return bundle;
    }

    /**
     * Returns the last online match result data stored.
     *
     * @param context A valid Context
     * @return Returns the last online match result data stored or null if no data exists.
     */
    public static Bundle loadLastOnlineMatchResultData(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, true);
        if (bundle == null) {
            return null;
        }

        // Upgrade SCORE items stored as Int to be Long (for backwards compatibility)
        int version = SharedPreferenceType.LAST_ONLINE_MATCH_RESULT.version();
        switch (version) {
            case 1:
                // This works the same way as the last-match upgrade. An Integer score of 150 reads
                // as 0 through getLong and is rewritten as the Long 150.
                long longScore = bundle.getLong(PropellerSDKParam.SCORE.value());
                if (longScore == 0) {
                    int intScore = bundle.getInt(PropellerSDKParam.SCORE.value());
                    if (intScore != 0) {
                        bundle.remove(PropellerSDKParam.SCORE.value());
                        bundle.putLong(PropellerSDKParam.SCORE.value(), intScore);
                    }
                }
                break;
        }

        return bundle;
    }

    /**
     * Returns the cached image data loaded or null if it could not be loaded.
     *
     * @param context A valid Context
     * @return Returns the cached image data loaded or null if it could not be loaded.
     */
    public static Bundle loadCachedImageData(Context context) {
        return loadBundle(context, SharedPreferenceType.CACHED_IMAGE, true);
    }

    /**
     * Returns the cached analytics events or null if no cached analytics events exist.
     *
     * @param context A valid Context
     * @return Returns the cached analytics events or null if no cached analytics events exist.
     */
    public static List<Object> loadCachedAnalyticsEvents(Context context) {
        // Errors for cached analytics events are only logged, never sent as analytics.
        return loadList(context, SharedPreferenceType.ANALYTICS_EVENTS, false);
    }

    /**
     * Loads the enabled notifications mask from persistent storage.
     *
     * @param context A valid Context
     * @return Returns the enabled notifications mask.
     */
    public static int loadEnabledNotificationsMask(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null) {
            return 0;
        }
        // This type is version 0, so "data" is an ordinary per-key int entry here, not a JSON
        // payload. A missing entry reads as 0, the same as a stored mask of 0. Use
        // hasEnabledNotificationsMask to tell the two apart.
        return bundle.getInt(SHARED_PREFERENCES_KEY_DATA);
    }

    /**
     * Returns the user conditions cached by the Propeller SDK.
     *
     * @param context A valid Context
     * @return Returns the user conditions cached by the Propeller SDK.
     */
    public static Bundle loadUserConditions(Context context) {
        return loadBundle(context, SharedPreferenceType.USER_CONDITIONS, true);
    }

    /**
     * Returns the user values cached by the Propeller SDK.
     *
     * @param context A valid Context
     * @return Returns the user values cached by the Propeller SDK.
     */
    public static Bundle loadUserValues(Context context) {
        Bundle userValues = loadBundle(context, SharedPreferenceType.USER_VALUES, true);
        if (userValues != null) {
            String versionString = userValues.getString(PropellerSDKParam.VERSION.value());
            // The version marker is removed before returning, so callers never see it as a user
            // value.
            userValues.remove(PropellerSDKParam.VERSION.value());

            // NOTE: Unversioned and v1.0 user values keep their data nested under the
            // dynamics result key; unwrap it so the result matches the flat v1.1 format.
            if (versionString == null || versionString.equals("1.0")) {
                // This may yield null if the nested bundle is absent.
                userValues = userValues.getBundle(DataField.DYNAMICS_RESULT.value());
            }
            else if (versionString.equals("1.1")) {
                // Do nothing; this is the expected format.
            }
            else {
                // Unsupported version
                userValues = null;
            }
        }

        return userValues;
    }

    /**
     * Returns the fuel data cached by the Propeller SDK.
     *
     * @param context A valid Context
     * @return Returns the fuel data cached by the Propeller SDK.
     */
    public static Bundle loadFuelData(Context context) {
        return loadBundle(context, SharedPreferenceType.FUEL_DATA, true);
    }

    /**
     * Store the specified user details internally in the Propeller SDK.
     *
     * @param context A valid Context
     * @param userDetails An optional Bundle of user details to store.
     * @return Returns true if the user details were successfully stored; otherwise, false.
     */
    public static boolean storeUserDetails(Context context, Bundle userDetails) {
        return storeBundle(context, SharedPreferenceType.USER_DETAILS, userDetails, true);
    }

    /**
     * Stores the social login information being cached by the Propeller SDK.
     *
     * @param context A valid Context
     * @param userID The social login information to store
     * @return true if the social login information could be stored; otherwise, false
     */
    public static boolean storeSocialLoginData(Context context, String userID) {
        // Loading first keeps the other entries of this file intact. If the load fails, nothing is
        // written and false is returned.
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
        if (bundle == null) {
            return false;
        }

        bundle.putString(SharedPreferenceType.SOCIAL_LOGIN.qualifier(), userID);
        return storeBundle(context, SharedPreferenceType.SOCIAL_LOGIN, bundle, true);
    }

    /**
     * Caches dynamic data collected during the session.
     *
     * @param context A valid Context
     * @param dynamicData A valid Bundle containing the dynamic data collected during the session.
     * @return true if the dynamic data could be cached; otherwise, false
     */
    public static boolean storeDynamicData(Context context, Bundle dynamicData) {
        return storeBundle(context, SharedPreferenceType.DYNAMIC_DATA, dynamicData, true);
    }

    /**
     * Stores the last tournament information loaded.
     *
     * @param context A valid Context
     * @param tournamentInfo The tournament info string to store
     * @return true if the tournament info was successfully stored; otherwise, false
     */
    public static boolean storeTournamentInfoData(Context context, String tournamentInfo) {
        // This loads, modifies and stores so the rest of the file is preserved. A failed load
        // returns false without writing.
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
        if (bundle == null) {
            return false;
        }

        bundle.putString(SharedPreferenceType.TOURNAMENT_INFO.qualifier(), tournamentInfo);
        return storeBundle(context, SharedPreferenceType.TOURNAMENT_INFO, bundle, true);
    }

    /**
     * Cache the cooldown loaded.
     *
     * @param context A valid Context
     * @param name The name of the cooldown to store
     * @param cooldownData The cooldown value to store
     * @return true if the cooldown data was successfully stored; otherwise, false
     */
    public static boolean storeCooldownData(Context context, String name, Long cooldownData) {
        // Other cooldown names in the same file are kept because the whole Bundle is loaded and
        // written back.
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
        if (bundle == null) {
            return false;
        }

        // cooldownData is unboxed here, so it must be non-null.
        bundle.putLong(name, cooldownData);
        return storeBundle(context, SharedPreferenceType.COOLDOWN, bundle, true);
    }

    /**
     * Stores the launch activity, application icon and first run flag for future reference.
     *
     * @param activity A valid Activity
     * @return Returns true if the application data was stored successfully; otherwise, false.
     */
    public static boolean storeApplicationData(Activity activity) {
        // The existing entries are loaded first so the first-run key can be checked before it is
        // overwritten.
        Bundle bundle = loadBundle(activity, SharedPreferenceType.APPLICATION, true);
        if (bundle == null) {
            return false;
        }

        // The launch Activity is recorded by its fully qualified class name.
        bundle.putString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, activity.getClass().getName());
        bundle.putInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON, PropellerSDKUtil.getApplicationIconResId(activity));
        // The flag is true only when the key has never been stored. The first call writes true,
        // and every later call writes false because the key now exists.
        bundle.putBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, !bundle.containsKey(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN));

        return storeBundle(activity, SharedPreferenceType.APPLICATION, bundle, true);
    }

    /**
     * Stores the last match result data loaded.
     *
     * @param context A valid Context
     * @param matchResultData A valid match result data bundle
     * @return true if the last match data was successfully stored; otherwise, false
     */
    public static boolean storeLastMatchResultData(Context context, Bundle matchResultData) {
        return storeBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, matchResultData, true);
    }

    /**
     * Stores the last online match result data loaded.
     *
     * @param context A valid Context
     * @param matchResultData A valid match result data bundle
     * @return true if the last online match data was successfully stored; otherwise, false
     */
    public static boolean storeLastOnlineMatchResultData(Context context, Bundle matchResultData) {
        return storeBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, matchResultData, true);
    }

    /**
     * Caches the cached image data loaded.
     *
     * @param context A valid Context
     * @param cachedImageData A valid cached image data or null to remove the cached image data
     * @return true if the cached image data was successfully stored; otherwise, false
     */
    public static boolean storeCachedImageData(Context context, Bundle cachedImageData) {
        return storeBundle(context, SharedPreferenceType.CACHED_IMAGE, cachedImageData, true);
    }

    /**
     * Stores the specified data in the application's persistent storage.
     *
     * @param context A valid Context
     * @param cachedAnalyticsEvents A valid List or null to clear the stored data
     * @return true if the requested data was successfully stored; otherwise, false.
     */
    public static boolean storeCachedAnalyticsEvents(Context context, List<Object> cachedAnalyticsEvents) {
        // As with loading, failures while storing analytics events are not reported as analytics.
        return storeList(context, SharedPreferenceType.ANALYTICS_EVENTS, cachedAnalyticsEvents, false);
    }

    /**
     * Persists the specified enabled notifications mask to persistent storage.
     *
     * @param context A valid Context
     * @param enabledNotificationsMask The enabled notifications mask to store
     * @return Returns true if the enabled notifications mask was successfully stored; otherwise, false.
     */
    public static boolean storeEnabledNotificationsMask(Context context, int enabledNotificationsMask) {
        // The mask is kept as the single int entry "data" in a version-0 file.
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null) {
            return false;
        }

        bundle.putInt(SHARED_PREFERENCES_KEY_DATA, enabledNotificationsMask);

        return storeBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, bundle, true);
    }

    /**
     * Stores the specified user conditions.
     *
     * @param context A valid Context
     * @param userConditions An optional Bundle of user conditions to store.
     * @return Returns true if the user conditions were successfully stored; otherwise, false.
     */
    public static boolean storeUserConditions(Context context, Bundle userConditions) {
        return storeBundle(context, SharedPreferenceType.USER_CONDITIONS, userConditions, true);
    }

    /**
     * Stores the specified user values.
     *
     * @param context A valid Context
     * @param userValues A Bundle of user values to store.
     * @return Returns true if the user values were successfully stored; otherwise, false.
     */
    public static boolean storeUserValues(Context context, Bundle userValues) {
        // Tagging the bundle as 1.1 makes loadUserValues return it without unwrapping. userValues
        // must be non-null, and the caller's Bundle keeps the added version entry afterward.
        userValues.putString(PropellerSDKParam.VERSION.value(), "1.1");

        return storeBundle(context, SharedPreferenceType.USER_VALUES, userValues, true);
    }

    /**
     * Stores the specified fuel data.
     *
     * @param context A valid Context.
     * @param fuelData An optional Bundle of fuel data to store.
     * @return Returns true if the fuel data were successfully stored; otherwise, false.
     */
    public static boolean storeFuelData(Context context, Bundle fuelData) {
        return storeBundle(context, SharedPreferenceType.FUEL_DATA, fuelData, true);
    }

    /**
     * Checks the persistent storage to see if an enabled notifications mask exists.
     *
     * @param context A valid Context
     * @return Returns true if an enabled notification mask exists; otherwise, false.
     */
    public static boolean hasEnabledNotificationsMask(Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
        if (bundle == null) {
            return false;
        }
        // This distinguishes a stored mask of 0 from no mask at all, which
        // loadEnabledNotificationsMask cannot do.
        return bundle.containsKey(SHARED_PREFERENCES_KEY_DATA);
    }
}
/* EOF */
