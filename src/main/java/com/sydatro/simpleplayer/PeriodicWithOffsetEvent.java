/*
 * A time-based video event that is due at a start second and every period after it, with an
 * earlier warm-up check.
 */
package com.sydatro.simpleplayer;

/**
 * A VideoEvent which fires periodically with an offset from when the video
 * started
 */
public class PeriodicWithOffsetEvent implements VideoEvent {
    private int mStart;
    private int mPeriod;
    private boolean mFired;
    private boolean mWarm;
    private int mSecondsToWarmUp;

    public PeriodicWithOffsetEvent(int start, int period, int secondsToWarmUp) {
        mStart = start;
        mPeriod = period;
        mSecondsToWarmUp = secondsToWarmUp;
    }

    @Override
    public boolean fire(int currentSeconds) {
        // With start 10 and period 30 it fires at 10, 40 and 70. A period of 0 throws
        // ArithmeticException.
        if (currentSeconds >= mStart 
                && ((currentSeconds - mStart) % mPeriod == 0)) {
            mFired = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean warmup(int currentSeconds) {
        // Shifting the time back by mSecondsToWarmUp makes this true earlier: with 5, at 15 and
        // 45.
        return fire(currentSeconds - mSecondsToWarmUp);
    }
}
