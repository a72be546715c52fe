package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;

/**
 * An fragment which encapsulates decoding task management of Sign signals
 * jobs.
 *
 * It also manages configuration changes such as screen rotations in order to allow an
 * {@link HiEngageAudioTask} to survive an Activity recreation.
 * 
 * @deprecated
 */
@Deprecated
public class HiEngageFragment extends Fragment implements HiEngageInterface {
	/**
	 * Set by performUpdates; updateProgress checks it after each call.
	 */
	boolean mCalled = false;
	HiEngageInterface mListener;
	/**
	 * Static fields are shared by every instance. stopHiShopAudioTask reaches the task started
	 * last, the only one left running.
	 */
	static HiEngageAudioTask decodingTask=null;
	static int progress=0;
	static int level=0;
	static boolean autostart=false;
	/**
	 * Create instances through this method; onCreate reads the flag from the arguments and fails
	 * with null arguments.
	 */
	public static HiEngageFragment newInstance(boolean autoStart) {
	   HiEngageFragment f = new HiEngageFragment();
	    
	    // Supply all the others arguments required as arguments
	    Bundle args = new Bundle();
	    args.putBoolean ( "autostart" , autoStart) ;
	    
	    // Set arguments
	    f.setArguments(args);
	    return f;
	 }
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autostart = getArguments().getBoolean("autostart");
        
        // Retain this fragment across configuration changes
        setRetainInstance(true);
        
        // A retained fragment is not re-created on rotation, so autostart starts the task once per
        // instance.
        if(autostart)startHiShopAudioTask();
        
    }
    
    @Override
    public void onAttach(final Activity activity) {
    	super.onAttach(activity);
    	
    	try {
    		// The host activity must implement HiEngageInterface.
    		this.mListener = (HiEngageInterface) activity;
    	} catch (final ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement HiEngageInterface");
    	}
    }
    
    /**
     * This prevents concrete implementations to override this and alter the normal behavior of this class.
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
     *            The new progress value
     * @param newLevel
     *            The new level value
     */
    protected void performUpdates(final int newProgress, final int newLevel) {
        progress = newProgress;
    	level = newLevel;
    	mCalled = true;
        // mListener is set in onAttach, so updates before attach fail.
        mListener.updateProgress(newProgress, newLevel);
        
    
    }
    
    public void startHiShopAudioTask() {
        // A task still running is stopped first, so the shared reference holds the only live one.
        if (decodingTask != null && decodingTask.getStatus() != AsyncTask.Status.FINISHED && !decodingTask.isCancelled())
            stopHiShopAudioTask();
        decodingTask = new HiEngageAudioTask(this);
        decodingTask.execute(new Void[] { null });
    }
	
    public void stopHiShopAudioTask() {
    	if (decodingTask != null)
    		decodingTask.cancelTask(true);
    }

    @Override
    public void setIntent(HiEngageIntentService audioUPdaterService) {

    }

    @Override
	public void onEngageSignalFound(final String decodedMessage) {
		mListener.onEngageSignalFound(decodedMessage);
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void onErrorOccurred(final byte error) {
		mListener.onErrorOccurred(error);

	}

	@Override
	public void stopAndRestart() {
		// Blocks the calling thread 200 ms between cancel and start.
		stopHiShopAudioTask();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startHiShopAudioTask();
		
	}

	@Override
	public void setAutorestart(final boolean autorestart) {
		// The flag is global and affects every decoder user.
		ConstantsDecoder.setAUTORESTART(autorestart);
		
	}

	@Override
	public void onEngageSignalFoundWithProximity(final String decodedMessage, final int proximity) {
		mListener.onEngageSignalFoundWithProximity(decodedMessage, proximity);

	}

	@Override
	public void updateProgress(final int progress, final int level, final int timer) {	
	}

	@Override
	public void onBeaconDetected(final String uUID, final int major, final int minor, final double accuracy) {
		
	}

	@Override
	public void onEnteringHiEngageRegion(final String code) {
	
	}

	@Override
	public void onExitingHiEngageRegion(final String code) {

	}



}
