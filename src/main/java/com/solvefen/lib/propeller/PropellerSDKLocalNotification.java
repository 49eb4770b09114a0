package com.solvefen.lib.propeller;

/**
 * The local tournament notification types. The value is also the key of the server's text for
 * the type.
 */
enum PropellerSDKLocalNotification {

	TOURNAMENT_END			("tournamentEnd"),
	TOURNAMENT_END_WARN		("tournamentEndWarn"),
	TOURNAMENT_START		("tournamentStart"),
	TOURNAMENT_START_WARN	("tournamentStartWarn");

	private String mValue;

	PropellerSDKLocalNotification( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}

	/**
	 * The alarm identifier for this type of notification of the given tournament.
	 */
	public String notificationId( String tournamentId ) {
		return mValue + "." + tournamentId;
	}
}
