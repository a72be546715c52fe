package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.radiusnetworks.ibeacon.IBeaconManager;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.FileUpdateMessageHandler;

/**
 * A ready made {@link android.support.v4.app.FragmentActivity} implementing {@link HiEngageInterface} allowing fast
 * integration of hidden signal decoding.<br>
 * Applications may extend this activity to display information related to the
 * changing progress of the decoding procedure.
 * <p>
 * <strong>Important Notice!</strong> All these instances are retained across
 * configuration changes such as screen rotations. One must take this into
 * account while trying to make 'savedInstanceStates'.<br> Consider that
 * {@link #updateProgress(int, int)} is executed
 * on the <strong>main thread</strong>, make sure that operations executed here
 * will return immediately otherwise the UI will freeze.
 * @deprecated
 * 
 */
@Deprecated
public abstract class HiEngageFragmentActivity extends FragmentActivity implements HiEngageInterface {

    private boolean mCalled = false;
    private boolean mCreateCalled = false;
    private boolean autoStart = true;
    protected final String hishopTAG = "hiShopFragment";
    HiEngageFragment hiShopFragment;
    private int progress;
    private int level;
    public String classname;
    public String packagename;
    private FileUpdateMessageHandler msg;
    private IBeaconManager iBeaconManager;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addHiShopFragment sets mCreateCalled; this check throws if it was not set.
        mCreateCalled = false;
        addHiShopFragment();
        if (!mCreateCalled)
            throw new RuntimeException("super.onCreate() Not Called Exception");
    }

    private void addHiShopFragment() {
        // The handler and AudioCaptureManager are set up before the fragment, which may start
        // decoding at once when autoStart is true.
        msg = new FileUpdateMessageHandler(this);
        AudioCaptureManager.initializeObject(msg, this);

        final FragmentManager fm = getSupportFragmentManager();

        // After a rotation the retained fragment is back under its tag and keeps its task.
        hiShopFragment = (HiEngageFragment) fm.findFragmentByTag(hishopTAG);
        if (hiShopFragment == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            // autoStart is read here during onCreate, so setAutoStart only takes effect if called
            // before super.onCreate.
            hiShopFragment = HiEngageFragment.newInstance(autoStart);
            ft.add(hiShopFragment, hishopTAG);
            // Commit is asynchronous, so the fragment's onCreate and any autostart run after this
            // method returns.
            ft.commit();
        }

        this.mCreateCalled = true;
    }

    /**
     * Re-initializes AudioCaptureManager before every start. Valid only after onCreate has set
     * hiShopFragment.
     */
    public void startDecoding() {
        AudioCaptureManager.initializeObject(msg, this);
        hiShopFragment.startHiShopAudioTask();
    }

    public void stopDecoding() {
        hiShopFragment.stopHiShopAudioTask();
    }

    /**
     * This prevents concrete implementations to override this and alter the normal behavior of this class.<br>
     * The performUpdates is the desired method to override.
     * 
     * @see HiEngageInterface#updateProgress(int, int)
     */
    @Override
    public final void updateProgress(final int progress, final int level) {
        mCalled = false;
        performUpdates(progress, level);
        if (!mCalled)
            throw new RuntimeException("super.updateProgress() Not Called Exception");
    }

    /**
     * Subclasses should override this instead of updateProgress().
     * 
     * @param newProgress
     *            The new progress value.
     * @param newLevel
     *            The new level value.
     */
    protected void performUpdates(final int newProgress, final int newLevel) {
        // The stored progress controls stopAndRestart.
        progress = newProgress;
        level = newLevel;
        mCalled = true;
    }

    @Override
    public Context getContext() {
        return this;
    }

    protected boolean isAutoStart() {
        return autoStart;
    }

    protected void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;

    }





    /**
     * Same fallback chain as the service. It blocks the caller until the sound ends, so avoid
     * calling it on the main thread.
     */
    protected void playNotificationSound() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            // alert is null, using backup
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                // alert backup is null, using 2nd backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alert);

        if (r != null) {
            r.setStreamType(AudioManager.STREAM_MUSIC);
            r.play();
            while (r != null && r.isPlaying()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (r != null) r.stop();
        }

    }


    @Override
    public void stopAndRestart() {
        // Restarts only when the last reported progress is 1; otherwise this does nothing.
        if (progress == 1) hiShopFragment.stopAndRestart();

    }

    @Override
    public void setAutorestart(final boolean autorestart) {

        ConstantsDecoder.setAUTORESTART(autorestart);
    }

    @Override
    public void onEngageSignalFoundWithProximity(final String decodedMessage, final int proximity) {
        // Proximity is dropped.
        onEngageSignalFound(decodedMessage);

    }





    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Request code 0 marks the scan result in onActivityResult. Without an app handling this
     * action, startActivityForResult throws ActivityNotFoundException.
     */
    public void startQRCodeScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result with request code 0 is treated as a scan, including one from a subclass's own
        // request.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                showQRCodeAction(contents, format);
            }
        }
    }


    /**
     * By default, scanned content is passed on like a decoded signal.
     */
    protected void showQRCodeAction(String contents, String format) {
        onEngageSignalFound(contents);
    }

}
