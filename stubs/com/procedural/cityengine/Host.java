/*
 * Stand-in for the host application (not to be had): it starts the Eclipse platform in-process
 * with the plug-in and the jars of its class path, and then calls the plug-in as the host does,
 * once for each command given, in order:
 *   startup   the workbench's early start-up: InstallCheck.earlyStartup()
 *   reset     the preferences reset: ForceInstall.resetPreferences()
 *   list      the update dialog's list: EsriLibUpdatePackage.getAllPackages(), printed
 *   install NAME [VERSION]   the update dialog's download and install of that package's
 *             latest content package, or of the one with that version
 * Usage: Host WORKSPACE CONFIGURATION COMMAND...
 */
package com.procedural.cityengine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esri.rulelib.Activator;
import com.esri.rulelib.EsriLibUpdatePackage;
import com.esri.rulelib.ForceInstall;
import com.esri.rulelib.InstallCheck;
import com.esri.rulelib.InstallCheck.ContentPackage;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

public final class Host {

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.instance.area", new File(args[0]).toURI().toString()); //$NON-NLS-1$
		properties.put("osgi.configuration.area", new File(args[1]).toURI().toString()); //$NON-NLS-1$
		properties.put("osgi.bundles", bundles()); //$NON-NLS-1$
		properties.put("org.osgi.framework.system.packages.extra", "org.eclipse.ui"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(properties);
		int exitCode = 0;
		try {
			Bundle plugin = Arrays.stream(EclipseStarter.startup(new String[0], null).getBundles())
					.filter(b -> Activator.ID.equals(b.getSymbolicName())).findFirst().orElseThrow();
			plugin.loadClass(Host.class.getName()).getMethod("run", String[].class) //$NON-NLS-1$
					.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		} catch (Exception e) {
			e.printStackTrace();
			exitCode = 1;
		} finally {
			EclipseStarter.shutdown();
		}
		System.exit(exitCode);
	}

	/** The plug-in and every other jar of the class path but the framework and the workbench. */
	private static String bundles() {
		List<String> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = new File(entry).getName();
			if (!name.startsWith("org.eclipse.osgi-") && !name.startsWith("org.eclipse.ui.workbench-")) { //$NON-NLS-1$ //$NON-NLS-2$
				bundles.add("reference:" + new File(entry).getAbsoluteFile().toURI() + "@start"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return String.join(",", bundles); //$NON-NLS-1$
	}

	/** Runs the commands in the platform, with the plug-in's classes, then refreshes and saves the workspace. */
	public static void run(String[] commands) throws Exception {
		for (int i = 0; i < commands.length; i++) {
			String command = commands[i];
			switch (command) {
			case "startup": //$NON-NLS-1$
				new InstallCheck().earlyStartup();
				break;
			case "reset": //$NON-NLS-1$
				new ForceInstall().resetPreferences();
				break;
			case "list": //$NON-NLS-1$
				list();
				break;
			case "install": //$NON-NLS-1$
				String name = commands[++i];
				String version = i + 1 < commands.length && Character.isDigit(commands[i + 1].charAt(0)) ? commands[++i] : null;
				install(name, version);
				break;
			default:
				throw new IllegalArgumentException("Unknown command: " + command); //$NON-NLS-1$
			}
		}
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().save(true, null);
	}

	private static void list() {
		for (EsriLibUpdatePackage update : EsriLibUpdatePackage.getAllPackages()) {
			System.out.println(update.getName() + " workspace " + update.getWSVersionAsString()); //$NON-NLS-1$
			for (ContentPackage cp : update.getSortedContentPackages()) {
				System.out.println("  " + cp.getVersionString() + (cp.isOffline() ? " offline" : " online") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (update.isContentPackageSameVersion(cp) ? " same" : "") //$NON-NLS-1$ //$NON-NLS-2$
						+ (update.isContentPackageBetterVersion(cp) ? " better" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private static void install(String name, String version) {
		EsriLibUpdatePackage update = Arrays.stream(EsriLibUpdatePackage.getAllPackages()).filter(u -> u.getName().equals(name))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("No package " + name)); //$NON-NLS-1$
		ContentPackage cp = version == null ? update.getLatestContentPackage()
				: update.getSortedContentPackages().stream().filter(c -> c.getVersionString().equals(version)).findFirst()
						.orElseThrow(() -> new IllegalArgumentException("No version " + version + " of " + name)); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("download " + EsriLibUpdatePackage.downloadPackage(cp, new NullProgressMonitor())); //$NON-NLS-1$
		System.out.println("install " + EsriLibUpdatePackage.installPackage(cp, new NullProgressMonitor())); //$NON-NLS-1$
	}
}
