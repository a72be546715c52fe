/*
 * Stand-in for the Facebook SDK's FacebookException (not served by any registry): an error
 * reported by a Facebook dialog or session.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
