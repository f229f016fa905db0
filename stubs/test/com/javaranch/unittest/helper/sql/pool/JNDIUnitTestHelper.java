// Stub: stands in for the JavaRanch JNDI unit test helper, which no registry serves.
// Only the members the tests call. JNDI is simple-jndi's in-memory context, the data source
// commons-dbcp2's.
package com.javaranch.unittest.helper.sql.pool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Binds a data source in JNDI for a test, from a properties file that names it and its
 * connection settings.
 */
public class JNDIUnitTestHelper
{
	public static void init(String propertiesFile) throws Exception
	{
		Properties properties = new Properties();
		InputStream in = new FileInputStream(propertiesFile);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.memory.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		dataSource = new BasicDataSource();
		dataSource.setDriverClassName(properties.getProperty(PREFIX + "dbDriver"));
		dataSource.setUrl(properties.getProperty(PREFIX + "dbServer"));
		dataSource.setUsername(properties.getProperty(PREFIX + "dbLogin"));
		dataSource.setPassword(properties.getProperty(PREFIX + "dbPassword"));
		jndiName = properties.getProperty(PREFIX + "JNDIName");
		new InitialContext().rebind(jndiName, dataSource);
	}

	public static void shutdown() throws Exception
	{
		if(null != jndiName)
		{
			new InitialContext().unbind(jndiName);
			dataSource.close();
			jndiName = null;
		}
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.clearProperty("org.osjava.sj.jndi.shared");
	}

	private static final String PREFIX = "com.javaranch.unittest.helper.sql.pool.";
	private static String jndiName = null;
	private static BasicDataSource dataSource = null;
}
