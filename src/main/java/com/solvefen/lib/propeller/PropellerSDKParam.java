/*
 * Lists the parameter names used in requests and page exchanges, and value() is the text actually
 * sent. Renaming a constant changes nothing on the wire, but editing one of its strings changes
 * the parameter name itself.
 */
package com.solvefen.lib.propeller;

/**
 * The parameter names the SDK exchanges with the online SDK page and the servers.
 */
enum PropellerSDKParam {

	SDK_ACTION				("action"),
	TOURNAMENT_ID			("tournamentID"),
	MATCH_ID				("matchID"),
	SCORE					("score"),
	TYPE					("type"),
	VERSION					("version"),
	USER_CONDITIONS			("userConditions"),
	USER_CONDITIONS_AUTOS	("userConditionsAutos"),
	LAUNCHER_VERSION		("launcherVersion"),
	BUILD_NUMBER			("buildNumber"),
	GAME_ID					("gameID"),
	GAME_SECRET				("gameSecret"),
	GAME_VERSION			("gameVersion"),
	GAME_BUILD				("gameBuild"),
	DEVICE_ID				("deviceID"),
	LANG_CODE				("langCode"),
	OS_TYPE					("osType"),
	OS_VERSION				("osVersion"),
	/**
	 * The constant name and its text differ here: this parameter is sent as platform, not as
	 * platformVersion.
	 */
	PLATFORM_VERSION		("platform"),
	COUNTRY_CODE			("countryCode"),
	RESOLUTION_LONG			("resolutionLong"),
	RESOLUTION_SHORT		("resolutionShort"),
	TIMEZONE				("timezone"),
	SCREEN_DENSITY			("screenDensity"),
	NOTIFICATION_PROVIDER	("notificationProvider"),
	NOTIFICATION_TOKEN		("notificationToken"),
	NOTIFICATION_VERSION	("notificationVersion"),
	DEVELOPMENT				("development"),
	HOST_LOGIN				("hostLogin"),
	USER_PRESENT			("userPresent"),
	ANALYTICS_ID			("analyticsID"),
	ALLOW_CACHE				("allowCache");

	private String mValue;

	PropellerSDKParam( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
