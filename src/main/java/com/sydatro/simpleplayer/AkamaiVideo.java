package com.sydatro.simpleplayer;

public class AkamaiVideo {
	/**
	 * State machine:
	 * 
	 */
	public enum AkamaiStatus {
		AK_IDLE, AK_SENDING_MEDIA_REQUEST,	/*!< mediaGen request in progress */
		AK_MEDIA_OK,			/*!< mediGen request could be done and succeed.
							      data are ready. */
		AK_MEDIA_FAILED			/*!< mediaGen request failed for a specific reason. 
									  we don't distinguish between possible causes. */
	}

	public AkamaiVideo(long umaID) {
		setStatus(AkamaiStatus.AK_IDLE);
		mUmaId = umaID;
	}

	/**
	 * @return mgid id of the video
	 */
	public long getUmaId() {
		return mUmaId;
	}
	
	public void prepare() {
		setStatus(AkamaiStatus.AK_SENDING_MEDIA_REQUEST);
		mMedia = new AkamaiMediaRequest(this, getUmaId());
		mMedia.doRequest();
		
	}

	public AkamaiStatus getStatus() {
		return mStatus;
	}

	public void setStatus(AkamaiStatus status) {
		this.mStatus = status;
	}

	public void mediaFailed() {
		this.setStatus(AkamaiStatus.AK_MEDIA_FAILED);
		mMedia = null;
		if (mListener != null) {
			mListener.failed();
		}
	}

	public void mediaOk(String baseUrl) {
		this.setStatus(AkamaiStatus.AK_MEDIA_OK);
		mMedia = null;
		if (mListener != null) {
			mListener.ready(baseUrl);
		}
	}

	/**
	 * Set a listener for Akamai events
	 * 
	 * @param listener the listener to inform, or null for none
	 */
	public void setEventsListener(AkamaiEventsListener listener) {
		mListener = listener;
	}

	long mUmaId;
	AkamaiStatus mStatus;
	AkamaiMediaRequest mMedia;
	AkamaiEventsListener mListener;
}
