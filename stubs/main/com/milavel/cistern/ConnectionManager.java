// Stub: stands in for the maker's com.milavel.cistern library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.cistern;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Hands out database connections, either straight from DriverManager or from a data source
 * bound in JNDI.
 */
public class ConnectionManager
{
	public static ConnectionManager getInstance()
	{
		return instance;
	}

	/**
	 * The name tells who asks; each call opens a new connection.
	 */
	public Connection getConnection(String url, String user, String password, String name) throws SQLException
	{
		return DriverManager.getConnection(url, user, password);
	}

	public Connection getConnection(String dataSourceName) throws SQLException
	{
		try
		{
			return ((DataSource)new InitialContext().lookup(dataSourceName)).getConnection();
		}
		catch(NamingException e)
		{
			throw new SQLException(e);
		}
	}

	private static final ConnectionManager instance = new ConnectionManager();
}
