/*
 * Checks that ExtractPreferenceSetHandler collects the name of every preference.set in a pack, in
 * document order. An inline pack with three named sets and a default.preference.set is parsed by
 * ValidatingXmlParser with the handler set as its content handler, and the collected list is
 * compared to the expected names. The default.preference.set has no name attribute and is a
 * different element, so it adds nothing to the list.
 */
package com.milavel.tugboat.xml;

import com.milavel.utilities.xml.ValidatingXmlParser;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Test ExtractPreferenceSetHandler
 */
public class ExtractPreferenceSetHandlerTest extends TestCase {
    
    /**
     * Constructor
     */
    public ExtractPreferenceSetHandlerTest(String testName) {
        super(testName);
    }
    
    /**
     * Test handler
     * 
     * @exception Exception on any error
     */
    public void testHandler() throws Exception {
        
        // Input XML
        String input = 
            "<preference.pack>" +
            "   <preference.set name=\"properties/first\" " +
            "extend.default=\"yes\">" +
            "      <environment name=\"a\" extend.default=\"yes\">" +
            "         <preference name=\"preferenceOne\" " +
            "value=\"aPreferenceOneValue\"/>" +
            "      </environment>" +
            "      <default.environment>" +
            "         <preference name=\"hello\" " +
            "value=\"worldOne\"/>" +
            "      </default.environment>" +
            "   </preference.set>" +
            "   <preference.set name=\"properties/second\" " +
            "extend.default=\"yes\">" +
            "      <environment name=\"a\" extend.default=\"yes\">" +
            "         <preference name=\"preferenceTwo\" " +
            "value=\"aPreferenceTwoValue\"/>" +
            "      </environment>" +
            "      <default.environment>" +
            "      </default.environment>" +
            "   </preference.set>" +
            "   <preference.set name=\"properties/third\" " +
            "extend.default=\"yes\">" +
            "      <environment name=\"a\" extend.default=\"yes\">" +
            "         <preference name=\"preferenceTwo\" " +
            "value=\"aPreferenceTwoValue\"/>" +
            "      </environment>" +
            "      <default.environment>" +
            "      </default.environment>" +
            "   </preference.set>" +
            "   <default.preference.set>" +
            "      <environment name=\"a\" extend.default=\"yes\">" +
            "         <preference name=\"preferenceOne\" " +
            "value=\"defaultAPreferenceOneValue\"/>" +
            "      </environment>" +
            "      <default.environment>" +
            "         <preference name=\"hello\" " +
            "value=\"world\"/>" +
            "         <preference name=\"goodbye\" " +
            "value=\"world\"/>" +
            "      </default.environment>" +
            "   </default.preference.set>" +
            "</preference.pack>";
        
        // Create handler and do parse
        ExtractPreferenceSetHandler handler = new ExtractPreferenceSetHandler();
        // The parser reads the XML text passed to it directly, so the test needs no input file.
        ValidatingXmlParser parser = new ValidatingXmlParser(input, null);
        parser.setContentHandler(handler);
        // The handler fills its list during this call, so the list has to be read after it
        // returns.
        parser.parseXml();
        
        // Get list
        List actual = handler.getPreferenceSetList();
        
        // Get expected list
        List expected = new ArrayList();
        // The order matches the document, since the handler appends each name as its start tag is
        // reported.
        expected.add("properties/first");
        expected.add("properties/second");
        // The third set repeats the second's contents, yet it still adds an entry, because only
        // the name attribute is collected.
        expected.add("properties/third");
        
        // Test
        assertEquals(expected, actual);
    }
    
}
