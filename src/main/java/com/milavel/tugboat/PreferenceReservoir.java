package com.milavel.tugboat;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.cistern.ConnectionManager;
import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;
import com.milavel.exception.NonExistentEntryException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * <p>
 * Store configuration files in a reservoir that is accessible via JDBC.
 * Connection preferences are read from ResourceBundle
 * <code>properties.tugboat</code>, falling back to the deprecated
 * <code>properties.PreferenceReservoir</code>.
 * </p>
 * <p>
 * The environment is taken from the system property <b>environment</b>.
 * If the environment system property is not set, the <b>active.level</b> system property
 * is used.
 * </p>
 * <p>
 * Each set of preferences for a particular environment exists in a properties file that can be
 * located on the classpath or in a jarfile that is on the classpath.
 * </p>
 * 
 * <p>
 * Preferences can contain environment specific properties if prefixed with
 * the environment name.  For example, to specialize the property <b>schema</b> for the environment DV8
 * prefix the property with DV8.  Thus, the property <b>DV8.schema</b> where
 * DV8 is the environment name would map to the
 * schema property.
 * </p>
 * 
 * @see com.milavel.tugboat.PreferenceClassLoader
 * @see com.milavel.tugboat.PropertyFilterPump
 */
public class PreferenceReservoir {
	/**
	 * Creates a preference reservoir using the system property <b>environment</b>,
	 * or <b>active.level</b> if that is not set, to determine the environment to use.
	 */
	public PreferenceReservoir() {
		// The environment system property wins even when it is set to an empty string.
		// active.level is read only when environment is absent, and both may be null.
		String environmentName = System.getProperty(ENVIRONMENT);
		if (null == environmentName) {
			environmentName = System.getProperty(ACTIVE_LEVEL);
		}
		init(environmentName);
	}
	
	public PreferenceReservoir(String environmentName) {
		init(environmentName);
	}

	/**
	 * 
	 * Initialize the PreferenceReservoir given a specific environment, using the properties file for Tugboat on your classpath.
	 * An example Tugboat file might look like this.
	 * <code>
	 * table.space.id	TugboatTugboatFromIdentity
	 * 
	 * schema	HTC
	 * 
	 * use.datasource	false
	 * 
	 * datasource	jdbc/HtcDb2
	 * 
	 * driver	oracle.jdbc.driver.OracleDriver
	 * </code>
	 * If that file does not exist, the table space id is read from properties.identity or properties.service,
	 * and the connection settings from properties.PreferenceReservoir.
	 * @param environmentName
	 */
    public void init(String environmentName) {
        // This is set before any class loader is built, because readConnectionProperties reads
        // this field rather than the argument.
        this.environmentName = environmentName;
        ResourceBundle bundle = null;
    	// The table space id comes from the first bundle found among properties.tugboat,
    	// properties.identity and properties.service. If none of them exists, the
    	// MissingResourceException escapes init.
    	try {
            bundle = ResourceBundle.getBundle("properties.tugboat",Locale.getDefault(),new PreferenceClassLoader(this.environmentName,true),PreferenceClassLoader.BUNDLE_CONTROL); 
        } catch (MissingResourceException mre) {
            try {
                bundle = ResourceBundle.getBundle("properties.identity", Locale.getDefault(),new PreferenceClassLoader(this.environmentName,true),PreferenceClassLoader.BUNDLE_CONTROL); 
            } catch(MissingResourceException mre2) {
                bundle = ResourceBundle.getBundle("properties.service", Locale.getDefault(),new PreferenceClassLoader(this.environmentName,true),PreferenceClassLoader.BUNDLE_CONTROL); 
            }
        }
    	// This key is required. A bundle without table.space.id throws MissingResourceException
    	// here, with no fallback to the next bundle.
    	tableSpaceIdentifier = bundle.getString("table.space.id");
        
        // getString also throws MissingResourceException for a missing key. So a
        // properties.tugboat that lacks schema, or in direct mode any connection key, also falls
        // back to the deprecated file, not only a missing bundle.
        try {
            readConnectionProperties("properties.tugboat");
        } catch(MissingResourceException mre2) {
            readConnectionProperties("properties.PreferenceReservoir");
            System.out.println("WARNING: properties.PreferenceReservoir is depricated.  Please use properties.tugboat at your earliest convenience.");
        }
    }
	
	/**
	 * Updates an entry in the PreferenceReservoir by deleting and re-inserting it.
	 * 
	 * @param packageName package name relative to your classpath (e.g. common.preference)
	 * @param fileName the name of the file in the package (e.g. config.txt)
	 * @param content The content of the file to be updated.
	 */
	public void update(String packageName,String fileName,InputStream content) throws HotPotato {
		// delete commits on its own connection before insert starts, so the stored content is kept
		// here and put back if the insert fails.
		try {
			ByteArrayOutputStream original = null;
			InputStream stored = find(packageName,fileName);
			if(null != stored) {
				original = new ByteArrayOutputStream();
				new StreamWriter(original).write(stored);
				stored.close();
			}
			delete(packageName,fileName);
			try {
				insert(packageName,fileName,content);
			} catch (HotPotato hp) {
				if(null != original)
					insert(packageName,fileName,new ByteArrayInputStream(original.toByteArray()));
				throw hp;
			}

		} catch (Exception e) {
			throw new HotPotato(e);
		}
	}
	
	/**
	 * Adds an entry into the PreferenceReservoir.
	 * 
	 * @param packageName package name relative to your classpath (e.g. common.preference)
	 * @param fileName the name of the file in the package (e.g. config.txt)
	 * @param content The content of the file to be stored.
	 */
	public void insert(String packageName,String fileName,InputStream content) throws HotPotato,DuplicateEntryException {
		Connection connection = null;
		PreparedStatement statement = null;
		String absoluteFilePath = resolveFilePath(packageName,fileName);
		
		try {			
			connection = getConnection();
			// Auto-commit is off so the row insert and the content write commit or roll back
			// together.
			connection.setAutoCommit(false);
			StringBuffer sql = new StringBuffer();
			sql.append("insert into ");
			sql.append(schema);
			sql.append(".");
			sql.append(PREFERENCE_TABLE);
			sql.append(" (");
			sql.append(ABSOLUTE_FILE_PATH_COLUMN);
			sql.append(",");
			sql.append(CONTENT_COLUMN);
			sql.append(",");
			sql.append(TABLE_SPACE_ID_COLUMN);
			// The row is created with an empty LOB, and updateContent streams the content into it
			// afterwards through a locked select.
			sql.append(") values (?,EMPTY_CLOB(),?)");
			
			
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1,absoluteFilePath);
			statement.setString(2,tableSpaceIdentifier);
			boolean useBlobs = false;
			try {
				statement.executeUpdate();
			} catch (SQLException se) {
				sql.setLength(0);
				sql.append("insert into ");
				sql.append(schema);
				sql.append(".");
				sql.append(PREFERENCE_TABLE);
				sql.append(" (");
				sql.append(ABSOLUTE_FILE_PATH_COLUMN);
				sql.append(",");
				sql.append(CONTENT_COLUMN);
				sql.append(",");
				sql.append(TABLE_SPACE_ID_COLUMN);
				sql.append(") values (?,EMPTY_BLOB(),?)");
				statement.close();
				statement = connection.prepareStatement(sql.toString());
				statement.setString(1,absoluteFilePath);
				statement.setString(2,tableSpaceIdentifier);
				statement.executeUpdate();
				// This tells updateContent to write binary rather than ASCII into the locator.
				useBlobs = true;
			}
			statement.close();
			// This must run on this same connection before commit, because the new row is not
			// visible to other connections until then.
			this.updateContent(absoluteFilePath,content,connection,useBlobs);
			connection.commit();
			// Auto-commit is restored here and again in finally, so the connection is closed in
			// auto-commit mode on every path.
			connection.setAutoCommit(true);
		} catch (Exception e) {
			try {
				// connection may still be null if getConnection failed. The resulting exception is
				// swallowed along with any rollback error.
				connection.rollback();
			} catch (Exception e2) {
				// NO-OP
			}
			throw new HotPotato(e);
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
			try {
				connection.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				connection.close();
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * 	Deletes all entries from the preference reservoir for the specified package
	 * 
	 * @param packageName package name relative to your classpath (e.g. common.preference)
	 * @return true if an entry was deleted.
	 * @exception HotPotato if there is an error
	 */
	public boolean delete(String packageName) throws HotPotato,NonExistentEntryException {
		// A null file name resolves to "package/", and the prefix match then covers subpackages
		// too, so delete("one") also removes one/three/four.text.
		return this.delete(packageName,null);
	}
	
	/**
	 * Deletes an entry from the preference reservoir.
	 * Only the entry with exactly this path is deleted; with a null file name, every entry in the
	 * package and its subpackages.
	 * 
	 * @param packageName package name relative to your classpath (e.g. common.preference)
	 * @param fileName the name of the file in the package (e.g. config.txt)
	 * @return true if an entry was deleted.
	 * @exception HotPotato if there is an error
	 */
	public boolean delete(String packageName,String fileName) throws HotPotato,NonExistentEntryException {
		boolean wasDeleted = false;
		Connection connection = null;
		PreparedStatement statement = null;
		String absoluteFilePath = escapeWildcards(resolveFilePath(packageName,fileName));
		// For a package, appending % turns the LIKE into a prefix match, e.g. "one/" matches
		// one/two.text and one/three/four.text. _ and % in the names are escaped, so match literally.
		if(null == fileName)
			absoluteFilePath = new StringBuffer().append(absoluteFilePath).append("%").toString();
		try {	
			connection = getConnection();
			connection.setAutoCommit(false);
			StringBuffer sql = new StringBuffer();
			sql.append("delete from ");
			sql.append(schema);
			sql.append(".");
			sql.append(PREFERENCE_TABLE);
			sql.append(" where ");
			sql.append(ABSOLUTE_FILE_PATH_COLUMN);
			sql.append(" like ? escape '\\' and ");
			sql.append(TABLE_SPACE_ID_COLUMN);
			sql.append("=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1,absoluteFilePath);
			statement.setString(2,tableSpaceIdentifier);
			int recordCount = statement.executeUpdate();
			// The result is true when at least one row matched. Zero rows is not an error.
			if (recordCount != 0) {
				wasDeleted = true;
			}
			connection.commit();
			connection.setAutoCommit(true);
		} catch (Exception e) {
			throw new HotPotato(e);
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
				
			}
			try {
				connection.close();
			} catch (Exception e) {
				
			}
		}
		return wasDeleted;
	}
	
	
	/**
	 * The caller owns the connection, has auto-commit off and has just inserted the row. "for
	 * update" locks that row so its LOB locator can be written within the caller's transaction,
	 * and the caller commits.
	 */
	private void updateContent(String absoluteFilePath,InputStream content,Connection connection,boolean useBlobs) throws HotPotato {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(CONTENT_COLUMN);
			sql.append(" from ");
			sql.append(schema);
			sql.append(".");
			sql.append(PREFERENCE_TABLE);
			sql.append(" where ");
			sql.append(ABSOLUTE_FILE_PATH_COLUMN);
			sql.append("=? and ");
			sql.append(TABLE_SPACE_ID_COLUMN);
			sql.append("=? for update");
			
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1,absoluteFilePath);
			statement.setString(2,tableSpaceIdentifier);
			
			resultSet = statement.executeQuery();
			
			OutputStream out = null;
			if (resultSet.next()) {
			    if(useBlobs) {
			        Blob messageBlob = resultSet.getBlob(1);
			        try {
			            out = messageBlob.setBinaryStream(1);    
			        } catch (SQLException se) {
			            if("Unsupported feature".equals(se.getMessage())) {
			                throw new HotPotato("jdbc driver lacking support for Blob",se);
			            } else {
			                throw se;
			            }
			        }
			    } else {
			            Clob messageClob = resultSet.getClob(1);
				     // With an ASCII stream the content bytes go in unchanged, with no character
				     // conversion.
				     out = messageClob.setAsciiStream(1);			        
			    }

				StreamWriter writer = new StreamWriter(out);
				writer.write(content);
				// All writing finishes here, before insert commits.
				writer.close();
				resultSet.close();
				statement.close();
			} else {
				// This is caught just below and wrapped in a second HotPotato.
				throw new HotPotato ("could not find record for updateContent");
			}
			
		} catch (Exception e) {
			throw new HotPotato(e);
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) {
				// NO-OP
			}
			try {
				statement.close();
			} catch (Exception e) {
				// NO-OP
			}
		}
	}
	
	
	/**
	 * List all the file objects for a package
	 * 
	 * @param packageName thepackage name
	 * @return A list of file objects contained in the package
	 * @throws HotPotato
	 */
	public List list(String packageName) throws HotPotato {
		// Each matching entry is copied into its own temporary file, in whatever order the query
		// returns the rows.
		ArrayList list = new ArrayList();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String absoluteFilePath = escapeWildcards(resolveFilePath(packageName,null));
		absoluteFilePath = new StringBuffer().append(absoluteFilePath).append("%").toString();
		try {			
			connection = getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(schema);
			sql.append(".");
			sql.append(PREFERENCE_TABLE);
			sql.append(" where ");
			sql.append(ABSOLUTE_FILE_PATH_COLUMN);
			sql.append(" like ? escape '\\' and ");
			sql.append(TABLE_SPACE_ID_COLUMN);
			sql.append("=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1,absoluteFilePath);
			statement.setString(2,tableSpaceIdentifier);
			resultSet = statement.executeQuery();
			InputStream content = null;
			File currentFile = null;
			FileOutputStream out = null;
			StreamWriter writer = null;
			ResourcePath resourcePath = null;
			while (resultSet.next()) {
				// The content is read as a binary stream whatever the column type.
				content = new SqlInputStream(resultSet.getBinaryStream(CONTENT_COLUMN),resultSet,statement,connection);
				resourcePath = new ResourcePath(resultSet.getString(ABSOLUTE_FILE_PATH_COLUMN));
				
				// createTempFile adds a unique part to the name, so entries with the same name do
				// not overwrite each other. It rejects a prefix shorter than three characters,
				// which surfaces as HotPotato.
				currentFile = File.createTempFile(resourcePath.packageName,new StringBuffer().append(".").append(resourcePath.fileName).toString());
				// The files remain until the JVM exits, and nothing here deletes them sooner.
				currentFile.deleteOnExit();
				
				out = new FileOutputStream(currentFile);
				writer = new StreamWriter(out);
				try {
					writer.write(content);
				} finally {
					writer.close();
				}
				list.add(currentFile);
			}

		} catch (Exception e) {
			throw new HotPotato(e);
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) {
				//NO-OP
			}
			try {
				statement.close();
			} catch (Exception e) {
				//NO-OP
			}
			try {
				connection.close();
			} catch (Exception e) {
				//NO-OP
			}
		}
		return list;
	}

	/**
	 * Retrieves the content field for the record specified by package and file name.
	 * 
	 *
	 * @return An input stream containing the content field, or null if no record matches.
	 */
	public InputStream find(String packageName,String fileName) throws HotPotato {
		// No % is appended and wildcards in the names are escaped, so the LIKE matches only the
		// exact path.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		InputStream content = null;
		String absoluteFilePath = escapeWildcards(resolveFilePath(packageName,fileName));

		try {
			connection = getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(schema);
			sql.append(".");
			sql.append(PREFERENCE_TABLE);
			sql.append(" where ");
			sql.append(ABSOLUTE_FILE_PATH_COLUMN);
			sql.append(" like ? escape '\\' and ");
			sql.append(TABLE_SPACE_ID_COLUMN);
			sql.append("=?");

			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, absoluteFilePath);
			statement.setString(2,tableSpaceIdentifier);
			resultSet = statement.executeQuery();
			InputStream lobStream = null;
			if (resultSet.next()) {
			    // CLOB is tried first, and a driver error from getClob on a BLOB column switches
			    // to the binary path.
			    try {
			        Clob clob = resultSet.getClob(CONTENT_COLUMN);
			        lobStream = clob.getAsciiStream();
			    } catch(SQLException e) {
			        Blob blob = resultSet.getBlob(CONTENT_COLUMN);
			        lobStream = blob.getBinaryStream();
			    }

				// On success the result set, statement and connection are not closed here. They go
				// with the returned stream, so callers should close it.
				content = new SqlInputStream(lobStream,resultSet,statement,connection);
			} else {
				// When nothing matches, everything is closed here and null is returned.
				try {
					resultSet.close();
				} catch(Exception e) {
				    //NO-OP
				}
				try {
					statement.close();
				} catch (Exception e) {
					//NO-OP
				}
				try {
					connection.close();
				} catch (Exception e) {
					//NO-OP
				}
			}
			return content;
		} catch (Exception e) {
			try {
				resultSet.close();
			} catch (Exception e2) {
				// NO-OP
			}
			try {
				statement.close();
			} catch (Exception e2) {
				// NO-OP
			}
			try {
				connection.close();
			} catch (Exception e2) {
				// NO-OP
			}
			throw new HotPotato(e);
		}
	}


	/**
	 * Dots become slashes and a package is always followed by '/'. For example,
	 * ("common.preference","config.txt") gives "common/preference/config.txt", ("one",null) gives
	 * "one/", and both null gives "".
	 */
	private String resolveFilePath(String packageName,String fileName) {
		StringBuffer absoluteFilePath = new StringBuffer();
		if(null != packageName) {
			absoluteFilePath.append(packageName.replace('.','/'));
			absoluteFilePath.append('/');
		}
		if(null != fileName) {
			absoluteFilePath.append(fileName);
		}
		return absoluteFilePath.toString();
	}
	
	/**
	 * Escapes the LIKE wildcards _ and %, and the escape character itself, with a backslash.
	 */
	private String escapeWildcards(String absoluteFilePath) {
		return absoluteFilePath.replaceAll("([\\\\_%])","\\\\$1");
	}
	
	private void readConnectionProperties(String propertyFile) {
        ResourceBundle bundle = ResourceBundle.getBundle(propertyFile,Locale.getDefault(),new PreferenceClassLoader(environmentName,true),PreferenceClassLoader.BUNDLE_CONTROL);
		// schema is required. A missing schema throws MissingResourceException, which init uses to
		// fall back to the deprecated file.
		schema = bundle.getString(SCHEMA);
		
		// use.datasource and datasource are optional together. If use.datasource is true but
		// datasource is missing, useDataSource is reset to false and the direct JDBC settings
		// become required.
		try {
			useDataSource = Boolean.valueOf(bundle.getString(USE_DATASOURCE)).booleanValue();
			dataSource = bundle.getString(DATASOURCE);
		} catch(Exception e) {
			useDataSource = false;
		}
		

		// In direct mode all five keys are required, and a missing one throws
		// MissingResourceException.
		if(!useDataSource) {
			user = bundle.getString(USER);
			password = bundle.getString(PASSWORD);
			url = bundle.getString(URL);
			database = bundle.getString(DATABASE);
			driver = bundle.getString(DRIVER);
		}

	}
	
	/**
	 * This overrides the id read in init for every later query on this instance.
	 */
	public void setTableSpaceIdentifier(String tableSpaceIdentifier) {
		this.tableSpaceIdentifier = tableSpaceIdentifier;
	}

    private Logger logger = Logger.getLogger(
            new StringBuffer().append("preferncereservoir.").append(getClass().getName()).toString());
    
	/**
	Provide a means for the subclass to get a connection from the pool. 
	
	@return an available connection.
	
	@exception IllegalAccessException If you do not have access to the class file
	@exception InstantiationException If there is a problem instantiating (creating) an instance of the driver's class.
	@exception ClassNotFoundException If the driver class file cannot be found.
	@exception SQLException If there is a problem with the Driver or the connection.
	*/
	protected Connection getConnection() throws ClassNotFoundException,
													IllegalAccessException,
													InstantiationException,
													SQLException {
	
		Connection connection = null;
		if(useDataSource) {
			connection = ConnectionManager.getInstance().getConnection(dataSource);
		} else {
			// Loading the driver class lets it register itself before the connection is requested.
			Class.forName(driver).newInstance();
			// url and database are joined with nothing between them, so url must end with its own
			// separator, e.g. a url ending in ":1524:" followed by "orad86".
			connection = ConnectionManager.getInstance().getConnection(
			                new StringBuffer().append(url).append(database).toString()
			                ,user,password,getClass().getName());
		}

		return connection;
	}
	
	/**
	 * This lets a caller switch to a data source after construction. init still needs readable
	 * connection properties.
	 */
	protected void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	protected void setUseDataSource(boolean useDataSource) {
		this.useDataSource = useDataSource;
	}
	
	private String environmentName = null;
	private String driver = null;
	private String url = null;
	private String database = null;
	private String schema = null;
	private String user = null;
	private String password = null;
	/**
	 * The field is protected so same-package tests can read the resolved id.
	 */
	protected String tableSpaceIdentifier = null;
	private boolean useDataSource = false;
	private String dataSource = null;

	
    private static final String ACTIVE_LEVEL = "active.level";
    private static final String ENVIRONMENT = "environment";
    private static final String DRIVER = "driver";
	private static final String URL = "url";
	private static final String DATABASE = "database";
	private static final String SCHEMA = "schema";	
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String USE_DATASOURCE = "use.datasource";
	private static final String DATASOURCE = "datasource";
	private static final String TABLE_SPACE_ID_COLUMN = "table_space_id";
	private static final String ABSOLUTE_FILE_PATH_COLUMN = "absolute_file_path";
	private static final String CONTENT_COLUMN = "content";
	private static final String PREFERENCE_TABLE = "preference"; 
	
}
