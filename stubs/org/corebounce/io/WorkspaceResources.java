/*
 * Stand-in for the host's support library (not to be had): access to the Eclipse workspace.
 */
package org.corebounce.io;

import java.io.File;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class WorkspaceResources {

	private WorkspaceResources() {
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public static File toFile(IResource resource) {
		return resource.getLocation().toFile();
	}

	/** Refreshes the resource and all below it; Exec.ASYNC, the one mode in use, in a workspace job. */
	public static void refresh(IResource resource, Exec exec) {
		new WorkspaceJob("Refresh " + resource.getName()) { //$NON-NLS-1$
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				return Status.OK_STATUS;
			}
		}.schedule();
	}
}
