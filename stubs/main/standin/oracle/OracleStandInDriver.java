// Stand-in for the Oracle database, which cannot run here: a JDBC driver that stores in H2.
// It gives the Oracle behaviour PreferenceReservoir's SQL relies on: EMPTY_CLOB() in an insert,
// and a CLOB selected "for update" whose content is written through setAsciiStream on the same
// connection, so it is the row's content once the transaction commits.
// URLs read jdbc:oracle-standin: followed by an H2 URL without its jdbc:h2: prefix.
package standin.oracle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each H2 object handed out is wrapped in a dynamic proxy whose Delegate forwards calls by
 * reflection and overrides only what it needs. A one-argument prepareStatement rewrites its SQL.
 * If the SQL matches FOR_UPDATE, the statement records its indexed set parameters, and each CLOB
 * its results give runs an update built from the pattern's column, table and where clause.
 */
public class OracleStandInDriver implements Driver
{
	public static final String PREFIX = "jdbc:oracle-standin:";

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleStandInDriver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url))
			return null;
		final Connection connection = org.h2.Driver.load().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection)wrap(Connection.class, connection, new Delegate(connection) {
			Object intercept(Method method, Object[] args) throws Throwable
			{
				if(!"prepareStatement".equals(method.getName()) || 1 != args.length)
					return super.intercept(method, args);
				// This gives an empty string in H2, where Oracle's EMPTY_CLOB() gives an empty
				// LOB.
				String sql = ((String)args[0]).replace("EMPTY_CLOB()", "''");
				Matcher forUpdate = FOR_UPDATE.matcher(sql);
				PreparedStatement statement = connection.prepareStatement(sql);
				return forUpdate.matches() ? lockedSelect(connection, statement, forUpdate) : statement;
			}
		});
	}

	/**
	 * The statement keeps its parameters, so that a CLOB it selects can write its row back.
	 */
	private static PreparedStatement lockedSelect(final Connection connection, final PreparedStatement statement, final Matcher forUpdate)
	{
		final TreeMap parameters = new TreeMap();
		return (PreparedStatement)wrap(PreparedStatement.class, statement, new Delegate(statement) {
			Object intercept(Method method, Object[] args) throws Throwable
			{
				if(method.getName().startsWith("set") && 2 == args.length && args[0] instanceof Integer)
					parameters.put(args[0], args[1]);
				if(!"executeQuery".equals(method.getName()))
					return super.intercept(method, args);
				final ResultSet resultSet = statement.executeQuery();
				return wrap(ResultSet.class, resultSet, new Delegate(resultSet) {
					Object intercept(Method method, Object[] args) throws Throwable
					{
						Object result = super.intercept(method, args);
						return "getClob".equals(method.getName()) ? writableClob(connection, (Clob)result, forUpdate, parameters) : result;
					}
				});
			}
		});
	}

	private static Clob writableClob(final Connection connection, Clob clob, final Matcher forUpdate, final TreeMap parameters)
	{
		return (Clob)wrap(Clob.class, clob, new Delegate(clob) {
			Object intercept(Method method, Object[] args) throws Throwable
			{
				if(!"setAsciiStream".equals(method.getName()))
					return super.intercept(method, args);
				// LOB positions start at 1, as in JDBC.
				if(((Long)args[0]).longValue() < 1)
					throw new SQLException("invalid LOB position: " + args[0]);
				// The bytes written become the row's whole content when the stream is closed.
				return new ByteArrayOutputStream() {
					public void close() throws java.io.IOException
					{
						try
						{
							PreparedStatement update = connection.prepareStatement("update " + forUpdate.group(2)
									+ " set " + forUpdate.group(1) + "=? where " + forUpdate.group(3));
							update.setString(1, toString("ISO-8859-1"));
							for(int index = 1; index <= parameters.size(); index++)
								update.setObject(index + 1, parameters.get(Integer.valueOf(index)));
							update.executeUpdate();
							update.close();
						}
						catch(SQLException e)
						{
							throw new java.io.IOException(e);
						}
					}
				};
			}
		});
	}

	private static Object wrap(Class type, Object target, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class[] {type}, handler);
	}

	private static class Delegate implements InvocationHandler
	{
		Delegate(Object target) { this.target = target; }

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if("equals".equals(method.getName()) && 1 == args.length)
				return Boolean.valueOf(proxy == args[0]);
			return intercept(method, (null == args) ? new Object[0] : args);
		}

		Object intercept(Method method, Object[] args) throws Throwable
		{
			try
			{
				return method.invoke(target, args);
			}
			catch(InvocationTargetException e)
			{
				throw e.getCause();
			}
		}

		private final Object target;
	}

	public boolean acceptsURL(String url) { return null != url && url.startsWith(PREFIX); }

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

	public int getMajorVersion() { return 1; }

	public int getMinorVersion() { return 0; }

	public boolean jdbcCompliant() { return false; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

	private static final Pattern FOR_UPDATE = Pattern.compile("select\\s+(\\S+)\\s+from\\s+(\\S+)\\s+where\\s+(.+)\\s+for\\s+update",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
