package com.solvefen.lib.propeller;

import android.os.Bundle;

/**
 * Receives the virtual goods server's responses from {@link FuelTransactionAPI}.
 */
interface FuelTransactionAPIListener {

	/**
	 * @param netSuccess false when the connection failed, in which case netResult is null.
	 * @param netResult The response: "type" (a VGServerResponse ordinal), "success" and "result".
	 */
	void fuelTransactionAPICallback(boolean netSuccess, Bundle netResult);
}
