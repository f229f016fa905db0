/*
 * Checks that SavePreference.extractServiceName returns the path segment right after the host,
 * with and without a port in the host string.
 */
package com.milavel.tugboat;

import junit.framework.TestCase;

public class SavePreferenceTest extends TestCase {
	public SavePreferenceTest(String tableSpaceId) {
		super(tableSpaceId);
		}

	/**
	 * Host has no port here, as when the URL carries none; the service name starts one character
	 * past the host.
	 */
	public void testExtractServiceName()
		throws Exception
		{
		final String host = "bigip.appserver.internal.example";
		final String url = "http://bigip.appserver.internal.example/MyService/servlet/com.milavel.tugboat.SavePreference";
		final SavePreference savePreference = new SavePreference();
		final String actual =
			savePreference
				.extractServiceName(host, url);
		final String expected = "MyService";
		assertEquals(expected, actual);
		}

	/**
	 * The host includes ":8031", the form a Host header takes, so the search skips past the port
	 * and its slash and still yields "MyService".
	 */
	public void testExtractServiceNameWithPort()
		throws Exception
		{
		final String host = "appserver.internal.example:8031";
		final String url = "http://appserver.internal.example:8031/MyService/servlet/com.milavel.tugboat.SavePreference";
		final SavePreference savePreference = new SavePreference();
		final String actual =
			savePreference
				.extractServiceName(host, url);
		final String expected = "MyService";
		assertEquals(expected, actual);
		}
	}
