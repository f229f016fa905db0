/*
 * Unit tests for ApplyPreferences. They check that a parameter name is split at its last slash
 * into a preference set and a name. They also check the exact XML text buildPreferencePack writes
 * from a servlet-style parameter map.
 */
package com.milavel.tugboat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import junit.framework.TestCase;

public class ApplyPreferencesTest extends TestCase {
  public ApplyPreferencesTest(String name) {
    super(name);
  } // end ApplyPreferencesTest()

  public void testGetPreferenceName() throws Exception {
    String name = "properties/PreferenceReservoir.properties/database";
    ApplyPreferences applyPreferences = new ApplyPreferences();
    // The split happens at the last slash, so the set name keeps its inner slash and the file
    // name.
    assertEquals("properties/PreferenceReservoir.properties", applyPreferences.getPreferenceSet(name));
    assertEquals("database", applyPreferences.getPreferenceName(name));
  } // end testGetPreferenceName()

  public void testBuildPreferencePack() throws Exception {
    // Set before building so the environment lookup in buildPreferencePack finds a value.
    System.setProperty("environment", "unitTest");

    HashMap parameters = new HashMap();
    // Values are String arrays as in a servlet parameter map; only the first element is read.
    parameters.put("properties/PreferenceReservoir.properties/database", new String[] {"orad86"});
    parameters.put("properties/PreferenceReservoir.properties/driver", new String[] {"oracle.jdbc.driver.OracleDriver"});
    parameters.put("properties/identity.properties/retry.delay", new String[] {"1000"});
    parameters.put("properties/identity.properties/retry.limit", new String[] {"5"});
    // Starts with '<' and parses as XML, so it is written as element content rather than a value
    // attribute.
    parameters.put("properties/atlas.properties/atlas", new String[] {"<neighborhood.set><neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"></neighborhood></neighborhood.set>"});
    // Parses as XML, so only ampersands are re-encoded: "&amp;" becomes "&amp;amp;" and "&ensp;"
    // becomes "&amp;ensp;".
    parameters.put("properties/xml.properties/with.entity", new String[] {"<xml.set><xml>test &amp; in &ensp; property</xml></xml.set>"});
    // Not XML, so name and value are entity-encoded: '&' becomes "&#x26;" and '"' becomes
    // "&#x22;". The '%' in "%B2" is printable and kept.
    parameters.put("properties/entity.properties/&", new String[] {"&amp;"});
    parameters.put("properties/entity.properties/%B2", new String[] {"&ensp;"});
    parameters.put("properties/entity.properties/\"", new String[] {"&quot;"});
    
    OutputStream out = new ByteArrayOutputStream();
    ApplyPreferences applyPreferences = new ApplyPreferences();
    applyPreferences.buildPreferencePack(parameters, out);

    StringBuffer expected = new StringBuffer();
    expected.append("<preference.pack>");
    // A new preference.set opens whenever the prefix before the last slash changes. Each set
    // carries extend.default="no" and a single default.environment.
    expected.append("<preference.set name=\"properties/PreferenceReservoir.properties\" extend.default=\"no\">");
    expected.append("<default.environment>");
    expected.append("<preference name=\"database\" value=\"orad86\"/>");
    expected.append("<preference name=\"driver\" value=\"oracle.jdbc.driver.OracleDriver\"/>");
    expected.append("</default.environment>");
    expected.append("</preference.set>");

    // Sets follow sorted key order: "PreferenceReservoir" precedes "atlas" because uppercase
    // letters sort before lowercase.
    expected.append("<preference.set name=\"properties/atlas.properties\" extend.default=\"no\">");
    expected.append("<default.environment>");
    expected.append("<preference name=\"atlas\">");
    expected.append("<neighborhood.set><neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"></neighborhood></neighborhood.set>");
    expected.append("</preference>");
    expected.append("</default.environment>");
    expected.append("</preference.set>");

    expected.append("<preference.set name=\"properties/entity.properties\" extend.default=\"no\">");
    expected.append("<default.environment>");
    // Within a set, order follows the raw key characters: '"' (0x22) before '%' (0x25) before '&'
    // (0x26).
    expected.append("<preference name=\"&#x22;\" value=\"&#x26;quot;\"/>");
    expected.append("<preference name=\"%B2\" value=\"&#x26;ensp;\"/>");
    expected.append("<preference name=\"&#x26;\" value=\"&#x26;amp;\"/>");
    expected.append("</default.environment>");
    expected.append("</preference.set>");

    expected.append("<preference.set name=\"properties/identity.properties\" extend.default=\"no\">");
    expected.append("<default.environment>");
    expected.append("<preference name=\"retry.delay\" value=\"1000\"/>");
    expected.append("<preference name=\"retry.limit\" value=\"5\"/>");
    expected.append("</default.environment>");
    expected.append("</preference.set>");

    expected.append("<preference.set name=\"properties/xml.properties\" extend.default=\"no\">");
    expected.append("<default.environment>");
    expected.append("<preference name=\"with.entity\">");
    expected.append("<xml.set><xml>test &amp;amp; in &amp;ensp; property</xml></xml.set>");
    expected.append("</preference>");
    expected.append("</default.environment>");
    expected.append("</preference.set>");

    expected.append("</preference.pack>");

    String actual = out.toString();

    assertEquals(expected.toString(), actual);
  } // end testBuildPreferencePack(...)
} // end ApplyPreferencesTest
