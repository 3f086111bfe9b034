/*
 * Stand-in for the host's support library (not to be had): file copy, move, unzip and delete.
 */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IOUtilities {

	private IOUtilities() {
	}

	public static void copy(InputStream in, File dst) throws IOException {
		Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void moveFile(File from, File to, boolean overwrite, boolean createFolders) throws IOException {
		if (createFolders) {
			to.getAbsoluteFile().getParentFile().mkdirs();
		}
		CopyOption[] options = overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0];
		Files.move(from.toPath(), to.toPath(), options);
	}

	/** Extracts every entry below destDir, keeping its folders. */
	public static void unzip(File zip, File destDir, boolean overwrite) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File dst = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					dst.mkdirs();
				} else if (overwrite || !dst.exists()) {
					dst.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entry)) {
						copy(in, dst);
					}
				}
			}
		}
	}

	public static void delete(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/** Deletes the files in java.io.tmpdir whose names start with prefix and end with suffix. */
	public static void deleteTempFiles(String prefix, String suffix) {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
