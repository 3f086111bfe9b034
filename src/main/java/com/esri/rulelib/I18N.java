/*
 * Maps each constant to a localized string, looked up by the constant's name in a bundle loaded
 * once from /OSGI-INF/l10n/. If the bundle failed to load or lacks the key, the name goes to
 * I18Ncaf.flagText instead.
 */
package com.esri.rulelib;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	DOWNLOADING_, INSTALLING_, UNKNOWN;

	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() { //$NON-NLS-1$
				
				@Override
				public String toBundleName(String baseName, Locale locale) {
					// Example: base "I18N" with locale de gives "/OSGI-INF/l10n/I18N_de".
					return "/OSGI-INF/l10n/" + super.toBundleName(baseName, locale);//$NON-NLS-1$
				}
				
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public String value() {
		if (RESOURCE_BUNDLE != null) {
			if (RESOURCE_BUNDLE.containsKey(toString())) {
				return RESOURCE_BUNDLE.getString(toString());
			}
		}
		return I18Ncaf.flagText(toString());
	}

	public String value(Object... args) {
		if (RESOURCE_BUNDLE != null) {
			if (RESOURCE_BUNDLE.containsKey(toString())) {
				return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
			}
		}
		return I18Ncaf.flagText(toString());
	}
}
