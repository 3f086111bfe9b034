package com.esri.rulelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the host stand-in in its own JVM, as the README's start command does. */
class HostTest {

	@TempDir
	Path workspace;

	@TempDir
	Path configuration;

	/** The host's output; fails unless it exits with 0. */
	String host(String... commands) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes" + File.pathSeparator + "target/dependency/*", "com.procedural.cityengine.Host",
				workspace.toString(), configuration.toString()));
		command.addAll(List.of(commands));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	static void zip(Path file, String entry, String text) throws IOException {
		Files.createDirectories(file.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes());
		}
	}

	@Test
	void startupInstallsTheLibraryAndWebstylesOnce() throws Exception {
		String output = host("startup");
		Path lib = workspace.resolve("ESRI.lib");
		assertFalse(output.contains("not found"), output);
		assertEquals("2019.0", Files.readString(lib.resolve(".version.txt")));
		assertFalse(Files.getPosixFilePermissions(lib.resolve("rules/placeholder.cga")).contains(PosixFilePermission.OWNER_WRITE));
		for (String style : new String[] { "StreetScene", "Transportation", "SignsAndSignals", "Recreation", "Vegetation", "Infrastructure" }) {
			assertTrue(Files.exists(lib.resolve("assets/Webstyles/" + style + "/.metadata.json")), style);
		}

		assertFalse(host("startup").contains("Rebuilding project"));
	}

	@Test
	void resetRebuildsFromTheNewestPackage() throws Exception {
		host("startup");
		Path placeholder = workspace.resolve("ESRI.lib/rules/placeholder.cga");
		Files.delete(placeholder);
		Path packages = configuration.resolve("com.esri.rulelib");
		zip(packages.resolve("esrilib-2019.0.7-ce.zip"), "ESRI.lib/rules/placeholder.cga", "2019.0.7");
		zip(packages.resolve("notes.zip"), "notes.txt", "");

		host("reset");
		String output = host("startup");
		assertTrue(output.contains("Rebuilding project"), output);
		assertTrue(output.contains("Unknown content package"), output);
		assertEquals("2019.0.7", Files.readString(placeholder));
	}
}
