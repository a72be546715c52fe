/*
 * Fullscreen player screen that adds social sharing around a SocialPlayerToolbar. Focusing the
 * message box fills it with the toolbar's hashtag, and the send button tweets its text. The share
 * buttons post a message built from the toolbar's title and hashtag to Twitter, to Facebook, or to
 * any app that accepts plain text. Facebook sharing prefers the native share dialog and falls back
 * to a web feed dialog after opening a session, so lifecycle calls and onActivityResult are
 * forwarded to the UiLifecycleHelper that tracks those calls.
 */
package com.sydatro.simpleplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.TwitterUtils;
import com.sydatro.tracking.Tracker;

public class SocialPlayerActivity extends FullscreenSimplePlayerActivity {

	private static final String NAME = "TVChannel";
	private static final String CAPTION = "TVChannel";
	/**
	 * The {p} placeholder is replaced in getShareMessage with the show title and hashtag.
	 */
	private static final String DESCRIPTION = "Sto guardando {p} con l'app di www.tvchannel.example";
	private static final String LINK = "http://www.tvchannel.example";

	/**
	 * Facebook SDK helper that must receive the activity's lifecycle events so sessions and
	 * pending dialog calls carry across them.
	 */
	private UiLifecycleHelper uiHelper;
	private View mFacebookShare;
	private View mTwitterShare;
	private View mOtherShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayoutId(R.layout.social_player);
		super.onCreate(savedInstanceState);
		// No session status callback is passed here; facebookShare supplies its own when it opens
		// a session.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		mFacebookShare = findViewById(R.id.facebookShare);
		mTwitterShare = findViewById(R.id.twitterShare);
		mOtherShare = findViewById(R.id.otherShare);

		Tracker.trackContentAsync("live");
		
		TextView inonda = (TextView) findViewById(R.id.inonda);
		if (inonda != null)
			inonda.setVisibility(View.VISIBLE);
		
		Button sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		// Looked up once and captured by the focus listener below; the layout must contain a
		// SocialPlayerToolbar with this id.
		final SocialPlayerToolbar toolbar = (SocialPlayerToolbar) findViewById(R.id.simplePlayerToolbar);
		final EditText messageBox = (EditText) findViewById(R.id.messageBox);
		messageBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On each focus gain the box text is replaced by the hashtag, discarding anything
				// typed earlier.
				if (hasFocus) {
					EditText tv = (EditText) findViewById(R.id.messageBox);
					tv.setText(toolbar.getHashTag());
				}
			}
		});
		
		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Tracker.trackSocialAsync("social", "livetweet", "http://www.tvchannel.example/apps");
				// Tweets the raw message box text, not the built share message.
				TwitterUtils.INSTANCE.sendTweetAsync(SocialPlayerActivity.this, getTweetMsg());
			}
		});

		if (mFacebookShare != null) {
			mFacebookShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					facebookShare();
				}
			});
		}

		if (mTwitterShare != null) {
			mTwitterShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TwitterUtils.INSTANCE.sendTweetAsync(SocialPlayerActivity.this, getShareMessage());
				}
			});
		}

		if (mOtherShare != null) {
			mOtherShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					otherShare();
				}
			});
		}

	}

	/**
	 * Lets anonymous listeners reach the activity, where this would refer to the listener.
	 */
	private Activity getActivity() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	private String getTweetMsg() {
		EditText msgBox = (EditText) findViewById(R.id.messageBox);
		return msgBox.getText().toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of the native share dialog tracked in facebookShare arrive here and are only
		// logged.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	private void otherShare() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage());
		sendIntent.setType("text/plain");
		// A plain-text ACTION_SEND lets the system offer the apps that accept shared text.
		startActivity(sendIntent);
	}

	private void facebookShare() {
		// The native Facebook share dialog is used when the installed app supports it; its pending
		// call is tracked so onActivityResult can deliver the result.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName(NAME)
					.setDescription(getShareMessage()).setCaption(CAPTION).setLink(LINK).build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			Bundle params = new Bundle();
			params.putString("name", NAME);
			params.putString("caption", CAPTION);
			params.putString("description", getShareMessage());
			params.putString("link", LINK);

			// Otherwise a session is opened, showing the login UI if needed, and the web feed
			// dialog is built with the same fields.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// The status callback runs on session state changes; the dialog appears only
					// once the session is open.
					if (state.isOpened()) {
						WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								if (error == null) {
									// When the story is posted, echo the success
									// and the post ID.
									final String postId = values.getString("post_id");
									if (postId != null) {
										Toast.makeText(getActivity(), "Posted story, id: " + postId, Toast.LENGTH_SHORT)
												.show();
									} else {
										// User clicked the Cancel button
										Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT)
											.show();
								} else {
									// Generic, ex: network error
									Toast.makeText(getActivity().getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
								}

							}
						}).build();
						feedDialog.show();
					}
				}

			});
		}
	}

	private String getShareMessage() {
		SocialPlayerToolbar stb = (SocialPlayerToolbar) findViewById(R.id.simplePlayerToolbar);
		// For example, title News and hashtag #news give media "News #news", which replaces {p} in
		// DESCRIPTION.
		String media = stb.getShowTitle() + " " + stb.getHashTag();
		String msg = DESCRIPTION.replace("{p}", media);
		return msg;
	}
}
