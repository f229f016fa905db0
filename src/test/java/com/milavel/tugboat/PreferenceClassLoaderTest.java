/*
 * Tests PreferenceClassLoader and the Tugboat bundle helpers against content held in a
 * PreferenceReservoir store, where each resource is a row addressed by a folder ("properties") and
 * a file name. Most tests follow the same steps: delete the row, insert new bytes, build a loader,
 * read the result through getResource, getResourceAsStream or a ResourceBundle, then compare the
 * text with what the environment filter should produce. Loaded content is cached across loader
 * instances and emptied with the static emtpyCache call, so setUp clears it and tests that rewrite
 * a row clear it again before the second read. Several tests set the JVM-wide "environment" system
 * property, and nothing here clears it, so it stays set for the tests that run after them.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.tugboat.testhelper.PreferenceReaderThread;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class PreferenceClassLoaderTest extends TestCase {

    /**
     * Cached class objects used by testLoadClass.
     */
    static Class stringClass;
    /**
     * These are static so they outlive the fresh TestCase instance JUnit 3 builds for each test
     * method; each stays null until testLoadClass first resolves it.
     */
    static Class environmentFilterPumpClass;

    /**
     * JUnit 3 passes in the name of the test method, and TestCase uses that name to pick which
     * method this instance runs.
     */
    public PreferenceClassLoaderTest(String name) {
        super(name);
    }

    public void setUp() {
        // Runs before every test so content cached by an earlier test cannot answer a lookup in
        // this one; null is passed here, while other tests pass an environment name such as "a".
        PreferenceClassLoader.emtpyCache(null);
    }

    /**
     * Test thread safety of PreferenceClassLoader by running three threads
     * in tandem making 100 fetches each. The database is emptied out before
     * the threads are started.
     */
    public void testThreadSafety() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        // With the row removed, every fetch in the three threads runs against a store that has no
        // threadSafetyTest content.
        preferences.delete("properties", "threadSafetyTest.properties");
        // All three threads share one bundle name and key, so they contend for the same cache
        // entry; the last argument is the fetch count of 100 each.
        PreferenceReaderThread threadOne = new PreferenceReaderThread("properties.threadSafetyTest", "table.space.id", 100);
        PreferenceReaderThread threadTwo = new PreferenceReaderThread("properties.threadSafetyTest", "table.space.id", 100);
        PreferenceReaderThread threadThree = new PreferenceReaderThread("properties.threadSafetyTest", "table.space.id", 100);
        threadOne.start();
        threadTwo.start();
        threadThree.start();
        // The joins must all finish before the assertions, or a thread could still be running and
        // record its exception after it was checked.
        threadOne.join();
        threadTwo.join();
        threadThree.join();
        // A null from getException means the thread finished its 100 fetches without recording a
        // failure.
        assertEquals(null, threadOne.getException());
        assertEquals(null, threadTwo.getException());
        assertEquals(null, threadThree.getException());
    }

    /**
     * Test thread safety of PreferenceClassLoader by running three threads
     * in tandem making 100 fetches each. The database is emptied out before
     * the threads are started. Then it is reloaded with a preference.set
     */
    public void testThreadSafetyWithOveriddenPreferences() throws Exception {
        // Each of the four environments extends the default and overrides table.space.id, and the
        // default environment adds eleven more table.space.id* keys, so a read has to merge a
        // named environment with the default.
        String xml = "<preference.set>" +
                "<environment name=\"test\" extend.default=\"yes\">" +
                "<preference name=\"table.space.id\" value=\"TestTugboatTestFromIdentity\"/>" +
                "</environment>" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"table.space.id\" value=\"TestTugboatTestFromIdentity\"/>" +
                "</environment>" +
                "<environment name=\"uat\" extend.default=\"yes\">" +
                "<preference name=\"table.space.id\" value=\"TestTugboatTestFromIdentity\"/>" +
                "</environment>" +
                "<environment name=\"qa\" extend.default=\"yes\">" +
                "<preference name=\"table.space.id\" value=\"TestTugboatTestFromIdentity\"/>" +
                "</environment>" +
                "<default.environment>" +
                "<preference name=\"service.id\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id1\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id2\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id3\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id4\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id5\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id6\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id7\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id8\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id9\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id0\" value=\"TugboatTestFromIdentity\"/>" +
                "<preference name=\"table.space.id\" value=\"TugboatTestFromIdentity\"/>" +
                "</default.environment>" +
                "</preference.set>";

        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "threadSafetyTest.properties");
        InputStream input = new ByteArrayInputStream(xml.getBytes());
        // The XML is stored under the same row name the first thread test deletes, so these
        // threads read a populated preference set instead of an empty store.
        preferences.insert("properties", "threadSafetyTest.properties", input);

        // Only the first totalThreads slots are filled; totalThreads can be raised up to 20, and
        // any value above that overruns the array at the first loop.
        PreferenceReaderThread[] thread = new PreferenceReaderThread[20];
        int totalThreads = 3;
        // Every thread is built before any is started, so all of them begin fetching at close to
        // the same time.
        for (int i = 0; i < totalThreads; i++) {
            thread[i] = new PreferenceReaderThread("properties.threadSafetyTest", "table.space.id", 100);
        }
        for (int i = 0; i < totalThreads; i++) {
            thread[i].start();
        }
        for (int i = 0; i < totalThreads; i++) {
            thread[i].join();
        }
        for (int i = 0; i < totalThreads; ++i) {
            assertEquals(null, thread[i].getException());
        }

    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which is unchecked, so
     * the lookup can sit inside the conditional expressions of testLoadClass.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Make sure we can load classes.
     *
     * @throws Exception
     */
    public void testLoadClass() throws Exception {
        ClassLoader classLoader = new PreferenceClassLoader();
        Class theClass = classLoader.loadClass("java.lang.String");
        // Class.equals is identity, so this passes only when the loader returns the very Class
        // object the system loader gives, not a second definition of the same name.
        assertEquals(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, theClass);
        theClass = classLoader.loadClass("com.milavel.tugboat.EnvironmentFilterPump");
        // The same identity rule applies to a project class: it holds only if
        // PreferenceClassLoader hands the load to the loader that already defined
        // EnvironmentFilterPump.
        assertEquals(environmentFilterPumpClass == null ? (environmentFilterPumpClass = classForName("com.milavel.tugboat.EnvironmentFilterPump")) : environmentFilterPumpClass, theClass);
    }

    /**
     * Should be able to create properties on the fly
     * on subsequent load locate new properties.
     */
    public void testGetResourceFromDatabase() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        String text = "from database";
        // The text "from database" is a one-line properties file: the first space splits it into
        // key "from" and value "database", which is what the assertion reads back.
        InputStream input = new ByteArrayInputStream(text.getBytes());
        preferences.delete("properties", "resourceInDatabase.properties");
        preferences.insert("properties", "resourceInDatabase.properties", input);
        // The bundle name "properties.resourceInDatabase" matches the row inserted above, since
        // ResourceBundle turns the dots into slashes and adds ".properties", giving
        // properties/resourceInDatabase.properties.
        ResourceBundle bundle = Tugboat.getBundle("properties.resourceInDatabase", Locale.getDefault(), new PreferenceClassLoader());
        assertEquals("database", bundle.getString("from"));
    }


    /**
     * Should read a plain properties file from the database with an environment set.
     *
     * @throws Exception
     */
    public void testEnvironmentFilterWithStandardPropertyFile() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir("tugboat");
        // There is no environment.filter=on line here, so the test expects the key to keep its
        // "tugboat." prefix even though the loader is built for environment "tugboat".
        String text = "hello world\n" +
                "tugboat.hello earth";
        preferences.delete("properties", "resourceInDatabase.properties");
        preferences.insert("properties", "resourceInDatabase.properties", new ByteArrayInputStream(text.getBytes()));
        ResourceBundle bundle = Tugboat.getBundle("properties.resourceInDatabase", Locale.getDefault(), new PreferenceClassLoader("tugboat"));
        // The assertion reads the full key "tugboat.hello"; with filtering on, that prefix would
        // be stripped instead (see testFilteringOnPropertiesFile).
        assertEquals("earth", bundle.getString("tugboat.hello"));
    }

    /**
     * Should prefer database resources over classpath resources.
     *
     * @throws Exception
     */
    public void testGetResourceFromBoth() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        // Deleting first means the opening lookup can only find the classpath copy of
        // resourceInBoth.properties, whose "from" value is "classpath".
        preferences.delete("properties", "resourceInBoth.properties");
        ResourceBundle bundle = ResourceBundle.getBundle("properties.resourceInBoth", Locale.ENGLISH, new PreferenceClassLoader());
        assertEquals("classpath", bundle.getString("from"));
        String text = "from database";
        InputStream input = new ByteArrayInputStream(text.getBytes());
        preferences.insert("properties", "resourceInBoth.properties", input);
        // Without this flush the second lookup could still be answered from the content cached by
        // the first, and the database row would not be seen.
        PreferenceClassLoader.emtpyCache(null); // flush the cache
        bundle = Tugboat.getBundle("properties.resourceInBoth", Locale.getDefault(), new PreferenceClassLoader());
        // After the insert and flush the same name resolves to the database row, so database
        // content takes precedence over the classpath file.
        assertEquals("database", bundle.getString("from"));
    }

    /**
     * getResource should return a file URL that reflects the database
     * content again after the cache is flushed.
     *
     * @throws Exception
     */
    public void testGetResourceAsFile() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "otherExtension.xml");
        InputStream input = new ByteArrayInputStream("hello world".getBytes());
        preferences.insert("properties", "otherExtension.xml", input);
        ClassLoader classLoader = new PreferenceClassLoader();
        // getResource returns a URL to a file holding the row's content, which is why the test
        // opens it with a FileInputStream on url.getFile().
        URL url = classLoader.getResource("properties/otherExtension.xml");
        // The first result is read into a string now, before the row is replaced, so the first
        // assertion does not depend on whether the second lookup writes to the same file.
        String actual = StreamHelper.toString(new FileInputStream(url.getFile()));

        preferences.delete("properties", "otherExtension.xml");
        InputStream input2 = new ByteArrayInputStream("hello earth".getBytes());
        preferences.insert("properties", "otherExtension.xml", input2);
        // The flush lets the same loader instance see the second row; both assertions are kept
        // until after both reads.
        PreferenceClassLoader.emtpyCache(null); // flush the cache
        URL url2 = classLoader.getResource("properties/otherExtension.xml");
        String actual2 = StreamHelper.toString(new FileInputStream(url2.getFile()));
        assertEquals("hello world", actual);
        assertEquals("hello earth", actual2);
    }

    /**
     * getResourceAsStream should grab a file with an xml extension.
     *
     * @throws Exception
     */
    public void testGetResourceWithOtherExtension() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "otherExtension.xml");
        String text = "from database";
        InputStream input = new ByteArrayInputStream(text.getBytes());
        preferences.delete("properties", "otherExtension.xml");
        preferences.insert("properties", "otherExtension.xml", input);
        ClassLoader classLoader = new PreferenceClassLoader();
        // The resource path uses slashes ("properties/otherExtension.xml") and maps to the
        // reservoir pair of folder "properties" and file name "otherExtension.xml".
        InputStream inputStream = classLoader.getResourceAsStream("properties/otherExtension.xml");
        String actual = StreamHelper.toString(inputStream);
        // An .xml file with no filter markers is expected to come back exactly as stored.
        assertEquals("from database", actual);
    }


    /**
     * The bytes read ahead to look for a filter are handed on as read, even when they end inside
     * a multi-byte character.
     */
    public void testGetResourceKeepsTheBytes() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "multiByte.text");
        // The content is 20 ASCII digits followed by "été" in UTF-8: each é takes two bytes, so
        // the 25 bytes are 20 digits, 2, 1, then 2, and the first é sits at bytes 20 and 21.
        preferences.insert("properties", "multiByte.text", new ByteArrayInputStream("01234567890123456789\u00e9t\u00e9".getBytes("UTF-8")));
        // The expected bytes come straight from the store, so the comparison checks that the
        // loader passes through every byte it reads ahead, unchanged.
        byte[] expected = preferences.find("properties", "multiByte.text").readAllBytes();
        byte[] actual = new PreferenceClassLoader().getResourceAsStream("properties/multiByte.text").readAllBytes();
        preferences.delete("properties", "multiByte.text");
        // Decoding as ISO-8859-1 maps each byte to one character, so the failure message shows
        // every byte even where a UTF-8 character is cut.
        assertTrue(new String(actual, "ISO-8859-1"), Arrays.equals(expected, actual));
    }

    /**
     * Tugboat.getBundle looks the bundle up for the locale it is given.
     */
    public void testTugboatGetBundleForALocale() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "greeting_fr.properties");
        preferences.insert("properties", "greeting_fr.properties", new ByteArrayInputStream("hello=bonjour".getBytes()));
        // For Locale.FRENCH, ResourceBundle tries the candidate name with a "_fr" suffix, which
        // matches the greeting_fr.properties row, and "hello=bonjour" supplies the value.
        ResourceBundle bundle = Tugboat.getBundle("properties.greeting", Locale.FRENCH, new PreferenceClassLoader());
        // The row is removed before the assertion so a failing check cannot leave it behind; the
        // bundle already holds the value it read.
        preferences.delete("properties", "greeting_fr.properties");
        assertEquals("bonjour", bundle.getString("hello"));
    }

    /**
     * Should be able grab non-bundled properties files from the database.
     *
     * @throws Exception
     */
    public void testEnvironmentFilter() throws Exception {
        // these need to be deleted from the database before the test
        String preferenceSetXml = "<preference.set>" +
                "   <environment name=\"a\" extend.default=\"yes\">" +
                "      <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <environment name=\"b\" extend.default=\"no\">" +
                "      <preference name=\"preferenceOne\" value=\"bPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <default.environment>" +
                "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
                "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
                "   </default.environment>" +
                "</preference.set>";

        // For environment "a", which extends the default, a's preferenceOne replaces the default
        // value and preferenceTwo comes from the default, where it is given as element text rather
        // than a value attribute; the output is in properties form with one "\n" per line.
        String expected = "preferenceOne=aPreferenceOneValue\npreferenceTwo=defaultPreferenceTwoValue\n";
        // The reservoir and the loader below both use environment "a", so the filtered result is
        // the one for that environment.
        PreferenceReservoir preferences = new PreferenceReservoir("a");
        preferences.delete("properties", "preference.set.xml");
        preferences.delete("properties", "preference.set.xml");
        preferences.insert("properties", "preference.set.xml", new ByteArrayInputStream(preferenceSetXml.getBytes()));
        ClassLoader classLoader = new PreferenceClassLoader("a");
        // getResourceAsStream returns the filtered text, not the stored XML, because the loader is
        // built with an environment name.
        InputStream inputStream = classLoader.getResourceAsStream("properties/preference.set.xml");
        assertEquals(expected, StreamHelper.toString(inputStream));
    }

    /**
     * Should get the default from a default.environment if the environment name isn't in the list.
     *
     * @throws Exception
     */
    public void testEnvironmentFilterWithResourceBundle() throws Exception {
        // these need to be deleted from the database before the test
        String preferenceSetXml = "<preference.set>" +
                "   <environment name=\"a\" extend.default=\"yes\">" +
                "      <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <environment name=\"b\" extend.default=\"no\">" +
                "      <preference name=\"preferenceOne\" value=\"bPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <default.environment>" +
                "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
                "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
                "      <preference name=\"atlas\">" +
                "         <neighborhood.set>" +
                "            <neighborhood name=\"WestHeadnoteService\" pid=\"headnotes.service.example\" url=\"http://dev.service.example/HeadnoteService/servlet\"/>" +
                "         </neighborhood.set>" +
                "      </preference>" +
                "   </default.environment>" +
                "</preference.set>";

        PreferenceReservoir preferences = new PreferenceReservoir("a");
        preferences.delete("properties", "preferenceSet.properties");
        preferences.delete("properties", "preferenceSet.properties");
        preferences.insert("properties", "preferenceSet.properties", new ByteArrayInputStream(preferenceSetXml.getBytes()));
        // A preference-set row read through a bundle gives the same merge as
        // testEnvironmentFilter: preferenceOne from environment "a", preferenceTwo from the
        // default.
        ResourceBundle bundle = Tugboat.getBundle("properties.preferenceSet", Locale.getDefault(), new PreferenceClassLoader("a"));
        assertEquals("aPreferenceOneValue", bundle.getString("preferenceOne"));
        assertEquals("defaultPreferenceTwoValue", bundle.getString("preferenceTwo"));
        // A preference whose body is nested XML comes back as one string: the whitespace between
        // elements is dropped and the self-closing element is written with an explicit closing
        // tag.
        assertEquals("<neighborhood.set><neighborhood name=\"WestHeadnoteService\" pid=\"headnotes.service.example\" url=\"http://dev.service.example/HeadnoteService/servlet\"></neighborhood></neighborhood.set>", bundle.getString("atlas"));
    }

    /**
     * Should be able grab non-bundled properties files from the database.
     *
     * @throws Exception
     */
    public void testNoFiltering() throws Exception {
        // these need to be deleted from the database before the test
        String preferenceSetXml = "<preference.set>" +
                "   <environment name=\"a\" extend.default=\"yes\">" +
                "      <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <environment name=\"b\" extend.default=\"no\">" +
                "      <preference name=\"preferenceOne\" value=\"bPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <default.environment>" +
                "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
                "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
                "      <preference name=\"atlas\">" +
                "         <neighborhood.set>" +
                "            <neighborhood name=\"WestHeadnoteService\" pid=\"headnotes.service.example\" url=\"http://dev.service.example/HeadnoteService/servlet\"/>" +
                "         </neighborhood.set>" +
                "      </preference>" +
                "   </default.environment>" +
                "</preference.set>";
        // The expected text equals the stored XML character for character, whitespace included,
        // because this loader does no filtering.
        String expectedOutput = "<preference.set>" +
                "   <environment name=\"a\" extend.default=\"yes\">" +
                "      <preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <environment name=\"b\" extend.default=\"no\">" +
                "      <preference name=\"preferenceOne\" value=\"bPreferenceOneValue\"/>" +
                "   </environment>" +
                "   <default.environment>" +
                "      <preference name=\"preferenceOne\" value=\"defaultPreferenceOneValue\"/>" +
                "      <preference name=\"preferenceTwo\">defaultPreferenceTwoValue</preference>" +
                "      <preference name=\"atlas\">" +
                "         <neighborhood.set>" +
                "            <neighborhood name=\"WestHeadnoteService\" pid=\"headnotes.service.example\" url=\"http://dev.service.example/HeadnoteService/servlet\"/>" +
                "         </neighborhood.set>" +
                "      </preference>" +
                "   </default.environment>" +
                "</preference.set>";


        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "preferenceSet.properties");
        preferences.delete("properties", "preferenceSet.properties");
        preferences.insert("properties", "preferenceSet.properties", new ByteArrayInputStream(preferenceSetXml.getBytes()));
        // The false argument turns filtering off, so a preference-set row comes back unchanged
        // instead of being merged for an environment.
        ClassLoader classLoader = new PreferenceClassLoader(false); // turn off filter
        URL url = classLoader.getResource("properties/preferenceSet.properties");
        String actual = StreamHelper.toString(new FileInputStream(url.getFile()));
        assertEquals(expectedOutput, actual);
    }

    /**
     * Should grab a properties file and filter it.
     *
     * @throws Exception
     */
    public void testFilteringOnPropertiesFile() throws Exception {
        // these need to be deleted from the database before the test
        String preferenceSetXml = "environment.filter=on\n" +
                "qa.preferenceOne=qaPreferenceOneValue\n" +
                "tugboat.preferenceOne=uatPreferenceOneValue\n" +
                "qa.preferenceOne=qaPreferenceOneValue\n" +
                "prod.preferenceOne=prodPreferenceOneValue";
        // With environment.filter=on and environment "tugboat", only the line prefixed "tugboat."
        // is kept, with the prefix removed; the qa and prod lines and the environment.filter line
        // itself do not appear in the output.
        String expectedOutput = "preferenceOne=uatPreferenceOneValue\n";

        PreferenceReservoir preferences = new PreferenceReservoir("tugboat");
        preferences.delete("properties", "preferenceSet.properties");
        preferences.delete("properties", "preferenceSet.properties");
        preferences.insert("properties", "preferenceSet.properties", new ByteArrayInputStream(preferenceSetXml.getBytes()));
        // The loader's environment name "tugboat" is the prefix the filter keeps.
        ClassLoader classLoader = new PreferenceClassLoader("tugboat");
        URL url = classLoader.getResource("properties/preferenceSet.properties");
        String actual = StreamHelper.toString(new FileInputStream(url.getFile()));
        assertEquals(expectedOutput, actual);

    }

    /**
     * Try to get a resource listed in a preference-pack, the preference.set
     * will default if it doesn't match the system property "environment"
     *
     * @throws Exception
     */
    public void testGetResourceFromPreferencePack() throws Exception {
        // Packs pick an environment from this JVM-wide property, so "a" selects the environment
        // named "a" in bPack below.
        System.setProperty("environment", "a");
        String aPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"world\"/>" +
                "</default.environment>" +
                "</preference.set>" +
                "<default.preference.set/>" +
                "</preference.pack>";

        // bPack's set for properties/resource.properties overrides preferenceOne for "a" and has
        // an empty default environment, while its default.preference.set supplies hello=earth and
        // a second value for preferenceOne.
        String bPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment/>" +
                "</preference.set>" +
                "<default.preference.set>" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"earth\"/>" +
                "</default.environment>" +
                "</default.preference.set>" +
                "</preference.pack>";
        // Clearing the cache for "a" before the first read keeps results from earlier tests, made
        // under the same environment, from answering here.
        PreferenceClassLoader.emtpyCache("a");
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "preference.pack.xml");

        preferences.insert("properties", "preference.pack.xml", new ByteArrayInputStream(aPack.getBytes()));
        ClassLoader classLoader = new PreferenceClassLoader();
        // No database row has this path; the loader resolves it through the preference.pack.xml
        // row, using the set whose name attribute matches the path.
        URL url1 = classLoader.getResource("properties/resource.properties");

        String actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        String expected1 = "hello=world\n";
        assertEquals(expected1, actual1);
        preferences.delete("properties", "preference.pack.xml");

        preferences.insert("properties", "preference.pack.xml", new ByteArrayInputStream(bPack.getBytes()));
        // The pack row was replaced, and this flush makes the next lookup with the same loader
        // read bPack instead of the cached aPack result.
        PreferenceClassLoader.emtpyCache("a");

        url1 = classLoader.getResource("properties/resource.properties");

        actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        // preferenceOne takes the set's value for "a" over the default set's
        // "defaultAPreferenceOneValue", and hello comes from the default set's default
        // environment, in that order.
        expected1 = "preferenceOne=aPreferenceOneValue\nhello=earth\n";
        assertEquals(expected1, actual1);
        preferences.delete("properties", "preference.pack.xml");
    }

    /**
     * Try to get a resource listed in a differently named preference-pack, the preference.set
     * will default if it doesn't match the system property "environment"
     *
     * @throws Exception
     */
    public void testGetResourceOnDatabaseFromAnotherPreferencePack() throws Exception {
        // Same steps as testGetResourceFromPreferencePack, but the pack lives under another row
        // name that the loader is told about through setPreferencePack.
        System.setProperty("environment", "a");
        String aPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"world\"/>" +
                "</default.environment>" +
                "</preference.set>" +
                "<default.preference.set/>" +
                "</preference.pack>";

        String bPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment/>" +
                "</preference.set>" +
                "<default.preference.set>" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"earth\"/>" +
                "</default.environment>" +
                "</default.preference.set>" +
                "</preference.pack>";
        PreferenceClassLoader.emtpyCache("a");
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "anotherpreference.pack.xml");

        preferences.insert("properties", "anotherpreference.pack.xml", new ByteArrayInputStream(aPack.getBytes()));
        PreferenceClassLoader classLoader = new PreferenceClassLoader();
        // The pack path is set before the first lookup, so both reads resolve
        // properties/resource.properties through anotherpreference.pack.xml instead of
        // preference.pack.xml.
        classLoader.setPreferencePack("properties/anotherpreference.pack.xml");
        URL url1 = classLoader.getResource("properties/resource.properties");

        String actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        String expected1 = "hello=world\n";
        assertEquals(expected1, actual1);
        preferences.delete("properties", "anotherpreference.pack.xml");

        preferences.insert("properties", "anotherpreference.pack.xml", new ByteArrayInputStream(bPack.getBytes()));
        // The flush is again what lets the same loader see bPack; the expected merge matches the
        // default-pack test.
        PreferenceClassLoader.emtpyCache("a");

        url1 = classLoader.getResource("properties/resource.properties");

        actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        expected1 = "preferenceOne=aPreferenceOneValue\nhello=earth\n";
        assertEquals(expected1, actual1);
        preferences.delete("properties", "anotherpreference.pack.xml");
    }

    /**
     * Try to get a resource listed in a differently named preference-pack from the classpath
     *
     * @throws Exception
     */
    public void testGetResourceFromClassPathFromAnotherPreferencePack() throws Exception {
        // No database rows are written here, so every result comes from pack files on the
        // classpath.
        PreferenceClassLoader classLoader = new PreferenceClassLoader();
        // With no pack set, the default pack gives "hello=world\n".
        URL url1 = classLoader.getResource("properties/resource.properties");

        String actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        String expected1 = "hello=world\n";
        assertEquals(expected1, actual1);

        // Switching packs on the same loader changes the result with no cache flush in between.
        classLoader.setPreferencePack("properties/anotherpreference.pack.xml");
        url1 = classLoader.getResource("properties/resource.properties");

        actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        expected1 = "hello=earth\n";
        assertEquals(expected1, actual1);

        // Passing null returns the loader to its default pack, and the first result,
        // "hello=world\n", comes back.
        classLoader.setPreferencePack(null);
        url1 = classLoader.getResource("properties/resource.properties");

        actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        expected1 = "hello=world\n";
        assertEquals(expected1, actual1);
    }

    /**
     * Test the Tugboat interface to see it works the same as ResourceBundle
     *
     * @throws Exception
     */
    public void testTugboatGetBundle() throws Exception {
        // The one-argument call uses the default pack, like a plain ResourceBundle lookup.
        ResourceBundle bundle = Tugboat.getBundle("properties.resource");
        assertEquals("world", bundle.getString("hello"));

        // The two-argument overload names a pack path, and "hello" then comes from that pack.
        bundle = Tugboat.getBundle("properties.resource", "properties/anotherpreference.pack.xml");
        assertEquals("earth", bundle.getString("hello"));

        // Reading the default again after the pack lookup checks that the pack choice from the
        // previous call does not stick.
        bundle = Tugboat.getBundle("properties.resource");
        assertEquals("world", bundle.getString("hello"));

    }

    /**
     * Try to get a resource listed in a preference-pack, the preference.set
     * will default if it doesn't match the system property "environment" and classpath only is true.
     *
     * @throws Exception
     */
    public void testGetResourceFromPreferencePackUsingClassPathOnly() throws Exception {
        String bPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment/>" +
                "</preference.set>" +
                "<default.preference.set>" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"earth\"/>" +
                "</default.environment>" +
                "</default.preference.set>" +
                "</preference.pack>";

        System.setProperty("environment", "a");


        PreferenceClassLoader.emtpyCache("a");
        PreferenceReservoir preferences = new PreferenceReservoir("a");
        preferences.delete("properties", "preference.pack.xml");
        // The true argument makes this loader read from the classpath only, so database rows,
        // packs included, are never used.
        ClassLoader classLoader = new PreferenceClassLoader("a", true);
        URL url1 = classLoader.getResource("properties/resource.properties");

        // The first result is read before bPack is inserted into the store.
        String actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        // Inserting bPack and flushing would change the result for a loader that reads the
        // database; here both reads are expected to give "hello=world\n".
        preferences.insert("properties", "preference.pack.xml", new ByteArrayInputStream(bPack.getBytes()));
        PreferenceClassLoader.emtpyCache("a");

        url1 = classLoader.getResource("properties/resource.properties");

        String actual2 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        String expected = "hello=world\n";
        assertEquals(expected, actual1);
        assertEquals(expected, actual2);
        preferences.delete("properties", "preference.pack.xml");
    }

    /**
     * If you can name the same resource name in two different packs you
     * folks need to be taken out back.
     *
     * @throws Exception
     */
    public void xtestGetSameNameResourceFromAnotherPreferencePack() throws Exception {
        System.setProperty("environment", "a");
        String aPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"world\"/>" +
                "</default.environment>" +
                "</preference.set>" +
                "<default.preference.set/>" +
                "</preference.pack>";

        String bPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extends.default=\"yes\">" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"earth\"/>" +
                "</default.environment>" +
                "</preference.set>" +
                "<default.preference.set/>" +
                "</preference.pack>";
        // Both packs name the same resource path but give different values for hello; the expected
        // results tie each loader to the pack it was told to use.
        PreferenceClassLoader.emtpyCache("a");
        PreferenceReservoir preferences = new PreferenceReservoir();
        preferences.delete("properties", "preference.pack.xml");
        preferences.insert("properties", "preference.pack.xml", new ByteArrayInputStream(aPack.getBytes()));
        preferences.delete("properties", "anotherpreference.pack.xml");
        preferences.insert("properties", "anotherpreference.pack.xml", new ByteArrayInputStream(bPack.getBytes()));

        // should get world from preference.pack.xml
        PreferenceClassLoader classLoader = new PreferenceClassLoader();
        URL url1 = classLoader.getResource("properties/resource.properties");

        String actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        String expected1 = "hello=world\n";
        assertEquals(expected1, actual1);

        // should get earth from anotherpreference.pack.xml
        classLoader = new PreferenceClassLoader();
        // A fresh loader with the second pack set is expected to read hello from that pack, not
        // from preference.pack.xml.
        classLoader.setPreferencePack("properties/anotherpreference.pack.xml");
        url1 = classLoader.getResource("properties/resource.properties");

        actual1 = StreamHelper.toString(new FileInputStream(url1.getFile()));
        expected1 = "hello=earth\n";
        assertEquals(expected1, actual1);

    }

    /**
     * Try to get a resource listed in a preference-pack, the preference.set
     * will default if it doesn't match the system property "environment" and classpath only is true.
     * The system property "tugboat.classpath.only" is "on" in the jvm.
     *
     * @throws Exception
     */
    public void testGetResourceFromPreferencePackUsingClassPathOnlySystemProperty() throws Exception {
        String bPack = "<preference.pack>" +
                "<preference.set name=\"properties/resource.properties\" extend.default=\"yes\">" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"aPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment/>" +
                "</preference.set>" +
                "<default.preference.set>" +
                "<environment name=\"a\" extend.default=\"yes\">" +
                "<preference name=\"preferenceOne\" value=\"defaultAPreferenceOneValue\"/>" +
                "</environment>" +
                "<default.environment>" +
                "<preference name=\"hello\" value=\"earth\"/>" +
                "</default.environment>" +
                "</default.preference.set>" +
                "</preference.pack>";


        // The cache for "a" is cleared so this loader's first read cannot be answered from content
        // cached by the earlier classpath-only test.
        PreferenceClassLoader.emtpyCache("a");
        PreferenceReservoir preferences = new PreferenceReservoir("a");
        preferences.delete("properties", "preference.pack.xml");
        // The loader reads this property when it is built, so it is cleared right after, before
        // it can reach a later test.
        System.setProperty("tugboat.classpath.only", "on");

        // create a classloader without the true to test out the system property
        ClassLoader classLoader = new PreferenceClassLoader("a");
        System.clearProperty("tugboat.classpath.only");

        // The loader was built while the property was "on", so it stays classpath-only after the
        // property is cleared.
        InputStream inputStream = classLoader.getResourceAsStream("properties/resource.properties");
        String actual = StreamHelper.toString(inputStream);

        // As in the test above, the database pack is inserted and the cache flushed, yet the
        // expected text stays "hello=world\n".
        preferences.insert("properties", "preference.pack.xml", new ByteArrayInputStream(bPack.getBytes()));
        PreferenceClassLoader.emtpyCache("a");

        inputStream = classLoader.getResourceAsStream("properties/resource.properties");
        String actual2 = StreamHelper.toString(inputStream);
        String expected = "hello=world\n";
        assertEquals(expected, actual);
        assertEquals(expected, actual2);
        preferences.delete("properties", "preference.pack.xml");
    }

    /**
     * Tugboat should have a way of getting files from the classpath only.
     *
     * @throws Exception
     */
    public void testGetTraditionalResourceFromClassPath() throws Exception {
        PreferenceReservoir preferences = new PreferenceReservoir("tugboat");
        // find may return null; when it returns a stream, the row exists, so the stream is closed
        // and the row deleted, and a null result skips both.
        InputStream inputStream = preferences.find("properties", "resourceInBoth.properties");
        if (null != inputStream) {
            inputStream.close();
            preferences.delete("properties", "resourceInBoth.properties");
        }

        // getBundleFromClassPath reads only the classpath copy, whose "from" value is "classpath".
        ResourceBundle bundle = Tugboat.getBundleFromClassPath("properties.resourceInBoth");
        assertEquals("classpath", bundle.getString("from"));
        // Once a database row with "from database" exists, the classpath-only call is expected to
        // ignore it and still return "classpath".
        preferences.insert("properties", "resourceInBoth.properties", new ByteArrayInputStream("from database".getBytes()));
        bundle = Tugboat.getBundleFromClassPath("properties.resourceInBoth");
        assertEquals("classpath", bundle.getString("from"));
        // The row is deleted at the end so later tests that expect only the classpath copy do not
        // find it.
        preferences.delete("properties", "resourceInBoth.properties");
    }
}
