/*
 * Runs at servlet start-up: gives the application a unique temp folder, then compares the deployed
 * META-INF/MANIFEST.MF with the copy kept in PreferenceReservoir. A changed manifest, or one that
 * cannot be found, deletes every stored "properties" entry and empties PreferenceClassLoader's
 * cache, so defaults come back; a changed manifest is also saved so the next start matches it. On
 * shutdown it deletes the primary and secondary cache folders and the unique temp folder.
 * Exceptions in init and destroy are printed rather than thrown.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class RestoreDefaultPreferences extends HttpServlet {
	public static final String ACTIVE_LEVEL = "active.level";
	public static final String ENVIRONMENT = "environment";

	public void init() throws ServletException {
		try {
			// Runs before the reservoir or cache is touched, so the temp folder property is
			// registered with PreferenceClassLoader by the time they are used.
			setTempFolder();

			// The path is resolved inside the deployed web application, so it reads the manifest
			// of the build now running.
			File manifestFile =
				new File(
					getServletContext()
						.getRealPath(
							"META-INF" + File.separator + "MANIFEST.MF"));
			System.out.println("checking manifest '"
							+ manifestFile.getAbsolutePath()
							+ "' version...");

			// The reservoir holds the manifest saved by an earlier start, under package
			// "META-INF", next to the stored "properties" entries.
			final PreferenceReservoir reservoir = new PreferenceReservoir();
			final InputStream previousManifestInputStream =
				reservoir.find("META-INF", "MANIFEST.MF");
			// Stays null on a first start with nothing stored; null never equals the current text,
			// so a first start counts as a new version.
			String previousManifest = null;
			if(null != previousManifestInputStream) {
				previousManifest =
					StreamHelper.toString(
						previousManifestInputStream);
				}
			// Stays null when the deployed manifest file does not exist, which leads to the
			// restore below.
			String currentManifest = null;
			if(manifestFile.exists()) {
				currentManifest =
					StreamHelper.toString(
						new FileInputStream(manifestFile));
				}

			//are we dealing with a new version of this application?
			if(null == currentManifest) {
				// COULD NOT READ CURRENT MANIFEST! RESTORE DEFAULTS JUST IN CASE
				System.out.println(
					"could not find current manifest: "
						+ manifestFile
						+ ", restoring default preferences...");
				// DELETE ALL MODIFIED PROPERTIES
				reservoir.delete("properties");

				// Falls back to "active.level" when "environment" is unset; the same lookup is
				// repeated in each branch and in destroy.
				String environmentName = System.getProperty(ENVIRONMENT);
				if(null == environmentName) {
					environmentName = System.getProperty(ACTIVE_LEVEL);
					}
				PreferenceClassLoader.emtpyCache(environmentName);
				} // IF(NULL == CURRENTMANIFEST)
			else if(!currentManifest.equals(previousManifest)) {
				System.out.println(
					"new version detected: restoring default preferences...");
				// With no stored copy there is nothing to remove, so the manifest is inserted
				// directly; otherwise the old copy is deleted first, then the new one inserted.
				if(previousManifest == null) {
					reservoir
						.insert(
							"META-INF",
							"MANIFEST.MF",
							new ByteArrayInputStream(currentManifest.getBytes()));
					}
				else {
					// SAVE CURRENT MANIFEST
					reservoir.delete("META-INF", "MANIFEST.MF");
					reservoir
						.insert(
							"META-INF",
							"MANIFEST.MF",
							new ByteArrayInputStream(currentManifest.getBytes()));
					} // IF(NULL == PREVIOUSMANIFEST)
				// DELETE ALL MODIFIED PROPERTIES
				reservoir.delete("properties");

				String environmentName = System.getProperty(ENVIRONMENT);
				if(null == environmentName) {
					environmentName = System.getProperty(ACTIVE_LEVEL);
					}
				PreferenceClassLoader.emtpyCache(environmentName);
				} // IF(NULL == CURRENTMANIFEST) .. ELSEIF(MANIFESTS DIFFER)
			}
		catch(Exception e) {
			e.printStackTrace();
			} // TRY/CATCH
		}

	/**
	 * Removes the two cache folders for the current environment, then the unique temp folder
	 * unless its path equals java.io.tmpdir, so the system temp folder itself is not deleted.
	 */
	public void destroy() {
		super.destroy();
		try {
			String environmentName = System.getProperty(ENVIRONMENT);
			if(null == environmentName) {
				environmentName = System.getProperty(ACTIVE_LEVEL);
				}
			deleteFolder(
				PreferenceClassLoader.getPrimaryCacheFolder(environmentName));
			deleteFolder(
				PreferenceClassLoader.getSecondaryCacheFolder(environmentName));
			String myTempFolder = PreferenceClassLoader.getTempFolder();
			String javaTempFolder = System.getProperty("java.io.tmpdir");
			if(!javaTempFolder.equals(myTempFolder)) {
				deleteFolder(new File(myTempFolder));
				}
			} // TRY
		catch(Exception e) {
			e.printStackTrace();
			} // CATCH
		}

	/**
	 * Creates a temp file named after the deployed WAR folder, for example "myapp-" plus a
	 * generated suffix, and deletes it at once to keep only the unique path; the path is stored in
	 * the system property "<war name lowercased>.tmpdir", whose name is handed to
	 * PreferenceClassLoader.
	 */
	private void setTempFolder() throws IOException
		{
		try
			{
			System.out.println(
				"setting unique temp folder for tugboat properties...");
			File warFolder = new File(getServletContext().getRealPath(""));
			String warName = warFolder.getName();

			File tempFile =
				File.createTempFile(new StringBuffer().append(warName).append("-").toString(), "");
			// Only the name is kept; no folder is created here.
			tempFile.delete();

			String tempFolderProperty = new StringBuffer().append(warName.toLowerCase()).append(".tmpdir").toString();
			PreferenceClassLoader.setTempFolderPropertyName(tempFolderProperty);

			System.setProperty(tempFolderProperty, tempFile.getAbsolutePath());

			String tempFolder = PreferenceClassLoader.getTempFolder();
			System.out.println(
				new StringBuffer().append("temp folder to \"").append(tempFolder).append("\"").toString());
			}
		catch(Exception e)
			{ throw new HotPotato(e); }
		}

	//this could get dicey...
	private void deleteFolder(final File folder) {
		// Deletes the entries directly inside folder and then folder itself, printing each one
		// that will not delete; a subfolder goes only if already empty, and a missing folder is
		// left alone.
		File[] fileList = null;
		if(folder.exists()) {
			fileList = folder.listFiles();
			for(int index=0; index< fileList.length; index++)
				{
				if(!fileList[index].delete()) {
					System.out
						.println(
							new StringBuffer()
								.append("could not delete file: ")
								.append(fileList[index])
								.toString());
					} //if(DELETE != SUCCESS)
				} //for
			if(!folder.delete()) {
				System.out
					.println(
						new StringBuffer()
							.append("could not delete folder: ")
							.append(folder)
							.toString());
				} //if(DELETE != SUCCESS)
			}
		}
	}
