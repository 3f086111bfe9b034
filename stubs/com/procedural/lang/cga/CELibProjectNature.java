/*
 * Stand-in for the host application (not to be had): the library project's settings.
 */
package com.procedural.lang.cga;

public final class CELibProjectNature {

	private CELibProjectNature() {
	}

	/** True when only the minimal library is wanted: the system property rulelib.requireMinimalLib. */
	public static boolean requireMinimalLib() {
		return Boolean.getBoolean("rulelib.requireMinimalLib"); //$NON-NLS-1$
	}
}
