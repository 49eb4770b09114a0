/*
 * Builds HTTP requests to the game service's back ends and turns each JSON reply into a map handed
 * to a caller-supplied callback. A singleton holds the game ID and secret set once by init. Each
 * public request method checks a gate (a cooldown or the stored user details), may start a
 * cooldown, fills in a Request with URL, parameters and optional credentials, and posts it to the
 * UI thread. request() sends it through an async HTTP client and sorts the reply into completed,
 * error, failed or non-recoverable outcomes. An INVALID_TOKEN error renews the stored token and
 * replays the original request.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton API client; instance() returns null until init has been called, so init must run
 * before any request method is reached through instance().
 */
final class FuelAPI {
    /**
     * Set only by init and only on the first call; later init calls with other IDs are ignored,
     * and the first ID and secret stay in use.
     */
    private static FuelAPI sInstance;
    /**
     * Put into every URL path and into the authgame parameter; the secret is only sent by login
     * and token renewal.
     */
    private String mGameID;
    private String mGameSecret;

    /**
     * Form parameter names as sent on the wire; value() returns the string used as the
     * ParameterMap key.
     */
    private enum Param {
	PID ("pid"),
	GAME_ID ("gid"),
	GAME_SECRET ("secret"),
	DEVICE_ID ("deviceID"),
	LOGIN ("login"),
	PUSH_INFO ("pushInfo"),
	PUSH_TOKEN ("push_token"),
	PUSH_PROVIDER ("push_provider"),
	PUSH_VERSION ("push_version"),
	DEVICE_ID_ALT ("device_id"),
	OLD_TOKEN ("oldToken"),
	AUTH_USER ("authuser"),
	AUTH_TOKEN ("authtoken"),
	AUTH_GAME_ID ("authgame"),
	FILTER ("filter"),
	GLIST ("glist"),
	PAGE ("page"),
	SHOW ("show"),
	PAGE_SIZE ("page_size"),
	SIZE ("size"),
	ORIENTATION ("orientation"),
	CONDITIONS ("conditions"),
	ANALYTICS_ID ("analyticsID");

	private String mValue;

	Param (String value) {
	    mValue = value;
	}

	public String value ()
	{
	    return mValue;
	}
    }

    /**
     * JSON keys read from responses and from stored data; RESULT and DYNAMICS_RESULT both map to
     * "result".
     */
    public enum DataField {
	RESULT ("result"),
	DATA ("data"),
	DATA_TYPE ("dataType"),
	DATA_VALUE ("dataValue"),
	CHECKSUM ("checksum"),
	SUCCESS ("success"),
	ERROR ("error"),
	ERROR_CODE ("errorcode"),
	TOKEN ("token"),
	COUNT ("count"),
	COUNTRIES ("countries"),
	COUNTRY_CODE ("countryCode"),
	NAME ("name"),
	CAMPAIGN_NAME ("campaignName"),
	SPONSOR_NAME ("sponsorName"),
	START_DATE ("startDate"),
	END_DATE ("endDate"),
	SDK_LOGO ("sdkLogo"),
	USER ("user"),
	ID ("id"),
	USER_TYPE ("userType"),
	PLAYER_TOKEN ("playerToken"),
	ANALYTICS_ID ("analyticsId"),
	NOTIFICATIONS ("notifications"),
	CREATED_AT ("createdAt"),
	DAYS_SINCE_CREATED ("daysSinceCreated"),
	TESTING_GROUP ("testingGroup"),
	ANALYTICS_DIVISOR ("analyticsDivisor"),
	ANALYTICS_PROPERTIES ("analyticsProperties"),
	USER_ID_LIST ("userIDList"),
	DYNAMICS_RESULT ("result"),
	GAME_DATA ("gameData"),
	FUEL_DATA ("fuelData"),
	VARIABLES ("variables");

	private String mValue;

	DataField (String value) {
	    mValue = value;
	}

	public String value ()
	{
	    return mValue;
	}
    }

    /**
     * Value types, with a reverse lookup from their string form.
     */
    public enum DataType {
	STRING ("string"),
	INTEGER ("integer"),
	DECIMAL ("decimal"),
	BOOLEAN ("boolean"),
	IMAGE ("image"),
	VIDEO ("video");

	private static Map<String, DataType> mValueEnumMap;

	static {
	    mValueEnumMap = new HashMap<String, DataType>();

	    for (DataType dataType : values()) {
		mValueEnumMap.put(dataType.value(), dataType);
	    }
	}

	private String mValue;

	DataType (String value) {
	    mValue = value;
	}

	public String value ()
	{
	    return mValue;
	}

	public static DataType findByValue (String value)
	{
	    return mValueEnumMap.get(value);
	}
    }

    /**
     * Chooses the client call in request(); POST_JSON sends payload as the body and ignores
     * params, the others send params.
     */
    private enum RequestMethod {
	PUT,
	GET,
	DELETE,
	POST,
	POST_JSON
    }

    /**
     * Mutable request description; params must be non-null whenever authUser and authToken are
     * both set, since addAuthentication adds to it. Token renewal changes authToken on the same
     * object and sends it again.
     */
    public static class Request {
	public String url;
	public ParameterMap params;
	public byte[] payload;
	public RequestMethod method;
	public String authUser;
	public String authToken;
    }

    /**
     * Default handlers only log; callers override the outcomes they care about. onCompleted gets
     * the parsed map when success is true, onError gets it for a non-empty errorcode other than
     * INVALID_TOKEN, onFailed covers non-200 status, an empty or unparsable body and a missing
     * errorcode, and onNonRecoverableError covers transport exceptions.
     */
    public static abstract class RequestCallback {
	public void onCompleted (final Request request, final Map<String, Object> result)
	{
	}

	public void onError (final Request request, final Map<String, Object> result)
	{
	    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server responded with an error: " + result.toString());
	}

	public void onNonRecoverableError (final Request request, final Exception exception)
	{
	    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception, "Non-recoverable request error");
	}

	public void onFailed (final Request request, final HttpResponse response)
	{
	    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Server request failed");
	}
    }

    private FuelAPI (String gameID, String gameSecret)
    {
	mGameID = gameID;
	mGameSecret = gameSecret;
    }

    public static void init (String gameID, String gameSecret)
    {
	if (FuelAPI.sInstance == null) {
	    FuelAPI.sInstance = new FuelAPI(gameID, gameSecret);
	}
    }

    public static FuelAPI instance ()
    {
	return FuelAPI.sInstance;
    }

    /**
     * Appends user, token and this game's ID, so the server sees which player and game the token
     * belongs to.
     */
    private void addAuthentication (ParameterMap params, String authUser, String authToken)
    {
	params.add(Param.AUTH_USER.value(), authUser);
	params.add(Param.AUTH_TOKEN.value(), authToken);
	params.add(Param.AUTH_GAME_ID.value(), mGameID);
    }

    /**
     * Fallback mode uses the CDN URL's built-in default rather than the stored dynamic value; with
     * base "<cdn>" and game ID "g1" the result is "<cdn>/games/g1/dynamic_information".
     */
    private String getDynamicDataUrl (Context context, boolean isFallback)
    {
	String cdnApiUrl;

	if (isFallback) {
	    cdnApiUrl = (String)(PropellerSDKDynamicData.CDN_API_URL.defaultValue());
	}
	else {
	    cdnApiUrl = (String)(PropellerSDKDynamicData.CDN_API_URL.value(context));
	}

	return cdnApiUrl + "/games/" + mGameID + "/dynamic_information";
    }

    /**
     * Every public request, the token renewal and the replay go through here, so request() always
     * runs on the activity's UI thread.
     */
    private void requestOnUiThread (final Activity activity, final Request request, final RequestCallback callback)
    {
	activity.runOnUiThread(new Runnable() {
		@Override
		public void run ()
		{
		    FuelAPI.this.request(activity, request, callback);
		}
	    });
    }

    /**
     * Sends one request and maps the HTTP outcome onto the four callback methods; the callback
     * runs when the async client completes.
     */
    private void request (final Activity activity, final Request request, final RequestCallback callback)
    {
	// Credentials are added only when both are non-empty; otherwise the request goes out
	// unauthenticated.
	if (!TextUtils.isEmpty(request.authUser) && !TextUtils.isEmpty(request.authToken)) {
	    addAuthentication(request.params, request.authUser, request.authToken);
	}

	// The URL is split into base and path because the HTTP client is obtained per base URL and
	// called with the path alone.
	final Uri uri = Uri.parse(request.url);
	final String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
	final String urlPath = PropellerSDKUtil.getUrlPath(uri);
	final AsyncHttpClient client = PropellerSDKUtil.getHttpClient(baseUrl);
	final AsyncCallback cb = new AsyncCallback ()
	{
	    @Override
	    public void onError (final Exception exception)
	    {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception, "HTTP AsyncCallback error");

		final String errorType = exception.getClass().getSimpleName() + ": " + exception.getMessage();
		final Map<String, Object> errorData = new HashMap<String, Object>();

		errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);

		PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorType, errorData);
		callback.onNonRecoverableError(request, exception);
	    }

	    @Override
	    public void onComplete (final HttpResponse response)
	    {
		final int responseStatus = response.getStatus();

		// Any status other than 200, including other 2xx codes, ends in onFailed.
		if (responseStatus != 200) {
		    // Only 400 to 599 and 204 to 206 are reported to analytics; a 201 or a 302, for
		    // example, reaches onFailed without a report.
		    if ((responseStatus <= 599 && responseStatus >= 400) || (responseStatus <= 206 && responseStatus >= 204)) {
			final Map<String, Object> errorData = new HashMap<String, Object>();

			errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), responseStatus);
			errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);

			PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, "HTTP request error", errorData);
		    }

		    callback.onFailed(request, response);

		    return;
		}

		final String responseString = response.getBodyAsString();

		// A 200 with an empty body is treated like a failed request.
		if (TextUtils.isEmpty(responseString)) {
		    callback.onFailed(request, response);

		    return;
		}

		Map<String, Object> result = null;

		// A parse error leaves result null; it is reported here and then routed to onFailed by the
		// null check below.
		try {
		    final JSONObject json = new JSONObject(responseString);
		    result = JSONHelper.toMap(json);
		}
		catch (final JSONException exception) {
		    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception, "HTTP AsyncCallback JSON result parsing error");

		    final String errorType = exception.getClass().getSimpleName() + ": " + exception.getMessage();
		    final Map<String, Object> errorData = new HashMap<String, Object>();

		    errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);

		    PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorType, errorData);
		}

		if (result == null) {
		    callback.onFailed(request, response);
		    return;
		}

		// The success flag picks between the completed path and the error routing below.
		final boolean success = (Boolean)(result.get(DataField.SUCCESS.value()));

		if (!success) {
		    final String errorCode = (String)(result.get(DataField.ERROR_CODE.value()));

		    // A failure without an error code cannot be classified, so it is reported as failed
		    // rather than as a server error.
		    if (TextUtils.isEmpty(errorCode)) {
			callback.onFailed(request, response);
		    }
		    else if (errorCode.equals("INVALID_TOKEN")) {
			// The original callback is not called here; the renewal replays the request and its
			// outcome reaches that callback later.
			requestTokenRenewal(activity, request, callback);
		    }
		    else {
			callback.onError(request, result);
		    }

		    return;
		}

		callback.onCompleted(request, result);
	    }
	};

	// The client calls return at once; cb runs when the response or an exception arrives.
	switch (request.method) {
	case PUT:
	    break;

	case GET:
	    client.get(urlPath, request.params, cb);
	    break;

	case POST:
	    client.post(urlPath, request.params, cb);
	    break;

	case DELETE:
	    client.delete(urlPath, request.params, cb);
	    break;

	case POST_JSON:
	    client.post(urlPath, "application/json", request.payload, cb);
	    break;
	}
    }

    /**
     * Asks the server for a fresh token from the old one, stores it in the user details and
     * re-sends the original request with it.
     */
    private void requestTokenRenewal (final Activity activity, final Request originalRequest, final RequestCallback originalCallback)
    {
	final RequestCallback tokenCallback = new RequestCallback() {
		@Override
		public void onCompleted (final Request request, final Map<String, Object> result)
		{
		    // The new token is read from the nested result object, i.e. result.token in the JSON.
		    @SuppressWarnings("unchecked") final Map<String, Object> innerResult = (Map<String, Object>)(result.get(DataField.RESULT.value()));
		    final String newToken = (String)(innerResult.get(DataField.TOKEN.value()));
		    Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

		    // If the user details are missing or cannot be saved, this returns without calling
		    // either callback and the original request is not resent.
		    if (userDetails == null) {
			return;
		    }

		    userDetails.putString(PropellerSDKUserDetail.TOKEN.value(), newToken);

		    if (!PropellerSDKStorage.storeUserDetails(activity, userDetails)) {
			return;
		    }

		    // The replay reuses the same Request object with only its token replaced.
		    originalRequest.authToken = newToken;

		    requestOnUiThread(activity, originalRequest, originalCallback);
		}

		@Override
		public void onError (final Request request, final Map<String, Object> result)
		{
		    originalCallback.onError(request, result);
		}

		@Override
		public void onFailed (final Request request, final HttpResponse response)
		{
		    originalCallback.onFailed(request, response);
		}
	    };

	// The renewal is a POST to "<fuel>/games/" with pid, gid, secret and oldToken as plain
	// parameters, without the auth parameters.
	final String fuelApiUrl = (String)(PropellerSDKDynamicData.FUEL_API_URL.value(activity));
	final String url = fuelApiUrl + "/games/";
	final ParameterMap params = new ParameterMap();

	params.add(Param.PID.value(), originalRequest.authUser);
	params.add(Param.GAME_ID.value(), mGameID);
	params.add(Param.GAME_SECRET.value(), mGameSecret);
	params.add(Param.OLD_TOKEN.value(), originalRequest.authToken);

	final Request request = new Request();

	request.method = RequestMethod.POST;
	request.url = url;
	request.params = params;

	requestOnUiThread(activity, request, tokenCallback);
    }

    /**
     * POST /games/:gameID/login
     */
    public boolean requestUserInfo (final Activity activity, final String deviceID, final String pushToken, final String pushVersion, final RequestCallback callback)
    {
	// Login is only sent when no stored ID or token exists; false means nothing was sent.
	if (!shouldRequestUserInfo(activity)) {
	    return false;
	}

	final String fuelApiUrl = (String)(PropellerSDKDynamicData.FUEL_API_URL.value(activity));
	final String url = fuelApiUrl + "/games/" + mGameID + "/login";
	final ParameterMap params = new ParameterMap();

	params.add(Param.GAME_SECRET.value(), mGameSecret);
	params.add(Param.DEVICE_ID.value(), deviceID);

	// Login data is chosen in order: stored social login, then default credentials, then a guest
	// JSON object.
	String login = PropellerSDKStorage.loadSocialLoginData(activity);

	if (login == null) {
	    // Try to consume default credentials provided by library.
	    login = PropellerSDKUtil.getDefaultCredentials(activity, true);
	}

	if (login == null) {
	    // Still nothing, provide an unknown (guest) user.
	    final JSONObject json = new JSONObject();

	    try {
		json.put("provider", "harvest");
		json.put("email", "");

		login = json.toString();
	    }
	    catch (final JSONException exception) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Unable to construct the unknown harvest user");

		return false;
	    }
	}

	// pushInfo is always sent; it is "{}" unless both push token and version are non-empty.
	String pushInfo = null;
	final JSONObject json = new JSONObject();

	if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(pushVersion)) {
	    try {
		json.put("pushProvider", "gcms");
		json.put("pushToken", pushToken);
		json.put("pushVersion", pushVersion);
	    }
	    catch (final JSONException exception) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Unable to construct the harvest push information");

		return false;
	    }
	}

	pushInfo = json.toString();

	params.add(Param.LOGIN.value(), login);
	params.add(Param.PUSH_INFO.value(), pushInfo);

	// A missing analytics ID is reported to analytics but does not stop the login.
	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

	if (userDetails == null) {
	    PropellerSDKAnalytics.instance().sendErrorAnalytics(
		activity,
		PropellerSDKAnalytics.Event.HARVEST_LOGIN,
		"Undefined user details"
	    );
	}
	else {
	    final String analyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());

	    if (TextUtils.isEmpty(analyticsId)) {
		PropellerSDKAnalytics.instance().sendErrorAnalytics(
		    activity,
		    PropellerSDKAnalytics.Event.HARVEST_LOGIN,
		    "Undefined user analytics ID"
		);
	    }
	    else {
		params.add(Param.ANALYTICS_ID.value(), analyticsId);
	    }
	}

	// No authUser or authToken: the login is identified by the secret and device ID.
	final Request request = new Request();

	request.method = RequestMethod.POST;
	request.url = url;
	request.params = params;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestChallengeCounts (final Activity activity, final List<String> groupIDs, final RequestCallback callback)
    {
	if (!shouldRequestChallengeCounts()) {
	    return false;
	}

	// Only a stored non-guest user with ID and token may ask for challenge counts.
	if (!hasValidUser(activity)) {
	    return false;
	}

	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;

	// The cooldown value is in seconds and is converted to milliseconds, so 60 becomes 60000. It
	// starts before the user details are reloaded, so a failed load below still blocks retries
	// until it expires.
	cooldownManager.start(activity, cooldownEntry.key(), (Long)(cooldownEntry.value(activity)) * 1000);

	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

	if (userDetails == null) {
	    return false;
	}

	final String playerID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	final String playerToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
	final String challengeApiUrl = (String)(PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity));
	final String url = challengeApiUrl + "/games/" + mGameID + "/groups/count/";

	final ParameterMap params = new ParameterMap();

	params.add(Param.PID.value(), playerID);

	// glist is sent as a JSON array string, for example ["a","b"] for two group IDs.
	final JSONArray groupIDsArray = new JSONArray(groupIDs);

	params.add(Param.GLIST.value(), groupIDsArray.toString());

	final Map<String, Object> filterMap = new HashMap<String, Object>();

	// filter becomes a JSON object with isTurn and open both true; key order follows the HashMap.
	filterMap.put("isTurn", true);
	filterMap.put("open", true);

	final JSONObject filterJSON = new JSONObject(filterMap);

	params.add(Param.FILTER.value(), filterJSON.toString());

	final Request request = new Request();

	request.method = RequestMethod.POST;
	request.url = url;
	request.params = params;
	request.authUser = playerID;
	request.authToken = playerToken;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestTournamentInfo (final Activity activity, final RequestCallback callback)
    {
	if (!shouldRequestTournamentInfo()) {
	    return false;
	}

	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
	final String cooldownKey = cooldownEntry.key();

	cooldownManager.start(activity, cooldownKey, (Long)(cooldownEntry.value(activity)) * 1000);

	// The tournament cooldown end date is also written to storage; challenge counts and user
	// values only start theirs in the cooldown manager.
	PropellerSDKStorage.storeCooldownData(activity, cooldownKey, cooldownManager.getEndDate(cooldownKey));

	final String cdnApiUrl = (String)(PropellerSDKDynamicData.CDN_API_URL.value(activity));
	// Tournament presence is a GET with no parameters and no credentials.
	final String url = cdnApiUrl + "/games/" + mGameID + "/tournaments/presence";
	final ParameterMap params = new ParameterMap();
	final Request request = new Request();

	request.method = RequestMethod.GET;
	request.url = url;
	request.params = params;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestDynamicData (final Activity activity, final String checksum, final RequestCallback callback)
    {
	if (!shouldRequestDynamicData(activity)) {
	    return false;
	}

	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
	final String cooldownKey = cooldownEntry.key();

	// The dynamic data cooldown is started and persisted before the request is sent, so a failed
	// request still waits out the cooldown.
	cooldownManager.start(activity, cooldownEntry.key(), (Long)(cooldownEntry.value(activity)) * 1000);

	PropellerSDKStorage.storeCooldownData(activity, cooldownKey, cooldownManager.getEndDate(cooldownKey));

	final String url = getDynamicDataUrl(activity, false);
	final ParameterMap params = new ParameterMap();

	// The checksum parameter is added only when the caller has a non-empty one.
	if (!TextUtils.isEmpty(checksum)) {
	    params.add(DataField.CHECKSUM.value(), checksum);
	}

	final Request request = new Request();

	request.method = RequestMethod.GET;
	request.url = url;
	request.params = params;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    /**
     * Skips the gate and the cooldown, uses the default CDN URL, and always returns true.
     */
    public boolean requestDynamicDataFallback (final Activity activity, final String checksum, final RequestCallback callback)
    {
	final String url = getDynamicDataUrl(activity, true);
	final ParameterMap params = new ParameterMap();

	if (!TextUtils.isEmpty(checksum)) {
	    params.add(DataField.CHECKSUM.value(), checksum);
	}

	final Request request = new Request();

	request.method = RequestMethod.GET;
	request.url = url;
	request.params = params;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestUpdatePushNotificationDetails (final Activity activity, final String pushToken, final String pushProvider, final String pushVersion, final String deviceID, final RequestCallback callback)
    {
	if (!shouldRequestUpdatePushNotificationDetails(activity)) {
	    return false;
	}

	// The device ID is required because it is always sent as device_id.
	if (TextUtils.isEmpty(deviceID)) {
	    return false;
	}

	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

	if (userDetails == null) {
	    return false;
	}

	final String playerUserID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	final String playerUserToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
	final String fuelApiUrl = (String)(PropellerSDKDynamicData.FUEL_API_URL.value(activity));
	// The stored user ID is part of the path; the same ID and token authenticate the call.
	final String url = fuelApiUrl + "/games/" + mGameID + "/users/" + playerUserID + "/devices";
	final ParameterMap params = new ParameterMap();

	// The push token, provider and version are each sent only when non-empty.
	if (!TextUtils.isEmpty(pushToken)) {
	    params.add(Param.PUSH_TOKEN.value(), pushToken);
	}

	if (!TextUtils.isEmpty(pushProvider)) {
	    params.add(Param.PUSH_PROVIDER.value(), pushProvider);
	}

	if (!TextUtils.isEmpty(pushVersion)) {
	    params.add(Param.PUSH_VERSION.value(), pushVersion);
	}

	params.add(Param.DEVICE_ID_ALT.value(), deviceID);

	final Request request = new Request();

	request.method = RequestMethod.POST;
	request.url = url;
	request.params = params;
	request.authUser = playerUserID;
	request.authToken = playerUserToken;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestSubmitMatchResult (final Activity activity, final Bundle result, final RequestCallback callback)
    {
	if (!shouldRequestSubmitMatchResults(activity)) {
	    return false;
	}

	final String fuelApiUrl;
	// The match ID comes from the result bundle and goes into the URL path.
	final String matchID = result.getString(PropellerSDKParam.MATCH_ID.value());

	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

	if (userDetails == null) {
	    return false;
	}

	final String playerID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	final String playerToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

	fuelApiUrl = (String)(PropellerSDKDynamicData.FUEL_API_URL.value(activity));

	final String url = fuelApiUrl + "/games/" + mGameID + "/matches/" + matchID + "/submit_score";
	final ParameterMap params = new ParameterMap();

	// The sdk action parameter is added first, then every entry of the result bundle is appended
	// to the same map.
	params.add(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RESULT.value());

	PropellerSDKUtil.appendToParameterMap(params, result);

	final Request request = new Request();

	request.method = RequestMethod.POST;
	request.url = url;
	request.params = params;
	request.authUser = playerID;
	request.authToken = playerToken;

	requestOnUiThread(activity, request, callback);

	return true;
    }

    public boolean requestUserValues (final Activity activity, final RequestCallback callback, final boolean isGameOp)
    {
	if (!shouldRequestUserValues(activity, isGameOp)) {
	    return false;
	}

	// Only game-op calls are rate-limited; other calls skip the gate and start no cooldown.
	if (isGameOp) {
	    final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	    final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES;

	    cooldownManager.start(activity, cooldownEntry.key(), (Long)(cooldownEntry.value(activity)) * 1000);
	}

	String userID = null;
	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

	if (userDetails != null) {
	    userID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	}

	// Without a stored user the path uses the literal "unknown" as user ID.
	if (userID == null) {
	    userID = "unknown";
	}

	final String dynamicsApiUrl = (String)(PropellerSDKDynamicData.DYNAMICS_API_URL.value(activity));
	final String url = dynamicsApiUrl + "/games/" + mGameID + "/users/" + userID + "/dynamics";
	final Bundle userValuesBundle = PropellerSDKStorage.loadUserConditions(activity);

	// No stored conditions means nothing to send; for game-op calls the cooldown has already
	// started.
	if (userValuesBundle == null) {
	    return false;
	}

	final JSONObject userValues;

	try {
	    userValues = JSONHelper.toJSONObject(userValuesBundle);
	}
	catch (final JSONException exception) {
	    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Problem coercing a Bundle into a JSON object");

	    return false;
	}

	final Request request = new Request();

	// Sent as a JSON body with no form parameters and no credentials.
	request.method = RequestMethod.POST_JSON;
	request.url = url;
	// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
	request.payload = userValues.toString().getBytes();

	requestOnUiThread(activity, request, callback);

	return true;
    }

    /**
     * True once the challenge counts cooldown has expired; requestChallengeCounts restarts it.
     */
    private boolean shouldRequestChallengeCounts ()
    {
	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;

	return cooldownManager.hasExpired(cooldownEntry.key());
    }

    /**
     * Dynamic data is requested when none is stored, when the stored data has no
     * checksum, or when the request cooldown has expired.
     */
    private boolean shouldRequestDynamicData (final Context context)
    {
	final Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);

	if (dynamicData == null) {
	    return true;
	}

	final String checksum = dynamicData.getString(DataField.CHECKSUM.value());

	if (TextUtils.isEmpty(checksum)) {
	    return true;
	}

	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();

	return cooldownManager.hasExpired(PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key());
    }

    /**
     * True once the tournament cooldown has expired; requestTournamentInfo restarts and persists
     * it.
     */
    private boolean shouldRequestTournamentInfo ()
    {
	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;

	return cooldownManager.hasExpired(cooldownEntry.key());
    }

    /**
     * True when there are no stored details or the ID or token is empty, which is the reverse of
     * the push and match gates below.
     */
    private boolean shouldRequestUserInfo (final Context context)
    {
	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
	String id = null;
	String token = null;

	if (userDetails == null) {
	    return true;
	}

	id = userDetails.getString(PropellerSDKUserDetail.ID.value());
	token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

	return (TextUtils.isEmpty(id) || TextUtils.isEmpty(token));
    }

    /**
     * Needs both a stored ID and token, since the push update is authenticated with them.
     */
    private boolean shouldRequestUpdatePushNotificationDetails (final Context context)
    {
	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
	String id = null;
	String token = null;

	if (userDetails == null) {
	    return false;
	}

	id = userDetails.getString(PropellerSDKUserDetail.ID.value());
	token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

	return (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token));
    }

    /**
     * Needs the same ID and token that submit_score authenticates with.
     */
    private boolean shouldRequestSubmitMatchResults (final Context context)
    {
	final Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

	if (userDetails == null) {
	    return false;
	}

	final String playerID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	final String playerToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

	return (!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(playerToken));
    }

    /**
     * Non-game-op calls always pass; game-op calls wait for the user values cooldown.
     */
    private boolean shouldRequestUserValues (final Context context, final boolean isGameOp)
    {
	if (!isGameOp) {
	    return true;
	}

	final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
	final PropellerSDKDynamicData cooldownEntry = PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES;

	return cooldownManager.hasExpired(cooldownEntry.key());
    }

    /**
     * Determine whether a valid user is currently logged in.
     */
    private boolean hasValidUser (final Context context)
    {
	if (context == null) {
	    return false;
	}

	Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

	if (userDetails == null) {
	    return false;
	}

	// A missing or harvest user type does not count as a valid user.
	final String userType = userDetails.getString(PropellerSDKUserDetail.TYPE.value());
	if (userType == null || userType.equals("harvest")) {
	    return false;
	}

	String playerID = userDetails.getString(PropellerSDKUserDetail.ID.value());
	String playerToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
	if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(playerToken)) {
	    // Missing ID and/or Token.
	    return false;
	}

	return true;
    }
}
