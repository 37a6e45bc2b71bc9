package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;

/**
 * Handles the result of the age compliance check by writing it to GLog only.
 */
public final class AgeComplianceLogCallback implements CallbackListener {

	/**
	 * Holds no delegate, so the caller learns nothing of the result beyond the log.
	 */
	public AgeComplianceLogCallback() {
	}

	@Override
	public void onSuccess(Object response) {
		GLog.i("Payment", "Age compliance checking success.");
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		// Only the message is logged; errorCode is dropped.
		GLog.i("Payment", "Age compliance checking failed. " + errorMessage);
	}

}
