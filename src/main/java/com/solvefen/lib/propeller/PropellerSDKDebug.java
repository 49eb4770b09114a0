package com.solvefen.lib.propeller;

import java.util.EnumSet;
import java.util.Set;

/**
 * The debug modes enabled in a build of the SDK.
 */
final class PropellerSDKDebug {

	enum Mode {
		DEFAULT,
		MEMORY,
		NOTIFICATIONS,
		DEEP_LINK
	}

	private final Set<Mode> mEnabledModes;

	PropellerSDKDebug( Set<Mode> enabledModes ) {
		mEnabledModes = EnumSet.noneOf( Mode.class );
		mEnabledModes.addAll( enabledModes );
	}

	boolean isEnabled( Mode mode ) {
		return mEnabledModes.contains( mode );
	}
}
