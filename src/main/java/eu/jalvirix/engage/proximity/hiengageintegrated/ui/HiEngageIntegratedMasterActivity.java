/*
 * Drives one background audio decode from an activity and shows its state through abstract status
 * hooks that subclasses draw. The nested task takes the activity's capture manager in onPreExecute
 * and decodes off the main thread. It reports a progress code and a level through updateProgress,
 * which calls the status setter for codes 0 to 4 and then updateLevel. Across a configuration
 * change the task is detached, handed over as the retained non-configuration instance and
 * reattached in onCreate. startDecoding either starts a fresh task with a new capture manager or
 * cancels the running one, and a non-empty decoded code ends in showResult.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.ProgressableTask;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

@Deprecated
public abstract class HiEngageIntegratedMasterActivity extends Activity {
    protected static final String CODE = "CODE";
    protected static final String FILE_INDEX = "FILE_INDEX";

    AudioCaptureManager ac = null;
    DecodeAudioTask task;

    Tracker tracker;

    EasyTracker etracker;

    Intent intent;

    /**
     * Progress and level live on the task rather than the activity, so a recreated activity can
     * redraw the same state through getProgress and getLevel after attach.
     */
    public static class DecodeAudioTask extends AsyncTask<Integer, Integer, HiEngageEvent> implements ProgressableTask<Integer> {
        HiEngageIntegratedMasterActivity activity = null;
        AudioCaptureManager ac = null;
        int progress = 0;
        String alert = "";
        short level = 0;

        public DecodeAudioTask(HiEngageIntegratedMasterActivity activity) {
            attach(activity);
        }

        public int getLevel() {
            return (level);
        }

        public int getProgress() {
            return (progress);
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        @Override
        protected void onPreExecute() {
            // Taken on the main thread, where the activity has just built it for this task.
            ac = activity.ac;
            // Progress 1 makes updateProgress show the searching status with the current level,
            // which is 0 for a new task.
            progress = 1;
            activity.updateProgress(progress, level);
        }

        @Override
        protected HiEngageEvent doInBackground(Integer... time) {

            HiEngageEvent result = new HiEngageEvent();

            // The capture manager was constructed with this task; the time argument passed to
            // execute is not read here.
            result = ac.decodeIntegrated();

            // Cleared after decoding so the next onStart or onResume builds a new capture manager,
            // unless a rotation detached the activity or it holds a newer one.
            HiEngageIntegratedMasterActivity owner = activity;
            if (owner != null && owner.ac == ac)
                owner.ac = null;

            return result;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only values 0 to 3 change the level; any other value keeps the previous level and
            // just redraws. For example, a published 2 while progress is 1 calls
            // setSearchingStatus(2) and then updateLevel(2).
            if (values[0] == 0)
                level = 0;
            if (values[0] == 1)
                level = 1;
            if (values[0] == 2)
                level = 2;
            if (values[0] == 3)
                level = 3;

            activity.updateProgress(progress, level);
        }

        @Override
        public void startTracking(Context appContext) {
            HiEngageTracker.startTracking(appContext);
        }

        @Override
        public void trackEvent(String event, Context appContext) {
        }

        @Override
        protected void onPostExecute(HiEngageEvent result) {


            String code = result.code;
            // A progress of 3 is kept so the no-found status stays; any other value, such as the 1
            // set in onPreExecute, becomes 4 and shows the finished status.
            if (progress != 3)
                progress = 4;
            level = 0;
            activity.updateProgress(progress, level);
            // An empty code ends at the finished or no-found status; a non-empty one returns the
            // screen to the start status (progress 0) before handing the code to showResult.
            if (!"".equals(result.code)) {
                level = 0;
                progress = 0;
                HiEngageTracker.trackEvent("DECODED " + result.code, activity);
                activity.updateProgress(progress, level);
                activity.showResult(result.code);
            }

        }

        /**
         * Called from onRetainNonConfigurationInstance so the task holds no reference to the
         * activity being destroyed; attach supplies the new one in onCreate.
         */
        public void detach() {
            activity = null;
        }

        void attach(HiEngageIntegratedMasterActivity activity) {
            this.activity = activity;
        }

        /**
         * Resetting to progress 0 lets the next startDecoding start a new task.
         */
        @Override
        protected void onCancelled() {
            progress = 0;
            level = 0;
            activity.updateProgress(progress, level);
        }

        @Override
        public void stopTracking(Context appContext) {
            HiEngageTracker.stopTracking(appContext);
        }

        @Override
        public void doProgress(Integer... values) {
            publishProgress(values);
        }

        @Override
        public boolean checkCancelled() {
            return this.isCancelled();
        }

        @Override
        public void sendFoundCode(HiEngageEvent hiEngageEvent) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null value is the task that onRetainNonConfigurationInstance returned before a
        // configuration change.
        task = (DecodeAudioTask) getLastNonConfigurationInstance();

        if (task == null) {
            task = new DecodeAudioTask(this);
            updateProgress(task.getProgress(), task.getLevel());
        } else {
            task.attach(this);
            if (!task.isCancelled())
                updateProgress(task.getProgress(), task.getLevel());
        }

    }

    @Override
    public void onStart() {

        super.onStart();
        if (ac == null) {
            ac = new AudioCaptureManager(task, this);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ac == null) {
            ac = new AudioCaptureManager(task, this);

        }

    }

    protected void onStop() {
        super.onStop();
    }

    public void updateProgress(int progress, int level) {

        if (progress == 0) {
            setStartStatus();
        }

        if (progress == 1) {
            setSearchingStatus(level);
        }

        if (progress == 2) {
            setFoundStatus();
        }

        if (progress == 3) {
            setNoFoundStatus();
        }

        if (progress == 4) {
            setFinishedStatus();
        }

        updateLevel(level);

    }

    public abstract void showResult(String result);

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task outlives the configuration change this way, and the next instance picks it up
        // in onCreate.
        task.detach();

        return (task);
    }

    @Override
    protected void onPause() {
        // Only a finishing activity cancels the decode; a pause for a rotation leaves the task
        // running for the next instance.
        if (isFinishing()) {

            task.cancel(true);

            ac = null;

        }

        super.onPause();

    }

    protected abstract void setStartStatus();

    protected abstract void setSearchingStatus(int level);

    protected abstract void setFoundStatus();

    protected abstract void setNoFoundStatus();

    protected abstract void setFinishedStatus();

    protected abstract void updateLevel(int level);

    public void startDecoding(View view) {

        etracker = EasyTracker.getInstance(this);
        etracker.activityStart(this);

        tracker = etracker;

        System.out.println("Start Decoding");
        int p = 0;
        if (task != null)
            p = task.getProgress();
        // Progress 0, 3 and 4 mean no decode is running, so a new task starts; otherwise the press
        // cancels the running task and onCancelled resets progress to 0. The manager is built
        // after the task and before execute, because its constructor takes the task and
        // onPreExecute reads activity.ac.
        if (p == 4 || p == 0 || p == 3) {
            task = new DecodeAudioTask(this);

            ac = new AudioCaptureManager(task, this);

            task.execute(10 /* time */);
        } else {

            task.cancel(true);

        }

    }

    /**
     * Starts a new decode without checking whether one is already running, unlike startDecoding.
     */
    public void startAudioTask() {
        {

            task = new DecodeAudioTask(this);

            ac = new AudioCaptureManager(task, this);

            task.execute(10 /* time */);

        }
    }

}
