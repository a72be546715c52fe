/*
 * Stand-in for the Facebook SDK's FacebookOperationCanceledException (not served by any
 * registry): the user closed a Facebook dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
