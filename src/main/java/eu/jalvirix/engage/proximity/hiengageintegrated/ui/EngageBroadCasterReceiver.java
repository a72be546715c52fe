/*
 * Abstract receiver that starts or stops a background service chosen by a subclass. On every
 * broadcast, setClassBackGroundService runs first to fill bckgrndIntentServiceClass. Bluetooth
 * turning off stops the service, Bluetooth turning on starts it, and any other action starts it.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.jalvirix.engage.proximity.hiengageintegrated.FileUpdateMessageHandler;

public abstract class EngageBroadCasterReceiver extends BroadcastReceiver {
	protected Class bckgrndIntentServiceClass;
	private Context mContext;

	private static FileUpdateMessageHandler msg = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		setClassBackGroundService();

		// Subclasses must set the class in setClassBackGroundService; leaving it null makes every
		// broadcast throw.
		if (bckgrndIntentServiceClass == null) {
			throw new IllegalArgumentException("backGroundService  must have a value");
		}
		mContext = context;

		String action = intent.getAction();
		// All handling but stopping the service when Bluetooth goes off is skipped while any
		// running service has a class name containing "HiEngageIntentService". This is a
		// substring match, so similarly named services also count.
		if (!isMyServiceRunning() || action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
				&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) != BluetoothAdapter.STATE_ON) {
			// Traced: with a matching service running, only Bluetooth states other than ON get
			// here, so OFF and TURNING_OFF stop the service and an ON broadcast does nothing. With
			// none running, ON starts the service and OFF stops it.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					stopService();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					stopService();
					break;
				case BluetoothAdapter.STATE_ON:
					startService();

					break;
				}
			} else {
				// any other action starts the service
				startService();
			}
		}

	}

	private boolean isMyServiceRunning() {

		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service the ActivityManager reports and compares class names.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().contains("HiEngageIntentService")) {
				return true;
			}
		}
		return false;
	}

	private void startService() {
		if (bckgrndIntentServiceClass != null) {
			Intent i = new Intent(mContext, bckgrndIntentServiceClass);
			mContext.startService(i);
		}
	}

	private void stopService() {
		if (bckgrndIntentServiceClass != null) {
			Intent i = new Intent(mContext, bckgrndIntentServiceClass);
			mContext.stopService(i);
		}
	}



	/**
	 * Called at the start of each onReceive; it must assign bckgrndIntentServiceClass.
	 */
	protected abstract void setClassBackGroundService();

}
