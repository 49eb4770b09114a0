package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The values the server may change through the dynamic data. value() returns the stored entry,
 * typed by its data type, or else the default. Cooldowns are in seconds, the retry delay in
 * milliseconds.
 */
enum PropellerSDKDynamicData {

	ONLINE_SDK_URL								("onlineSdkUrl"),
	FUEL_API_URL								("fuelApiUrl"),
	TOURNAMENT_API_URL							("tournamentApiUrl"),
	CHALLENGE_API_URL							("challengeApiUrl"),
	CDN_API_URL									("cdnApiUrl"),
	TRANSACTION_API_URL							("transactionApiUrl"),
	DYNAMICS_API_URL							("dynamicsApiUrl"),
	ANALYTICS_API_URL							("analyticsApiUrl", "https://analytics.propeller.solvefen.invalid/events"),
	ANALYTICS_SAMPLING_FACTOR					("analyticsSamplingFactor", 1L),
	LANDSCAPE_LOADING_SCREEN					("landscapeLoadingScreen", ""),
	PORTRAIT_LOADING_SCREEN						("portraitLoadingScreen", ""),
	REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT		("requestRetryLimitSubmitMatchResult", 5L),
	REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT		("requestRetryDelaySubmitMatchResult", 30000L),
	COOLDOWN_SYNC_TOURNAMENT_INFO				("cooldownSyncTournamentInfo", 300L),
	COOLDOWN_REQUEST_DYNAMIC_DATA				("cooldownRequestDynamicData", 3600L),
	COOLDOWN_SYNC_CHALLENGE_COUNTS				("cooldownSyncChallengeCounts", 60L),
	COOLDOWN_SYNC_USER_VALUES					("cooldownSyncUserValues", 60L);

	private String mKey;
	private Object mDefaultValue;

	/**
	 * A server URL, whose default comes from the SDK environment.
	 */
	PropellerSDKDynamicData( String key ) {
		this( key, null );
	}

	PropellerSDKDynamicData( String key, Object defaultValue ) {
		mKey = key;
		mDefaultValue = defaultValue;
	}

	public String key() {
		return mKey;
	}

	public Object defaultValue() {
		if( mDefaultValue != null ){
			return mDefaultValue;
		}
		PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();
		if( environment == null ){
			environment = PropellerSDKEnvironment.PRODUCTION;
		}
		switch( this ){
			case ONLINE_SDK_URL:		return environment.onlineSdkUrl();
			case FUEL_API_URL:			return environment.fuelApiUrl();
			case TOURNAMENT_API_URL:	return environment.tournamentApiUrl();
			case CHALLENGE_API_URL:		return environment.challengeApiUrl();
			case CDN_API_URL:			return environment.cdnApiUrl();
			case TRANSACTION_API_URL:	return environment.transactionApiUrl();
			default:					return environment.dynamicsApiUrl();
		}
	}

	/**
	 * Returns the stored dynamic data entry, {"dataType":…,"dataValue":…}, as a Long, Double,
	 * Boolean or String by its data type; the default when it is missing or unreadable.
	 */
	public Object value( Context context ) {
		Bundle dynamicData = context == null ? null : PropellerSDKStorage.loadDynamicData( context );
		JSONObject entry = dynamicData == null ? null : JSONHelper.parseJSONObject( dynamicData.getString( mKey ) );
		if( entry == null || entry.isNull( FuelAPI.DataField.DATA_VALUE.value() ) ){
			return defaultValue();
		}
		String dataValue = entry.optString( FuelAPI.DataField.DATA_VALUE.value() );
		FuelAPI.DataType dataType = FuelAPI.DataType.findByValue( entry.optString( FuelAPI.DataField.DATA_TYPE.value() ) );
		try {
			if( dataType == FuelAPI.DataType.INTEGER ){
				return Long.valueOf( (long) Double.parseDouble( dataValue ) );
			} else if( dataType == FuelAPI.DataType.DECIMAL ){
				return Double.valueOf( dataValue );
			} else if( dataType == FuelAPI.DataType.BOOLEAN ){
				return Boolean.valueOf( PropellerSDKUtil.isTrue( dataValue ) );
			}
		} catch( NumberFormatException numberFormatException ){
			PropellerSDKUtil.log( PropellerSDKUtil.LogLevel.WARN, numberFormatException, "Invalid dynamic data value for " + mKey );
			return defaultValue();
		}
		return dataValue;
	}
}
