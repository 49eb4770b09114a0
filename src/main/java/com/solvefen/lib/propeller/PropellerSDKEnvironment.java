/*
 * Holds one set of service URLs and one analytics ID per environment: two fixed sets, plus a DEBUG
 * set that starts as all nulls and is filled in by setDebugEnvironment. value() gives the
 * environment's name, and the other getters return its URLs and analytics ID.
 * PropellerSDKDynamicData.defaultValue takes these URLs as defaults for server entries that have
 * no stored value. It uses PropellerSDK.getEnvironment(), or PRODUCTION when that returns null.
 */
package com.solvefen.lib.propeller;

/**
 * The environments where the PropellerSDK services are located. The production and sandbox hosts
 * are placeholders; DEBUG takes the URLs given to setDebugEnvironment.
 */
enum PropellerSDKEnvironment {

	PRODUCTION	("production",
			"https://sdk.propeller.solvefen.invalid",
			"https://api.propeller.solvefen.invalid",
			"https://tournament.propeller.solvefen.invalid",
			"https://challenge.propeller.solvefen.invalid",
			"https://cdn.propeller.solvefen.invalid",
			"https://transaction.propeller.solvefen.invalid",
			"https://dynamics.propeller.solvefen.invalid",
			"propeller-production"),
	SANDBOX		("sandbox",
			"https://sdk-sandbox.propeller.solvefen.invalid",
			"https://api-sandbox.propeller.solvefen.invalid",
			"https://tournament-sandbox.propeller.solvefen.invalid",
			"https://challenge-sandbox.propeller.solvefen.invalid",
			"https://cdn-sandbox.propeller.solvefen.invalid",
			"https://transaction-sandbox.propeller.solvefen.invalid",
			"https://dynamics-sandbox.propeller.solvefen.invalid",
			"propeller-sandbox"),
	/**
	 * Every URL and the analytics ID are null until setDebugEnvironment runs, so the getters
	 * return null before then.
	 */
	DEBUG		("debug", null, null, null, null, null, null, null, null);

	/**
	 * These fields are not final so that setDebugEnvironment can rewrite DEBUG's values at run
	 * time.
	 */
	private String mValue;
	private String mOnlineSdkUrl;
	private String mFuelApiUrl;
	private String mTournamentApiUrl;
	private String mChallengeApiUrl;
	private String mCdnApiUrl;
	private String mTransactionApiUrl;
	private String mDynamicsApiUrl;
	/**
	 * The last constructor argument, such as "propeller-sandbox" for SANDBOX.
	 */
	private String mAnalyticsId;

	PropellerSDKEnvironment( String value, String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl,
			String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl, String analyticsId ) {
		mValue = value;
		mOnlineSdkUrl = onlineSdkUrl;
		mFuelApiUrl = fuelApiUrl;
		mTournamentApiUrl = tournamentApiUrl;
		mChallengeApiUrl = challengeApiUrl;
		mCdnApiUrl = cdnApiUrl;
		mTransactionApiUrl = transactionApiUrl;
		mDynamicsApiUrl = dynamicsApiUrl;
		mAnalyticsId = analyticsId;
	}

	/**
	 * Sets the servers of the DEBUG environment.
	 */
	static void setDebugEnvironment( String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl,
			String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl, String analyticsId ) {
		// Each call replaces all eight values, so a null argument clears that value. PRODUCTION
		// and SANDBOX are never changed.
		DEBUG.mOnlineSdkUrl = onlineSdkUrl;
		DEBUG.mFuelApiUrl = fuelApiUrl;
		DEBUG.mTournamentApiUrl = tournamentApiUrl;
		DEBUG.mChallengeApiUrl = challengeApiUrl;
		DEBUG.mCdnApiUrl = cdnApiUrl;
		DEBUG.mTransactionApiUrl = transactionApiUrl;
		DEBUG.mDynamicsApiUrl = dynamicsApiUrl;
		DEBUG.mAnalyticsId = analyticsId;
	}

	public String value() {
		return mValue;
	}

	public String onlineSdkUrl() {
		return mOnlineSdkUrl;
	}

	public String fuelApiUrl() {
		return mFuelApiUrl;
	}

	public String tournamentApiUrl() {
		return mTournamentApiUrl;
	}

	public String challengeApiUrl() {
		return mChallengeApiUrl;
	}

	public String cdnApiUrl() {
		return mCdnApiUrl;
	}

	public String transactionApiUrl() {
		return mTransactionApiUrl;
	}

	public String dynamicsApiUrl() {
		return mDynamicsApiUrl;
	}

	public String analyticsId() {
		return mAnalyticsId;
	}
}
