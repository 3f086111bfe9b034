/*
 * Stand-in for the host's support library (not to be had): dotted version numbers as int arrays.
 */
package org.corebounce.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class VersionUtilities {

	private VersionUtilities() {
	}

	/** "2019.0.4" as {2019, 0, 4}; throws NumberFormatException on a part that is not a number. */
	public static int[] parseVersion(String version) {
		return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray(); //$NON-NLS-1$
	}

	public static String versionToString(int[] version) {
		return Arrays.stream(version).mapToObj(Integer::toString).collect(Collectors.joining(".")); //$NON-NLS-1$
	}

	/** Negative, 0 or positive, element by element; a missing element counts as 0. */
	public static int compareVersion(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int result = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
