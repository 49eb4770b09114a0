package com.solvefen.lib.propeller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the end dates of the running cooldowns, in wall-clock milliseconds, by key.
 */
final class PropellerSDKCooldownManager {

	private static PropellerSDKCooldownManager sInstance;

	private final Map<String, Long> mEndDates = new HashMap<String, Long>();

	static synchronized PropellerSDKCooldownManager instance() {
		if( sInstance == null ){
			sInstance = new PropellerSDKCooldownManager();
		}
		return sInstance;
	}

	synchronized void start( Context context, String key, long periodMillis ) {
		mEndDates.put( key, System.currentTimeMillis() + periodMillis );
	}

	/**
	 * A cooldown that never started counts as expired.
	 */
	synchronized boolean hasExpired( String key ) {
		Long endDate = mEndDates.get( key );
		return endDate == null || endDate <= System.currentTimeMillis();
	}

	synchronized Long getEndDate( String key ) {
		return mEndDates.get( key );
	}

	synchronized void clear( String key ) {
		mEndDates.remove( key );
	}
}
