/*
 * Stand-in for the host application (not to be had): the servers it names.
 */
package com.procedural.cityengine.version;

public final class URLs {

	private URLs() {
	}

	/** The links server's base URL, from the system property rulelib.linkServer. */
	public static String linkServer() {
		return System.getProperty("rulelib.linkServer", "http://localhost:8080"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
