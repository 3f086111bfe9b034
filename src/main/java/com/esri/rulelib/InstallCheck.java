/*
 * Finds content-package zip files in the plugin bundle's /data folder and in this plugin's folder
 * under the configuration scope, and reads a name and version from each file name.
 * getLatestContentPackages keeps one package per name and warns about a missing or
 * version-mismatched ESRI.lib or webstyle package. At startup, earlyStartup rebuilds each project
 * package that CEProjectNature reports as needing reinstall by unzipping it into the workspace. If
 * ESRI.lib itself was rebuilt, it then installs the collected non-project packages whose version
 * beats the one in the workspace.
 */
package com.esri.rulelib;

import com.procedural.cityengine.version.Version;
import com.procedural.lang.cga.CELibProjectNature;
import com.procedural.lang.cga.CEProjectNature;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.VersionUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.IStartup;

public class InstallCheck implements IStartup {
	
	/**
	 * Shared plugin logger; every warning from package scanning goes through it.
	 */
	private static final Log log = Activator.getDefault().log;
	
	public static final String ESRILIB = "ESRI.lib";
	/**
	 * Any parsed name starting with this prefix is mapped to ESRILIB, whatever follows it.
	 */
	static final String ESRILIB_PREFIX = "esrilib";

	public static final String WEBSTYLES = "Webstyles";

	/**
	 * Names starting with this prefix are treated as non-project packages by ContentPackage.
	 */
	public static final String WEBSTYLE_PREFIX = "webstyle";
	/**
	 * Suffixes checked in getLatestContentPackages, each joined to WEBSTYLE_PREFIX with a hyphen.
	 */
	private static final String [] WEBSTYLE_PACKAGES = { "StreetScene", "Transportation", "SignsAndSignals",
			   "Recreation", "Vegetation", "Infrastructure" };
	/**
	 * Group 1 is the name, group 2 the dotted version and group 3 an optional word, so
	 * "esrilib-2019.0-ok.zip" gives "esrilib", "2019.0" and "ok"; a file name without the second
	 * hyphen does not match.
	 */
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("(\\w+)-([\\d\\.]+)-(\\w*)\\.zip");
	
	/**
	 * Builds the map key for a package. When the pattern matched, group 3 is never null, so an
	 * empty state still appends a trailing hyphen.
	 */
	private static String parseName(String name, String state) {
		
		if(name.startsWith(ESRILIB_PREFIX)) {
			return ESRILIB;
		}
		
		// trim non-word characters
		name = name.replaceAll("(^\\W+)|(\\W+$)", "");
		
		if(state != null) {
			name += '-' + state;
		}
				
		return name;
	}

	/**
	 * Returns null both when the file name does not match and when parsing throws, so callers only
	 * need a null check.
	 */
	static ContentPackage getContentPackage(String path, URL url) {

		path = TextUtilities.getFileName(path);
		
		final Matcher matcher = PACKAGE_PATTERN.matcher(path);
		if (matcher.find()) {
	
			try {
				final String name = parseName(matcher.group(1), matcher.group(3));
				final int[] vers = VersionUtilities.parseVersion(matcher.group(2));
	
				return new ContentPackage(url, name, vers);
			} catch (final Exception e) {
			}
		}
		
		return null;
	}

	/**
	 * Compares only as many leading parts as are given: [2019, 0, 5] needs major and minor to
	 * match, [2019] needs only major, and an empty array counts as compatible.
	 */
	private static boolean isCompatibleVersion(final int[] vers) {
		if (vers.length >= 2) {
			if (vers[0] == Version.VERSION_MAJOR && vers[1] == Version.VERSION_MINOR) {
				return true;
			} else {
				return false;
			}
		} else if (vers.length == 1) {
			if (vers[0] == Version.VERSION_MAJOR) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Decides whether p should replace test. Unless acceptLowerVersions is set, an incompatible p
	 * always loses. A missing test always loses, a compatible package beats an incompatible one,
	 * and between two equally compatible packages the strictly higher version wins. Example with
	 * current version 2019.0: p [2019, 0] against test [2020, 1] returns true, because only p is
	 * compatible.
	 */
	static boolean isBetterPackage(ContentPackage p, ContentPackage test, boolean acceptLowerVersions) {
		
		boolean compatibleP = isCompatibleVersion(p.version);
			
		if(acceptLowerVersions || compatibleP) {
			if(test == null) {
				return true;
			} else if(compatibleP == isCompatibleVersion(test.version)) {
				if(VersionUtilities.compareVersion(p.version, test.version) > 0) {
					return true;
				}
			} else {
				return compatibleP;
			}
		}
		
		return false;
	}
	
	/**
	 * Incompatible versions are still accepted here, so a name keeps its best available package
	 * even if none matches; checkPackage reports the mismatch later.
	 */
	private static void addIfCompatibleAndNewer(final HashMap<String, ContentPackage> map, URL url) {
		
		final ContentPackage p = getContentPackage(url.getPath(), url);
		if(p == null) {
			
			log.warning("Unknown content package: " + url);
			return;
			
		} else {
			
			ContentPackage test = map.get(p.name);
			// Equal versions fail the strict comparison, so the first package seen for a name is
			// kept.
			if(isBetterPackage(p, test, true)) {
				map.put(p.name, p);
			}
		}
	}
	
	/**
	 * Unlike addIfCompatibleAndNewer, unknown files are skipped silently and incompatible versions
	 * are dropped.
	 */
	private static void addIfCompatible(final List<ContentPackage> list, URL url) {
		ContentPackage p = getContentPackage(url.getPath(), url);
		
		if(p != null && isCompatibleVersion(p.version)) {
			list.add(p);
		}
	}
	
	private static void checkPackage(String name, ContentPackage p) {
		if(p == null) {
			
			log.warning(name + " not found.");
			
		} else if(!isCompatibleVersion(p.version)) {
			
			log.warning(name + " version " + VersionUtilities.versionToString(p.version) +
					" may not be compatible with CityEngine " + 
					Version.VERSION_STRING + ".  Please update to the latest version.");
		}		
	}
	
	/**
	 * Install entries are scanned before configuration-scope entries, so with equal versions the
	 * bundled package is kept.
	 */
	static HashMap<String, ContentPackage> getLatestContentPackages() {
		HashMap<String, ContentPackage> map = new HashMap<String, ContentPackage>();
		
		for(Enumeration<URL> e = getInstallEntries(); e.hasMoreElements(); ) {
			addIfCompatibleAndNewer(map, e.nextElement());
		}
		
		for(URL url : getConfigScopeEntries()) {
			addIfCompatibleAndNewer(map, url);
		}
		
		// check content package versions:
		
		checkPackage(ESRILIB, map.get(ESRILIB));
		
		for(String styleType : WEBSTYLE_PACKAGES) {
			String name = WEBSTYLE_PREFIX + '-' + styleType;
			
			checkPackage(name, map.get(name));
		}	
		
		return map;
	}

	/**
	 * Keeps every compatible package, including several versions of the same name.
	 */
	static List<ContentPackage> getAllContentPackages() {
		
		final List<ContentPackage> list = new ArrayList<>();
		
		for(final Enumeration<URL> e = getInstallEntries(); e.hasMoreElements(); ) {
			addIfCompatible(list, e.nextElement());
		}
		
		for(final URL url : getConfigScopeEntries()) {
			addIfCompatible(list, url);
		}
		
		return list;
	}

	/**
	 * @return all packages from the install
	 */
	private static Enumeration<URL> getInstallEntries() {

		return Activator.getDefault().getBundle().findEntries("/data", "*.zip", false);
	}

	/**
	 * @return all zip packages from the configuration scope folder
	 */
	private static List<URL> getConfigScopeEntries() {

		// The folder name follows Activator.ID, as in getConfigScopeFilename, so both methods work
		// on the same folder.
		final IPath basePath = ConfigurationScope.INSTANCE.getLocation();
		final File metadataFolder = new File(basePath.toString(), Activator.ID);

		if (metadataFolder.exists() && metadataFolder.isDirectory()) {
			return Stream.of(metadataFolder.listFiles((d, n) -> n.toLowerCase().endsWith(".zip")))
					.map(f -> { try { return f.toURI().toURL(); } catch (MalformedURLException e) { return null; } })
					.collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Only builds the path. The folder and file are not created or checked here.
	 */
	static File getConfigScopeFilename(String name) throws Exception {

		final IPath basePath = ConfigurationScope.INSTANCE.getLocation();
		final File metadataFolder = new File(basePath.toString(), Activator.ID);

		return new File(metadataFolder, name);
	}
	
	public void earlyStartup() {
		
		// Non-project packages are only collected here and installed after the loop, and only if
		// ESRI.lib was rebuilt.
		HashMap<String, ContentPackage> latest = getLatestContentPackages();
		List<EsriLibUpdatePackage> updates = new ArrayList<>();
		boolean install = false;
		
		for(final ContentPackage p : latest.values()) {
			if(!p.isProject) {
				// When only a minimal library is required, non-project packages are never queued
				// for update.
				if(!CELibProjectNature.requireMinimalLib()) {
					updates.add(new EsriLibUpdatePackage(p.name));
				}
				continue;
			}
			
			final URL src = p.url;
			final String name = p.name;
			
			// Any failure is logged without a dialog, and the loop goes on to the next package.
			try {
				if(CEProjectNature.needsProjectReinstall(name)) {
					// rebuild ESRI.lib/Webstyles project
					
					log.info("Rebuilding project '" + name + "'");
					
					// create empty project
					final IProject project = CEProjectNature.createProject(new NullProgressMonitor(), WorkspaceResources.getWorkspaceRoot().getLocation(), name);
					
					// copy ESRI.lib/Webstyles zip
					final File tmp = File.createTempFile(getClass().getName(), name);
					// The URL may point into the bundle, so its content is copied to a local
					// temporary file before unzipping.
					try (InputStream stream = src.openStream()) {
						IOUtilities.copy(stream, tmp);
					}
					
					// replace project directory
					final File dst = WorkspaceResources.toFile(project);
					// Scripts are made writable first so the unzip can overwrite them; unzipping
					// targets the parent folder of the project directory.
					changeAccess(dst, true);
					IOUtilities.unzip(tmp, dst.getParentFile(), true);
					IOUtilities.delete(tmp);
					
					// reopen readonly
					changeAccess(dst, false);
					WorkspaceResources.refresh(project, Exec.ASYNC);
					project.open(null);
					
					if(ESRILIB.equals(name)) {
						install = true;
					}
				}
			} catch(final Throwable e) {
				log.severeNoDialog(e);
			}
		}
		
		if(install) {
			// Workspace versions must be loaded into the update objects before
			// isContentPackageBetterVersion can compare them.
			EsriLibUpdatePackage.getWorkspaceVersions(updates.toArray(new EsriLibUpdatePackage[0]));
			
			for(EsriLibUpdatePackage update : updates) {
				ContentPackage pack = latest.get(update.getName());
				
				if(update.isContentPackageBetterVersion(pack)) {
					EsriLibUpdatePackage.installPackage(pack, new NullProgressMonitor());
				}
			}
		}
	}
	
	/**
	 * Walks the tree recursively and changes only .cga, .vcga and .py files; other files keep
	 * their permissions. Writable access is granted for all users, not only the owner. A directory
	 * that cannot be listed is skipped.
	 */
	public static void changeAccess(File dir, boolean readAndWrite) {
		
		if(dir.listFiles() == null) {
			return;
		}

		for (final File file : dir.listFiles()) {
			if (file.isDirectory()) {
				changeAccess(file, readAndWrite);
			} else if (file.isFile() && TextUtilities.hasFileExtension(file, new String[] { ".cga", ".vcga", ".py" })) {
				if (readAndWrite) {
					file.setWritable(true, false);
				} else {
					file.setReadOnly();
				}
			}
		}
	}
	
	/**
	 * Name and version come from the file name via getContentPackage; the URL is kept for reading
	 * the zip later.
	 */
	public static class ContentPackage {
		URL url;
		String name;
		int [] version;
		/**
		 * False only for names starting with WEBSTYLE_PREFIX; earlyStartup routes those to update
		 * packages instead of project rebuilds.
		 */
		boolean isProject;
		
		public ContentPackage(URL url, String name, int [] version) {
			this.url = url;
			this.name = name;
			this.version = version;
			
			isProject = !name.startsWith(WEBSTYLE_PREFIX);
		}
		
		public String getName() {
			return name;
		}
		
		public String getVersionString() {
			return VersionUtilities.versionToString(version);
		}
		
		public boolean isOffline() {
			// True for local files and bundle entries, the protocols the two scanning sources
			// produce.
			return url.getProtocol().equals("file") || url.getProtocol().equals("bundleentry");
		}
	}
	
	
	/*
	 * stuff for testing
	 */
	
	static void dbg() {
		// Feeds hand-made URLs through addIfCompatibleAndNewer and prints the map after each step.
		// The map is cleared between the esrilib runs so each starts empty.
		HashMap<String, ContentPackage> map = new HashMap<>();
		
		try {
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.5.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.5.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.4.6.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.4.3.zip"));
			dbgPrint(map);
			
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.3.6.zip"));
			dbgPrint(map);
			
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.4.6.0.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.4.6.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.4.zip"));
			dbgPrint(map);
			
			addIfCompatibleAndNewer(map, new URL("file:/...all   ---2019.0.5.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/all-2019.0.5.0.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/ok/all-2019.0.5.0.zip"));
			dbgPrint(map);
			
			addIfCompatibleAndNewer(map, new URL("file:/ok/all-2019.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/ok/all-2020.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/ok/all-2018.1.30.zip"));
			dbgPrint(map);
			
			map.clear();
			addIfCompatibleAndNewer(map, new URL("file:/esrilib-2018.0.4.6.0.zip"));
			dbgPrint(map);
			
			map.clear();
			addIfCompatibleAndNewer(map, new URL("file:/esrilib-2019.0.4.6.0.zip"));
			dbgPrint(map);
			
			map.clear();
			addIfCompatibleAndNewer(map, new URL("file:/esrilib-2018.0.4.6.0.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/esrilib-2019.0.4.6.0.zip"));
			dbgPrint(map);
			addIfCompatibleAndNewer(map, new URL("file:/esrilib-2020.0.4.6.0.zip"));
			dbgPrint(map);
		} catch (Exception e) {
		}
	}
	
	private static void dbgPrint(HashMap<String, ContentPackage> map) {
		// Prints the entry count, then path, key and version array for each package.
		System.out.println("Content package: " + map.size());
		for(ContentPackage p : map.values()) {
			System.out.println(p.url.getPath() + " : " + p.name + " -> " + Arrays.toString(p.version));
		}		
	}
}
