package com.sydatro.mtv;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
