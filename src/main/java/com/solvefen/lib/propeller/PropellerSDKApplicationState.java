package com.solvefen.lib.propeller;

/**
 * The application state reported with an implicit launch broadcast.
 */
enum PropellerSDKApplicationState {

	STARTING	("starting"),
	RESUMING	("resuming"),
	RUNNING		("running");

	private String mValue;

	PropellerSDKApplicationState( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
