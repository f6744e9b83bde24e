package com.norbenix.bluetooth;

import com.norbenix.BlueDUNActivity;
import com.norbenix.BlueDUNService;
import com.norbenix.R;

import java.text.MessageFormat;

/**
 * Task to display the trial message
 *
 */
final class TrialMessageTask implements Runnable {
	final ModemEmulator modem;

	/**
	 * @param p a ModemEmulator object
	 */
	TrialMessageTask(ModemEmulator p) {
		modem = p;
	}

	/**
	 * Display the trial message
	 */
	@Override
	public final void run() {
		// The TRIAL_MSG pattern gets BlueDUNService.trialEnd as its only format argument, and the
		// alert title is empty.
		BlueDUNActivity.instance.showAlert("", MessageFormat.format(BlueDUNService.resources.getString(R.string.TRIAL_MSG), BlueDUNService.trialEnd));
	}
}
