/*
 * Turns the service's Messages into HiEngageInterface calls on the handler's thread. Each message
 * first produces a progress update. arg1 then decides whether the event in obj is shown as a
 * result or as an error.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.os.Handler;
import android.os.Message;

import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;

/**
 * The Class HiEngageMessageHandler.
 * 
 * Receives message from HiEngageIntentService and build final view in Activity
 * calling method of interface HiEngageInterface
 */
public class HiEngageMessageHandler extends Handler {

	/** The activity */
	HiEngageInterface activity = null;

	/**
	 * Instantiates a new hi engage message handler.
	 *
	 * @param call
	 *            the call
	 */
	public HiEngageMessageHandler(HiEngageInterface call) {
		activity = call;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Every message, including codes 4 and above, is first reported as progress, with no
		// event.
		updateProgress(msg.arg1, null, msg.arg2, msg.what);

		HiEngageEvent code = (HiEngageEvent) msg.obj;

		switch (msg.arg1) {

		// For code 1 the interface gets a second progress update, and then any attached event is
		// shown.
		case 1:
			updateProgress(msg.arg1, code, msg.arg2, msg.what);
			break;

		case 2:
			showResult(code);
			break;

		case 3:
			showError(code);
			break;
		}

	}

	private void updateProgress(int progress, HiEngageEvent code, int level,
			int runTime) {

		if (activity != null) {
			activity.updateProgress(progress, level, runTime);
			if (code != null) {
				showResult(code);
			}
		}
	}

	private void showResult(HiEngageEvent code) {

		if (code != null && activity != null) {

			// A non-empty code with a proximity other than -1 is checked first. The region
			// branches are reached only when that test fails.
			if (!"".equals(code.code) && code.proximity != -1) {
				activity.onEngageSignalFoundWithProximity(code.code,
						code.proximity);
			} else if (code.code.equals(HiEngageEvent.ENTERING_REGION)) {
				// The region id is "m" followed by major, so major 12 gives "m12".
				activity.onEnteringHiEngageRegion("m"
						+ Integer.toString(code.major));
			} else if (code.code.equals(HiEngageEvent.EXITING_REGION)) {
				activity.onExitingHiEngageRegion("m"
						+ Integer.toString(code.major));
			} else {
				if (!"".equals(code.code)) {
					activity.onEngageSignalFound(code.code);
				} else if (code.error != 0) {
					showError(code);
				} else if (code.minor != 0) {
					activity.onBeaconDetected(code.UUID, code.major,
							code.minor, code.accuracy);
				}

			}

		}

	}

	private void showError(HiEngageEvent code) {
		if (code != null && activity != null) {

			// Errors are passed on only for events with an empty code.
			if ("".equals(code.code)) {
				activity.onErrorOccurred(code.error);
			}
		}

	}

}
