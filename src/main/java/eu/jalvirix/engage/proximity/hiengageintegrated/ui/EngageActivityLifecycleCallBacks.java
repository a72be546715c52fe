/*
 * Tracks how many activities are resumed to decide when the app comes to the foreground and when
 * it is finishing. On the first resume with auto-start enabled, and while progress is not
 * SEARCHING, it starts decoding. On Android 4.3 and later it also registers a receiver that
 * restarts decoding when Bluetooth turns on. When the count falls to zero because the first
 * resumed activity is finishing, it calls onFinishing and unregisters that receiver.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;

@TargetApi(14)
public class EngageActivityLifecycleCallBacks implements Application.ActivityLifecycleCallbacks {

	private HiEngageApplication application;
	private int activityCounter = 0;
	private Class backGroundService;
	/**
	 * Holds the canonical name of the first activity ever resumed; it is set once and never reset.
	 */
	private String firstActivityName = null;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	public EngageActivityLifecycleCallBacks(HiEngageApplication engageApp) {
		this.application = engageApp;
		backGroundService = engageApp.backGroundService;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Switching between activities takes the count through zero: A pauses (1 to 0) before B
		// resumes (0 to 1). Shutdown therefore also needs the paused activity to be the first one
		// and to be finishing.
		activityCounter--;
		Log.d(ConstantsDecoder.LOGTAG, activity.getClass().getCanonicalName() + " " + "ACT PAUSED " + activityCounter);
		if (application.isAutoStart() && activityCounter == 0 && firstActivityName.equals(activity.getClass().getCanonicalName())&&activity.isFinishing()) {
			application.onFinishing();

			try {
				// Unregistering throws IllegalArgumentException when the receiver was never
				// registered, for example below Android 4.3; that case is ignored.
				application.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {

			}

		}

	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (firstActivityName==null)
			firstActivityName = activity.getClass().getCanonicalName();
		activityCounter++;
		Log.d(ConstantsDecoder.LOGTAG, activity.getClass().getCanonicalName() + " " + "ACT RESUMED " + activityCounter);

		application.setActivity(activity);

		// Skips the start while progress is SEARCHING.
		if (activityCounter == 1 && HiEngageApplication.progress != ConstantsUI.SEARCHING && application.isAutoStart()) {
			application.startDecoding();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				/*
				 * listen for Bluetooth state changes (Android 4.3 and later)
				 */
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

				application.registerReceiver(mReceiver, filter);

			}

		}

	}

	/**
	 * Reacts only when the state becomes STATE_ON; every other Bluetooth state is ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					application.startDecoding();
					break;
				}
			}

		}
	};

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

}
