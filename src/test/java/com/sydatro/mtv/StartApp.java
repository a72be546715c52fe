package com.sydatro.mtv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.sydatro.mtvlib.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.FeedServer;

/**
 * The start: runs the feed stand-in and the app under Robolectric, as the system would start it
 * (MTVApplication, then the launcher MainActivity), lets the feeds load, saves a PNG of the screen
 * and prints the texts on it. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		FeedServer feeds = FeedServer.start();
		try {
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View progress = activity.findViewById(com.sydatro.mtvlib.R.id.progressContainer);
			AppTestSupport.waitFor(() -> activity.getActionBar().isShowing() && progress.getVisibility() != View.VISIBLE, 20000);
			Thread.sleep(500);
			AppTestSupport.waitFor(() -> true, 0);

			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + png);
			System.out.println("FreeWheel request ended, action bar shown: " + activity.getActionBar().isShowing());
			System.out.println("Analytics hits: " + EasyTracker.getInstance(activity).hits);
			System.out.println("Texts on the screen:");
			for (String text : AppTestSupport.texts(root))
				System.out.println("  " + text);
		} finally {
			feeds.stop();
		}
	}
}
