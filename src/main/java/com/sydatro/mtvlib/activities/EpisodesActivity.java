/*
 * Shows one show's seasons and the episodes of the selected season. onCreate takes the show from a
 * Show extra or from separate string extras and finishes when it has neither an id nor a url key.
 * It then starts a SeasonLoader thread, which fetches data through API, and a SeasonDisplayer
 * thread, which joins the loader and posts to mHandler to fill the spinner on the UI thread.
 * Choosing a season starts an EpisodesLoader and EpisodesDisplayer pair the same way, and the
 * displayer builds a vertical or horizontal list for phone or tablet. The threads pass results
 * through the activity fields, and each join orders the read after the loader's writes.
 */
package com.sydatro.mtvlib.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.OnFavButtonClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.Season;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.EpisodesFactory;
import com.sydatro.widgets.HorizontalList;
import com.sydatro.widgets.VerticalList;
import com.sydatro.widgets.ViewGroupGenerator;

public class EpisodesActivity extends BaseActivity {

    /**
     * Created in onCreate on the UI thread, so runnables the displayer threads post to it run on
     * the UI thread.
     */
    private Handler mHandler;
    /**
     * Decimal string of the show id; when only a url key is given, SeasonLoader fills it from the
     * matching show.
     */
    private String mShowId;
    private String mHeaderUrl;
    /**
     * Seasons from getShowSeasons, whose children become the spinner items; it stays null when the
     * fetch fails or no show matches, which leads to the generic error.
     */
    private ItemDescriptor mData;
    private String mUrlKey;
    private String mShowTitle;
    private String mPrimeTime;
    private Show mShow;

    private Spinner mSpinner;

    private Thread mSeasonLoader;
    private Thread mSeasonDisplayer;
    /**
     * Volatile because the loader and displayer threads compare themselves against it to learn
     * whether they still belong to the latest season selection.
     */
    private volatile Thread mEpisodesLoader;
    private Thread mEpisodesDisplayer;

    /**
     * Episodes of the latest selected season, written only by the loader that is still current.
     */
    private ItemDescriptor mEpisodes;

    /**
     * Stops SeasonDisplayer from loading the header a second time when onCreate already loaded it.
     */
    private boolean mHeaderLoaded = false;

    /**
     * Set when a url key matches no show; SeasonDisplayer checks it before mData and shows the
     * rights error.
     */
    private boolean mMobileRightsError = false;

    private enum ListLayout {
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * PORTRAIT selects a VerticalList and LANDSCAPE a HorizontalList when episodes are shown.
     */
    private ListLayout mLayout;

    @Override
    protected void setupUrlProcessor() {
        mProcessor = new UrlProcessor(this, "", "showdetail");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( Functions.isTablet(this) ) {
            // Tablet    - landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mLayout = ListLayout.LANDSCAPE;
        } else {
            // Smartphone - portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mLayout = ListLayout.PORTRAIT;
        }

        // The Show extra takes precedence; the string extras are read only when it is absent. For
        // example, a Show with id 42 gives mShowId "42".
        Show show = (Show)getIntent().getSerializableExtra("show");
        if(show != null) {
            mShowId = Long.toString(show.getID());
            if(show.getHeaderImage() != null)
                mHeaderUrl = show.getHeaderImage().getPath();
            mUrlKey = show.getUrlKey();
            mShowTitle = show.getTitle();
            // Air time comes only from the Show extra here; otherwise SeasonLoader fills it from
            // the show list.
            mPrimeTime = show.getAirTimeStatement();
        } else {
            mShowId = getIntent().getStringExtra("showId");
            mHeaderUrl = getIntent().getStringExtra("headerUrl");
            mUrlKey = getIntent().getStringExtra("urlKey");
            mShowTitle = getIntent().getStringExtra("showTitle");
        }
        // Either an id or a url key is required. With showId "" and urlKey null the activity
        // finishes before setContentView, so no thread starts and onDestroy finds only null
        // threads.
        if((mShowId == null || mShowId.equals("")) &&
           (mUrlKey == null || mUrlKey.equals(""))) {
            finish();
            return;
        }


        setContentView(R.layout.episodes);

        mSpinner = (Spinner)findViewById(R.id.spinner);

        // The header is loaded now only if its URL is already known; otherwise SeasonDisplayer
        // loads it once SeasonLoader has found it.
        if(mHeaderUrl != null && !mHeaderUrl.equals("")) {
            ImageView headerImage = (ImageView)findViewById(R.id.headerImage);
            mImageLoader.loadImage(headerImage, mHeaderUrl);
            mHeaderLoaded = true;
        }

        if(mShowTitle != null) {
            TextView tv = (TextView)findViewById(R.id.showTitle);
            if(tv != null) {
                tv.setTypeface(Functions.getCustomFont(this));
                tv.setText(mShowTitle);
            }
        }

        if(mPrimeTime != null) {
            TextView tv = (TextView)findViewById(R.id.primeTime);
            if(tv != null) {
                tv.setTypeface(Functions.getCustomFont(this));
                tv.setText(mPrimeTime);
            }
        }

        mHandler = new Handler();
        // mSeasonLoader is assigned before the displayer thread starts because SeasonDisplayer
        // joins that field.
        mSeasonLoader = new Thread(new SeasonLoader());
        mSeasonDisplayer = new Thread(new SeasonDisplayer());
        mSeasonLoader.start();
        mSeasonDisplayer.start();

        // The loading indicator stays until SeasonDisplayer hides it or shows an error.
        showLoader();
        setupBanner();
    }

    /**
     * Fetches the seasons in the background, finding the show either by id or by url key.
     */
    public class SeasonLoader implements Runnable {
        @Override
        public void run()
        {
            mMobileRightsError = false;

            try {
                // With a known id, seasons are fetched directly and the show list is searched only
                // to fill mShow, its air time and a missing title or header. If nothing matches,
                // mShow stays null and the favourite button is never set up.
                if(mShowId != null && !mShowId.equals("")) {
                    mData = API.getInstance().getShowSeasons(mShowId);
                    ItemDescriptor shows = API.getInstance().getShows();
                    for(ItemDescriptor currShow : shows.getChildren()) {
                        if(Long.toString(currShow.getID()).equals(mShowId)) {
                            mShow = (Show)currShow;
                            mPrimeTime = mShow.getAirTimeStatement();
                            if(mShowTitle == null)
                                mShowTitle = mShow.getTitle();
                            if((mHeaderUrl == null || mHeaderUrl.equals("")) && mShow.getHeaderImage() != null)
                                mHeaderUrl = mShow.getHeaderImage().getPath();
                            break;
                        }
                    }
                } else if(mUrlKey != null) {
                    ItemDescriptor shows = API.getInstance().getShows();
                    for(ItemDescriptor currShow : shows.getChildren()) {
                        Show s = (Show)currShow;
                        if(s.getUrlKey().equals(mUrlKey)) {
                            mShowId = Long.toString(s.getID());
                            mShow = s;
                            // The header image is preferred, and the thumbnail is the fallback
                            // when the show has no header image.
                            if(s.getHeaderImage() != null)
                                mHeaderUrl = s.getHeaderImage().getPath();
                            else if(s.getThumbnailImage() != null)
                                mHeaderUrl = s.getThumbnailImage().getPath();
                            mData = API.getInstance().getShowSeasons(mShowId);
                            mShowTitle = s.getTitle();
                            mPrimeTime = s.getAirTimeStatement();
                            return;
                        }
                    }
                    // No show matches the url key
                    mMobileRightsError = true;
                }
            } catch (Exception e) {
                // If getShowSeasons throws, mData stays null and SeasonDisplayer shows the generic
                // error.
                e.printStackTrace();
            }
        }
    }

    /**
     * Android also calls this for the spinner's initial selection once the adapter is set, so the
     * first season's episodes load without user action.
     */
    public class OnSpinnerSelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ItemDescriptor item = (ItemDescriptor)parent.getItemAtPosition(pos);
            if(item != null && item instanceof Season) {
                showLoader();

                ViewGroup container = (ViewGroup)findViewById(R.id.container);
                // Clears the previous season's list so it is not shown while the new season loads.
                container.removeAllViews();

                Season s = (Season)item;
                // mEpisodesLoader must be assigned before the displayer is constructed, because
                // EpisodesDisplayer copies that field in its initializer.
                mEpisodesLoader = new Thread(new EpisodesLoader(Long.toString(s.getNumber())));
                mEpisodesDisplayer = new Thread(new EpisodesDisplayer());
                mEpisodesLoader.start();
                mEpisodesDisplayer.start();

                // For title "Foo" and season 2 the tracked name is "show-Foo-season2".
                if(mShowTitle != null)
                    Tracker.trackContentAsync("show-" + mShowTitle + "-season" + s.getNumber());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    /**
     * Waits for SeasonLoader, then on the UI thread shows the rights error, fills the spinner or
     * shows the generic error, depending on the loaded state.
     */
    public class SeasonDisplayer implements Runnable {
        @Override
        public void run()
        {
            try {
                mSeasonLoader.join();
            } catch (InterruptedException e) {
                // Interruption comes from onDestroy; returning here keeps a destroyed activity's
                // UI untouched.
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked first because a url key with no match also leaves mData
                    // null.
                    if (mMobileRightsError) {
                        showError(ErrorCode.ERROR_CODE_RIGHTS);
                    } else if (mData != null) {
                        if ( mData.getChildren() == null || mData.getChildren().size() == 0 ) {
                            // A show without seasons is treated as a rights error
                            showError(ErrorCode.ERROR_CODE_RIGHTS);
                        } else {
                            // ArrayAdapter labels each season with its toString.
                            ArrayAdapter<ItemDescriptor> adapter = new ArrayAdapter<ItemDescriptor>(EpisodesActivity.this, android.R.layout.simple_spinner_item, mData.getChildren());
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinner.setAdapter(adapter);
                            mSpinner.setOnItemSelectedListener(new OnSpinnerSelected());

                            // The URL may have been found only by SeasonLoader, so the header is
                            // loaded here if onCreate could not.
                            if (mHeaderUrl != null && !mHeaderUrl.equals("") && !mHeaderLoaded) {
                                ImageView headerImage = (ImageView) findViewById(R.id.headerImage);
                                mImageLoader.loadImage(headerImage, mHeaderUrl);
                                mHeaderLoaded = true;
                            }

                            // For example, three seasons make the spinner clickable, while one
                            // season leaves it shown but not clickable.
                            if(mData.getChildren().size() > 1) {
                                mSpinner.setVisibility(View.VISIBLE);
                                mSpinner.setClickable(true);
                            } else {
                                // If there is only one season, keep the spinner visible but do not allow for the
                                // user to access the dropdown menu
                                mSpinner.setVisibility(View.VISIBLE);
                                mSpinner.setClickable(false);
                            }

                            // Title and air time are set again because without a Show extra
                            // SeasonLoader fills them only after onCreate.
                            if (mShowTitle != null) {
                                TextView tv = (TextView) findViewById(R.id.showTitle);
                                if (tv != null) {
                                    tv.setTypeface(Functions.getCustomFont(EpisodesActivity.this));
                                    tv.setText(mShowTitle);
                                }
                            }

                            if (mPrimeTime != null) {
                                TextView tv = (TextView) findViewById(R.id.primeTime);
                                if (tv != null) {
                                    tv.setTypeface(Functions.getCustomFont(EpisodesActivity.this));
                                    tv.setText(mPrimeTime);
                                }
                            }

                            hideLoader();
                        }
                    } else
                        showError();
                }
            });
        }
    }

    /**
     * Waits for one EpisodesLoader, then on the UI thread builds the episode list, sets up the
     * favourite button and hides the loader.
     */
    public class EpisodesDisplayer implements Runnable {
        // The loader started with this displayer, taken when the displayer is made.
        private final Thread mLoader = mEpisodesLoader;

        @Override
        public void run()
        {
            try {
                // Joins its own captured loader rather than the field, so a newer selection does
                // not change which thread it waits for.
                mLoader.join();
            } catch (InterruptedException e) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A later season selection has its own displayer, which shows its list.
                    if (mLoader != mEpisodesLoader)
                        return;
                    // A null result means the fetch failed.
                    if (mEpisodes == null)
                        showError();
                    else
                    {
                        if(mHeaderUrl != null && !mHeaderUrl.equals("")) {
                            ImageView headerImage = (ImageView)findViewById(R.id.headerImage);
                            mImageLoader.loadImage(headerImage, mHeaderUrl);
                        }

                        if(mEpisodes != null) {
                            ViewGroup container = (ViewGroup) findViewById(R.id.container);
                            // Pixel sizes of each episode element, passed to the factory that
                            // builds the list items.
                            int w = getResources().getDimensionPixelSize(R.dimen.episodesElementWidth);
                            int h = getResources().getDimensionPixelSize(R.dimen.episodesElementHeight);
                            EpisodesFactory factory = new EpisodesFactory(EpisodesActivity.this, mEpisodes, getImageLoader(), R.layout.episode_list_element, w, h);
                            ViewGroupGenerator generator;
                            if( mLayout == ListLayout.PORTRAIT )
                                generator = new VerticalList(EpisodesActivity.this, mEpisodes, factory, 1);
                            else
                                generator = new HorizontalList(EpisodesActivity.this, mEpisodes, factory, 1);
                            generator.populateView(container);
                        }

                        // mShow is null when no show in the list matched, so the favourite button
                        // is left unset.
                        if(mShow != null) {
                            ImageView fav = (ImageView) findViewById(R.id.favButton);
                            if (fav != null) {
                                Functions.setupFavButton(EpisodesActivity.this, fav, mShow.isFavourite(EpisodesActivity.this));
                                fav.setOnClickListener(new OnFavButtonClick(EpisodesActivity.this, mShow));
                            }
                        }

                        hideLoader();
                    }
                }
            });

        }
    }


    /**
     * Fetches one season's episodes for mShowId. On failure mEpisodes is null, and
     * EpisodesDisplayer shows the generic error. Only the loader of the last selected season
     * sets mEpisodes.
     */
    public class EpisodesLoader implements Runnable {

        String mSeasonNumber;

        public EpisodesLoader(String number) {
            mSeasonNumber = number;
        }

        @Override
        public void run()
        {
            ItemDescriptor episodes;
            try {
                episodes = API.getInstance().getSeasonEpisodes(mShowId, mSeasonNumber);
            } catch (Exception e) {
                e.printStackTrace();
                episodes = null;
            }
            // A loader superseded by a newer selection discards its result. If season 1 is chosen
            // and then season 2, a season 1 fetch that ends later cannot overwrite season 2's
            // episodes.
            if (Thread.currentThread() == mEpisodesLoader)
                mEpisodes = episodes;
        }
    }

    /**
     * Interrupts each thread still alive; a displayer blocked in join then returns without posting
     * to the UI.
     */
    @Override
    protected void onDestroy() {
        if(mSeasonLoader != null && mSeasonLoader.isAlive())
            mSeasonLoader.interrupt();
        if(mSeasonDisplayer != null && mSeasonDisplayer.isAlive())
            mSeasonDisplayer.interrupt();
        if(mEpisodesLoader != null && mEpisodesLoader.isAlive())
            mEpisodesLoader.interrupt();
        if(mEpisodesDisplayer != null && mEpisodesDisplayer.isAlive())
            mEpisodesDisplayer.interrupt();

        super.onDestroy();
    }
}
