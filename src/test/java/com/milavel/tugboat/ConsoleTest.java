/*
 * Runs each console servlet in an embedded Jetty and drives it over HTTP. Each test checks the
 * page returned and its effects: the rows a PreferenceReservoir holds, the values
 * Tugboat.getBundle gives, and the URLs the fake farm Faucet was asked for. setUp empties the
 * caches, rebinds the default Faucet and deletes the rows the tests touch. tearDown stops the
 * server, cleans the Faucet binding and deletes the rows again.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The console's pages, served by Jetty at the paths WEB-INF/web.xml gives them. The farm behind
 * the console has one member, answered by a rebound Faucet that records what it is asked for.
 */
public class ConsoleTest extends TestCase {

	public ConsoleTest(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		// The caches are emptied first, so values cached by an earlier test cannot hide this
		// test's changes.
		PreferenceClassLoader.emtpyCache(null);
		WebFarmHelper.emptyWebFarmCache();
		// From here, lookups through the default Faucet reach the farm Faucet below and are
		// recorded in requested.
		FaucetFactory.rebind(FaucetFactory.DEFAULT, farm);
		deleteRows();
		// Port 0 lets Jetty pick a free port; the real port is read back after start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/tugboat");
		Class[] servlets = {PreferenceManager.class, ApplyPreferences.class, ApplyDefault.class, ViewProperties.class,
				ViewFile.class, PreferenceForm.class, SavePreference.class, RestoreDefault.class, EmptyCache.class};
		// Each servlet is mapped at /servlet/ plus its full class name, the form the pages' links
		// use, such as ./com.milavel.tugboat.ViewFile.
		for(int index = 0; index < servlets.length; index++)
			context.addServlet(servlets[index], "/servlet/" + servlets[index].getName());
		server.start();
		// The base ends in the package prefix, so a test passes only the simple class name and any
		// query, as in get("EmptyCache").
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/tugboat/servlet/com.milavel.tugboat.";
	}

	protected void tearDown() throws Exception {
		server.stop();
		FaucetFactory.clean();
		deleteRows();
	}

	public void testPreferenceManagerShowsThePack() throws Exception {
		String page = get("PreferenceManager");
		// The pack's set for resource.properties shows one input per key, named set/key and
		// holding the pack's value.
		assertTrue(page, page.indexOf("<input name=\"properties/resource.properties/hello\" value=\"world\" size=25>") > -1);
		assertTrue(page, page.indexOf("action=\"com.milavel.tugboat.ApplyPreferences?packageName=properties&fileName=preference.pack.xml\"") > -1);
		// the other properties files on the class path are listed after the pack's sets
		assertTrue(page, page.indexOf("<input name=\"properties/resourceInBoth.properties/from\" value=\"classpath\"") > -1);

		// Posting another pack file switches the form to that pack's values, here earth for the
		// same key.
		page = post("PreferenceManager", "packageName=properties&fileName=anotherpreference.pack.xml");
		assertTrue(page, page.indexOf("<input name=\"properties/resource.properties/hello\" value=\"earth\" size=25>") > -1);
	}

	public void testApplyPreferencesStoresThePackAndEmptiesTheCaches() throws Exception {
		assertEquals("world", Tugboat.getBundle("properties.resource").getString("hello"));

		// The field name is the URL-encoded form of properties/resource.properties/hello, the name
		// the form's input carries.
		String page = post("ApplyPreferences?packageName=properties&fileName=preference.pack.xml",
				"properties%2Fresource.properties%2Fhello=applied");

		assertTrue(page, page.indexOf("URL=../servlet/com.milavel.tugboat.PreferenceManager?packageName=properties&fileName=preference.pack.xml") > -1);
		// The stored pack keeps only the posted values, in the default environment of a set marked
		// extend.default="no".
		assertEquals("<preference.pack><preference.set name=\"properties/resource.properties\" extend.default=\"no\">"
				+ "<default.environment><preference name=\"hello\" value=\"applied\"/></default.environment>"
				+ "</preference.set></preference.pack>", StreamHelper.toString(reservoir.find("properties", "preference.pack.xml")));
		// The one member named by the fake admin pages was asked, at its host and port, to empty
		// its cache.
		assertTrue(requested.toString(), requested.contains("http://member.example:9080/tugboat/servlet/com.milavel.tugboat.EmptyCache"));
		assertEquals("applied", Tugboat.getBundle("properties.resource").getString("hello"));
	}

	public void testApplyDefaultDeletesThePack() throws Exception {
		reservoir.insert("properties", "preference.pack.xml", new ByteArrayInputStream("<preference.pack/>".getBytes()));

		String page = get("ApplyDefault?packageName=properties&fileName=preference.pack.xml");

		assertTrue(page, page.indexOf("URL=../servlet/com.milavel.tugboat.PreferenceManager?packageName=properties&fileName=preference.pack.xml") > -1);
		assertNull(reservoir.find("properties", "preference.pack.xml"));
		assertTrue(requested.toString(), requested.contains("http://member.example:9080/tugboat/servlet/com.milavel.tugboat.EmptyCache"));
	}

	public void testViewPropertiesLinksEachFile() throws Exception {
		String page = get("ViewProperties");
		// Ampersands in the hrefs are written as &amp;.
		assertTrue(page, page.indexOf("<a href=\"./com.milavel.tugboat.ViewFile?packageName=properties&amp;fileName=resourceInBoth.properties\">") > -1);
		assertTrue(page, page.indexOf("<a href=\"./com.milavel.tugboat.PreferenceForm?packageName=properties&amp;fileName=resourceInBoth.properties\">Edit</a>") > -1);
		assertTrue(page, page.indexOf("<a href=\"./com.milavel.tugboat.RestoreDefault?packageName=properties&amp;fileName=resourceInBoth.properties\" ") > -1);
	}

	public void testViewFileShowsTheStoredContent() throws Exception {
		reservoir.insert("properties", "resourceInBoth.properties", new ByteArrayInputStream("from <database>".getBytes()));

		String page = get("ViewFile?packageName=properties&fileName=resourceInBoth.properties");

		// The stored row replaces the class-path text, and its angle brackets come back escaped.
		assertTrue(page, page.indexOf("<pre>from &lt;database&gt;</pre>") > -1);
	}

	public void testPreferenceFormEditsTheFile() throws Exception {
		String page = get("PreferenceForm?packageName=properties&fileName=resourceInBoth.properties");
		assertTrue(page, page.indexOf("<form action=\"./com.milavel.tugboat.SavePreference\" method=\"post\">") > -1);
		assertTrue(page, page.indexOf("name=\"packageName\" value=\"properties\"") > -1);
		assertTrue(page, page.indexOf("name=\"fileName\" value=\"resourceInBoth.properties\"") > -1);
		// The textarea holds the class-path text of resourceInBoth.properties, ending with its
		// newline.
		assertTrue(page, page.indexOf(">from classpath\n</textarea>") > -1);
	}

	public void testSavePreferenceStoresTheFileAndEmptiesTheCache() throws Exception {
		assertEquals("classpath", Tugboat.getBundle("properties.resourceInBoth").getString("from"));

		// The + in the form body decodes to a space, so the stored content is "from saved".
		String page = post("SavePreference", "packageName=properties&fileName=resourceInBoth.properties&content=from+saved");

		assertTrue(page, page.indexOf("The changes to properties.resourceInBoth.properties have been applied to the following servers:") > -1);
		assertEquals("text/html", contentType);
		assertTrue(page, page.indexOf("<tr><td>localhost</td></tr>") > -1);
		assertEquals("from saved", StreamHelper.toString(reservoir.find("properties", "resourceInBoth.properties")));
		assertEquals("saved", Tugboat.getBundle("properties.resourceInBoth").getString("from"));
	}

	public void testRestoreDefaultDeletesTheFile() throws Exception {
		reservoir.insert("properties", "resourceInBoth.properties", new ByteArrayInputStream("from database".getBytes()));
		// A stored row overrides the class-path value for the bundle.
		assertEquals("database", Tugboat.getBundle("properties.resourceInBoth").getString("from"));

		String page = get("RestoreDefault?packageName=properties&fileName=resourceInBoth.properties");

		assertTrue(page, page.indexOf("The original settings for properties.resourceInBoth.properties have been restored on the following servers:") > -1);
		assertEquals("text/html", contentType);
		assertNull(reservoir.find("properties", "resourceInBoth.properties"));
		// With the row deleted, the bundle falls back to the class-path value.
		assertEquals("classpath", Tugboat.getBundle("properties.resourceInBoth").getString("from"));
	}

	public void testEmptyCacheOnTheFarm() throws Exception {
		reservoir.insert("properties", "resourceInBoth.properties", new ByteArrayInputStream("from database".getBytes()));
		assertEquals("database", Tugboat.getBundle("properties.resourceInBoth").getString("from"));
		// The row changes after the bundle was read, so only emptying the caches can make "update"
		// visible.
		reservoir.update("properties", "resourceInBoth.properties", new ByteArrayInputStream("from update".getBytes()));

		String page = get("EmptyCache");

		// The farm member is listed before localhost, with host and port taken from the admin
		// page's member line.
		assertTrue(page, page.indexOf("<tr><td>member.example:9080</td></tr><tr><td>localhost</td></tr>") > -1);
		assertTrue(requested.toString(), requested.contains("http://member.example:9080/tugboat/servlet/com.milavel.tugboat.EmptyCache"));
		assertEquals("update", Tugboat.getBundle("properties.resourceInBoth").getString("from"));
	}

	/**
	 * These are the rows a test may store; deleting them before and after each test keeps the
	 * tests independent.
	 */
	private void deleteRows() throws Exception {
		reservoir.delete("properties", "preference.pack.xml");
		reservoir.delete("properties", "anotherpreference.pack.xml");
		reservoir.delete("properties", "resourceInBoth.properties");
	}

	private String get(String page) throws IOException {
		return read((HttpURLConnection)new URL(base + page).openConnection());
	}

	private String post(String page, String form) throws IOException {
		// setDoOutput makes the request a POST, carrying the form as its body.
		HttpURLConnection connection = (HttpURLConnection)new URL(base + page).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes());
		return read(connection);
	}

	private String read(HttpURLConnection connection) throws IOException {
		// Any status other than 200 fails the test before the body is read; the content type is
		// kept for the assertions that check it.
		assertEquals(200, connection.getResponseCode());
		contentType = connection.getContentType();
		return StreamHelper.toString(connection.getInputStream());
	}

	private Server server = null;
	private String base = null;
	private String contentType = null;
	private PreferenceReservoir reservoir = new PreferenceReservoir();
	/**
	 * Every URL the farm Faucet is asked for, in order.
	 */
	private List requested = new ArrayList();

	/**
	 * The BigIP admin pages name one member for any host; the member's pages answer empty.
	 */
	private Faucet farm = new Faucet() {
		// Target selection answers with an onload redirect to vipinfo.pl, and vipinfo.pl answers
		// one UP member line as address:port;host;status. Any other page, such as a member's
		// EmptyCache, gets an empty HTML page.
		public InputStream get(URL url) throws IOException {
			requested.add(url.toString());
			String page = "<html><body></body></html>";
			if(url.getPath().endsWith("/targetselect.pl"))
				page = "<BODY onload=\"self.location.replace('vipinfo.pl?url=console&bigip=test')\">";
			else if(url.getPath().endsWith("/vipinfo.pl"))
				page = "10.0.0.1:9080;member.example;UP";
			return new ByteArrayInputStream(page.getBytes());
		}
	};
}
