package com.solvefen.lib.propeller;

/**
 * The social actions the host may perform for the SDK, named as capabilities.
 */
enum PropellerSDKSocialAction {

	LOGIN	("login"),
	INVITE	("invite"),
	SHARE	("share");

	private String mValue;

	PropellerSDKSocialAction( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
