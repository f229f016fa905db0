// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * Finds packages and files on the class path of the loader that holds this class, or of the
 * loader given.
 */
public class ClassPathHelper
{
	/**
	 * Lists the files and folders of a package over every class-path folder that holds it, one
	 * entry per name, sorted by name.
	 */
	public static File[] listFiles(String packageName) throws IOException
	{
		TreeMap files = new TreeMap();
		Enumeration roots = getClassLoader().getResources(packageName.replace('.', '/'));
		while(roots.hasMoreElements())
		{
			File[] list = toFile((URL)roots.nextElement()).listFiles();
			for(int index = 0; null != list && index < list.length; index++)
			{
				if(!files.containsKey(list[index].getName()))
					files.put(list[index].getName(), list[index]);
			}
		}
		return (File[])files.values().toArray(new File[files.size()]);
	}

	public static File[] listFiles(String packageName, String subpackageName) throws IOException
	{
		return listFiles(packageName + "." + subpackageName);
	}

	/**
	 * Null when the file is not found.
	 */
	public static InputStream openStream(String packageName, String fileName)
	{
		return openStream(packageName, fileName, getClassLoader());
	}

	public static InputStream openStream(String packageName, String fileName, ClassLoader classLoader)
	{
		return classLoader.getResourceAsStream(resourceName(packageName, fileName));
	}

	public static File getFile(String packageName, String fileName, ClassLoader classLoader) throws IOException
	{
		return getFile(classLoader.getResource(resourceName(packageName, fileName)));
	}

	/**
	 * The file of a resource named by its path in the class path.
	 */
	public static File getFile(String resourceName) throws IOException
	{
		return getFile(getClassLoader().getResource(resourceName));
	}

	private static File getFile(URL url) throws IOException
	{
		if(null == url)
			throw new IOException("not found in the class path");
		return toFile(url);
	}

	/**
	 * A URL made by File.toURL is not escaped, so its path is taken as it is.
	 */
	private static File toFile(URL url)
	{
		try
		{
			return new File(url.toURI().getSchemeSpecificPart());
		}
		catch(URISyntaxException e)
		{
			return new File(url.getPath());
		}
	}

	private static String resourceName(String packageName, String fileName)
	{
		return packageName.replace('.', '/') + "/" + fileName;
	}

	private static ClassLoader getClassLoader()
	{
		return ClassPathHelper.class.getClassLoader();
	}
}
