package com.sydatro.mtv;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose holder has a Surface, as on a device: Robolectric's fake holder returns
 * none, and SimplePlayer.prepared() asks it whether it is valid. A VideoView's shadow must extend its
 * SurfaceView's, so VideoView (the home interstitial's, never played) gets OfVideoView.
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurface extends ShadowSurfaceView {
	private final Surface mSurface = new Surface();
	private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return mSurface;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	@Implements(VideoView.class)
	public static class OfVideoView extends ShadowVideoSurface {
	}
}
