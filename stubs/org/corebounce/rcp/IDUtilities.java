/*
 * Stand-in for the host's support library (not to be had): the plug-in id of a class.
 */
package org.corebounce.rcp;

public final class IDUtilities {

	private IDUtilities() {
	}

	/** The plug-in id, which is the bundle's symbolic name: the package name of its classes. */
	public static String id(Class<?> cls) {
		return cls.getPackageName();
	}
}
