/*
 * Stand-in for the host application (not to be had): creating the workspace projects it installs,
 * marked with a .version.txt that holds the version that installed them.
 */
package com.procedural.lang.cga;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.procedural.cityengine.version.Version;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CEProjectNature {

	private static final String VERSION_FILE = ".version.txt"; //$NON-NLS-1$

	private CEProjectNature() {
	}

	public static boolean needsProjectReinstall(String name) {
		File versionFile = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).append(VERSION_FILE).toFile();
		try {
			return !Files.readString(versionFile.toPath()).trim().equals(Version.VERSION_STRING);
		} catch (IOException e) {
			return true;
		}
	}

	/** Creates (or takes the existing) project name in location, opens it and marks its version. */
	public static IProject createProject(IProgressMonitor monitor, IPath location, String name) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(name);
			if (!location.equals(workspace.getRoot().getLocation())) {
				description.setLocation(location.append(name));
			}
			project.create(description, monitor);
		}
		project.open(monitor);
		IFile versionFile = project.getFile(VERSION_FILE);
		InputStream contents = new ByteArrayInputStream(Version.VERSION_STRING.getBytes(StandardCharsets.UTF_8));
		if (versionFile.exists()) {
			versionFile.setContents(contents, true, false, monitor);
		} else {
			versionFile.create(contents, true, monitor);
		}
		return project;
	}
}
