/*
 * Serves a GET form for one preference file: an HTML template from the class path has its
 * [filePath], [fileName], [packageName] and [content] placeholders filled with HTML-escaped
 * values, the content read through an unfiltered PreferenceClassLoader.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreferenceForm extends HttpServlet
{
	protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException
	{
		OutputStream os = httpResponse.getOutputStream();
		StreamWriter writer = new StreamWriter(os);
		
		String packageName = httpRequest.getParameter("packageName");
		String fileName = httpRequest.getParameter("fileName");
		// Both parameters are needed to build the path and read the file, so a missing one ends
		// with 400 before anything is written.
		if(null == packageName || null == fileName) {
			httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "packageName and fileName are required");
			return;
		}
		
		StringBuffer form = new StringBuffer(StreamHelper.toString(ClassPathHelper.openStream("html", "preferenceForm.html")));
		// Only the first occurrence of each placeholder is replaced; a template missing one makes
		// indexOf return -1 and replace throw StringIndexOutOfBoundsException.
		int index = form.indexOf("[filePath]");
		form.replace(index, (index + "[filePath]".length()), escapeHtml(new StringBuffer().append(packageName).append(".").append(fileName).toString()));
		index = form.indexOf("[fileName]");
		form.replace(index, (index + "[fileName]".length()), escapeHtml(fileName));
		index = form.indexOf("[packageName]");
		form.replace(index, (index + "[packageName]".length()), escapeHtml(packageName));
		index = form.indexOf("[content]");
		// The NO_FILTER loader shows the content as stored, without environment filtering, and
		// uses its own cache file name.
		form.replace(index, (index + "[content]".length()), escapeHtml(StreamHelper.toString(ClassPathHelper.openStream(packageName, fileName, new PreferenceClassLoader(PreferenceClassLoader.NO_FILTER)))));
		// getBytes encodes with the platform default charset.
		writer.write(form.toString().getBytes());
	} // doGet

	// escapes request values and preference content before they are placed into the html page; null is passed through
	private static String escapeHtml(String value)
	{
		if(null == value)
			return null;
		// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuffer escaped = new StringBuffer(value.length());
		for(int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch(character) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(character);
			}
		}
		return escaped.toString();
	} // escapeHtml
} // PreferenceForm
