/*
 * Checks PreferencePackReader on small preference packs in two ways. One is addPreferences turning
 * name=value lines into a PreferenceSet. The other is read, which resolves a whole pack for one
 * environment into a list of PreferenceSets. The expected lists show the precedence applied within
 * each set: the matching environment first, then the set's default.environment, then
 * default.preference.set, each adding only names not yet present. They also show that
 * extend.default="no" blocks fallback to defaults, and how entities and nested XML values come
 * out.
 */
package com.milavel.tugboat.xml;

import com.milavel.tugboat.Preference;
import com.milavel.tugboat.PreferenceSet;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class PreferencePackReaderTest extends TestCase
{
    public PreferencePackReaderTest ( String name )
    {
        super ( name );
    }
    
    public void testAddPreferencesMethod ( ) throws Exception
    {
        PreferenceSet preferenceSet = new PreferenceSet ( "one" );
        // Three newline-terminated name=value lines, the same form PreferenceSetHandler writes.
        String preferences = "nameOne=valueOne\nnameTwo=valueTwo\nnameThree=valueThree\n";
        PreferencePackReader reader = new PreferencePackReader ( );
        
        // The set passed in is what gets checked afterwards, so addPreferences is expected to add
        // to it in place.
        reader.addPreferences ( preferenceSet, preferences );
        
        PreferenceSet expected = new PreferenceSet ( "one" );
        expected.getPreferences ( ).add ( new Preference ( "nameOne", "valueOne" ) );
        expected.getPreferences ( ).add ( new Preference ( "nameTwo", "valueTwo" ) );
        expected.getPreferences ( ).add ( new Preference ( "nameThree", "valueThree" ) );
        // Compared with a set built by hand that has the same name and the three pairs in input
        // order.
        assertEquals ( expected, preferenceSet );
    }
    
    public void testReader ( )
        throws Exception
    {
        // Two sets plus a pack-wide default.preference.set, each with an environment a and a
        // default.environment. The second set's default.environment is empty.
        String input = "<preference.pack>" +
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
        List expected = new ArrayList ( );
        PreferenceSet set = new PreferenceSet ( "properties/first" );
        set.getPreferences ( ).add ( new Preference ( "preferenceOne", "aPreferenceOneValue" ) );
        set.getPreferences ( ).add ( new Preference ( "hello", "worldOne" ) );
        // goodbye comes from the pack-wide default. The pack-wide environment a also has
        // preferenceOne, which is left out because this set already has one from its own
        // environment a.
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        set = new PreferenceSet ( "properties/second" );
        set.getPreferences ( ).add ( new Preference ( "preferenceTwo", "aPreferenceTwoValue" ) );
        // The second set has no preferenceOne of its own, so the pack-wide environment a value
        // fills it in. The pack-wide defaults follow, because its own default.environment is
        // empty.
        set.getPreferences ( ).add ( new Preference ( "preferenceOne", "defaultAPreferenceOneValue" ) );
        set.getPreferences ( ).add ( new Preference ( "hello", "world" ) );
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        PreferencePackReader reader = new PreferencePackReader ( );
        
        // Reading for a applies the environment a sections both in each set and in
        // default.preference.set.
        List actual = reader.read ( input, "a" );
        assertEquals ( expected, actual );
        expected = new ArrayList ( );
        set = new PreferenceSet ( "properties/first" );
        // For b no environment matches, so only default sections apply. The set's own
        // hello=worldOne outranks the pack-wide hello=world.
        set.getPreferences ( ).add ( new Preference ( "hello", "worldOne" ) );
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        set = new PreferenceSet ( "properties/second" );
        // The pack-wide preferenceOne is absent here because it lives under environment a.
        set.getPreferences ( ).add ( new Preference ( "hello", "world" ) );
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        
        // Reusing the same reader shows that a second read is not affected by the first.
        actual = reader.read ( input, "b" );
        assertEquals ( expected, actual );
    }
    
    /**
     * Covers entity decoding in names and values, preferences whose value is nested XML, and sets
     * marked extend.default="no".
     */
    public void testWithXmlAsProperty ( )
        throws Exception
    {
        // &#x26; and &#x22; are the character references for & and ". An attribute written as
        // &#x26;amp; decodes once, to the literal text &amp;, not to &.
        String input = "<preference.pack>" +
            // test entity encoding handling by adding preference with value of &amp;
            "\n   <preference.set name=\"properties/first\" extend.default=\"yes\">" +
            "\n      <environment name=\"a\" extend.default=\"yes\">" +
            "\n         <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
            "\n         <preference name=\"&#x26;\" value=\"&#x26;amp;\"/>" +
            "         <preference name=\"%B2\" value=\"&#x26;ensp;\"/>" +
            "         <preference name=\"&#x22;\" value=\"&#x26;quot;\"/>" +
            "      </environment>" +
            "\n      <default.environment>" +
            "\n         <preference name=\"hello\" value=\"worldOne\"/>" +
            "\n      </default.environment>" +
            "\n   </preference.set>" +
            // test handling of xml in property
            "\n   <preference.set name=\"properties/atlas.properties\" extend.default=\"no\">" +
            "\n      <environment name=\"a\" extend.default=\"no\">" +
            "\n           <preference name=\"atlas\">" +
            "\n                <neighborhood.set>" +
            "\n                    <neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"/>" +
            "\n                </neighborhood.set>" +
            "\n           </preference>" +
            "\n      </environment>" +
            "\n      <default.environment>" +
            "\n           <preference name=\"atlas\">" +
            "\n                <neighborhood.set>" +
            "\n                    <neighborhood name=\"one\" pid=\"1\" url=\"http://one.default/servlet\"/>" +
            "\n                </neighborhood.set>" +
            "\n           </preference>" +
            "\n      </default.environment>" +
            "\n   </preference.set>" +
            "\n   <preference.set name=\"properties/other.properties\" extend.default=\"no\">" +
            "\n      <default.environment>" +
            "\n           <preference name=\"other\">" +
            "\n                <other.set>" +
            "\n                    <other>this has &amp;amp; enitity</other>" +
            "\n                </other.set>" +
            "\n           </preference>" +
            "\n      </default.environment>" +
            "\n   </preference.set>" +
            "\n   <default.preference.set>" +
            "\n      <environment name=\"a\" extend.default=\"yes\">" +
            "\n         <preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
            "\n      </environment>" +
            "\n      <default.environment>" +
            "\n         <preference name=\"hello\" value=\"world\"/>" +
            "\n         <preference name=\"goodbye\" value=\"world\"/>" +
            "\n      </default.environment>" +
            "\n   </default.preference.set>" +
            "\n</preference.pack>";

        List expected = new ArrayList ( );
        PreferenceSet set = new PreferenceSet ( "properties/first" );
        set.getPreferences ( ).add ( new Preference ( "preferenceOne", "aPreferenceOneValue" ) );
        // The name decodes to &, and the value keeps the text &amp; rather than being decoded a
        // second time.
        set.getPreferences ( ).add ( new Preference ( "&", "&amp;" ) );
        // %B2 has no special meaning in XML and passes through unchanged. The value comes out as
        // the literal text &ensp;, not as a space character.
        set.getPreferences ( ).add ( new Preference ( "%B2", "&ensp;" ) );
        // The name written as &#x22; decodes to a double quote.
        set.getPreferences ( ).add ( new Preference ( "\"", "&quot;" ) );
        set.getPreferences ( ).add ( new Preference ( "hello", "worldOne" ) );
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        set = new PreferenceSet ( "properties/atlas.properties" );
        // The value is the nested markup rewritten as text: whitespace between elements is gone,
        // and the self-closing neighborhood comes back as an open and close tag pair. Environment
        // a has extend.default="no", so neither the default.environment atlas nor the pack-wide
        // hello and goodbye are added.
        set.getPreferences ( ).add ( new Preference ( "atlas", "<neighborhood.set><neighborhood name=\"one\" pid=\"1\" url=\"http://one.a/servlet\"></neighborhood></neighborhood.set>" ) );
        expected.add ( set );
        // This set has no environment element, so for a as well as b its own default.environment
        // supplies other. Because the set is marked extend.default="no", it gets no pack-wide
        // defaults.
        set = new PreferenceSet ( "properties/other.properties" );
        // &amp;amp; in element text decodes once, to &amp;.
        set.getPreferences ( ).add ( new Preference ( "other", "<other.set><other>this has &amp; enitity</other></other.set>" ) );
        expected.add ( set );

        PreferencePackReader reader = new PreferencePackReader ( );

        // For a, properties/first gets its four environment a entries first, then hello from its
        // own default section and goodbye from the pack-wide one.
        List actual = reader.read ( input, "a" );
        assertEquals ( expected, actual );
        expected = new ArrayList ( );
        set = new PreferenceSet ( "properties/first" );
        set.getPreferences ( ).add ( new Preference ( "hello", "worldOne" ) );
        set.getPreferences ( ).add ( new Preference ( "goodbye", "world" ) );
        expected.add ( set );
        // For b the atlas set falls back to its default.environment, which gives the one.default
        // url.
        set = new PreferenceSet ( "properties/atlas.properties" );
        set.getPreferences ( ).add ( new Preference ( "atlas", "<neighborhood.set><neighborhood name=\"one\" pid=\"1\" url=\"http://one.default/servlet\"></neighborhood></neighborhood.set>" ) );
        expected.add ( set );
        // The result is the same for both environments, since this set has only a default section.
        set = new PreferenceSet ( "properties/other.properties" );
        set.getPreferences ( ).add ( new Preference ( "other", "<other.set><other>this has &amp; enitity</other></other.set>" ) );
        expected.add ( set );
        
        actual = reader.read ( input, "b" );
        assertEquals ( expected, actual );
    }
}
