package com.solvefen.lib.propeller;

/**
 * The keys of the social login data the host hands to the SDK.
 */
enum PropellerSDKSocialParam {

	PROVIDER	("provider"),
	ID			("id"),
	TOKEN		("token"),
	EMAIL		("email");

	private String mValue;

	PropellerSDKSocialParam( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
