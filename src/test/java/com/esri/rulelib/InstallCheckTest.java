/*
 * Unit tests of InstallCheck's static helpers: turning a content package file name into a name,
 * version and project flag, choosing between two packages, and toggling write access on rule
 * files. The pkg helper wraps a version in the library's file name pattern so that comparisons can
 * be written by version alone.
 */
package com.esri.rulelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import com.esri.rulelib.InstallCheck.ContentPackage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallCheckTest {

	private static ContentPackage pkg(String version) {
		return InstallCheck.getContentPackage("esrilib-" + version + "-ce.zip", null);
	}

	@Test
	void contentPackageNamesAndVersionsComeFromTheFileName() {
		// The folder part of the path is ignored; the version comes from the dotted middle of the
		// name.
		ContentPackage lib = InstallCheck.getContentPackage("/data/esrilib-2019.0.4-ce.zip", null);
		assertEquals(InstallCheck.ESRILIB, lib.name);
		assertArrayEquals(new int[] { 2019, 0, 4 }, lib.version);
		assertTrue(lib.isProject);

		ContentPackage style = InstallCheck.getContentPackage("webstyle-2019.0.5-StreetScene.zip", null);
		assertEquals("webstyle-StreetScene", style.name);
		assertFalse(style.isProject);

		// A name that matches neither pattern, or whose version has an empty part, yields null
		// rather than a package.
		assertNull(InstallCheck.getContentPackage("all-2019.0.5.zip", null));
		assertNull(InstallCheck.getContentPackage("esrilib-2019..0-ce.zip", null));
	}

	@Test
	void betterPackagePrefersCompatibleThenHigherVersions() {
		ContentPackage low = pkg("2019.0.1"), high = pkg("2019.0.2"), old = pkg("2018.1.9"), older = pkg("2018.1.1");

		// Against no current package a same-year package is better; equal versions are not.
		assertTrue(InstallCheck.isBetterPackage(low, null, false));
		assertTrue(InstallCheck.isBetterPackage(high, low, false));
		assertFalse(InstallCheck.isBetterPackage(low, high, false));
		assertFalse(InstallCheck.isBetterPackage(low, pkg("2019.0.1"), false));

		// With the flag false a 2019 package beats a 2018 one, and with it true a 2018 one still
		// does not beat 2019.
		assertTrue(InstallCheck.isBetterPackage(low, old, false));
		assertFalse(InstallCheck.isBetterPackage(old, low, true));

		// Older-year packages count as better only when the flag is true; with it false they are
		// never better.
		assertTrue(InstallCheck.isBetterPackage(old, null, true));
		assertTrue(InstallCheck.isBetterPackage(old, older, true));
		assertFalse(InstallCheck.isBetterPackage(old, null, false));
		assertFalse(InstallCheck.isBetterPackage(old, older, false));
	}

	@Test
	void changeAccessTogglesWriteAccessOfRuleFilesOnly(@TempDir Path dir) throws Exception {
		Path rule = Files.createDirectories(dir.resolve("rules")).resolve("a.cga");
		Path text = dir.resolve("b.txt");
		Files.createFile(rule);
		Files.createFile(text);
		// Kept to prove below that files outside rules, or not ending in .cga, are left untouched.
		Set<PosixFilePermission> textPermissions = Files.getPosixFilePermissions(text);

		// False must remove the owner, group and others write bits; true must grant all three
		// again.
		InstallCheck.changeAccess(dir.toFile(), false);
		Set<PosixFilePermission> readOnly = Files.getPosixFilePermissions(rule);
		assertFalse(readOnly.contains(PosixFilePermission.OWNER_WRITE) || readOnly.contains(PosixFilePermission.GROUP_WRITE)
				|| readOnly.contains(PosixFilePermission.OTHERS_WRITE));
		assertEquals(textPermissions, Files.getPosixFilePermissions(text));

		InstallCheck.changeAccess(dir.toFile(), true);
		assertTrue(Files.getPosixFilePermissions(rule).containsAll(
				Set.of(PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_WRITE)));
	}
}
