/*
 * Handles a POST that stores the content parameter as the preference file named by packageName and
 * fileName, then empties PreferenceClassLoader's cache for the current environment. When the
 * request URL has no explicit port, it passes the Host header and the service name to
 * WebFarmHelper.forEach and takes the returned list as the servers to report. It then writes an
 * HTML page listing those servers followed by localhost, with a link to ViewProperties. Any
 * exception inside the handler is wrapped in HotPotato and rethrown.
 */
package com.milavel.tugboat;

import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SavePreference extends HttpServlet {
	protected void doPost(
			final HttpServletRequest request,
			final HttpServletResponse response)
		throws ServletException, IOException
		{
		// prevent caching
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

		response.setContentType("text/html");
		final OutputStream out = response.getOutputStream();
		try
			{
			final String packageName = request.getParameter("packageName");
			final String fileName = request.getParameter("fileName");
			final String content = request.getParameter("content");
			final PreferenceReservoir preferences = new PreferenceReservoir();
			// The text is turned into bytes with the platform default charset; a missing content
			// parameter throws here, which ends up in the HotPotato below.
			final InputStream input = new ByteArrayInputStream(content.getBytes());
			// The reservoir copy now holds the user's edit; the cache is emptied next so the edit
			// is used instead of an older cached copy.
			preferences.update(packageName, fileName, input);

			// Reads "environment" first and falls back to "active.level"; both unset passes null.
			String environmentName = System.getProperty("environment");
			if(null == environmentName)
				{
				environmentName = System.getProperty("active.level");
				}
			PreferenceClassLoader.emtpyCache(environmentName);

			URL url = new URL(request.getRequestURL().toString());
			String host = url.getHost();
			int port = url.getPort();

			// Left empty when the URL carries an explicit port, so only localhost is reported
			// then.
			List successfulApplyList = new ArrayList();
			if (-1 == port) //there was no port
				{
				String serviceName = extractServiceName(host, url.toString());
				//apply all pending changes to servers in the farm...
				host = request.getHeader("host");
				successfulApplyList = WebFarmHelper.forEach(host, serviceName);
				}

			// Appended after the farm list, so localhost is listed in every case and always last.
			successfulApplyList.add("localhost");

			out.write("<html>".getBytes());
			out.write("<head>".getBytes());
			// STYLE
			out.write("<style type=\"text/css\">".getBytes());
			out.write("A:link {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
			out.write("A:visited {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
			out.write("A:hover {text-decoration: underline;color: red;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
			out.write("H2 {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 16px;color: #000000;font-weight: bold;text-decoration: none;}".getBytes());
			out.write("TD {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;}".getBytes());
			out.write("</style>".getBytes());
			// TITLE
			out.write("<title>Tugboat Configuration Manager</title>".getBytes());
			// END HEAD
			out.write("</head>".getBytes());
			// BODY
			out.write("<body>".getBytes());
			// START TABLE
			out.write("<table>".getBytes());
			// IMAGE
			out.write("<img src=\"com.milavel.aqueduct.testhelper.InClassPath?package=images&file=tugboat.gif\">".getBytes());
			out.write(
				"<tr><td>".getBytes());
			// The names come straight from request parameters and are echoed into HTML, so both
			// are escaped; a missing one prints as "null".
			out.write(
				new StringBuffer()
					.append("The changes to ")
					.append(escapeHtml(packageName))
					.append(".")
					.append(escapeHtml(fileName))
					.append(" have been applied to the following servers:")
					.toString()
					.getBytes());
			out.write("</td></tr>".getBytes());
			// BLANK LINE
			out.write("<tr><td></td></tr>".getBytes());
			//LIST RESTARTED SERVERS
			Iterator iterator = successfulApplyList.iterator();
			while (iterator.hasNext())
				{
				out.write("<tr><td>".getBytes());
				out.write(escapeHtml((String)iterator.next()).getBytes());
				out.write("</td></tr>".getBytes());
				}
			// BLANK LINE
			out.write("<tr><td></td></tr>".getBytes());
			out.write("<tr><td>".getBytes());
			out.write("<a href=\"../servlet/com.milavel.tugboat.ViewProperties\">View Properties</a>".getBytes());
			out.write("</td></tr>".getBytes());
			// END TABLE
			out.write("</table>".getBytes());
			out.write("</body></html>".getBytes());
			out.flush();
			}
		catch(Exception e)
			{ throw new HotPotato(e); }
		}

	/**
	 * Maps <, >, &, " and ' to entities and copies every other character, so "a<b" becomes
	 * "a&lt;b"; a null argument becomes the text "null".
	 */
	private static String escapeHtml(final String text)
		{
		final String value = String.valueOf(text);
		final StringBuffer buffer = new StringBuffer(value.length());
		for(int index = 0; index < value.length(); index++)
			{
			final char c = value.charAt(index);
			switch(c)
				{
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '&': buffer.append("&amp;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(c);
				}
			}
		return buffer.toString();
		}

	protected String extractServiceName(String host, String url)
		{
		int begIndex = url.indexOf(host);
		begIndex += host.length()+1;

		int endIndex = url.indexOf("/", begIndex);
		return url.substring(begIndex, endIndex);
		}
	}
