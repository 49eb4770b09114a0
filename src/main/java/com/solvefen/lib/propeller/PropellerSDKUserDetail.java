/*
 * Keys under which user details are stored; hasUser in the utilities treats a user as present when
 * the ID entry is non-empty.
 */
package com.solvefen.lib.propeller;

/**
 * The keys of the stored user details.
 */
enum PropellerSDKUserDetail {

	ID						("id"),
	TOKEN					("token"),
	ANALYTICS_ID			("analyticsId"),
	TYPE					("type"),
	START_DATE				("startDate"),
	COUNTRY					("country"),
	ANALYTICS_PROPERTIES	("analyticsProperties");

	private String mValue;

	PropellerSDKUserDetail( String value ) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
