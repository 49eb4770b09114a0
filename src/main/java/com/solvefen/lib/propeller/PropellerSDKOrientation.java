/*
 * Maps the orientation names the SDK receives to Activity screen orientation constants. A static
 * map, filled once from every constant, supports lookup by name.
 */
package com.solvefen.lib.propeller;

import android.content.pm.ActivityInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The game orientations the SDK screen can follow. findByValue returns null for unknown strings.
 */
enum PropellerSDKOrientation {

	PORTRAIT		("portrait",	ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
	LANDSCAPE		("landscape",	ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
	CURRENT_AUTO	("auto",		ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

	/**
	 * Filled by the static block below. That block runs after the constants and after this
	 * initializer, so findByValue sees all three entries.
	 */
	private static Map<String, PropellerSDKOrientation> mValueEnumMap = new HashMap<String, PropellerSDKOrientation>();
	private String mValue;
	private int mScreenOrientation;

	PropellerSDKOrientation( String value, int screenOrientation ) {
		mValue = value;
		mScreenOrientation = screenOrientation;
	}

	public String value() {
		return mValue;
	}

	/**
	 * The Activity screen orientation for this game orientation.
	 */
	int screenOrientation() {
		return mScreenOrientation;
	}

	public static PropellerSDKOrientation findByValue( String value ) {
		// Matches exactly and is case-sensitive: "auto" gives CURRENT_AUTO, while "Auto" or null
		// give null.
		return mValueEnumMap.get( value );
	}

	static{
		for( PropellerSDKOrientation orientation : PropellerSDKOrientation.values() ){
			mValueEnumMap.put( orientation.value(), orientation );
		}
	}
}
