/*
 * On a preference reset, deletes the .version.txt file inside each project-type package among
 * InstallCheck's latest packages, found by package name under the workspace root. Non-project
 * packages are skipped, and delete errors are ignored.
 */
package com.esri.rulelib;

import java.util.Map;

import com.esri.rulelib.InstallCheck.ContentPackage;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.preferences.IPreferenceResetter;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ForceInstall implements IPreferenceResetter {

	@Override
	public void resetPreferences() {

		Map<String, ContentPackage> latestPkgs = InstallCheck.getLatestContentPackages();
		for (ContentPackage cp : latestPkgs.values()) {
			if (!cp.isProject) {
				continue;
			}

			// The package name is the top-level folder, with the version file directly inside it.
			IPath versionFile = new Path(cp.name + '/' + ".version.txt"); //$NON-NLS-1$
			IResource member = WorkspaceResources.getWorkspaceRoot().findMember(versionFile);

			try {
				if (member != null) {
					member.delete(true, null);
				}
			} catch (Throwable t) {
				// NOSONAR
			}
		}
	}

}
