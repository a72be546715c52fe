/*
 * Slides a left-hand navigation menu over the current activity. show pushes the activity's content
 * frame right by 250 dp, inflates R.layout.menu on top of it, then calls fill, which fetches the
 * app menu on a background thread and builds one row per item on the main thread. hide slides both
 * views back, removes the menu and zeroes the margins. The view references, menu width and shown
 * flag are static, so they are shared by every instance, and hide relies on show having set them
 * first.
 */
package com.sydatro.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.ActivityDispatcher;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.AppMenu;
import com.sydatro.mtvlib.datamodel.ImageLoader;

public class SlideMenuWidget {
	private BaseActivity act;
	private static FrameLayout parent;
	private static ViewGroup content;
	private static View menu;
	
	/**
	 * Because this flag is static, checkEnabled on another instance can re-show a menu that was
	 * left open.
	 */
	private static boolean menuShown = false;
	
	private static int menuSize;
	/**
	 * Holds the status bar height, measured once and used as the menu's top margin. A value of 0
	 * means it has not been measured yet.
	 */
	private static int statusHeight = 0;
	
	private AppMenu mMenu;
	private ImageLoader mImageLoader = null;
	
	private Handler mHandler;
	private Thread mLoader;
	private Thread mDisplayer;
	
	public SlideMenuWidget(BaseActivity act) {
		this.act = act;
	}

	/**
	 * Re-applies an open menu without the slide animation.
	 */
	public void checkEnabled() {
		if (menuShown) show(false);
	}
	
	public void show() {
		if (statusHeight == 0) {
			Rect rect= new Rect();
			Window window= act.getWindow();
			// The visible frame starts below the status bar, so rect.top is that bar's height in
			// pixels.
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			statusHeight= rect.top;
		}
		show(true);
	}
	
	public void show(boolean animate) {
		menuSize = Functions.dpToPx(250, act);
		content = (ViewGroup)act.findViewById(android.R.id.content).getParent();
		ViewGroup.MarginLayoutParams parm = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
		// A left margin of menuSize paired with the same negative right margin shifts the content
		// right without narrowing it. At 2 px per dp, for example, that is 500 px on each side.
		parm.setMargins(menuSize, 0, -menuSize, 0);
		content.setLayoutParams(parm);
		// The same animation runs on both the content and the menu, so they slide together from
		// menuSize px to the left over 250 ms.
		TranslateAnimation ta = new TranslateAnimation(-menuSize, 0, 0, 0);
		ta.setDuration(250);
		if (animate) content.startAnimation(ta);
		parent = (FrameLayout)content.getParent();
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menu = inflater.inflate(R.layout.menu, null);
		FrameLayout.LayoutParams lays = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		lays.setMargins(0, statusHeight, 0, 0);
		menu.setLayoutParams(lays);
		// The menu is added after the content so it draws on top. Each call inflates and adds a
		// fresh menu view.
		parent.addView(menu);
		if (animate) menu.startAnimation(ta);
		// Tapping the overlay closes the menu.
		menu.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		menuShown = true;
		fill();
	}

	public void setImageLoader(ImageLoader loader) {
		mImageLoader = loader;
	}
	
	/**
	 * mLoader fetches the menu, while mDisplayer joins it and then posts the row building to
	 * mHandler. mHandler binds to the calling thread's looper, so fill must run on the main
	 * thread.
	 */
	public void fill() {
		try {
			mHandler = new Handler();
			mLoader = new Thread(new Runnable() {
				public void run() {
					try {
						// On failure mMenu keeps its previous value (null on a new widget), and
						// the displayer treats null as an error.
						mMenu = API.getInstance().getAppMenu();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			mDisplayer = new Thread(new Runnable() {
				public void run() {
					try {
						mLoader.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						// If the wait is interrupted, no rows are built and nothing else changes.
						return;
					}
					if (mMenu != null && mMenu.getItems() != null)
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									LinearLayout list = (LinearLayout)act.findViewById(R.id.menu_list);
									//Don't refresh if list already shown
									if (list.getChildCount() == mMenu.getItems().size()) return;
									// A count mismatch means stale or partial rows, so the list is
									// rebuilt from scratch.
									list.removeAllViews();
									LayoutInflater inflater = LayoutInflater.from(act);
									for(int i = 0; i < mMenu.getItems().size(); i++) {
										final AppMenu.Item item = mMenu.getItems().get(i);
										View rowView = inflater.inflate(R.layout.menu_listitem, null);
										TextView label = (TextView)rowView.findViewById(R.id.menu_label);
										label.setText(item.getTitle());
										// Icons load only if setImageLoader ran before the rows
										// are built.
										if (mImageLoader != null) {
											ImageView icon = (ImageView)rowView.findViewById(R.id.menu_icon);
											mImageLoader.loadImage(icon, item.getIconOff());
										}
										// These values are copied into finals for the listener.
										// App links pass the Android package, while every other
										// type passes the feed.
										final AppMenu.AppMenuItemType itemType = item.getType();
										final String feed = item.getFeed();
										final String title = item.getTitle();
										final String packageName = item.getAndroidPackage();
										rowView.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												hide();
												if (itemType == AppMenu.AppMenuItemType.MENU_APPLINK) {
													ActivityDispatcher.goTo(act, itemType, title, packageName);
												}
												else
													ActivityDispatcher.goTo(act, itemType, title, feed);
											}
										});
										list.addView(rowView);
									}
								} catch (Exception e) {
									// Any exception while building rows purges the API cache,
									// shows the activity error and closes the menu.
									e.printStackTrace();
									API.purgeCache();
									act.showError();
									hide();
								}
							}
						});
					else {
						// With no menu or no items, the cache purge and error run on this worker
						// thread, while hide is posted because it touches views.
						API.purgeCache();
						act.showError();
						mHandler.post(new Runnable() {
							public void run() {
								hide();
							}
						});
					}
				}
			});
			mLoader.start();
			mDisplayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			act.showError();
			hide();
		}
		
	}

	public void hide() {
		TranslateAnimation ta = new TranslateAnimation(0, -menuSize, 0, 0);
		ta.setDuration(200);
		menu.startAnimation(ta);
		parent.removeView(menu);
		TranslateAnimation tra = new TranslateAnimation(menuSize, 0, 0, 0);
		tra.setDuration(250);
		content.startAnimation(tra);
		ViewGroup.MarginLayoutParams parm = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
		// Zeroing the margins restores the content's position and width.
		parm.setMargins(0, 0, 0, 0);
		content.setLayoutParams(parm);
		// Clearing the flag stops checkEnabled from re-showing the menu.
		menuShown = false;
	}

	public boolean isVisible() {
		return menuShown;
	}
	
}
