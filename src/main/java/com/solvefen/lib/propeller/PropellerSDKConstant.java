package com.solvefen.lib.propeller;

import java.util.EnumSet;

/**
 * Build-time settings of the SDK.
 */
final class PropellerSDKConstant {

	/**
	 * The debug modes of this build: none in the library.
	 */
	static final PropellerSDKDebug DEBUG = new PropellerSDKDebug( EnumSet.noneOf( PropellerSDKDebug.Mode.class ) );

	private PropellerSDKConstant() {
	}
}
