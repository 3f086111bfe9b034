/*
 * Stand-in for the host application (not to be had): the running version.
 */
package com.procedural.cityengine.version;

public final class Version {

	public static final int VERSION_MAJOR = 2019;
	public static final int VERSION_MINOR = 0;
	public static final String VERSION_STRING = VERSION_MAJOR + "." + VERSION_MINOR; //$NON-NLS-1$

	/** The {major, minor} pairs whose links files are tried, newest first. */
	public static final int[][] VERSIONS = { { 2019, 0 }, { 2018, 1 }, { 2018, 0 } };

	private Version() {
	}
}
