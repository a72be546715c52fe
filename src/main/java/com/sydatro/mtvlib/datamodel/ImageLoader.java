/*
 * Loads images for ImageViews on two background threads and hands the results back to the thread
 * that called start(). loadImage and loadImageScaled put requests on mQueue. The Loader thread
 * polls that queue every 50 ms, downloads and decodes each image, shrinks it toward the view's
 * size when that saves memory, and moves it to mReady. The Displayer thread polls mReady and posts
 * each drawable through mHandler, so setImageDrawable runs on the Handler's thread. An end marker
 * queued by end() passes through both queues in order and stops both threads, while cancelLoading
 * interrupts them and drops the queues.
 */
package com.sydatro.mtvlib.datamodel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.sydatro.mtvlib.NewDownloadManager;

import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * ImageLoader loads images into ImageViews on background threads,
 * scaling them down to the size of the view when needed.
 * Call start(), queue the desired images using loadImage(),
 * then call end() to stop the workers once the queue is drained.
 */
public class ImageLoader {

    /**
     * Second stage of the pipeline: takes finished entries off mReady and applies them to their
     * views through mHandler, so view changes happen on the Handler's thread and not on this
     * worker.
     */
    public class Displayer implements Runnable {

        @Override
        public void run() {
            boolean end = false;
            while (!end) {
                try {
                    // An interrupt from cancelLoading makes sleep throw, which ends this thread at
                    // once without draining mReady.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                // cancelLoading sets mReady to null, so this check stops a loop that is still
                // running from failing on it.
                if (mReady != null && !mReady.isEmpty()) {
                    Entry entry = mReady.poll();
                    // The Loader forwards the marker only after every earlier entry, so all images
                    // loaded before end() are shown before this thread stops.
                    if (entry != null && entry.mEnd) {
                        end = true;
                        continue;
                    }
                    if (entry != null && entry.isValid()) {
                        // The posted Runnable captures a final copy that holds just the view and
                        // the drawable.
                        final Entry clone = new Entry();
                        clone.mImageView = entry.mImageView;
                        clone.mBitmap = entry.mBitmap;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (clone.mImageView != null) {
                                    clone.mImageView.setImageDrawable(clone.mBitmap);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private Handler mHandler;
    private Thread mLoader;
    private Thread mDisplayer;
    /**
     * True from start() until the Loader consumes an end marker or cancelLoading runs. It is
     * volatile because the Loader thread clears it while callers read it on their own thread.
     */
    private volatile boolean ready = false;
    /**
     * Pending requests, filled by loadImage, loadImageScaled and end and drained by the Loader.
     * Both threads and the callers touch it, hence the concurrent queue.
     */
    private ConcurrentLinkedQueue<Entry> mQueue;
    /**
     * Decoded entries waiting for the Displayer, followed at the end by the marker that the Loader
     * forwards.
     */
    private ConcurrentLinkedQueue<Entry> mReady;

    /**
     * One request moving through both queues: the view and URL go in and the decoded drawable
     * comes out. mResizeFactor scales the view's size before it is compared with the image, e.g.
     * 0.5 on a 200x100 view targets 100x50.
     */
    private class Entry {
        public ImageView mImageView;
        public String mUrl;

        public BitmapDrawable mBitmap;

        public boolean mEnd;

        public float mResizeFactor;

        public Entry(ImageView v, String url) {
            mImageView = v;
            mUrl = url;
            mEnd = false;
            mResizeFactor = 1;
        }
        public Entry(ImageView v, String url, float factor) {
            mImageView = v;
            mUrl = url;
            mResizeFactor = factor;
            mEnd = false;
        }

        /**
         * Builds the end marker that end() queues. Both workers check mEnd first, so its other
         * fields are never read.
         */
        public Entry() {
            mEnd = true;
        }

        /**
         * Always true, so the Displayer shows every entry that is not a marker.
         */
        public boolean isValid() {
            return true;
        }
    }

    /**
     * First stage: takes requests off mQueue, decodes and possibly shrinks them, and passes them
     * to mReady. Entries whose view has no size yet go back to the end of mQueue.
     */
    public class Loader implements Runnable {
        @Override
        public void run() {

            boolean end = false;
            while (!end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                if (mQueue != null && !mQueue.isEmpty()) {

                    // try to load image
                    final Entry entry = mQueue.poll();

                    if (entry != null && entry.mEnd) {
                        // end marker: stop once the queue is drained,
                        // otherwise put it back behind the pending items
                        if (mQueue.isEmpty()) {
                            end = true;
                            // Forwarding the marker to mReady behind all finished entries is what
                            // lets the Displayer stop only after showing them.
                            mReady.add(entry);
                            // the next loadImage starts the workers again
                            ready = false;
                        } else {
                            mQueue.add(entry);
                        }
                    } else if (entry!=null) {
                        try {
                            // Calculate new image size
                            int oldsize = 0;
                            // The target is the view's current layout size times mResizeFactor. A
                            // view that has not been measured yet reports 0 and falls into the
                            // requeue branch below.
                            int w = entry.mImageView.getWidth();
                            int h = entry.mImageView.getHeight();
                            w = Math.round(w * entry.mResizeFactor);
                            h = Math.round(h * entry.mResizeFactor);
                            // Memory estimates assume 4 bytes per pixel, e.g. a 100x50 target
                            // gives 20000 and a 400x300 image gives 480000.
                            int newsize = w * h * 4;

                            if (w > 0 && h > 0) {
                                // Opens the URL through the NewDownloadManager singleton with its
                                // DATE_ONE_MONTH argument. The call runs on the Loader thread.
                                InputStream is = NewDownloadManager.getInstance().openResource(entry.mUrl, NewDownloadManager.DATE_ONE_MONTH);
                                // Thread.interrupted() clears the flag as it reads it, so each
                                // check that sees an interrupt breaks out of the loop right there
                                // and the thread ends.
                                if (!Thread.interrupted()) {
                                    // The decoded Drawable is cast to BitmapDrawable, and the
                                    // getBitmap() calls below depend on that.
                                    BitmapDrawable tmp = (BitmapDrawable) BitmapDrawable.createFromStream(is, entry.mUrl);
                                    is.close();
                                    oldsize = tmp.getIntrinsicWidth() * tmp.getIntrinsicHeight() * 4;
                                    if (!Thread.interrupted()) {
                                        // Create smaller image (if necessary)
                                        if (newsize < oldsize) {
                                            // Keep the aspect ratio: the smallest size that still
                                            // covers the view, never larger than the image.
                                            float scale = Math.min(1f, Math.max((float) w / tmp.getIntrinsicWidth(), (float) h / tmp.getIntrinsicHeight()));
                                            // With a 100x50 target and a 400x300 image, scale =
                                            // min(1, max(0.25, 0.1667)) = 0.25, which gives
                                            // 100x75: at least the target on both sides, with the
                                            // 4:3 ratio kept.
                                            Bitmap resized = Bitmap.createScaledBitmap(tmp.getBitmap(), Math.round(tmp.getIntrinsicWidth() * scale), Math.round(tmp.getIntrinsicHeight() * scale), false);
                                            newsize = resized.getWidth() * resized.getHeight() * 4;
                                            entry.mBitmap = new BitmapDrawable(entry.mImageView.getContext().getApplicationContext().getResources(), resized);
                                            // createScaledBitmap can return the source bitmap when
                                            // the size does not change. The old bitmap is recycled
                                            // only when a new one was made, because recycling the
                                            // shared one would break the drawable being shown.
                                            if (resized == tmp.getBitmap()) {
                                                Log.i("ImageLoader", "No scaling needed");
                                            } else {
                                                // Worked example: old 480000 bytes, new 100*75*4 =
                                                // 30000 bytes, so 450000 bytes are saved, which is
                                                // 93.75%.
                                                float percentSaving = (oldsize - newsize) / (0.01f * oldsize);
                                                Log.i("ImageLoader", "Image scaled down. Bytes saved = " + (oldsize - newsize) + " (" + percentSaving + "%)");
                                                Log.i("ImageLoader", "Recycling temp bitmap");
                                                // The entry no longer refers to the unscaled bitmap,
                                                // so its pixel memory is released right away.
                                                tmp.getBitmap().recycle();
                                            }
                                        } else {
                                            entry.mBitmap = tmp;
                                            Log.i("ImageLoader", "No scaling needed");
                                        }


                                        Thread.yield();
                                        if (!Thread.interrupted()) {
                                            mReady.add(entry);
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    // Interrupted after opening: the stream is closed before the
                                    // loop is left.
                                    if (is != null) {
                                        is.close();
                                    }
                                    break;
                                }
                            } else {
                                // The view has no size yet,
                                // try again later
                                mQueue.add(entry);
                            }
                        } catch (Exception e) {
                            // Any failure in download, decode or cast drops this entry, and the
                            // loop goes on to the next request. Nothing is displayed for the
                            // dropped entry.
                            e.printStackTrace();
                            continue;
                        }

                    }


                } else {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Does nothing if already running. The Handler binds to the calling thread's Looper, so call
     * this from the thread that owns the views. After end(), the queues are kept, so images still
     * waiting to be shown are not lost.
     */
    public void start() {
        if (!ready) {
            // The queues are created once and kept across restarts. cancelLoading sets them to
            // null, so the next start builds fresh ones.
            if (mQueue == null) {
                mQueue = new ConcurrentLinkedQueue<Entry>();
                mReady = new ConcurrentLinkedQueue<Entry>();
            }
            // New threads are made each time because a Thread that has finished cannot be started
            // again.
            mLoader = new Thread(new Loader());
            mDisplayer = new Thread(new Displayer());
            mHandler = new Handler();
            mLoader.start();
            mDisplayer.start();
            ready = true;
        }
    }

    public void loadImage(ImageView v, String url) {
        // Drops any still-pending request for the same view, so a reused view ends up with the
        // most recent URL. Entries already in mReady are not touched.
        clean(v);
        if (!ready) {
            start();
        }

        if (mQueue != null) {
            mQueue.add(new Entry(v, url));
        }
    }

    /**
     * Same as loadImage, except the view's size is multiplied by factor before deciding whether to
     * shrink. A factor above 1 keeps more pixels than the view shows.
     */
    public void loadImageScaled(ImageView v, String url, float factor) {
        clean(v);
        if (!ready) {
            start();
        }

        if (mQueue != null) {
            mQueue.add(new Entry(v, url, factor));
        }
    }

    /**
     * Starts the workers, queues one request and then the end marker right away. The workers stop
     * after this image, unless other requests arrive before the marker is reached.
     */
    @Deprecated
    public void loadImageOneShot(ImageView v, String url) {
        start();
        loadImage(v, url);
        end();
    }

    /**
     * Matches views by identity, not by equals. Removing from a ConcurrentLinkedQueue while
     * iterating over it does not throw.
     */
    private void clean(ImageView image) {
        if (mQueue != null) {
            for (Entry i : mQueue) {
                if (i.mImageView == image) {
                    mQueue.remove(i);
                }
            }
        }
    }

    /**
     * Interrupts both workers, discards all pending and finished entries and nulls the queues.
     * Images not yet displayed are lost, unlike after end().
     */
    public void cancelLoading() {
        // Stop loader thread and clear its pending queue
        if (mLoader != null && mLoader.isAlive()) {
            mLoader.interrupt();
        }

        if (mDisplayer != null && mDisplayer.isAlive()) {
            mDisplayer.interrupt();
        }

        if (mQueue != null) {
            mQueue.clear();
            mReady.clear();
        }
        mQueue = null;
        mReady = null;
        ready = false;
    }

    /**
     * Requests queued ahead of the marker are still loaded before the workers stop. A later
     * loadImage starts them again.
     */
    public void end() {
        // The marker is queued only while the workers are running.
        if (ready) {
            mQueue.add(new Entry());
        }
    }
}
