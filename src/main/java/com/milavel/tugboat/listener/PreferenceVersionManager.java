/*
 * Servlet context listener that resets stored preferences when the deployed application's manifest
 * changes, and removes cache and temp folders at shutdown. At start-up it first gives the
 * application its own temp folder through a system property that PreferenceClassLoader reads. It
 * then compares the manifest inside the deployment with the copy kept in a PreferenceReservoir. A
 * missing or changed manifest deletes the reservoir's "properties" entries and empties the
 * PreferenceClassLoader cache for the current environment, and a changed manifest is also saved as
 * the new reference copy. At shutdown the environment's primary and secondary cache folders and
 * the private temp folder are deleted.
 */
package com.milavel.tugboat.listener;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.PreferenceClassLoader;
import com.milavel.tugboat.PreferenceReservoir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PreferenceVersionManager implements ServletContextListener
{

    /**
     * Names of the system properties used to pick the environment, with ENVIRONMENT preferred and
     * ACTIVE_LEVEL as the fallback.
     */
    public static final String ACTIVE_LEVEL = "active.level";

    public static final String ENVIRONMENT = "environment";

    public void contextInitialized(ServletContextEvent event)
    {
        try
        {
            ServletContext context = event.getServletContext();
            
            // Runs before any preference work, so PreferenceClassLoader.getTempFolder reports the
            // per-application folder from here on.
            setTempFolder(context);
                        
            File manifestFile = new File(context.getRealPath("META-INF" + File.separator + "MANIFEST.MF"));
            System.out.println("checking manifest '" + manifestFile.getAbsolutePath() + "' version...");
           
            PreferenceReservoir reservoir = new PreferenceReservoir();
            // The copy stored at the previous start, or null when none was stored; with null, any
            // existing manifest counts as new.
            InputStream previousManifestInputStream = reservoir.find("META-INF", "MANIFEST.MF");
            
            String previousManifest = null;
            if(null != previousManifestInputStream)
            {
            	previousManifest = StreamHelper.toString(previousManifestInputStream);
            }

            String currentManifest = null;
            if(manifestFile.exists())
            {
            	currentManifest = StreamHelper.toString(new FileInputStream(manifestFile));
            }

            // With no manifest in the deployment, preferences are reset on every start and the
            // stored reference copy is left as it was.
            if(null == currentManifest)
            {
                System.out.println("could not find current manifest: " + manifestFile + ", restoring default preferences...");

                reservoir.delete("properties");
                
                String environmentName = System.getProperty(ENVIRONMENT);
            	if(null == environmentName)
            	{
            		environmentName = System.getProperty(ACTIVE_LEVEL);
            	}				
            	
                PreferenceClassLoader.emtpyCache(environmentName);
            }
            else if(!currentManifest.equals(previousManifest))
            {
                // Reached when the manifest exists and differs from the stored copy, which
                // includes the first start when no copy is stored. Equal manifests skip every
                // reset.
                System.out.println("new version detected: restoring default preferences...");

                // With no stored copy a plain insert is enough; otherwise the old entry is deleted
                // first and the current text is stored.
                if(previousManifest == null)
                {
                    reservoir.insert("META-INF", "MANIFEST.MF", new ByteArrayInputStream(currentManifest.getBytes()));
                }
                else
                {
                    reservoir.delete("META-INF", "MANIFEST.MF");
                    reservoir.insert("META-INF", "MANIFEST.MF", new ByteArrayInputStream(currentManifest.getBytes()));
                }
                // Once the new manifest is stored, the next start of the same deployment finds
                // equal text and keeps the preferences.
                reservoir.delete("properties");
                
            	String environmentName = System.getProperty(ENVIRONMENT);
            	if(null == environmentName)
            	{
            		environmentName = System.getProperty(ACTIVE_LEVEL);
            	}				
            	
                PreferenceClassLoader.emtpyCache(environmentName);
            }
        }
        catch(Exception e)
        {
            // Any failure during start-up is only printed, and the listener returns normally.
            e.printStackTrace();
        }
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        try
        {
            // Uses the same fallback as start-up, so the folders removed here belong to the
            // environment whose cache was emptied there.
            String environmentName = System.getProperty(ENVIRONMENT);
            if(null == environmentName)
            {
            	environmentName = System.getProperty(ACTIVE_LEVEL);
            }
            
            deleteFolder(PreferenceClassLoader.getPrimaryCacheFolder(environmentName)); 
            deleteFolder(PreferenceClassLoader.getSecondaryCacheFolder(environmentName));
            
            String myTempFolder = PreferenceClassLoader.getTempFolder();
            String javaTempFolder = System.getProperty("java.io.tmpdir");
            
            // The private temp folder is deleted only when it differs from the JVM's
            // java.io.tmpdir, which is left untouched.
            if(!javaTempFolder.equals(myTempFolder))
            {
            	deleteFolder(new File(myTempFolder));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reserves a unique path named after the deployed application folder and publishes it as that
     * application's temp folder.
     */
    private void setTempFolder(ServletContext servletContext)
	throws IOException
	{
		try
		{
			System.out.println("setting unique temp folder for tugboat properties...");
						
			File warFolder = new File(servletContext.getRealPath(""));
			String warName = warFolder.getName();
			
			// createTempFile only picks an unused name: for a folder named "tugboat", the name is
			// "tugboat-" plus a generated suffix. The file is deleted at once so the path is free
			// to become a folder.
			File tempFile = File.createTempFile(warName + "-", "");
			tempFile.delete();
			
			// A folder named "Tugboat" gives the property "tugboat.tmpdir". PreferenceClassLoader
			// learns the name before the value is set.
			String tempFolderProperty = warName.toLowerCase() + ".tmpdir";
			
			PreferenceClassLoader.setTempFolderPropertyName(tempFolderProperty);
			System.setProperty(tempFolderProperty, tempFile.getAbsolutePath());
			
			// Read back through PreferenceClassLoader so the log shows the folder it will actually
			// use.
			String tempFolder = PreferenceClassLoader.getTempFolder();
			System.out.println("temp folder to \"" + tempFolder + "\"");
		}
		catch(Exception ex)
		{
			// Any failure is rethrown wrapped in HotPotato.
			throw new HotPotato(ex);
		}
	}
	    
    /**
     * Removes only a folder's direct files. A subfolder that is not empty fails to delete and is
     * logged, and then the folder itself cannot be deleted and is logged too. A folder that does
     * not exist is ignored.
     */
    private void deleteFolder(File folder)
    {
        File[] fileList = null;

        if(folder.exists())
        {
            fileList = folder.listFiles();
            for(int index = 0; index < fileList.length; index++)
            {
                if(!fileList[index].delete())
                {
                    System.out.println("could not delete file: " + fileList[index]);
                }
            }

            if(!folder.delete())
            {
                System.out.println("could not delete folder: " + folder);
            }
        }
    }
}
