package com.solvefen.lib.propeller;

/**
 * The notification types the SDK can enable and disable. ALL stands for PUSH and LOCAL together.
 */
public enum PropellerSDKNotificationType {

	PUSH	(0x1),
	LOCAL	(0x2),
	ALL		(0x3);

	private int mMask;

	PropellerSDKNotificationType( int mask ) {
		mMask = mask;
	}

	/**
	 * The bits of this type in the enabled notifications mask.
	 */
	int mask() {
		return mMask;
	}
}
