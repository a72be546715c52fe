/*
 * A video player toolbar that adds share, comments, on-fire and TV guide buttons, each toggling
 * its own popup while closing the others and dimming its button. Comments, on-fire and guide
 * content is fetched on background threads in loader/displayer pairs: the loader stores an
 * ItemDescriptor in a field, and the displayer joins it and then posts list building to the
 * Handler created in init, so views are built on the thread that ran init. The guide loader,
 * started from init, also picks the entry on air and sets the show title, hashtag and series id
 * that the comments popup uses for its query and message text. init must run before any button is
 * used, because it creates the Handler and inflater and looks up every view.
 */
package com.sydatro.simpleplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.Comments;
import com.sydatro.mtvlib.datamodel.EPGEntry;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.OnFireShow;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.HorizontalList;
import com.sydatro.widgets.VerticalList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;

public class SocialPlayerToolbar extends SimplePlayerToolbar {

	/**
	 * Position of the guide entry found on air, kept at 0 until EPGLoader finds one;
	 * EPGElementFactory gives the entry with this position the selected layout.
	 */
	private int mSelectedEpgPosition = 0;
	/**
	 * Loader threads fill the data fields below; displayer threads join their loader and then post
	 * view building to mHandler.
	 */
	private Thread mOnFireLoader;
	private Thread mOnFireDisplayer;
	private Thread mCommentsLoader;
	private Thread mCommentsDisplayer;
	private Thread mEPGLoader;
	private Thread mEPGDisplayer;
	private ItemDescriptor mOnFireData;
	private ItemDescriptor mCommentsData;
	private View mOnFire;
	private View mComments;
	private View mShare;
	private View mEPG;
	private View mOnFirePopup;
	private View mCommentsPopup;
	private View mEPGPopup;
	private View mSharePopup;
	private LayoutInflater mInflater;
	private ItemDescriptor mEPGData;
	private Handler mHandler;
	/**
	 * Set by EPGElementFactory while the guide list is built, and used afterwards to scroll the
	 * guide to the on-air entry.
	 */
	private View mSelectedEpgView = null;
	/**
	 * Empty until EPGLoader finds an on-air entry; it is the default text of the comment message
	 * box.
	 */
	private String mHashTag = "";
	/**
	 * One-shot text for the message box, set by the guide loader and by on-fire item clicks, and
	 * cleared by the next comments opening that uses it.
	 */
	private String mCommentsHashtag;
	/**
	 * Query passed to the comments popup from the comments button; the on-air entry's url key
	 * replaces the initial value.
	 */
	private String mSeriesId = "mtvitaly";
	/**
	 * Set to true on the handler's thread once the guide list has been populated, after which
	 * showEPGPopup keeps the built list while the data is present.
	 */
	private boolean mEPGDisplayBuilt;
	private View mRefreshButton;

	public SocialPlayerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview, the fields used at runtime are left unset.
		if (!this.isInEditMode()) {
			mContext = context;
			mSelf = this;
		}
	}

	/**
	 * The parent must be a SimplePlayer, since it is cast without a check. The guide loader starts
	 * here rather than at first opening, so the on-air title, hashtag and series id are ready
	 * before the comments popup is opened.
	 */
	public void init() {
		mHandler = new Handler();
		mUpdateSeekbar = false;
		mPlayer = (SimplePlayer) this.getParent();
		mPlayButton = this.findViewById(R.id.simplePlayerPlay);
		mPauseButton = this.findViewById(R.id.simplePlayerPause);
		mInflater = LayoutInflater.from(getContext());
		mShare = this.findViewById(R.id.share);
		mOnFire = this.findViewById(R.id.onfire);
		mComments = this.findViewById(R.id.comment);
		mEPG = this.findViewById(R.id.epg);
		mEPG.setVisibility(View.VISIBLE);
		mOnFirePopup = this.findViewById(R.id.OnFirePopup);
		mCommentsPopup = this.findViewById(R.id.commentsPopup);
		mEPGPopup = this.findViewById(R.id.epgPopup);
		mSharePopup = this.findViewById(R.id.sharePopup);
		mRefreshButton = this.findViewById(R.id.refreshButton);
		mShowTextView = (TextView) findViewById(R.id.title);

		hide();
		// The toolbar starts in the playing state, with play hidden and pause shown; each button
		// hides itself and shows the other.
		if (mPlayButton != null) {
			mPlayButton.setVisibility(View.GONE);
			mPlayButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Tracker.trackEventAsync("watching", "live", "play");
					mPlayButton.setVisibility(View.GONE);
					mPlayer.play();
					if (mPauseButton != null)
						mPauseButton.setVisibility(View.VISIBLE);

				}
			});
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(View.VISIBLE);
			mPauseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Tracker.trackEventAsync("watching", "live", "pause");
					mPauseButton.setVisibility(View.GONE);
					mPlayer.pause();
					if (mPlayButton != null)
						mPlayButton.setVisibility(View.VISIBLE);
				}
			});
		}
		if (mShare != null) {
			mShare.setVisibility(View.VISIBLE);
			mShare.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button toggles on the popup's current visibility: a second press closes
					// what the first opened.
					if (mSharePopup != null) {
						if (mSharePopup.getVisibility() == View.VISIBLE)
							hideSharePopup();
						else
							showSharePopup();
					}
				}
			});
		}
		if (mComments != null) {
			mComments.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCommentsPopup != null) {
						if (mCommentsPopup.getVisibility() == View.VISIBLE)
							hideCommentsPopup();
						else
							showCommentsPopup(mSeriesId);
					}
				}
			});
		}
		if (mOnFire != null) {
			mOnFire.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnFirePopup != null) {
						if (mOnFirePopup.getVisibility() == View.VISIBLE)
							hideOnFirePopup();
						else
							showOnFirePopup();
					}
				}
			});
		}
		if (mEPG != null) {
			mEPG.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mEPGPopup != null) {
						if (mEPGPopup.getVisibility() == View.VISIBLE)
							hideEPGPopup();
						else
							showEPGPopup();
					}
				}
			});
		}

		if (mRefreshButton != null) {
			mRefreshButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Refresh hands the player's current video URL back to it through setVideoUrl.
					String url = mPlayer.getVideoUrl();
					mPlayer.setVideoUrl(url);
				}
			});
		}
		// Nothing here waits on these threads; both run alongside the UI.
		mEPGLoader = new Thread(new EPGLoader());
		mEPGLoader.start();
		mThread = new Thread(new ToolbarThread());
		mThread.start();

	}

	private void hideSharePopup() {
		mSharePopup.setVisibility(View.GONE);
		mShare.setAlpha(1.0f);
		mStayVisible = false;
	}

	private void showSharePopup() {
		// The hide calls come first because each one resets mStayVisible to false; setting it to
		// true afterwards keeps the toolbar shown while this popup is open.
		hideEPGPopup();
		hideCommentsPopup();
		hideOnFirePopup();
		mSharePopup.setVisibility(View.VISIBLE);
		mShare.setAlpha(0.5f);
		mStayVisible = true;
	}

	private void hideCommentsPopup() {
		mCommentsPopup.setVisibility(View.GONE);
		mComments.setAlpha(1.0f);
		mStayVisible = false;
	}

	/**
	 * Unlike the on-fire and guide popups, every opening reloads the comments, because the query
	 * can differ from one opening to the next.
	 */
	private void showCommentsPopup(String query) {
		Tracker.trackEventAsync("watching", "live", "open-comments");
		hideEPGPopup();
		hideSharePopup();
		mOnFirePopup.setVisibility(View.GONE);
		mOnFire.setAlpha(1.0f);
		mCommentsPopup.setVisibility(View.VISIBLE);
		mComments.setAlpha(0.5f);
		mStayVisible = true;
		// The previous pair is interrupted: its loader then skips storing its result, and its
		// displayer either stops in join or drops its posted work after the identity check.
		if (mCommentsLoader != null && mCommentsLoader.isAlive())
			mCommentsLoader.interrupt();
		if (mCommentsDisplayer != null && mCommentsDisplayer.isAlive())
			mCommentsDisplayer.interrupt();
		ProgressBar v = (ProgressBar) mCommentsPopup
				.findViewById(R.id.commentsProgress);
		if (v != null)
			v.setVisibility(View.VISIBLE);
		LinearLayout commentsContainer = (LinearLayout) mCommentsPopup
				.findViewById(R.id.commentsContainer);
		// Old comments are removed at once so they are not shown during the new load.
		commentsContainer.removeAllViews();
		mCommentsLoader = new Thread(new CommentsLoader(query));
		mCommentsDisplayer = new Thread(new CommentsDisplayer());
		mCommentsLoader.start();
		mCommentsDisplayer.start();
		EditText edit = (EditText) findViewById(R.id.messageBox);

		// A one-shot hashtag from an on-fire click or from the guide takes precedence once; later
		// openings fall back to the current show's hashtag.
		if (mCommentsHashtag != null) {
			edit.setText(mCommentsHashtag);
			mCommentsHashtag = null;
		} else
			edit.setText(getHashTag());
	}

	private void hideOnFirePopup() {
		mOnFirePopup.setVisibility(View.GONE);
		mStayVisible = false;
		mOnFire.setAlpha(1.0f);
	}

	private void showOnFirePopup() {
		Tracker.trackEventAsync("watching", "live", "open-onfire");
		hideEPGPopup();
		hideSharePopup();
		mCommentsPopup.setVisibility(View.GONE);
		mComments.setAlpha(1.0f);
		mOnFirePopup.setVisibility(View.VISIBLE);
		mOnFire.setAlpha(0.5f);
		mStayVisible = true;
		// Load only on the first opening, or after a failed load. OnFireDisplayer nulls
		// mOnFireLoader when no data arrived, so the next opening retries. Otherwise the views
		// already built, or those of the load still running, are kept.
		if (mOnFireLoader == null || !mOnFireLoader.isAlive() && (mOnFireData == null
				|| mOnFireData.getChildren() == null)) {
			ProgressBar v = (ProgressBar) mOnFirePopup
					.findViewById(R.id.onFireProgress);
			if (v != null)
				v.setVisibility(View.VISIBLE);
			mOnFireLoader = new Thread(new OnFireLoader());
			mOnFireDisplayer = new Thread(new OnFireDisplayer());
			LinearLayout onFireContainer = (LinearLayout) mOnFirePopup
					.findViewById(R.id.onFireContainer);
			// A retry starts from an empty container, so a partial earlier build is not shown
			// again.
			onFireContainer.removeAllViews();
			mOnFireLoader.start();
			mOnFireDisplayer.start();
		}
	}

	private void hideEPGPopup() {
		mEPGPopup.setVisibility(View.GONE);
		mEPG.setAlpha(1.0f);
		mStayVisible = false;

	}

	private void showEPGPopup() {
		Tracker.trackEventAsync("watching", "live", "open-tvguide");
		hideSharePopup();
		hideCommentsPopup();
		hideOnFirePopup();
		mEPGPopup.setVisibility(View.VISIBLE);
		mEPG.setAlpha(0.5f);
		mStayVisible = true;
		// The guide data comes from the loader started in init, run again here if it ended without
		// data. This only rebuilds the list if it was never built or the data is missing.
		if (!mEPGDisplayBuilt || mEPGLoader == null || mEPGData == null
				|| mEPGData.getChildren() == null) {
			ProgressBar v = (ProgressBar) mEPGPopup
					.findViewById(R.id.epgProgress);
			if (v != null)
				v.setVisibility(View.VISIBLE);
			LinearLayout epgContainer = (LinearLayout) mEPGPopup
					.findViewById(R.id.epgContainer);
			epgContainer.removeAllViews();
			// A second loader starts only when none is running and there is no data; otherwise the
			// displayer joins the running loader or uses the data it already stored.
			if ((mEPGLoader == null || !mEPGLoader.isAlive())
					&& (mEPGData == null || mEPGData.getChildren() == null)) {
				mEPGLoader = new Thread(new EPGLoader());
				mEPGLoader.start();
			}
			mEPGDisplayer = new Thread(new EPGDisplayer());
			mEPGDisplayer.start();
		}
	}

	/**
	 * On any exception the field keeps its earlier value, null if no load has succeeded yet, and
	 * the error is only printed.
	 */
	private class OnFireLoader implements Runnable {

		@Override
		public void run() {
			try {
				mOnFireData = API.getInstance().getOnFire();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The query is either the series url key or a URL-encoded on-fire show id; null asks for the
	 * unfiltered feed.
	 */
	private class CommentsLoader implements Runnable {

		private String mQuery;

		public CommentsLoader(String query) {
			mQuery = query;
		}

		@Override
		public void run() {
			// Starts empty so a failed load leaves no earlier comments to display.
			ItemDescriptor data = null;
			try {
				if (mQuery != null) {
					data = API.getInstance().getComments(mQuery);
					// An id that yields no comments falls back to the unfiltered feed.
					if (data == null || data.getChildren() == null
							|| data.getChildren().size() == 0)
						data = API.getInstance().getComments();
				} else {
					data = API.getInstance().getComments();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A loader interrupted by a newer opening, whose blocking I/O went on, leaves the field
			// to the newer one.
			if (!Thread.currentThread().isInterrupted())
				mCommentsData = data;
		}
	}

	/**
	 * Items that are not OnFireShow produce a null view.
	 */
	private class OnFireElementFactory implements ElementFactory {

		public View generateView(ItemDescriptor item) {
			View v = null;
			if (item instanceof OnFireShow) {
				OnFireShow s = (OnFireShow) item;
				v = mInflater.inflate(R.layout.social_onfire_element, null);
				if (getContext() instanceof BaseActivity) {
					ImageView image = (ImageView) v.findViewById(R.id.image);
					((BaseActivity) getContext()).getImageLoader().loadImage(
							image, s.getImage());
				}
				TextView hashTag = (TextView) v.findViewById(R.id.hashtag);
				hashTag.setTypeface(Functions.getCustomFont(mContext));
				hashTag.setText(s.getHashTag());
				TextView counter = (TextView) v.findViewById(R.id.counter);
				// The counter text is the show's comment count followed by " commenti", e.g. 12
				// gives "12 commenti".
				counter.setText(s.getCounter() + " commenti");
				final String query = s.getId();
				final String tag = s.getHashTag();
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// This must be set before showCommentsPopup, which reads the field and
							// then clears it.
							mCommentsHashtag = tag;
							Tracker.trackEventAsync("watching", "live",
									"on-fire-" + tag);
							// The show id is encoded as UTF-8, which every Java runtime supports,
							// so the catch below is not reached in practice.
							showCommentsPopup(URLEncoder.encode(query, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				});
			}
			return v;
		}
	}

	private class CommentsElementFactory implements ElementFactory {

		@Override
		public View generateView(ItemDescriptor item) {
			View v = null;
			// Thread.interrupted also clears the calling thread's interrupt flag; when the flag
			// was set, or the item is not a Comments.Entry, the factory returns null.
			if (!Thread.interrupted())
				if (item instanceof Comments.Entry) {
					Comments.Entry e = (Comments.Entry) item;
					v = mInflater.inflate(R.layout.social_comments_element,
							null);
					ImageView image = null;
					if (getContext() instanceof BaseActivity
							&& e.mThumbnail != null) {
						image = (ImageView) v.findViewById(R.id.image);
						((BaseActivity) getContext()).getImageLoader()
								.loadImage(image, e.mThumbnail);
					}
					// The text is set only when both author and content are present. For author
					// "Ann" and content "hi", the text is "Ann hi", with gray on indices 0 to 3
					// and white on 4 to 6, skipping the space.
					if (e.mAuthorName != null && e.mContent != null) {
						String content = e.mAuthorName + " " + e.mContent;
						SpannableStringBuilder sb = new SpannableStringBuilder(
								content);
						ForegroundColorSpan author = new ForegroundColorSpan(
								Color.rgb(180, 180, 180));
						ForegroundColorSpan note = new ForegroundColorSpan(
								Color.rgb(255, 255, 255));
						sb.setSpan(author, 0, e.mAuthorName.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						sb.setSpan(note, e.mAuthorName.length() + 1,
								content.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						TextView t = (TextView) v.findViewById(R.id.content);
						t.setText(sb);
					}
				}
			return v;
		}
	}

	/**
	 * If its join is interrupted, the displayer was superseded by a newer opening and returns
	 * without posting anything; it also posts nothing when the loader stored no data.
	 */
	private class CommentsDisplayer implements Runnable {

		@Override
		public void run() {
			try {
				mCommentsLoader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			// The thread is captured here so the posted runnable can compare it with the current
			// mCommentsDisplayer field.
			final Thread displayer = Thread.currentThread();
			if (mCommentsData != null)
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A newer opening, made after this was posted, has its own pair.
						if (displayer != mCommentsDisplayer)
							return;
						if (mCommentsData.getChildren() != null) {
							VerticalList list = new VerticalList(getContext(),
									mCommentsData,
									new CommentsElementFactory(), 1);
							LinearLayout commentsContainer = (LinearLayout) mCommentsPopup
									.findViewById(R.id.commentsContainer);
							list.populateView(commentsContainer);
						}
						// The spinner is hidden even when the data has no children, leaving the
						// container empty.
						ProgressBar v = (ProgressBar) mCommentsPopup
								.findViewById(R.id.commentsProgress);
						if (v != null)
							v.setVisibility(View.GONE);
					}
				});

		}

	}

	private class OnFireDisplayer implements Runnable {

		@Override
		public void run() {
			try {
				mOnFireLoader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

			// Views are built only when the data has children; otherwise the loader field is
			// cleared instead.
			if (mOnFireData != null && mOnFireData.getChildren() != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						HorizontalList list = new HorizontalList(getContext(),
								mOnFireData, new OnFireElementFactory(), 1);
						LinearLayout onFireContainer = (LinearLayout) mOnFirePopup
								.findViewById(R.id.onFireContainer);
						list.populateView(onFireContainer);
						ProgressBar v = (ProgressBar) mOnFirePopup
								.findViewById(R.id.onFireProgress);
						if (v != null)
							v.setVisibility(View.GONE);
					}
				});
			} else
				mOnFireLoader = null;

		}

	}

	/**
	 * The loop walks every entry with no break, so a later match overwrites an earlier one. An
	 * entry is on air when now lies strictly between its timestamp and the next entry's, e.g.
	 * entries at 20:00 and 21:00 with now at 20:30 selects the first. A moment equal to a
	 * timestamp matches no interval, and the last entry matches whenever now is after its start.
	 */
	private class EPGLoader implements Runnable {
		@Override
		public void run() {
			try {
				mEPGData = API.getInstance().getDailyEPG();
				mEPGData.rebuildPositions();
				Time time = new Time();
				time.setToNow();
				// Select the entry that is currently on air
				for (int i = 0; mEPGData.getChildren() != null && i < mEPGData.getChildren().size(); i++) {
					EPGEntry entry = (EPGEntry) mEPGData.getChildren().get(i);
					EPGEntry nextEntry = null;
					if (i != mEPGData.getChildren().size() - 1)
						nextEntry = (EPGEntry) mEPGData.getChildren()
								.get(i + 1);
					// The same instant is used for every entry, since time is set only once before
					// the loop.
					long l_current = time.toMillis(false);
					long l_guideFrom = entry.getTimestamp();
					if (nextEntry != null) {
						long l_guideTo = nextEntry.getTimestamp();
						if (l_current > l_guideFrom && l_current < l_guideTo) {
							mSelectedEpgPosition = entry.getPosition();
							mShowTitle = entry.getTitle();
							mHashTag = entry.getHashtag();
							mSeriesId = entry.getUrlKey();
							// Setting the one-shot hashtag makes the next comments opening show
							// this show's hashtag.
							mCommentsHashtag = mHashTag;
						}
					} else if (l_current > l_guideFrom) {
						mShowTitle = entry.getTitle();
						mSelectedEpgPosition = entry.getPosition();
						mHashTag = entry.getHashtag();
						mSeriesId = entry.getUrlKey();
						mCommentsHashtag = mHashTag;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class EPGDisplayer implements Runnable {
		@Override
		public void run() {
			// Join the loader while it runs, since it picks the on-air entry after setting the data.
			// If the join is interrupted, whatever mEPGData holds is used.
			if (mEPGLoader.isAlive()) {
				try {
					mEPGLoader.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Nothing is posted without data, so the spinner stays up until a later opening
			// succeeds.
			if (mEPGData != null && mEPGData.getChildren() != null)
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						LinearLayout container = (LinearLayout) mEPGPopup
								.findViewById(R.id.epgContainer);
						HorizontalList list = new HorizontalList(mContext,
								mEPGData, new EPGElementFactory(), 1);

						// An earlier displayer of a reopened popup may have filled it already.
						container.removeAllViews();
						list.populateView(container);
						ProgressBar v = (ProgressBar) mEPGPopup
								.findViewById(R.id.epgProgress);
						if (v != null)
							v.setVisibility(View.GONE);
						// The container's parent is cast to HorizontalScrollView, so the layout
						// must nest the container directly in one.
						final HorizontalScrollView scrollview = (HorizontalScrollView) container
								.getParent();
						// Scrolling is posted to the container so it runs after layout, when
						// getLeft returns real positions.
						container.post(new Runnable() {
							@Override
							public void run() {
								// The scroll target is the left edge of the selected element's
								// parent view. It is skipped if no entry matched
								// mSelectedEpgPosition while this list was built.
								if (mSelectedEpgView != null) {
									scrollview.setSmoothScrollingEnabled(true);
									scrollview.smoothScrollTo(
											((View) mSelectedEpgView.getParent())
													.getLeft(), 0);
								}
							}
						});
						// This flag lets later openings keep this list instead of rebuilding it.
						mEPGDisplayBuilt = true;
					}
				});
		}
	}

	public class EPGElementFactory implements ElementFactory {

		@Override
		public View generateView(ItemDescriptor item) {
			EPGEntry entry = (EPGEntry) item;
			View v = null;
			// If no entry was found on air, the default 0 remains, so the entry whose position is
			// 0 gets the selected layout.
			if (entry.getPosition() == mSelectedEpgPosition) {
				v = mInflater
						.inflate(R.layout.social_epg_element_selected, null);
				mSelectedEpgView = v;
			} else
				v = mInflater.inflate(R.layout.social_epg_element, null);

			TextView title = (TextView) v.findViewById(R.id.title);
			if (title != null) {
				title.setTypeface(Functions.getCustomFont(mContext));
				title.setText(entry.getTitle());
			}
			TextView time = (TextView) v.findViewById(R.id.time);
			if (time != null)
				time.setText(entry.getLiveTime());
			return v;
		}

	}

	/**
	 * Returns an empty string until the guide loader finds an on-air entry, then that entry's
	 * hashtag.
	 */
	public String getHashTag() {
		return mHashTag;
	}

	/**
	 * The title is set by the guide loader when it finds the on-air entry.
	 */
	public String getShowTitle() {
		return mShowTitle;
	}

}
