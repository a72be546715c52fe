/*
 * Stand-in for Google Analytics v3's Logger (not served by any registry): keeps the log level
 * that the app sets.
 */
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel {
		VERBOSE
	}

	private LogLevel logLevel;

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
