/*
 * Tests PreferencePackHandler by building small preference-pack XML strings, parsing each with
 * ValidatingXmlParser with the handler attached, and comparing what the handler wrote to an
 * in-memory stream against expected "name=value" lines. Each test does the same steps in the same
 * order: create a ByteArrayOutputStream, create the handler with a preference set name and an
 * environment name, attach it as the content handler, call parseXml, then read the stream. The
 * cases cover how a named set, its environment and default.environment blocks, and the shared
 * default.preference.set are merged, including ordering, overriding, extend.default, unknown
 * names, escaping and nested XML values.
 */
package com.milavel.tugboat.xml;

import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

/**
 * Unit tests for PreferencePackHandler
 * 
 */

public class PreferencePackHandlerTest extends TestCase 
{
	/**
	 * JUnit 3 style constructor: the test name is handed to TestCase, which uses it to select the
	 * test method to run.
	 */
	public PreferencePackHandlerTest(String name)
	{
		super(name);
	}
	
	/**
	 * The expected line shows spaces and '=' inside the name and the value being backslash-escaped
	 * in the .properties style, while the '=' between name and value stays plain.
	 */
	public void testEscapeSpaceAndEquals() throws Exception
	{
		// The parts are joined without line breaks, so the only text between tags is runs of
		// spaces; the expected outputs show that this text never reaches the stream.
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
				"      <default.environment>" + 
				"         <preference name=\"element  plus  attribute=value\" value=\"my value\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set/>" +
		 "</preference.pack>";
		
		// Held as an OutputStream so the handler gets a plain stream, while toString() on the
		// ByteArrayOutputStream later returns everything written.
		OutputStream outputStream = new ByteArrayOutputStream();
		// The arguments are the preference set name, the environment name and the sink, in the
		// same order PreferencePackReader passes them; environment "a" has no block here, so
		// default.environment supplies the value.
		PreferencePackHandler handler = 
			new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		// The parser reads the XML from the string itself, so no file or resource is involved.
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		// The handler is attached before parseXml so it receives the events of that parse;
		// PreferencePackReader follows the same order.
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Worked example: the name "element  plus  attribute=value" becomes element\ \ plus\ \
		// attribute\=value, the value "my value" becomes my\ value, and one newline ends the
		// entry; in Java source each \\ is a single backslash.
		String expected = "element\\ \\ plus\\ \\ attribute\\=value=my\\ value\n";
		
		assertEquals(expected, outputStream.toString());
	}

	/**
	 * Checks only the found() flag, read after the parse, for a pack that contains the requested
	 * set name.
	 */
	public void testFound() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set/>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		PreferencePackHandler handler = 
			new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		assertEquals(true, handler.found());
	}
	
	/**
	 * The pack has no default.preference.set at all, so the only output is what the set's
	 * environment "a" block supplies; the empty default.environment adds nothing.
	 */
	public void testEnvironmentNoDefaultPreferenceSet() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment/>" +
				"   </preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		// The handler is held as an XmlHandler, which is the type setContentHandler is given here.
		XmlHandler handler = new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		String expected = "preferenceOne=aPreferenceOneValue\n";
		
		assertEquals(expected, outputStream.toString());
	}
	
	/**
	 * The set says extend.default="no", so nothing from default.preference.set is expected:
	 * neither its preferenceOne for environment "a" nor its hello=world.
	 */
	public void testNoExtendDefault() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extend.default=\"no\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment/>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Only the set's own environment "a" value appears, although the default set has a
		// different value for the same name and an extra name.
		String expected = "preferenceOne=aPreferenceOneValue\n";
		
		assertEquals(expected, outputStream.toString());
	}
	
	/**
	 * With extend.default="yes" on both the set and the environment, the set's values come first
	 * and the default set only adds names not yet written.
	 */
	public void testOverrideDefaultPreferenceSet() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"earth\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Trace: preferenceOne comes from the set's "a" block and hello=earth from its
		// default.environment; from default.preference.set, preferenceOne and hello=world are
		// dropped because those names were already written, and only goodbye=world is added.
		String expected = "preferenceOne=aPreferenceOneValue\n" +
			"hello=earth\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * Two sets share names; asking for "properties/first" must yield only that set's values plus
	 * what the default set adds, with nothing from "properties/second".
	 */
	public void testGetFirstResource() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldOne\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceTwo\" value=\"aPreferenceTwoValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldTwo\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/first", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// preferenceOne keeps the first set's value over the default set's, hello takes worldOne,
		// and goodbye=world is the only name the default set contributes.
		String expected = "preferenceOne=aPreferenceOneValue\n" +
			"hello=worldOne\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * Same pack, second set: that set has no preferenceOne, so the default set's environment "a"
	 * value fills it in.
	 */
	public void testGetSecondResource() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldOne\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceTwo\" value=\"aPreferenceTwoValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldTwo\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/second", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Order traced: the set's environment "a" entry, then its default.environment entry, then
		// the default set's environment "a" entry, then its default.environment entries;
		// hello=world is dropped because hello=worldTwo was written first.
		String expected = "preferenceTwo=aPreferenceTwoValue\n" +
			"hello=worldTwo\n" +
			"preferenceOne=defaultAPreferenceOneValue\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * Environment "b" has no block anywhere, so every environment "a" entry, in both the set and
	 * the default set, is skipped.
	 */
	public void testGetSecondResourceEnvironmentB() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldOne\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceTwo\" value=\"aPreferenceTwoValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldTwo\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/second", "b", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Only default.environment entries remain: the set's hello=worldTwo, then goodbye=world
		// from the default set, with its hello=world dropped as already written.
		String expected = "hello=worldTwo\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * "properties/none" matches no preference.set, so the whole output comes from
	 * default.preference.set alone.
	 */
	public void testGetDefaultsOnly() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldOne\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceTwo\" value=\"aPreferenceTwoValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldTwo\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/none", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Within the default set, the environment "a" entry is written before the
		// default.environment entries.
		String expected = "preferenceOne=defaultAPreferenceOneValue\n" +
			"hello=world\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * No matching set and no environment "b" block leave only the default set's
	 * default.environment entries.
	 */
	public void testGetDefaultsOnlyEnviromentB() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldOne\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <preference.set name=\"properties/second\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceTwo\" value=\"aPreferenceTwoValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"worldTwo\"/>" +
				"      </default.environment>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"         <preference name=\"goodbye\" value=\"world\"/>" +	
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/none", "b", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		String expected = "hello=world\n" +
			"goodbye=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * The set's default.environment is empty, so hello comes only from the default set, while the
	 * default set's preferenceOne is dropped because the set's environment "a" already wrote that
	 * name.
	 */
	public void testPreferencePack() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment/>" +
				"   </preference.set>" +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		String expected = "preferenceOne=aPreferenceOneValue\n" +
			"hello=world\n";
		
		assertEquals(expected, outputStream.toString());
		
	}
	
	/**
	 * Same shape as the escape test but with no whitespace between tags and an empty
	 * default.preference.set, which must add nothing.
	 */
	public void testEmptyDefaultPreferenceSet() throws Exception
	{
		String xml = "<preference.pack>" +
				"<preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
				"<default.environment>" + 
				"<preference name=\"hello\" value=\"world\"/>" +
				"</default.environment>" +
				"</preference.set>" +
				"<default.preference.set/>" +
		 "</preference.pack>";
		
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/resource.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// Environment "a" has no block in the set, so the set's default.environment value is the
		// single line.
		String expected = "hello=world\n";
		
		assertEquals(expected, outputStream.toString());
	}
	
	/**
	 * Here a preference carries nested XML instead of a value attribute; each '\n' char appended
	 * to the String puts a real newline between the parts.
	 */
	public void testPreferencePackWithXmlProperty() throws Exception
	{
		String xml = "<preference.pack>" +
				"   <preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment/>" +
				"   </preference.set>" +				
				"   <preference.set name=\"properties/atlas.properties\" extend.default=\"no\">" +
				'\n' +
				"      <environment name=\"a\" extend.default=\"no\">" + 
				'\n' +
				"           <preference name=\"atlas\">" + 
				'\n' +
				"                <neighborhood.set>" + 
				'\n' +
				"                    <neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"/>" + 
				'\n' +	
				"                </neighborhood.set>" +			
				'\n' +
				"           </preference>" +
				'\n' +
				"      </environment>" +
				'\n' +
				"      <default.environment>" +
				'\n' +
				"           <preference name=\"atlas.properties\">" +
				'\n' +
				"                <neighborhood.set>" + 
				'\n' +
				"                    <neighborhood name=\"one\" pid=\"1\" url=\"http://one.default/servlet\"/>" +
				'\n' +
				"                </neighborhood.set>" + 
				'\n' +
				"           </preference>" +
				'\n' +
				"      </default.environment>" +
				'\n' +
				"   </preference.set>" + 
				'\n' +
				"   <preference.set name=\"properties/other.properties\" extend.default=\"no\">" +
				'\n' +
				"      <default.environment>" +
				'\n' +
				"           <preference name=\"other\">" +
				'\n' +
				"                <other.set>" +
				'\n' +
				"                    <other>this has &amp;amp; enitity</other>" +
				'\n' +	
				"                </other.set>" +	
				'\n' +		
				"           </preference>" +
				'\n' +
				"      </default.environment>" +
				'\n' +
				"   </preference.set>" +
				'\n' +
				"   <default.preference.set>" +
				"      <environment name=\"a\" extend.default=\"yes\">" + 
				"         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
				"      </environment>" +
				"      <default.environment>" + 
				"         <preference name=\"hello\" value=\"world\"/>" +
				"      </default.environment>" +	
				"   </default.preference.set>" +
		 "</preference.pack>";
		
		// The "atlas" set's environment "a" block sets extend.default="no"; the expected line
		// shows that its default.environment entry (named atlas.properties) is not written, and
		// the set-level "no" keeps out every default.preference.set entry.
		OutputStream outputStream = new ByteArrayOutputStream();
		XmlHandler handler = new PreferencePackHandler("properties/atlas.properties", "a", outputStream);
		
		ValidatingXmlParser xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// The nested markup becomes the value on one line: newlines and indentation between tags
		// are gone, attributes keep their order, and the empty neighborhood element is written as
		// a start tag followed by an end tag.
		String expected = "atlas=<neighborhood.set><neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"></neighborhood></neighborhood.set>\n";
		
		assertEquals(expected, outputStream.toString());
		
		// A new stream and handler are needed because the old stream still holds the atlas line
		// and the assertion compares the whole buffer.
		outputStream = new ByteArrayOutputStream();
		handler = new PreferencePackHandler("properties/other.properties", "a", outputStream);
		
		// As in PreferencePackReader, each pass over the same XML string builds a new parser
		// around the new handler.
		xmlParser = new ValidatingXmlParser(xml, null);
		xmlParser.setContentHandler(handler);
		
		xmlParser.parseXml();
		
		// The literal &amp;amp; parses to the text &amp;, and the expected value shows that text
		// written back unchanged, not escaped again. The set's default.environment is used even
		// though the set has extend.default="no", since there is no environment "a".
		expected = "other=<other.set><other>this has &amp; enitity</other></other.set>\n";
		
		assertEquals(expected, outputStream.toString());
	}
}
