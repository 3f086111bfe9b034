/*
 * Stand-in for the host's support library (not to be had): texts for missing translations.
 */
package org.corebounce.caf;

public final class I18Ncaf {

	private I18Ncaf() {
	}

	/** A visibly flagged text for a key that has no translation. */
	public static String flagText(String key) {
		return '!' + key + '!';
	}
}
