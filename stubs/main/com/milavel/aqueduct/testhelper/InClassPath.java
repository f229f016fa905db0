// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// The servlet the console pages use for their images.
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the class-path file named by the package and file parameters.
 */
public class InClassPath extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String fileName = request.getParameter("file");
		InputStream in = ClassPathHelper.openStream(request.getParameter("package"), fileName);
		if(null == in)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(getServletContext().getMimeType(fileName));
		try
		{
			new StreamWriter(response.getOutputStream()).write(in);
		}
		finally
		{
			in.close();
		}
	}
}
