/*
 * Collects library content packages from an online links list and from the local install check,
 * and groups them by package name into version lists sorted newest first. getAllPackages drives
 * this: it merges the names from both sources, inserts each package with duplicate versions
 * dropped, then calls getWorkspaceVersions to read the version installed in the workspace project
 * from each package's metadata JSON. Callers compare candidates against that version with the
 * isContentPackage methods. downloadPackage then copies an online zip into the configuration scope
 * and points the package URL at the local file. installPackage unzips a package into the workspace
 * root or its webstyle folder.
 */
package com.esri.rulelib;

import static com.esri.rulelib.I18N.DOWNLOADING_;
import static com.esri.rulelib.I18N.INSTALLING_;
import static com.esri.rulelib.I18N.UNKNOWN;

import com.esri.rulelib.InstallCheck.ContentPackage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.procedural.cityengine.version.URLs;
import com.procedural.cityengine.version.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.util.VersionUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public final class EsriLibUpdatePackage {
	/**
	 * Base URL of the link server; links file paths from getLinksFile are appended to it.
	 */
	private static final String ZRH_CE_LINK_SERVER_URL = URLs.linkServer();
	/**
	 * Online package data URLs are built as this prefix + portalId + "/data"; the system property
	 * overrides the default.
	 */
	private static final String ARCGIS_SHARING_ITEM_URL = System.getProperty("rulelib.sharingItemUrl", "https://www.arcgis.com/sharing/rest/content/items/"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Its "version" entry gives the installed version; it is looked up inside the folder returned
	 * by getFolderName.
	 */
	private static final String METADATA_JSON_FILE = ".metadata.json"; //$NON-NLS-1$

	private String name; // ESRI.lib / webstyle-<WebStyleName> / ...
	/**
	 * Stays null when the project or the metadata cannot be read; null is shown as UNKNOWN and
	 * counts as older than any candidate.
	 */
	private int[] currentWorkspaceVersion;
	/**
	 * Kept in descending version order with no two equal versions, so index 0 is the newest.
	 */
	private final List<ContentPackage> sortedContentPackages = new ArrayList<>();

	public EsriLibUpdatePackage(String packageName) {
		this.name = packageName;
	}

	public String getName() {
		return name;
	}

	public String getWSVersionAsString() {
		if (currentWorkspaceVersion != null) {
			return VersionUtilities.versionToString(currentWorkspaceVersion);
		} else {
			return UNKNOWN.value();
		}
	}

	public List<ContentPackage> getSortedContentPackages() {
		return sortedContentPackages;
	}

	/**
	 * Throws on an empty list; getAllPackages only creates instances for names that have at least
	 * one package, so its instances always have an entry here.
	 */
	public ContentPackage getLatestContentPackage() {
		return sortedContentPackages.get(0);
	}

	/**
	 * check if available package is same as current workspace package
	 * 
	 * if the version cannot be retrieved it will return false
	 */
	public boolean isContentPackageSameVersion(ContentPackage cp) {
		// An unknown workspace version gives false.
		if (currentWorkspaceVersion != null && VersionUtilities.compareVersion(currentWorkspaceVersion, cp.version) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * check if available package is newer/better than current workspace package
	 * 
	 * if the version cannot be retrieved it will return true
	 */
	public boolean isContentPackageBetterVersion(ContentPackage cp) {
		// Example: workspace 2.1 against candidate 2.2 compares below zero, so true; an equal or
		// newer workspace version gives false.
		if (currentWorkspaceVersion == null || (VersionUtilities.compareVersion(currentWorkspaceVersion, cp.version) < 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks the list until it reaches the first entry older than cp and inserts before it; an
	 * equal version ends the walk and cp is discarded.
	 */
	private void insertContentPackage(ContentPackage cp) {
		int i = 0;
		for (; i < sortedContentPackages.size(); i++) {
			ContentPackage cps = sortedContentPackages.get(i);
			int compareVer = VersionUtilities.compareVersion(cp.version, cps.version);
			// Example: list [3, 1], insert 2: against 3 the result is negative, so the walk
			// continues; against 1 it is positive, so i is 1 and the list becomes [3, 2, 1].
			if (compareVer > 0) {
				break;
			}
			// The first package inserted for a version is kept, so with offline packages inserted
			// first, a local copy wins over an online one of the same version.
			if (compareVer == 0) {
				// duplicate case
				return;
			}
		}

		// When no older entry exists, i equals the size and cp is appended.
		sortedContentPackages.add(i, cp);
	}

	public static EsriLibUpdatePackage[] getAllPackages() {
		List<ContentPackage> onlinePackages = getOnlinePackages();
		List<ContentPackage> offlinePackages = InstallCheck.getAllContentPackages();

		// The TreeSet merges names from both sources, so the result array is in sorted name order
		// with one entry per name.
		Set<String> packageNames = new TreeSet<>();
		for (ContentPackage cp : onlinePackages) {
			packageNames.add(cp.name);
		}
		for (ContentPackage cp : offlinePackages) {
			packageNames.add(cp.name);
		}

		EsriLibUpdatePackage[] result = new EsriLibUpdatePackage[packageNames.size()];

		int idx = 0;
		for (String name : packageNames) {
			result[idx] = new EsriLibUpdatePackage(name);
			result[idx].currentWorkspaceVersion = null;

			// Offline packages go first so they win version ties in insertContentPackage.
			for (ContentPackage cp : offlinePackages) {
				if (cp.getName().equals(name)) {
					result[idx].insertContentPackage(cp);
				}
			}
			for (ContentPackage cp : onlinePackages) {
				if (cp.getName().equals(name)) {
					result[idx].insertContentPackage(cp);
				}
			}

			idx++;
		}

		// get the current version of the package in the workspace
		getWorkspaceVersions(result);

		return result;
	}

	/**
	 * Returns true at once for an offline package. Otherwise it downloads to a temp zip, moves the
	 * zip into the configuration scope under the name from getFileName, and rewrites cp.url to
	 * that file so installPackage later reads it locally. Any failure is logged and gives false.
	 */
	public static boolean downloadPackage(ContentPackage cp, IProgressMonitor monitor) {
		if (cp.isOffline()) {
			return true;
		}

		if (monitor.isCanceled()) {
			return false;
		}

		try {
			// The total work is the remote content length, which is 0 if the connection fails.
			SubMonitor progress = SubMonitor.convert(monitor, getContentPkgSize(cp.url));
			progress.subTask(DOWNLOADING_.value());

			// before downloading, delete old files
			IOUtilities.deleteTempFiles(cp.name, ".zip"); //$NON-NLS-1$

			// destination file
			File dstFile = File.createTempFile(cp.name, ".zip"); //$NON-NLS-1$
			// Removes the temp file at JVM exit if it is still there; the move below normally
			// takes it away.
			dstFile.deleteOnExit();

			try (InputStream is = cp.url.openStream()) {
				IOUtilitiesWorkspace.copy(is, dstFile, progress);
			}

			// getFileName throws for any name that is neither ESRILIB nor webstyle-prefixed; the
			// catch turns this into false.
			File pkgFile = InstallCheck.getConfigScopeFilename(getFileName(cp.name, cp.version));
			IOUtilities.moveFile(dstFile, pkgFile, true, true);

			cp.url = pkgFile.toURI().toURL();

			return true;
		} catch (Exception e) {
			Activator.getDefault().log.severe("Failed to download " + cp.name, e);
		}

		return false;
	}

	/**
	 * new File(URI) succeeds for file URLs, such as offline or already downloaded packages. It
	 * throws IllegalArgumentException for other schemes such as https, and the zip is then fetched
	 * to a temp file first, without progress reporting.
	 */
	public static boolean installPackage(ContentPackage cp, IProgressMonitor monitor) {

		if (monitor.isCanceled()) {
			return false;
		}

		try {
			// The whole install is one unit of work, reported after the unzip.
			SubMonitor progress = SubMonitor.convert(monitor, 1);
			progress.subTask(INSTALLING_.value());

			File pkgFile = null;
			try {
				pkgFile = new File(cp.url.toURI());
			} catch (IllegalArgumentException e) {
				// ok, this is really an online update
			}

			if (pkgFile == null) {
				// files is online - download to a temp file
				// before downloading, delete old files
				IOUtilities.deleteTempFiles(cp.name, ".zip"); //$NON-NLS-1$

				// destination file
				pkgFile = File.createTempFile(cp.name, ".zip"); //$NON-NLS-1$
				pkgFile.deleteOnExit();

				try (InputStream is = cp.url.openStream()) {
					IOUtilities.copy(is, pkgFile);
				}
			}

			File destDir = WorkspaceResources.getWorkspaceRoot().getLocation().toFile();

			// Webstyle packages are extracted below ESRI.lib/assets/Webstyles; all other packages
			// go into the workspace root itself.
			if (cp.name.startsWith(InstallCheck.WEBSTYLE_PREFIX)) {
				destDir = new File(destDir, "ESRI.lib/assets/Webstyles"); //$NON-NLS-1$
			}

			// Creates the target folder, for example when the webstyle path does not exist yet.
			destDir.mkdirs();

			IOUtilities.unzip(pkgFile, destDir, true);
			progress.worked(1);

			return true;
		} catch (Exception e) {
			Activator.getDefault().log.severe("Failed to install " + cp.name, e);
		}

		return false;
	}

	/**
	 * Example: major 3 and minor 1 give "/ce_links/links31_esrilib.json"; the numbers are joined
	 * with no separator.
	 */
	private static String getLinksFile(int major, int minor) {
		return "/ce_links/links" + major + minor + "_esrilib.json"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("unchecked")
	private static List<Object> readLinksFile(String linksUrl) throws FileNotFoundException, IOException {
		URL link = new URL(ZRH_CE_LINK_SERVER_URL + linksUrl);

		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> linkMap = mapper.readValue(link.openStream(), HashMap.class);

		Object linkObject = linkMap.get("items"); //$NON-NLS-1$
		if (linkObject instanceof List<?>) {
			return (List<Object>) linkObject;
		}

		throw new IOException();
	}

	/**
	 * Tries each entry of Version.VERSIONS in order and returns the first links file found.
	 * FileNotFoundException moves on to the next version. Any other IOException is retried once,
	 * and a second failure ends the search with an empty list instead of trying further versions.
	 */
	private static List<Object> getLatestLinksFile() {
		for (int i = 0; i < Version.VERSIONS.length; i++) {

			// With the post-decrement, the checks are 2>0 and 1>0, so the body runs at most twice
			// and retry is 0 after the second failure.
			int retry = 2;
			while (retry-- > 0) {
				try {
					return readLinksFile(getLinksFile(Version.VERSIONS[i][0], Version.VERSIONS[i][1]));
				} catch (FileNotFoundException e) {
					// try next version
					break;
				} catch (IOException e) {
					if (retry <= 0) {
						Activator.getDefault().log.warning("A problem occured while trying to read links file.", e); //$NON-NLS-1$
						return new ArrayList<>();
					}
				}
			}

		}

		// Reached only when no version's links file was found.
		Activator.getDefault().log.warning("No suitable links file found online."); //$NON-NLS-1$
		return new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	static List<ContentPackage> getOnlinePackages() {

		List<ContentPackage> res = new ArrayList<>();
		List<Object> linkObjects = getLatestLinksFile();

		try {
			for (Object obj : linkObjects) {
				if (!(obj instanceof Map<?, ?>)) {
					throw new IOException();
				}

				Map<Object, Object> map = (Map<Object, Object>) obj;
				String pkg = map.get("name").toString(); //$NON-NLS-1$
				String url = map.get("portalId").toString(); //$NON-NLS-1$

				ContentPackage contentPkg = InstallCheck.getContentPackage(pkg, new URL(ARCGIS_SHARING_ITEM_URL + url + "/data")); //$NON-NLS-1$
				if (contentPkg != null) {
					res.add(contentPkg);
				}
			}
		} catch (IOException e) {
			Activator.getDefault().log.warning("A problem occured while retrieving online packages."); //$NON-NLS-1$
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	static void getWorkspaceVersions(EsriLibUpdatePackage[] pkgs) {
		IProject project = WorkspaceResources.getWorkspaceRoot().getProject(InstallCheck.ESRILIB);
		if (!project.exists()) {
			return;
		}

		try {
			// first open the project
			project.open(null);

			for (int idx = 0; idx < pkgs.length; idx++) {
				try {
					// For ESRILIB the file is at the project root; for a webstyle name, the second
					// hyphen-separated segment picks assets/Webstyles/<segment>/, and any other
					// name throws into the catch below.
					String metadataFile = getFolderName(pkgs[idx].getName()) + METADATA_JSON_FILE;

					IResource resource = project.findMember(metadataFile);

					if (resource == null || !resource.exists() || !(resource instanceof IFile)) {
						continue;
					}

					byte[] bytes = IOUtilitiesWorkspace.readFully((IFile) resource);

					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> metadataMap = mapper.readValue(bytes, HashMap.class);
					// A non-string value throws ClassCastException, which is caught below and
					// leaves the version unknown.
					String wsVersion = (String) metadataMap.get("version"); //$NON-NLS-1$

					// parse the version
					pkgs[idx].currentWorkspaceVersion = VersionUtilities.parseVersion(wsVersion);
				} catch (Throwable t) {
					// this package's version stays unknown, the others are still read
					Activator.getDefault().log.warning("Could not read the workspace version of " + pkgs[idx].getName(), t); //$NON-NLS-1$
				}
			}
		} catch (Throwable t) {
			// the project could not be opened
		}

	}

	/**
	 * Returns the project-relative folder with a trailing slash, or empty for ESRILIB, so
	 * METADATA_JSON_FILE can be appended directly.
	 */
	private static String getFolderName(String pkgName) throws Exception {
		if (InstallCheck.ESRILIB.equals(pkgName)) {
			return ""; //$NON-NLS-1$
		} else if (pkgName.startsWith(InstallCheck.WEBSTYLE_PREFIX)) {
			String styleType = pkgName.split("-")[1]; //$NON-NLS-1$
			return "assets/Webstyles/" + styleType + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			throw new Exception("Invalid package name"); //$NON-NLS-1$
		}
	}

	/**
	 * Example: ESRILIB gives "esrilib-<v>-ce.zip", and a webstyle name whose second segment is Foo
	 * gives "webstyle-<v>-Foo.zip", where <v> is the versionToString form.
	 */
	private static String getFileName(String pkgName, int[] version) throws Exception {
		if (InstallCheck.ESRILIB.equals(pkgName)) {
			return "esrilib-" + VersionUtilities.versionToString(version) + "-ce.zip"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (pkgName.startsWith(InstallCheck.WEBSTYLE_PREFIX)) {
			String styleType = pkgName.split("-")[1]; //$NON-NLS-1$
			return "webstyle-" + VersionUtilities.versionToString(version) + "-" + styleType + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			throw new Exception("Invalid package name"); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a connection only to read the reported length and disconnects HTTP connections
	 * afterwards; a null URL or any error gives 0, and an unknown length gives -1.
	 */
	private static int getContentPkgSize(URL url) {
		int size = 0;
		if (url != null) {
			try {
				URLConnection connection = url.openConnection();
				size = connection.getContentLength();
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			} catch (Throwable e) {
				// NOSONAR - ignore any errors during opening/closing of URL connection
			}
		}

		return size;
	}
}
