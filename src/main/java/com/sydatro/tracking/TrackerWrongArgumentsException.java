/*
 * Thrown on an argument count mismatch; the message names the expected fields.
 */
package com.sydatro.tracking;

@SuppressWarnings("serial")
public class TrackerWrongArgumentsException extends Exception {
	public TrackerWrongArgumentsException(String requiredArguments) {
		super(requiredArguments);
	}
}
