/*
 * Passes the file-update thread's success message (arg1 2) on to the held interface, telling it to
 * stop and restart; any other message is ignored.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.os.Handler;
import android.os.Message;

import eu.jalvirix.engage.proximity.hiengageintegrated.ui.HiEngageInterface;

public class FileUpdateMessageHandler extends Handler {
	HiEngageInterface mActivity;

	public FileUpdateMessageHandler(HiEngageInterface activity) {
		this.mActivity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.arg1 == 2 && mActivity != null)
			mActivity.stopAndRestart();
	}

}
