/*
 * Runs PreferenceReservoir's insert, update, find, delete and list against the database named by
 * the connection properties on the test classpath. Most tests build a reservoir from the
 * environment system properties and delete their entry first, so a leftover row from an earlier
 * run cannot make insert fail. Each test then reads the stored content back through find or list
 * and compares it with what was written.
 */
package com.milavel.tugboat;

import com.javaranch.unittest.helper.sql.pool.JNDIUnitTestHelper;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.utilities.ClassPathHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import junit.framework.TestCase;

public class PreferenceReservoirTest extends TestCase {

	/**
	 * @param name
	 */
	public PreferenceReservoirTest(String name) {
		super(name);
	}
	
	public void testUpdate() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		
		// Clears the entry first so the insert below starts from an empty path.
		preferences.delete("testpackage","file.text");
		preferences.insert("testpackage","file.text",new ByteArrayInputStream("abcdefg".getBytes()));
		// The new value is shorter than the first, so any leftover tail of "abcdefg" would show up
		// in the result.
		preferences.update("testpackage","file.text",new ByteArrayInputStream("abc".getBytes()));
		String actual = StreamHelper.toString(preferences.find("testpackage","file.text"));
		assertEquals("abc",actual);

	}
	
	/**
	 * update replaces only the named file, and keeps its content when the new content cannot be
	 * stored.
	 */
	public void testUpdateKeepsOtherFilesAndTheContentOnFailure() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		// Deletes every entry under testpackage/, including file.text.old, which file-level
		// deletes leave alone.
		preferences.delete("testpackage");
		preferences.insert("testpackage","file.text",new ByteArrayInputStream("abcdefg".getBytes()));
		// The name begins with file.text, so this row stays only if update's delete matches the
		// exact path rather than a prefix.
		preferences.insert("testpackage","file.text.old",new ByteArrayInputStream("older".getBytes()));

		preferences.update("testpackage","file.text",new ByteArrayInputStream("abc".getBytes()));
		try {
			// The stream fails on its first read, so insert fails while writing the content.
			// Update then puts back the "abc" it read before deleting, and rethrows.
			preferences.update("testpackage","file.text",new InputStream() {
				public int read() throws IOException { throw new IOException("unreadable"); }
			});
			fail();
		} catch(RuntimeException expected) {
		}

		assertEquals("abc",StreamHelper.toString(preferences.find("testpackage","file.text")));
		assertEquals("older",StreamHelper.toString(preferences.find("testpackage","file.text.old")));
		preferences.delete("testpackage");
	}
	
	public void testPreferences() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		String expected = "this is a test";
		InputStream input = new ByteArrayInputStream(expected.getBytes());

		
		preferences.delete("testpackage","file.text");
		preferences.insert("testpackage","file.text",input);
		String actual = StreamHelper.toString(preferences.find("testpackage","file.text"));
		assertEquals(expected,actual);
	}

	/**
	 * JUnit 3 runs only methods whose names start with "test", so the leading x keeps this from
	 * running.
	 */
	public void xtestLargeAmountOfData() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		String expected = StreamHelper.toString(ClassPathHelper.openStream("properties","largeResource.properties"));
		InputStream input = new ByteArrayInputStream(expected.getBytes());

		
		preferences.delete("testpackage","file.text");
		preferences.insert("testpackage","file.text",input);
		OutputStream out = new ByteArrayOutputStream();
		InputStream actualStream = preferences.find("testpackage","file.text");
		
		SlowWriterThread thread = new SlowWriterThread(actualStream,out,true);
		// Calling run directly rather than start copies the stream on the current thread, so out
		// is complete before the assertion.
		thread.run();
		assertEquals(expected,out.toString());
	}
	
	public void testDelete() throws Exception {
		
		PreferenceReservoir preferences = new PreferenceReservoir();

		preferences.delete("testpackage","file.text");
		// find returns null when no row matches, which is how a deleted entry shows.
		assertEquals(null,preferences.find("testpackage","file.text"));
	}
	
	public void testTableSpaceFromIdenitityFile() throws Exception {
	    // The environment property stays set for any test that runs later in the same JVM.
	    System.setProperty("environment","");
	    PreferenceClassLoader.emtpyCache(null);
	    PreferenceReservoir preferences = new PreferenceReservoir();
	    // Checks the table.space.id value that init read from the bundles it found on the
	    // classpath.
	    assertEquals("TugboatTestFromIdentity",preferences.tableSpaceIdentifier);
	    
	    PreferenceClassLoader.emtpyCache("test");
	    // A named environment changes which properties PreferenceClassLoader supplies, so the
	    // identifier differs from the default.
	    preferences = new PreferenceReservoir("test");
	    assertEquals("TestTugboatTestFromIdentity",preferences.tableSpaceIdentifier);
	}
	
	public void testInsert() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		String expected = "this is a test";
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		
		preferences.delete("testpackage","file.text");
		preferences.insert("testpackage","file.text",input);
		String actual = StreamHelper.toString(preferences.find("testpackage","file.text"));
		assertEquals(expected,actual);
	}
	
	public void testInsertUsingDatasource() throws Exception {
		File propertiesFile = new File(System.getProperty("java.io.tmpdir"),"testConnection.properties");
		try {
			String driver = "standin.oracle.OracleStandInDriver";
			String url = "jdbc:oracle-standin:mem:";
			String database = "datasource;INIT=RUNSCRIPT FROM 'classpath:sql/tugboat.sql'";
			String user = "htc_user";
			String password = "PASSWORD_PLACEHOLDER";
			OutputStream fileOut = new FileOutputStream(propertiesFile);
			// Writes tab-separated key and value lines that JNDIUnitTestHelper reads to bind
			// jdbc/TestDataSource.
			fileOut.write("com.javaranch.unittest.helper.sql.pool.JNDIName\tjdbc/TestDataSource\n".getBytes());
			fileOut.write(new StringBuffer().append("com.javaranch.unittest.helper.sql.pool.dbDriver\t").append(driver).append("\n").toString().getBytes());
			// The server value joins url and database, the same way getConnection builds its
			// connection string when no data source is used.
			fileOut.write(new StringBuffer().append("com.javaranch.unittest.helper.sql.pool.dbServer\t").append(url).append(database).append("\n").toString().getBytes());
			fileOut.write(new StringBuffer().append("com.javaranch.unittest.helper.sql.pool.dbLogin\t").append(user).append("\n").toString().getBytes());
			fileOut.write(new StringBuffer().append("com.javaranch.unittest.helper.sql.pool.dbPassword\t").append(password).append("\n").toString().getBytes());
			fileOut.close();
			
			JNDIUnitTestHelper.init(propertiesFile.getAbsolutePath());
			
			PreferenceReservoir preferences = new PreferenceReservoir();
			// These protected setters are reachable because the test shares the package. They
			// switch getConnection over to looking up the named data source.
			preferences.setUseDataSource(true);
			preferences.setDataSource("jdbc/TestDataSource");
			String expected = "this is a test";
			InputStream input = new ByteArrayInputStream(expected.getBytes());
			
			preferences.delete("testpackage","file.text");
			preferences.insert("testpackage","file.text",input);
			String actual = StreamHelper.toString(preferences.find("testpackage","file.text"));
			assertEquals(expected,actual);

		} finally {
			// Runs even when an assertion fails, so the helper's data source does not carry over
			// into other tests.
			JNDIUnitTestHelper.shutdown();
		}
		
	}
	
	public void testList() throws Exception {
		PreferenceReservoir preferences = new PreferenceReservoir();
		String expectedOne = "expected two text";
		String expectedTwo = "expected four text";

		// Removes everything under one/, including the subpackage rows that the inserts below
		// recreate.
		preferences.delete("one");
		preferences.insert("one","two.text",new ByteArrayInputStream(expectedOne.getBytes()));
		// Stored as one/three/four.text, which list("one") still returns because its LIKE pattern
		// is the prefix one/ followed by %.
		preferences.insert("one.three","four.text",new ByteArrayInputStream(expectedTwo.getBytes()));
		
		
		ArrayList list = (ArrayList)preferences.list("one");
		assertEquals(2,list.size());
		Iterator iterator = list.iterator();
		File file = null;
		ArrayList expected = new ArrayList();
		expected.add(expectedOne);
		expected.add(expectedTwo);
		// list returns temporary files in no guaranteed order, so each file's content is checked
		// against both expected strings.
		while(iterator.hasNext()) {
			file = (File)iterator.next();
			assertTrue(expected.contains(StreamHelper.toString(new FileInputStream(file))));
		}
		
		

	}
	

}
