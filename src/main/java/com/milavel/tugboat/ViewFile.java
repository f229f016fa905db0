/*
 * Answers a GET with an HTML page for the class-path file named by the packageName and fileName
 * parameters. The file is opened through a new PreferenceClassLoader and read whole into a string.
 * It is then written escaped in a pre block under a heading, with a link back to the
 * ViewProperties listing.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows one property file as the application sees it: read through a
 * PreferenceClassLoader, so stored overrides and the environment filter apply.
 */
public class ViewFile extends HttpServlet {
  public void doGet(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws ServletException,
      IOException {
    httpServletResponse.setContentType("text/html");
    String packageName = httpServletRequest.getParameter("packageName");
    String fileName = httpServletRequest.getParameter("fileName");
    // StreamHelper.toString reads to the end in the platform charset and closes the stream.
    String content = StreamHelper.toString(ClassPathHelper.openStream(
        packageName, fileName, new PreferenceClassLoader()));

    StreamWriter streamWriter = new StreamWriter(httpServletResponse
        .getOutputStream());
    streamWriter.write("<html>".getBytes());
    streamWriter.write("<head>".getBytes());
    streamWriter
        .write("<title>Tugboat Configuration Manager</title>".getBytes());
    streamWriter.write("</head>".getBytes());
    streamWriter.write("<body>".getBytes());
    streamWriter.write("<table>".getBytes());
    // The logo comes from the InClassPath servlet, which serves images/tugboat.gif off the class
    // path.
    streamWriter.write((
        "<img src=\"com.milavel.aqueduct.testhelper.InClassPath?"
            + "package=images&file=tugboat.gif\">").getBytes());
    // The heading joins package and file with a dot, as in properties.resourceInBoth.properties;
    // escaping keeps any markup in a parameter as text.
    streamWriter.write(new StringBuffer().append("<tr><td><h2>").append(
        ViewProperties.escapeHtml(packageName + "." + fileName)).append(
        "</h2></td></tr>").toString().getBytes());
    // Escaping turns file text such as "from <database>" into "from &lt;database&gt;", so the pre
    // block shows it literally.
    streamWriter.write(new StringBuffer().append("<tr><td><pre>").append(
        ViewProperties.escapeHtml(content)).append("</pre></td></tr>")
        .toString().getBytes());
    streamWriter.write((
        "<tr><td><a href=\"../servlet/com.milavel.tugboat.ViewProperties\">"
            + "View Properties</a></td></tr>").getBytes());
    streamWriter.write("</table>".getBytes());
    streamWriter.write("</body>".getBytes());
    streamWriter.write("</html>".getBytes());
    streamWriter.flush();
    streamWriter.close();
  }
}
