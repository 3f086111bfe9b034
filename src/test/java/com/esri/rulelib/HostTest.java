/*
 * Starts the Host class in a separate JVM for each call, with a fresh temporary workspace and
 * configuration folder per test, and checks the text it prints and the files it leaves behind.
 * Each call runs its commands in order in a new process, so state passes between calls only
 * through those two folders. The download test serves files from an in-process HTTP server and
 * points the child JVM at it with system properties added to the jvm list, which then hold for
 * every later host call in that test.
 */
package com.esri.rulelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the host stand-in in its own JVM, as the README's start command does. */
class HostTest {

	@TempDir
	Path workspace;

	@TempDir
	Path configuration;

	/**
	 * The command prefix, starting with the running JDK's java launcher; options appended here
	 * reach only host calls made after the append, since host copies the list each time.
	 */
	final List<String> jvm = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));

	/** The host's output; fails unless it exits with 0. */
	String host(String... commands) throws Exception {
		List<String> command = new ArrayList<>(jvm);
		// The class path is relative to the working directory, so the build must have compiled
		// into target/classes and copied the dependency jars into target/dependency; the launcher
		// expands the trailing wildcard.
		command.addAll(List.of("-cp", "target/classes" + File.pathSeparator + "target/dependency/*", "com.procedural.cityengine.Host",
				workspace.toString(), configuration.toString()));
		command.addAll(List.of(commands));
		// Standard error is merged in so that logged messages also show up in the returned output
		// and in failure messages.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is drained before waitFor, so a child that prints a lot cannot block on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/**
	 * A one-entry zip built in memory; the text is encoded with the platform's default charset.
	 */
	static byte[] zip(String entry, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes());
		}
		return bytes.toByteArray();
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

		// A second start-up must find the version mark already current and leave the project
		// alone.
		assertFalse(host("startup").contains("Rebuilding project"));
	}

	@Test
	void resetRebuildsFromTheNewestPackage() throws Exception {
		host("startup");
		Path placeholder = workspace.resolve("ESRI.lib/rules/placeholder.cga");
		Files.delete(placeholder);
		Path packages = Files.createDirectories(configuration.resolve("com.esri.rulelib"));
		// The version in this name, 2019.0.7, is also written into the entry, so the last
		// assertion shows which package the rebuild used.
		Files.write(packages.resolve("esrilib-2019.0.7-ce.zip"), zip("ESRI.lib/rules/placeholder.cga", "2019.0.7"));
		// A name without a version is expected to be reported as an unknown content package rather
		// than stop the rebuild.
		Files.write(packages.resolve("notes.zip"), zip("notes.txt", ""));

		host("reset");
		String output = host("startup");
		assertTrue(output.contains("Rebuilding project"), output);
		assertTrue(output.contains("Unknown content package"), output);
		assertEquals("2019.0.7", Files.readString(placeholder));
	}

	@Test
	void listDownloadAndInstallFromTheLinksServer() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		// Port 0 picks a free port; unknown paths get a 404 with no body, and a length of -1 tells
		// the server that none follows.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			exchange.getResponseBody().write(body == null ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort();
			jvm.addAll(List.of("-Drulelib.linkServer=" + url, "-Drulelib.sharingItemUrl=" + url + "/items/"));

			// No links file is served yet, so only the bundled offline 2019.0.0 package is listed,
			// as better than an unknown workspace version.
			String output = host("list");
			assertTrue(output.contains("No suitable links file found online."), output);
			assertTrue(output.contains("ESRI.lib workspace Unknown\n  2019.0.0 offline better\nwebstyle"), output);

			files.put("/ce_links/links20190_esrilib.json", ("{\"items\": [{\"name\": \"esrilib-2019.0.5-ce.zip\", \"portalId\": \"lib5\"},"
					+ "{\"name\": \"esrilib-2019.0.0-ce.zip\", \"portalId\": \"lib0\"},"
					+ "{\"name\": \"webstyle-2019.0.5-StreetScene.zip\", \"portalId\": \"street5\"}]}").getBytes());
			files.put("/items/lib5/data", zip("ESRI.lib/.metadata.json", "{\"version\": \"2019.0.5\"}"));
			files.put("/items/street5/data", zip("StreetScene/.metadata.json", "{\"version\": \"2019.0.5\"}"));
			// After start-up the workspace holds 2019.0.0, so the online 2019.0.5 is better and
			// the offline 2019.0.0 is the same.
			output = host("startup", "list");
			assertTrue(output.contains("ESRI.lib workspace 2019.0.0\n  2019.0.5 online better\n  2019.0.0 offline same\nwebstyle"), output);

			output = host("install", "ESRI.lib", "install", "webstyle-StreetScene");
			// Download and install each print a boolean, so no "false" means both returned true.
			assertFalse(output.contains("false"), output);
			assertTrue(Files.exists(configuration.resolve("com.esri.rulelib/esrilib-2019.0.5-ce.zip")));
			assertTrue(Files.readString(workspace.resolve("ESRI.lib/assets/Webstyles/StreetScene/.metadata.json")).contains("2019.0.5"));
			// a package that is neither the library nor a webstyle, sorted before the webstyles
			Files.write(configuration.resolve("com.esri.rulelib/notes-2019.0.0-x.zip"), zip("notes.txt", ""));
			output = host("list");
			// Once installed, 2019.0.5 is kept offline in the configuration folder, and the extra
			// notes package must not disturb the listing.
			assertTrue(output.contains("ESRI.lib workspace 2019.0.5\n  2019.0.5 offline same\n  2019.0.0 offline\n"), output);
			assertTrue(output.contains("webstyle-StreetScene workspace 2019.0.5\n"), output);
		} finally {
			server.stop(0);
		}
	}
}
