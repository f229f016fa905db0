/*
 * Loads resources for one environment, trying a temp-folder cache, an entry inside a preference
 * pack XML file, a PreferenceReservoir database and the class path in turn; getResourceAsStream in
 * class path only mode skips the cache and database. Database and class path content passes
 * through applyEnvironmentFilter, which peeks at the first bytes to pick a filter pump. Found
 * streams are copied into the cache and reopened from the file. The cache folder is static,
 * guarded by one static mutex, named from a table.space.id property, and switched between a
 * primary and a secondary folder by emtpyCache.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.tugboat.xml.PreferencePackHandler;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class PreferenceClassLoader extends ClassLoader
{
	/*
	 * If environment is not set and active.level is, the active.level
	 * system property is used as the environment name.
	 */
	public static final String ACTIVE_LEVEL = "active.level";
	public static final String ENVIRONMENT = "environment";
	
	public static final String CLASS_PATH_ONLY_SYSTEM_PROPERTY_NAME = "tugboat.classpath.only";
	
	public static final boolean NO_FILTER = false;
	public static final boolean CLASS_PATH_ONLY = true;
	
	/**
	 * Environment comes from the environment property, else active.level; filter keeps its default
	 * true and classPathOnly follows tugboat.classpath.only.
	 */
	public PreferenceClassLoader(ClassLoader parent) {
		super(parent);
		environmentName = System.getProperty(ENVIRONMENT);
		if(null == environmentName)
			environmentName = System.getProperty(ACTIVE_LEVEL);
		classPathOnly = determineDefaultClassPathOnlySetting();
	} // PreferenceClassLoader

	public PreferenceClassLoader() {
		environmentName = System.getProperty(ENVIRONMENT);
		if(null == environmentName)
			environmentName = System.getProperty(ACTIVE_LEVEL);
		classPathOnly = determineDefaultClassPathOnlySetting();
	} // PreferenceClassLoader
	
	/**
	 * classPathOnly starts false through this(...) and is then switched on only if
	 * tugboat.classpath.only asks for it.
	 */
	public PreferenceClassLoader(String environmentName) {
		this(environmentName, NO_FILTER);
		classPathOnly = determineDefaultClassPathOnlySetting();
	} // PreferenceClassLoader

	/**
	 * Ignores system properties; the cache folder lookups pass CLASS_PATH_ONLY here so their
	 * bundles skip the cache and the database.
	 */
	public PreferenceClassLoader(String environmentName, boolean classPathOnly) {
		this.environmentName = environmentName;
		this.classPathOnly = classPathOnly;
	} // PreferenceClassLoader
	
	/**
	 * Only false is accepted; it turns filter off, so applyEnvironmentFilter returns streams
	 * unchanged and cache file names carry false.
	 */
	public PreferenceClassLoader(boolean filterProperties)
	{
		environmentName = System.getProperty(ENVIRONMENT);
		if(null == environmentName)
			environmentName = System.getProperty(ACTIVE_LEVEL);
		if(NO_FILTER != filterProperties)
			throw new RuntimeException("this constructor should only be called with filter set to false");
		filter = filterProperties;
		classPathOnly = determineDefaultClassPathOnlySetting();
	} // PreferenceClassLoader
	
	/**
	 * An alternate pack replaces DEFAULT_PREFERENCE_PACK, moves cache files into a subfolder named
	 * after its file name, and limits database reads to the pack itself.
	 */
	public void setPreferencePack(String preferencePackAlternateValue) { alternatePreferencePack = preferencePackAlternateValue; }

	private boolean determineDefaultClassPathOnlySetting() {
		// Starting from the current value, the property can only turn class path only on; matching
		// is case sensitive, so TRUE changes nothing.
		boolean initialValue = classPathOnly;
		String systemValue = System.getProperty(CLASS_PATH_ONLY_SYSTEM_PROPERTY_NAME);
		if("on".equals(systemValue) || "true".equals(systemValue) || "yes".equals(systemValue))
			initialValue = CLASS_PATH_ONLY;
		return initialValue;
	} // determineDefaultClassPathOnlySetting
	
	public URL getResource(String resourceFullName)
	{
		try {
			// The static mutex makes all loaders take turns; nested getResourceAsStream and
			// getCacheFolder calls re-enter the same monitor, which Java allows.
			synchronized(mutex) {
				URL url = getResourceFromCache(resourceFullName);
	
				if(null == url) {
					InputStream inputStream = getResourceAsStream(resourceFullName);
					if(null != inputStream) {
						// If getResourceAsStream already wrote the cache file, its stream is a
						// reopened copy and is closed in favour of the file URL; a class path only
						// loader never writes it, so the stream is cached here.
						url = getResourceFromCache(resourceFullName);
						if(null != url)
							inputStream.close();
						else
							url = cacheResource(resourceFullName, inputStream);
					} // if we do not have an input stream then we DO NOT have a resource
				} // get the input stream
				return url;
			} // synchronized
		} // try
		catch(Throwable throwable) {
			throw new RuntimeException(throwable);
		} // catch everything
	} // getResource
	
	public InputStream getResourceAsStream(String fullName)
	{
		// Null for these names makes a ResourceBundle lookup under an English locale skip those
		// candidates and use the base bundle.
		if(fullName.endsWith("_en.properties") || fullName.endsWith("_en_US.properties"))
			return null;
		try
		{
			synchronized(mutex) {
				InputStream inputStream = null;
				URL url = null;
				if(!classPathOnly)
					url = getResourceFromCache(fullName);
				
				if(null == url)
				{
					String preferencePack = DEFAULT_PREFERENCE_PACK;
					if(null != alternatePreferencePack)
						preferencePack = alternatePreferencePack;
					
					// The pack is not searched inside itself, which also keeps the recursive call
					// below from recursing further.
					if(!preferencePack.equals(fullName)) {
						inputStream = getResourceAsStream(preferencePack);
						if(null != inputStream) {
							// The handler gets fullName and the environment and writes into the
							// pipe; the pipe's output is closed before reading so the input side
							// reaches end of stream.
							FatPipe pipe = new FatPipe("filter.preference.pack");
							PreferencePackHandler xmlHandler = new PreferencePackHandler(fullName, environmentName, pipe.getOutputStream());
							ValidatingXmlParser xmlParser = new ValidatingXmlParser(inputStream, null);
							xmlParser.setContentHandler(xmlHandler);
							xmlParser.parseXml();
							pipe.getOutputStream().close();
							// Without a matching entry the pipe is discarded and the search falls
							// through to the database and class path.
							if(xmlHandler.found())
								inputStream = pipe.getInputStream();
							else {
								inputStream = null;
								pipe.getInputStream().close();
							} // if
						} // if not null
					} // find default or alternate Preference Pack
					
					if(null == inputStream)
					{
						inputStream = getResourceFromDatabase(fullName);
						if(null == inputStream)
							inputStream = getResourceFromClassPath(fullName);
						
						// Only database or class path content is filtered; content from the pack,
						// and the pack file itself, is returned as read.
						if(null != inputStream && !preferencePack.equals(fullName))
						{
							inputStream = applyEnvironmentFilter(inputStream, fullName);
						} // if not null and not the preference pack file
					} // find the resource in the database first and then in the classpath
					

					if(null != inputStream) {
						// The stream is consumed into the cache file, so the caller reads a fresh
						// stream on that file, not the original.
						if(!classPathOnly) {
							url = cacheResource(fullName, inputStream);
							inputStream = url.openStream();
						}
					} // cache the resource
				} // not found in cache
				else
					inputStream = url.openStream();
				
				return inputStream;
			} // synchronized
		} // try
		catch(Throwable throwable)
		{
			// The stack trace text becomes the message and the cause is kept for getException;
			// closing the writer leaves the byte buffer readable.
			OutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(out);
			throwable.printStackTrace(writer);
			writer.close();
			this.throwable = throwable;
			throw new RuntimeException(out.toString());
		} // catch everything
	} // getResourceAsStream
	
	protected InputStream lookupResource(String fullName) throws IOException
	{
		InputStream inputStream = getResourceFromDatabase(fullName);
		if(null == inputStream)
			inputStream = getResourceFromClassPath(fullName);
		return inputStream;
	} // lookupResource
	
	protected URL getResourceFromCache(String fullName) throws IOException
	{
		URL url = null;
		
		// This lookup ignores classPathOnly and leaves that choice to callers; a URL is returned
		// only when the cache file exists, else null.
		File cacheFolder = getCacheFolder(environmentName);
			
		ResourcePath resourcePath = new ResourcePath(fullName);
		File resourceFile = null;
		
		if(null == alternatePreferencePack) {
			resourceFile = new File(cacheFolder, cacheFileName(resourcePath));
		} else {
			ResourcePath alternatePreferenceFileDetails = new ResourcePath(alternatePreferencePack);
			File alternateCacheFolder = new File(cacheFolder, alternatePreferenceFileDetails.fileName);
			resourceFile = new File(alternateCacheFolder, cacheFileName(resourcePath));
		} // if
	
		if(resourceFile.exists())
			url = resourceFile.toURL();
		
		return url;
	} // getResourceFromCache
	
	protected InputStream getResourceFromDatabase(String fullName) throws IOException
	{
		InputStream inputStream = null;
		// With an alternate pack only the pack file itself is read from the reservoir; any other
		// name gets null and comes from the pack or class path.
		if(!classPathOnly) {
			PreferenceReservoir preferenceReservoir = new PreferenceReservoir(environmentName);
			ResourcePath resourcePath = new ResourcePath(fullName);
			if(null == alternatePreferencePack)
				inputStream = preferenceReservoir.find(resourcePath.packageName, resourcePath.fileName);
			else {
				ResourcePath alternatePreferenceFileDetails = new ResourcePath(alternatePreferencePack);
				if(alternatePreferencePack.equals(fullName))
					inputStream = preferenceReservoir.find(alternatePreferenceFileDetails.packageName, alternatePreferenceFileDetails.fileName);
			} // if
		} // if not class path only
		return inputStream;
	} // getResourceFromDatabase

	protected InputStream getResourceFromClassPath(String fullName) throws IOException
	{
		InputStream inputStream = null;
		// Uses the loader that loaded this class, not the parent given to the constructor.
		inputStream = getClass().getClassLoader().getResourceAsStream(fullName);
		return inputStream;
	} // getResourceFromClassPath
	
	protected InputStream applyEnvironmentFilter(InputStream inputStream, String fullName) throws IOException
	{
		InputStream filteredInputStream = inputStream;
		if(filter)
		{
			// The peek buffer is 21 bytes, the marker's length, which also covers the 15
			// characters of <preference.set.
			String prefix = "environment.filter=on";
			
			int byteCount = 0;
			int offset = 0;
			int bufferSize = prefix.length();
			byte[] buffer = new byte[bufferSize];

			// A read may return fewer bytes than asked, so reading repeats until the buffer is
			// full or the stream ends; offset counts bytes held.
			while((-1 != byteCount) && ((offset < bufferSize)))
			{
				byteCount = inputStream.read(buffer, offset, (bufferSize - offset));
				if(-1 != byteCount)
					offset += byteCount;
			} // peek ahead
			// Bytes are decoded with the platform charset only for matching. Example: a 12-byte
			// file stops the loop at offset 12, matches neither marker, and comes back as those 12
			// bytes followed by the empty rest.
			String potentialPrefix = new String(buffer, 0, offset);
			if(potentialPrefix.startsWith("<preference.set"))
				filteredInputStream = new EnvironmentFilterPump(new SequenceInputStream(new ByteArrayInputStream(buffer, 0, offset), inputStream), environmentName);
			else if(potentialPrefix.startsWith(prefix))
				filteredInputStream = new PropertyFilterPump(new SequenceInputStream(new ByteArrayInputStream(buffer, 0, offset), inputStream), environmentName);
			else
				filteredInputStream = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, offset), inputStream);
		} // filter the data
		return filteredInputStream;
	} // applyEnvironmentFilter
	
	protected URL cacheResource(String fullName, InputStream inputStream) throws IOException
	{
		File resourceFile = null;
		ResourcePath resourcePath = new ResourcePath(fullName);
		File cacheFolder = getCacheFolder(environmentName);
		if(null == alternatePreferencePack) {
			cacheFolder.mkdirs();
			cacheFolder.deleteOnExit();
			resourceFile = new File(cacheFolder, cacheFileName(resourcePath));
			deleteFile(resourceFile);
			resourceFile.deleteOnExit();
			FileOutputStream fileStream = new FileOutputStream(resourceFile);
			StreamWriter out = new StreamWriter(fileStream);
			out.write(inputStream);
			out.close();
			inputStream.close();
		} else {
			ResourcePath alternatePreferenceFileDetails = new ResourcePath(alternatePreferencePack);
			File alternateCacheFolder = new File(cacheFolder, alternatePreferenceFileDetails.fileName);
			alternateCacheFolder.mkdirs();
			alternateCacheFolder.deleteOnExit();
			resourceFile = new File(alternateCacheFolder, cacheFileName(resourcePath));
			deleteFile(resourceFile);
			resourceFile.deleteOnExit();
			FileOutputStream fileStream = new FileOutputStream(resourceFile);
			StreamWriter out = new StreamWriter(fileStream);
			out.write(inputStream);
			out.close();
			inputStream.close();
		} // if
		return resourceFile.toURL();
	} // cacheResource
	
	public static File getCacheFolder(String environmentName) {
		// The first call from any loader fixes the primary folder and empties it; later calls
		// ignore environmentName until emtpyCache switches folders.
		synchronized(mutex) {
			if(null == cacheFolder)
			{
				cacheFolder = getPrimaryCacheFolder(environmentName);
				deleteFilesInFolder(cacheFolder);
			} // cache folder not set
			return cacheFolder;
		} // synchronized
	} // getCacheFolder
	
	/**
	 * The cache file name carries the environment and the filter flag, so loaders that read the
	 * same resource differently do not share a cached copy.
	 */
	private String cacheFileName(ResourcePath resourcePath) {
		// Example: environment dev with filtering on gives dev.true.<packageName>.<fileName>; a
		// null environment appends as null.
		return new StringBuffer().append(environmentName).append(".").append(filter).append(".").append(resourcePath.packageName).append(".").append(resourcePath.fileName).toString();
	} // cacheFileName
	
	/**
	 * Subfolders are emptied first because File.delete fails on a non-empty directory; the given
	 * folder is kept, and a missing folder gives a null list, so nothing happens.
	 */
	protected static void deleteFilesInFolder(File folder) {
		File[] fileList = folder.listFiles();
		File sourceFile = null;

		if(null != fileList) {
			for(int index = 0; index < fileList.length; index++) {
				sourceFile = fileList[index];
				if(sourceFile.isDirectory())
					deleteFilesInFolder(sourceFile);
				deleteFile(sourceFile);
			}
		} //  if
	} // deleteFilesInFolder

	protected static void deleteFile(File file) {
		if(file.exists()) {
			long startTime = System.currentTimeMillis();
			// Retries every 10 milliseconds for up to 30,000 milliseconds, then throws a
			// RuntimeException naming the path.
			while(!file.delete()) {
				try { Thread.sleep(10); } catch(InterruptedException e) { throw new RuntimeException(e); }
				if((System.currentTimeMillis() - startTime) > 30_000)
					throw new RuntimeException(new StringBuffer().append("could not delete: ").append(file.getPath()).toString());
			} // while
		} // if the file exsits
	} // deleteFile
	
	public static void emtpyCache(String environmentName) {
		synchronized(mutex) {
			// Switches to the other of primary and secondary and empties it; with no active folder
			// yet, primary is chosen. Example: an active primary becomes secondary, which is
			// emptied.
			if(getPrimaryCacheFolder(environmentName).equals(cacheFolder))
			{
				cacheFolder = getSecondaryCacheFolder(environmentName);
				deleteFilesInFolder(cacheFolder);
			}
			else
			{
				cacheFolder = getPrimaryCacheFolder(environmentName);
				deleteFilesInFolder(cacheFolder);
			}
		} // synchronized
	} // emtpyCache
	
	public static File getPrimaryCacheFolder(String environmentName) {
		if(null == primaryCacheFolder) {
			ResourceBundle tugboat = null;
			try {
				// A class path only loader with BUNDLE_CONTROL reads these bundles, so naming the
				// cache never touches the cache or database; the three bundle names are tried in
				// order and the last failure propagates.
				tugboat = ResourceBundle.getBundle("properties.tugboat", Locale.getDefault(),
						new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
			}
			catch(MissingResourceException e) {
				try {
					tugboat = ResourceBundle.getBundle("properties.identity", Locale.getDefault(),
							new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
				}
				catch(MissingResourceException e1) {
					tugboat = ResourceBundle.getBundle("properties.service", Locale.getDefault(),
							new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
				} // catch getting service
			} // catch getting identity
			String identifier = tugboat.getString("table.space.id");
			// Example: table.space.id 7 gives tugboat.primary.cache.7 in the temp folder; the
			// static field keeps it, so environmentName matters only on the first call.
			primaryCacheFolder = new File(getTempFolder(), new StringBuffer().append("tugboat.primary.cache.").append(identifier).toString());
			primaryCacheFolder.deleteOnExit();
		} // if
		return primaryCacheFolder;
	} // getPrimaryCacheFolder
	
	public static File getSecondaryCacheFolder(String environmentName) {
		if(null == secondaryCacheFolder) {
			ResourceBundle tugboat = null;
			try {
				tugboat = ResourceBundle.getBundle("properties.tugboat", Locale.getDefault(),
						new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
			}
			catch(MissingResourceException e) {
				try {
					tugboat = ResourceBundle.getBundle("properties.identity", Locale.getDefault(),
							new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
				}
				catch(MissingResourceException e1) {
					tugboat = ResourceBundle.getBundle("properties.service", Locale.getDefault(),
							new PreferenceClassLoader(environmentName, CLASS_PATH_ONLY), BUNDLE_CONTROL);
				} // catch getting service
			} // catch getting identity
			String identifier = tugboat.getString("table.space.id");
			secondaryCacheFolder = new File(getTempFolder(), new StringBuffer().append("tugboat.secondary.cache.").append(identifier).toString());
			secondaryCacheFolder.deleteOnExit();
		} // if
		return secondaryCacheFolder;
	} // getSecondaryCacheFolder

	public static File getTempCacheFolder() throws IOException {
		if(null == tempCacheFolder) {
			// createTempFile only supplies a unique name; the file is deleted and the name reused
			// for a folder this method does not create.
			File tempFile = File.createTempFile("tugboat.temp.cache.", "");
			String name = tempFile.getName();
			tempFile.delete();
			tempCacheFolder = new File(getTempFolder(), name);
			tempCacheFolder.deleteOnExit();
		} // if
		return tempCacheFolder;
	} // getTempCacheFolder
	
	public Throwable getException() { return throwable; }
	
	/**
	 * Since Java 9 ResourceBundle reads a bundle through getResource, which goes to the cache folder
	 * even for a class path only loader, and the cache folder is named from such a bundle. This
	 * control reads bundles through getResourceAsStream, as ResourceBundle did before.
	 */
	public static final ResourceBundle.Control BUNDLE_CONTROL = new ResourceBundle.Control() {
		public List getFormats(String baseName) { return FORMAT_PROPERTIES; }

		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
			// Example: base name properties.tugboat with locale en_US asks for
			// properties/tugboat_en_US.properties, which a PreferenceClassLoader answers with
			// null, so the lookup moves to the next candidate.
			InputStream inputStream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
			if(null == inputStream)
				return null;
			try {
				return new PropertyResourceBundle(inputStream);
			} finally {
				inputStream.close();
			}
		} // newBundle
	};
	
	private String environmentName = null;
	private Throwable throwable = null;
	
	/**
	 * Only the boolean constructor sets this false; cacheFileName includes it, so filtered and
	 * unfiltered copies get separate files.
	 */
	private boolean filter = true;
	private boolean classPathOnly = NO_FILTER;
	
	private static File primaryCacheFolder = null;
	private static File secondaryCacheFolder = null;
	private static File tempCacheFolder = null;
	/**
	 * Active cache folder, primary or secondary, shared by all instances and read and changed only
	 * under mutex.
	 */
	private static File cacheFolder = null;
	private static Object mutex = new Object();
	private String alternatePreferencePack = null;
	public static final String DEFAULT_PREFERENCE_PACK = "properties/preference.pack.xml";
	
	public static String getTempFolder() {
		// The folder comes from the system property named here, java.io.tmpdir by default; change
		// the name before any cache folder is first built, as those are kept.
		if(null == tempFolderPropertyName)
			setTempFolderPropertyName("java.io.tmpdir");
		return System.getProperty(tempFolderPropertyName);
	} // getTempFolder
	public static void setTempFolderPropertyName(String newName) { tempFolderPropertyName = newName; } // setTempFolderPropertyName
	private static String tempFolderPropertyName = null;
} // PreferenceClassLoader
