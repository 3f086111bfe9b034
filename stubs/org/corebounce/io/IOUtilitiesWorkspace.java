/*
 * Stand-in for the host's support library (not to be had): copying with progress, and reading
 * workspace files.
 */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class IOUtilitiesWorkspace {

	private IOUtilitiesWorkspace() {
	}

	/** Copies in to dst, reporting each byte copied as one unit of work done. */
	public static void copy(InputStream in, File dst, IProgressMonitor monitor) throws IOException {
		try (OutputStream out = Files.newOutputStream(dst.toPath())) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				monitor.worked(n);
			}
		}
	}

	/** The file's bytes, read even when the workspace has not yet seen its last change on disk. */
	public static byte[] readFully(IFile file) throws IOException, CoreException {
		try (InputStream in = file.getContents(true)) {
			return in.readAllBytes();
		}
	}
}
