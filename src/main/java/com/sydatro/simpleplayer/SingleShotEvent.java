/*
 * One-time trigger with a separate warmup threshold: fire and warmup each return true on the first
 * call whose time reaches their threshold, and false on every call before or after it.
 */
package com.sydatro.simpleplayer;

public class SingleShotEvent implements VideoEvent {
	private int mWarmupTime;
	private int mTriggerTime;
	private boolean mFired;
	private boolean mWarm;
	
	public SingleShotEvent(int triggerTime, int warmupTime) {
		mWarmupTime = warmupTime;
		mTriggerTime = triggerTime;
		mFired = false;
		mWarm = false;
	}
	
	public boolean fire(int time) {
		boolean ret = false;
		
		if ((!mFired) && (time >= mTriggerTime)) {
			mFired = true;
			ret = true;
		}
		
		return ret;
	}
	
	public boolean warmup(int time) {
		boolean ret = false;
		
		if ((!mWarm) && (time >= mWarmupTime)) {
			mWarm = true;
			ret = true;
		}
		
		return ret;
	}
		
}
