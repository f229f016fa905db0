/*
 * Filters a preference pack down to properties text for one named set and one environment.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class PreferencePackFilterPumpTest extends TestCase {

	public PreferencePackFilterPumpTest(String name) {
		super(name);
	}

	public void testFilter() throws Exception {
		String pack = "<preference.pack>" +
				"<preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"<environment name=\"qa\" extend.default=\"yes\">" +
				"<preference name=\"hello\" value=\"qa world\"/>" +
				"</environment>" +
				"<default.environment><preference name=\"hello\" value=\"world\"/></default.environment>" +
				"</preference.set>" +
				"<preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"<default.environment><preference name=\"second\" value=\"two\"/></default.environment>" +
				"</preference.set>" +
				"<default.preference.set>" +
				"<default.environment><preference name=\"goodbye\" value=\"world\"/></default.environment>" +
				"</default.preference.set>" +
				"</preference.pack>";
		String actual = StreamHelper.toString(
				new PreferencePackFilterPump(new ByteArrayInputStream(pack.getBytes()), "properties/first", "qa"));
		// For set properties/first in qa, qa's hello replaces the default one and the second set
		// is dropped. The default.preference.set adds goodbye, and the space in "qa world" is
		// escaped as in a properties file.
		assertEquals("hello=qa\\ world\ngoodbye=world\n", actual);
	}
}
