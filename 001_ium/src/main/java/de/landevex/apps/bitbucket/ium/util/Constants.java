/*
 * Compile-time flags and tuning numbers shared across the app; as static final primitives they are
 * inlined into callers, so a change needs every user recompiled.
 */
package de.landevex.apps.bitbucket.ium.util;

public class Constants {
	public static final boolean DEBUGGER = true;

	public static final boolean JOB_SYNC_SERVICE = false;

	public static final boolean TESTING = true;

	public static final long DELAYED = 30000;

	public static final int INACTVITY_FACTOR = 2;

	public static final boolean ACTIVE_THRESHOLD = false;

	// fill threshold of the enabling group in percent
	public static final int FILL_THRESHOLD = 95;

	public static final int ACCESS_DELAY_SEC = 5;
}
