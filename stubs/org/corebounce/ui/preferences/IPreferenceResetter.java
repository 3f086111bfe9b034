/*
 * Stand-in for the host's support library (not to be had): what the host's preferences reset calls.
 */
package org.corebounce.ui.preferences;

public interface IPreferenceResetter {

	void resetPreferences();
}
