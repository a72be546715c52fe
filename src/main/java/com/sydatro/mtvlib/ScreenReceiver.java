/*
 * Stops video playback when the screen turns off, turns on or the user unlocks, and keeps the
 * screen state in a flag. Screen off stops both the constructor's player and the static current
 * player; the other two actions stop only the constructor's player.
 */
package com.sydatro.mtvlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydatro.simpleplayer.SimplePlayer;

/**
 * <ol>
 * <li>Monitors the screen and stops the player on screen changes.</li>
 *
 * </ol>
 */
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Static, so every instance shares one flag; screen off and screen on both clear it, and only
     * user present sets it back to true.
     */
    public static boolean wasScreenOn = true;
    public SimplePlayer mPlayer;

    public ScreenReceiver(SimplePlayer p) {
        mPlayer = p;
    }

    public ScreenReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            wasScreenOn = false;
            if (mPlayer != null) {
                mPlayer.stop();
            }
            if (SimplePlayer.mCurrentPlayer != null) {
                SimplePlayer.mCurrentPlayer.stop();
            }


        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            wasScreenOn = false;
            if (mPlayer != null) {
                mPlayer.stop();
            }


        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if (mPlayer != null) {
                mPlayer.stop();
            }

            wasScreenOn = true;

        }

    }

}
