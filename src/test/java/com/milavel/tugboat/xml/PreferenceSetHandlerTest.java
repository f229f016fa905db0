/*
 * Tests run PreferenceSetHandler through ValidatingXmlParser. Each test builds a preference.set
 * document as a string and gives the handler an environment name and an in-memory stream. It then
 * parses the document and compares what was written with the expected name=value lines. The
 * handler is attached with setContentHandler before parseXml, and the stream is read only after
 * parsing returns. The cases cover a matching environment that extends the default, one that does
 * not, unmatched and null names, a default.environment placed before an environment, and nested
 * markup used as a preference value.
 */
package com.milavel.tugboat.xml;

import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.xml.DocTypeHelper;
import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

/**
 * Each test parses the same preference.set shape with a different environment name and compares
 * the exact name=value output, newline-terminated.
 */
public class PreferenceSetHandlerTest extends TestCase
{
    /**
     * The name passed to super is the test method JUnit 3 runs when it builds this case by name.
     */
    public PreferenceSetHandlerTest ( String name )
    {
        super ( name );
    }

    // validates the sample preference set against preference.set.dtd (disabled)
	public void xtestValidateSample() throws Exception
	{
		// JUnit 3 runs only public methods whose names start with "test", so the x prefix keeps
		// this out of the suite.
		ValidatingXmlParser parser = new ValidatingXmlParser(
			ClassPathHelper.openStream("dtd", "preference.set.sample.xml"),
			DocTypeHelper.convert("preference.set.dtd"));
		// No content handler is set, so this run checks only that the sample parses with the DTD
		// supplied above without throwing.
		parser.parseXml();
	}

    /**
     * The first four tests share the same input and differ only in the environment name given to
     * the handler, so any difference in their expected output comes from that name alone.
     */
    public void testExtendDefault ( )
        throws Exception
    {
        String input = "<preference.set>" +
            "   <environment name=\"a\" extend.default=\"yes\">" +
            "      <preference name=\"preferenceOne\" value=\"qaPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <environment name=\"b\" extend.default=\"no\">" +
            "      <preference name=\"preferenceOne\" value=\"prodPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "</preference.set>";
        // The handler writes into this byte buffer, and out.toString() decodes it with the
        // platform default charset, which is enough for these ASCII values.
        OutputStream out = new ByteArrayOutputStream ( );
        XmlHandler handler = new PreferenceSetHandler ( "a", out );
        // These parses pass null where the disabled sample test passes the converted DTD.
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        // Attaching the handler here routes the parse events to it, and nothing is read from out
        // until parseXml has returned.
        parser.setContentHandler ( handler );
        parser.parseXml ( );
        // Environment a extends the default. preferenceOne comes from a, preferenceTwo from the
        // default's element text, and the default preferenceOne is dropped as a duplicate.
        String expected = "preferenceOne=qaPreferenceOneValue\npreferenceTwo=defaultPreferenceTwoValue\n";
        // The comparison is exact, so line order, the newline after every line, including the
        // last, and the lack of spaces around the equals sign all count.
        assertEquals ( expected, out.toString ( ) );
    }
    
    /**
     * Environment b is declared after a, so the handler has to pass over the non-matching a before
     * it reaches the one it selects.
     */
    public void testDoNotExtendDefault ( )
        throws Exception
    {
        String input = "<preference.set>" +
            "   <environment name=\"a\" extend.default=\"yes\">" +
            "      <preference name=\"preferenceOne\" value=\"qaPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <environment name=\"b\" extend.default=\"no\">" +
            "      <preference name=\"preferenceOne\" value=\"prodPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "</preference.set>";
        OutputStream out = new ByteArrayOutputStream ( );
        // Selecting b means its extend.default="no" governs the result, as the comment below
        // traces.
        XmlHandler handler = new PreferenceSetHandler ( "b", out );
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        parser.setContentHandler ( handler );
        parser.parseXml ( );
        // b has extend.default="no", so the default environment contributes nothing, not even
        // preferenceTwo.
        String expected = "preferenceOne=prodPreferenceOneValue\n";
        assertEquals ( expected, out.toString ( ) );
    }
    
    public void testDefault ( )
        throws Exception
    {
        String input = "<preference.set>" +
            "   <environment name=\"a\" extend.default=\"yes\">" +
            "      <preference name=\"preferenceOne\" value=\"qaPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <environment name=\"b\" extend.default=\"no\">" +
            "      <preference name=\"preferenceOne\" value=\"prodPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "</preference.set>";
        // The same input is used here, but the name given to the handler matches neither
        // environment.
        OutputStream out = new ByteArrayOutputStream ( );
        // "g" matches no environment, so extendDefault keeps its initial true and the default
        // environment is written alone.
        XmlHandler handler = new PreferenceSetHandler ( "g", out );
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        parser.setContentHandler ( handler );
        parser.parseXml ( );
        // Here preferenceOne takes the default's value, because no selected environment supplies
        // one to shadow it, and preferenceTwo again comes from element text.
        String expected = "preferenceOne=defaultPreferenceOneValue\npreferenceTwo=defaultPreferenceTwoValue\n";
        assertEquals ( expected, out.toString ( ) );
    }
    
    public void testNullEnvironment ( )
        throws Exception
    {
        String input = "<preference.set>" +
            "   <environment name=\"a\" extend.default=\"yes\">" +
            "      <preference name=\"preferenceOne\" value=\"qaPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <environment name=\"b\" extend.default=\"no\">" +
            "      <preference name=\"preferenceOne\" value=\"prodPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "</preference.set>";
        // This is the same setup as testDefault, except that null replaces the unmatched name.
        OutputStream out = new ByteArrayOutputStream ( );
        // A null environment behaves like an unmatched name.
        XmlHandler handler = new PreferenceSetHandler ( null, out );
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        parser.setContentHandler ( handler );
        parser.parseXml ( );
        // The expected output is identical to testDefault's, which is how the test shows that null
        // and an unmatched name behave the same.
        String expected = "preferenceOne=defaultPreferenceOneValue\npreferenceTwo=defaultPreferenceTwoValue\n";
        assertEquals ( expected, out.toString ( ) );
    }
    
    public void testDefaultEnvironmentNotLast ( )
        throws Exception
    {
        // Unlike the shared input, default.environment here sits between a and b. The selected
        // environment a still comes first, so the expected failure shows that the ordering check
        // also covers environments that are not selected.
        String input = "<preference.set>" +
            "   <environment name=\"a\" extend.default=\"yes\">" +
            "      <preference name=\"preferenceOne\" value=\"qaPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "   <environment name=\"b\" extend.default=\"no\">" +
            "      <preference name=\"preferenceOne\" value=\"prodPreferenceOneValue\"/>" +
            "   </environment>" +
            "</preference.set>";
        OutputStream out = new ByteArrayOutputStream ( );
        // Environment a is the selected one, yet the failure is expected from the later
        // non-selected b.
        XmlHandler handler = new PreferenceSetHandler ( "a", out );
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        parser.setContentHandler ( handler );
        try
        {
            parser.parseXml ( );
            // fail() throws an AssertionFailedError, which is an Error and not an Exception, so it
            // escapes the catch below and the test fails if parsing completes.
            fail ( );
        }
        catch ( java.lang.Exception e )
        {
            // Environment b follows default.environment, so the handler rejects it, and its
            // message is expected to reach the caller unchanged.
            assertEquals ( "environment elements must preceed default.environment element", e.getMessage ( ) );
        }
    }

    public void testXmlInPreferenceValue ( )
        throws Exception
    {
        // The atlas preference has no value attribute. Its child elements become its value and are
        // written back as markup on one output line.
        String input = "<preference.set>" +
            "   <environment name=\"dev\" extend.default=\"no\">" +
            "      <preference name=\"atlas\">" +
            "         <neighborhood.set>" +
            "            <neighborhood name=\"WestHeadnoteService\"" +
            " pid=\"headnotes.services.example\"" +
            " url=\"http://dev.services.example/HeadnoteService/servlet\"/>" +
            "         </neighborhood.set>" +
            "      </preference>" +
            "      <preference name=\"preferenceOne\" value=\"devPreferenceOneValue\"/>" +
            "   </environment>" +
            "   <default.environment>" +
            "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
            "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
            "   </default.environment>" +
            "</preference.set>";
        OutputStream out = new ByteArrayOutputStream ( );
        // Environment dev has extend.default="no", so preferenceTwo from the default is absent and
        // only dev's two preferences are expected.
        XmlHandler handler = new PreferenceSetHandler ( "dev", out );
        ValidatingXmlParser parser = new ValidatingXmlParser ( input, null );
        parser.setContentHandler ( handler );
        parser.parseXml ( );
        // Whitespace between tags is dropped and the self-closing neighborhood gains an end tag.
        // atlas precedes preferenceOne because output follows document order.
        String expected = "atlas=<neighborhood.set>" + 
            "<neighborhood name=\"WestHeadnoteService\"" +
            " pid=\"headnotes.services.example\"" +
            " url=\"http://dev.services.example/" +
            "HeadnoteService/servlet\"></neighborhood></neighborhood.set>\n" +
            "preferenceOne=devPreferenceOneValue\n";
        // An exact match here also fixes the attribute order and double-quote style in the
        // serialized neighborhood element.
        assertEquals ( expected, out.toString ( ) );
    }
}
