/*
 * Checks what the PreferenceVersionManager listener does when a web app starts. When the stored
 * manifest differs from the app's META-INF/MANIFEST.MF, the listener replaces it and deletes
 * stored preference rows. A second start with the same manifest leaves the rows alone.
 */
package com.milavel.tugboat.listener;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.tugboat.PreferenceClassLoader;
import com.milavel.tugboat.PreferenceReservoir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Starts a web app whose folder holds META-INF/MANIFEST.MF, with the listener the console
 * registers.
 */
public class PreferenceVersionManagerTest extends TestCase {

	public PreferenceVersionManagerTest(String name) {
		super(name);
	}

	public void testNewManifestResetsStoredPreferencesOnce() throws Exception {
		File webApp = Files.createTempDirectory("tugboat").toFile();
		// deleteOnExit removes files in reverse order of registration: the manifest goes first,
		// then META-INF, then the now empty folder.
		webApp.deleteOnExit();
		File manifest = new File(webApp, "META-INF" + File.separator + "MANIFEST.MF");
		manifest.getParentFile().mkdirs();
		manifest.getParentFile().deleteOnExit();
		manifest.deleteOnExit();
		OutputStream out = new FileOutputStream(manifest);
		out.write("Manifest-Version: 1.0\nImplementation-Version: 2\n".getBytes());
		out.close();
		PreferenceReservoir reservoir = new PreferenceReservoir();
		reservoir.delete("META-INF", "MANIFEST.MF");
		// The stored version 1 differs from the folder's version 2, so the first start sees a new
		// manifest.
		reservoir.insert("META-INF", "MANIFEST.MF", new ByteArrayInputStream("Manifest-Version: 1.0\nImplementation-Version: 1\n".getBytes()));
		reservoir.delete("properties", "stored.properties");
		reservoir.insert("properties", "stored.properties", new ByteArrayInputStream("stored before".getBytes()));
		try {
			start(webApp);
			assertEquals("Manifest-Version: 1.0\nImplementation-Version: 2\n", StreamHelper.toString(reservoir.find("META-INF", "MANIFEST.MF")));
			assertNull(reservoir.find("properties", "stored.properties"));

			// the next start with the same manifest keeps what is stored
			reservoir.insert("properties", "stored.properties", new ByteArrayInputStream("stored after".getBytes()));
			start(webApp);
			assertEquals("stored after", StreamHelper.toString(reservoir.find("properties", "stored.properties")));
		} finally {
			// Puts the loader's temp folder property name back to java.io.tmpdir and clears the
			// property named after the temp folder, so no setting from the starts outlives the
			// test.
			PreferenceClassLoader.setTempFolderPropertyName("java.io.tmpdir");
			System.clearProperty(webApp.getName().toLowerCase() + ".tmpdir");
			reservoir.delete("properties", "stored.properties");
			reservoir.delete("META-INF", "MANIFEST.MF");
		}
	}

	private void start(File webApp) throws Exception {
		// Starting then stopping the server is enough for the listener to see one web app start.
		// The resource base makes the temp folder the app's root, and port 0 takes a free port.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/tugboat");
		context.setResourceBase(webApp.getAbsolutePath());
		context.addEventListener(new PreferenceVersionManager());
		server.start();
		server.stop();
	}
}
