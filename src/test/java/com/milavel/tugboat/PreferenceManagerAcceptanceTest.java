/*
 * Checks the HTML rows that PreferenceManager builds for a preference set by calling
 * writePreferenceSet on in-memory PreferenceSets and comparing the exact markup appended to a
 * StringBuffer. The cases cover anchor names, input field sizes and the escaping of ampersands and
 * double quotes. The page-level doIt method is only exercised by a method that JUnit 3 skips, and
 * that method prints the page without asserting anything.
 */
package com.milavel.tugboat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import junit.framework.TestCase;

public class PreferenceManagerAcceptanceTest extends TestCase
{
    /**
     * JUnit 3 runs only public methods whose names start with "test", so the leading x keeps this
     * from running. If called, its output depends on which preference pack and properties files
     * the classpath provides.
     */
    public void xtestDoIt() 
        throws Exception
    {
        PreferenceManager preferenceManager = 
            new PreferenceManager();
        
        OutputStream out = new ByteArrayOutputStream();
        preferenceManager.doIt
        (
            "serverName", 
            "properties",
            "preference.pack.xml",
            out
        );
        
        String actual = out.toString();
        System.out.println(actual);
    }
    
    public void testWritePreferenceSetMethod() 
        throws Exception
    {
        PreferenceManager preferenceManager =
            new PreferenceManager();
        
        StringBuffer out = new StringBuffer();
        // The anchor name comes from replacing '/' and '.' with '_', so "properties/first" becomes
        // "properties_first".
        PreferenceSet set = new PreferenceSet("properties/first");
        set.getPreferences().add(new Preference("preferenceOne", "aPreferenceOneValue"));
        set.getPreferences().add(new Preference("hello", "worldOne"));
        set.getPreferences().add(new Preference("goodbye", "world"));
        
        ArrayList list = new ArrayList();
        // Every value here is at most 25 characters long, so each input gets size=25.
        preferenceManager.writePreferenceSet(set, out, list);
        
        String 
            expected = "<tr><td colspan=2><a name=\"properties_first\"><font face=\"verdana\" size=-1><strong>properties/first</strong>&nbsp;<a href=\"#top\">top</a></font></a></td></tr><tr><td><font face=\"verdana\" size=-1>preferenceOne</font></td><td><input name=\"properties/first/preferenceOne\" value=\"aPreferenceOneValue\" size=25></td></tr><tr><td><font face=\"verdana\" size=-1>hello</font></td><td><input name=\"properties/first/hello\" value=\"worldOne\" size=25></td></tr><tr><td><font face=\"verdana\" size=-1>goodbye</font></td><td><input name=\"properties/first/goodbye\" value=\"world\" size=25></td></tr><tr><td><br><br></td></tr>",
            actual = out.toString();
        // The expected rows appear in the order the preferences were added to the set.
        assertEquals(expected, actual);
    }

    public void testWriteEncodedXml() 
        throws Exception
    {
        PreferenceManager preferenceManager =
            new PreferenceManager();
        
        StringBuffer out = new StringBuffer();
        PreferenceSet set = new PreferenceSet("properties/atlas.properties");
        // The value is longer than 50 characters, so the field gets size=100. Its double quotes
        // become &quot;, but '<' and '>' pass through unchanged, because encodeEntities only
        // replaces '&' and '"'.
        set.getPreferences().add(
            new Preference(
                "atlas",
                "<neighborhood.set><neighborhood name=\"one\" pid=\"1\"" 
                    + " url=\"http://one.a/servlet\"></neighborhood>"
                    + "</neighborhood.set>"
            )
        );
        
        ArrayList list = new ArrayList();
        preferenceManager.writePreferenceSet(set, out, list);
        
        String 
            expected = 
                "<tr><td colspan=2><a name=\"properties_atlas_properties\"><font face=\"verdana\" size=-1><strong>properties/atlas.properties</strong>&nbsp;<a href=\"#top\">top</a></font></a></td></tr>"
                + "<tr><td><font face=\"verdana\" size=-1>atlas</font></td>"
                + "<td><input name=\"properties/atlas.properties/atlas\" "
                + "value=\"<neighborhood.set><neighborhood name=&quot;one&quot; pid=&quot;1&quot;"
                + " url=&quot;http://one.a/servlet&quot;></neighborhood></neighborhood.set>"
                + "\" size=100></td></tr><tr><td><br><br></td></tr>",
            actual = out.toString();
        assertEquals(expected, actual);
        
        // make sure entities get encoded, too
        set = new PreferenceSet("properties/other.properties");
        // This value is 52 characters long, so its field size is 100. Its existing &amp; is
        // escaped again to &amp;amp;.
        set.getPreferences().add(
            new Preference(
                "xml",
                "<xml.set><xml>this has &amp; enitity</xml></xml.set>"
            )
        );
        // The name "%41" is written as-is, with no URL decoding. The 7-character value gets size
        // 25, and its '&' is escaped, giving &amp;ldquo;.
        set.getPreferences().add(
            new Preference(
                "%41",
                "&ldquo;"
            )
        );
        // The quote in the name is escaped only inside the input's name attribute; the label cell
        // shows it raw. '&' is replaced before '"', so the &quot; produced from the name is not
        // escaped a second time.
        set.getPreferences().add(
            new Preference(
                "\"",
                "&quot;"
            )
        );
        
        // A fresh list is used because writeNameAndValue appends each field name to the one it is
        // given.
        list = new ArrayList();
        // The buffer is cleared so that only the second set's rows are compared.
        out.setLength(0);
        preferenceManager.writePreferenceSet(set, out, list);

        expected = 
                "<tr><td colspan=2><a name=\"properties_other_properties\"><font face=\"verdana\" size=-1><strong>properties/other.properties</strong>&nbsp;<a href=\"#top\">top</a></font></a></td></tr>"
                + "<tr><td><font face=\"verdana\" size=-1>xml</font></td>"
                + "<td><input name=\"properties/other.properties/xml\" "
                + "value=\"<xml.set><xml>this has &amp;amp; enitity</xml></xml.set>"
                + "\" size=100></td></tr>"
                + "<tr><td><font face=\"verdana\" size=-1>%41</font></td>"
                + "<td><input name=\"properties/other.properties/%41\" "
                + "value=\"&amp;ldquo;"
                + "\" size=25></td></tr>"
                + "<tr><td><font face=\"verdana\" size=-1>\"</font></td>"
                + "<td><input name=\"properties/other.properties/&quot;\" "
                + "value=\"&amp;quot;"
                + "\" size=25></td></tr>"
                + "<tr><td><br><br></td></tr>";
        actual = out.toString();
        assertEquals(expected, actual);
    }


}
