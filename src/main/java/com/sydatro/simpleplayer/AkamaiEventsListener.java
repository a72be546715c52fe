package com.sydatro.simpleplayer;

/**
 * Application can register this listener to be informed about Video's state
 * changes
 * 
 */
public interface AkamaiEventsListener {

	void failed();

	void ready(String baseAuthUrl);
}
