/*
 * Checks, for five environment names in turn, that a text stored in PreferenceReservoir under
 * testpackage and file.text reads back unchanged and is then deleted. Each test sets the
 * environment system property before creating the reservoir; the property stays set for the rest
 * of the JVM, so every test sets its own rather than relying on order.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class EnvironmentBounceAcceptanceTest extends TestCase {
	public EnvironmentBounceAcceptanceTest(String name) {
		super(name);
	} // EnvironmentBounceAcceptanceTest

	public void testDev() throws Exception {
		System.setProperty(PreferenceClassLoader.ENVIRONMENT, "dev");
		String expected = "this is a test";
		// A new reservoir for each test, created after the property is set.
		PreferenceReservoir preferences = new PreferenceReservoir();
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		preferences.insert("testpackage", "file.text", input);
		// The stored text is read back in full through StreamHelper and compared as a String.
		String actual = StreamHelper.toString(preferences.find("testpackage", "file.text"));
		assertEquals(expected, actual);
		// The delete only runs after a passing assertEquals, since a failure throws out of the
		// method first.
		preferences.delete("testpackage", "file.text");
	}
	
	public void testQA() throws Exception {
		// Same steps as testDev; only the environment value differs, so a failure here but not
		// there points at that environment.
		System.setProperty(PreferenceClassLoader.ENVIRONMENT, "qa");
		String expected = "this is a test";
		PreferenceReservoir preferences = new PreferenceReservoir();
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		preferences.insert("testpackage", "file.text", input);
		String actual = StreamHelper.toString(preferences.find("testpackage", "file.text"));
		assertEquals(expected, actual);
		preferences.delete("testpackage", "file.text");
	}
	
	public void testUat() throws Exception {
		System.setProperty(PreferenceClassLoader.ENVIRONMENT, "uat");
		String expected = "this is a test";
		PreferenceReservoir preferences = new PreferenceReservoir();
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		preferences.insert("testpackage", "file.text", input);
		String actual = StreamHelper.toString(preferences.find("testpackage", "file.text"));
		assertEquals(expected, actual);
		preferences.delete("testpackage", "file.text");
	}
	
	public void testAt() throws Exception {
		System.setProperty(PreferenceClassLoader.ENVIRONMENT, "at");
		String expected = "this is a test";
		PreferenceReservoir preferences = new PreferenceReservoir();
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		preferences.insert("testpackage", "file.text", input);
		String actual = StreamHelper.toString(preferences.find("testpackage", "file.text"));
		assertEquals(expected, actual);
		preferences.delete("testpackage", "file.text");
	}
	
	public void testProd() throws Exception {
		// Last of the five; the property is left as prod when the class finishes.
		System.setProperty(PreferenceClassLoader.ENVIRONMENT, "prod");
		String expected = "this is a test";
		PreferenceReservoir preferences = new PreferenceReservoir();
		InputStream input = new ByteArrayInputStream(expected.getBytes());
		preferences.insert("testpackage", "file.text", input);
		String actual = StreamHelper.toString(preferences.find("testpackage", "file.text"));
		assertEquals(expected, actual);
		preferences.delete("testpackage", "file.text");
	}
	
} // EnvironmentBounceAcceptanceTest
