/*
 * Static helpers shared across the app: a typeface loaded once from the assets and cached for the
 * process, screen-size and connectivity checks, the favourite button's look, a memory-based image
 * scale factor and dp-to-pixel conversion. The cached typeface is the only state the class keeps.
 */
package com.sydatro.mtvlib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.widget.ImageView;

public class Functions {
	private static final String CUSTOM_FONT = "fonts/mtv.ttf";
	private static Typeface mCustomFont;

	/**
	 * Synchronized so that two first callers cannot both load the asset; the first caller's
	 * Context supplies the font for every later call.
	 */
	public static synchronized Typeface getCustomFont(Context c) {
		if (mCustomFont == null) {
			mCustomFont = Typeface.createFromAsset(c.getAssets(), CUSTOM_FONT);
		}
		return mCustomFont;
	}

	public static boolean isTablet(Context c) {
		// The mask keeps only the size bits of screenLayout, and the size constants grow in order,
		// so both LARGE and XLARGE count as a tablet.
		int size = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTablet10(Context c) {
		int size = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and having no active network both report offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void setupFavButton(Context c, ImageView button, boolean favourite) {
		button.setImageResource(favourite ? R.drawable.fav_on : R.drawable.fav_off);
		button.setSelected(favourite);
	}

	// Factor (at most 1) by which numImages images of width x height pixels (4 bytes each)
	// must be scaled in both sides to fit together in target megabytes.
	public static float getScaleFactor(float width, float height, float target, float numImages) {
		float bytes = width * height * 4 * Math.max(numImages, 1);
		// A zero or negative size returns 1 instead of dividing by zero; a numImages below 1
		// counts as one image.
		if (bytes <= 0) return 1.0f;
		// Example: one 1000x1000 image is 4,000,000 bytes, and a 2 MB target is 2,097,152 bytes,
		// so sqrt(0.524) gives about 0.72.
		return (float) Math.min(1.0, Math.sqrt(target * 1024 * 1024 / bytes));
	}

	public static int dpToPx(int dp, Context c) {
		// Rounds to the nearest pixel, so 10 dp at density 1.5 gives 15 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()));
	}
}
