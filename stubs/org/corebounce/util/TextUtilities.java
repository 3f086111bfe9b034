/*
 * Stand-in for the host's support library (not to be had): file name helpers.
 */
package org.corebounce.util;

import java.io.File;

public final class TextUtilities {

	private TextUtilities() {
	}

	/** The last segment of a path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** True when the file's name ends with one of the extensions, given with their dot. */
	public static boolean hasFileExtension(File file, String[] extensions) {
		for (String extension : extensions) {
			if (file.getName().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
