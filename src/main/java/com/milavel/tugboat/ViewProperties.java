/*
 * Servlet that writes an HTML status page straight to the response stream as bytes. The page has
 * an inline style block, a header table with the request's server name and the environment level,
 * and one row for each file that ClassPathHelper.listFiles("properties") returns. Each row links
 * that file's name to the ViewFile, PreferenceForm and RestoreDefault servlets. Each request
 * builds its own page, and no state is kept between requests.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.utilities.ClassPathHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the property files on the class path with links to view, edit or
 * restore each of them.
 */
public class ViewProperties extends HttpServlet {
  /**
   * Every piece is written in page order through a single StreamWriter, so the order of the write
   * calls is the order of the markup. Each getBytes() call without a charset uses the platform
   * default encoding.
   */
  public void doGet(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws ServletException,
      IOException {
    StreamWriter streamWriter = new StreamWriter(httpServletResponse
        .getOutputStream());

    streamWriter.write(
        "<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 4.0 Translation //EN\">"
            .getBytes());
    streamWriter.write("<html>".getBytes());
    streamWriter.write("<head>".getBytes());
    streamWriter.write("<style type=\"text/css\">".getBytes());
    streamWriter.write((
        "A:link {text-decoration: underline;color: blue;font-family: Geneva, "
            + "Verdana, Arial, Helvetica, sans-serif;font-size: 10px}")
        .getBytes());
    streamWriter.write((
        "A:visited {text-decoration: underline;color: blue;font-family: Geneva,"
            + " Verdana, Arial, Helvetica, sans-serif;font-size: 10px}")
        .getBytes());
    streamWriter.write((
        "A:hover {text-decoration: underline;color: red;font-family: Geneva, "
            + "Verdana, Arial, Helvetica, sans-serif;font-size: 10px}")
        .getBytes());
    streamWriter.write((
        "H2 {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 16px"
            + ";color: #000000;font-weight: bold;text-decoration: none;}")
        .getBytes());
    streamWriter.write((
        "TD {font-family: Verdana, Arial, Helvetica, sans-serif;"
            + "font-size: 10px;font-weight: normal;}")
        .getBytes());
    streamWriter.write("</style>".getBytes());
    streamWriter
        .write("<title>Tugboat Configuration Manager</title>".getBytes());
    streamWriter.write("</head>".getBytes());
    streamWriter.write("<body>".getBytes());
    streamWriter.write("<table>".getBytes());
    streamWriter.write((
        "<img src=\"com.milavel.aqueduct.testhelper.InClassPath?"
            + "package=images&file=tugboat.gif\">").getBytes());
    streamWriter
        .write("<tr><td><h2>Project Property Files</h2></td></tr>".getBytes());
    streamWriter.write("<tr><td>Server Name: ".getBytes());
    // The server name comes from the request, so it is passed through escapeHtml before it is
    // written into the page.
    streamWriter.write(
        escapeHtml(httpServletRequest.getServerName()).getBytes());
    streamWriter.write("</td></tr>".getBytes());
    // The level comes from "environment", then from "active.level", and finally from the literal
    // text "null". For example, if neither property is set the row reads "environment: null", and
    // level is never null when getBytes is called below.
    String level = System.getProperty("environment");
    if (null == level) {
      level = System.getProperty("active.level");
      if (null == level) {
        level = "null";
      }
    }

    streamWriter.write("<tr><td>environment: ".getBytes());
    streamWriter.write(level.getBytes());
    streamWriter.write("</td></tr>".getBytes());
    streamWriter.write("</table>".getBytes());
    streamWriter.write("<hr>".getBytes());
    streamWriter.write("<table>".getBytes());
    File currentFile = null;
    // The name of each listed entry is used both in the link query strings and as the key for
    // finding the file again below.
    File[] propertiesFiles = ClassPathHelper.listFiles("properties");
    InputStream inputStream = null;
    for (int i = 0; i < propertiesFiles.length; i++) {
      streamWriter.write("<tr>".getBytes());
      streamWriter.write("<td>".getBytes());

      // Inside the href attribute the query separator is written as "&amp;" so the markup stays
      // valid HTML.
      streamWriter.write((
          "<a href=\"./com.milavel.tugboat.ViewFile?"
           + "packageName=properties&amp;").getBytes());
      streamWriter.write(
          new StringBuffer().append("fileName=").append(
          propertiesFiles[i].getName()).append("\">").toString().getBytes());
      // The link text takes its name and size from the file that getFile resolves through a new
      // PreferenceClassLoader on every pass of the loop, not from the listed entry.
      currentFile = ClassPathHelper.getFile("properties",
          propertiesFiles[i].getName(), new PreferenceClassLoader());
      // A resolved file of 512 bytes named app.properties shows as "app.properties (512 bytes)".
      // File.length gives 0 for a file that does not exist.
      streamWriter.write(
          new StringBuffer().append(currentFile.getName()).append(" (").append(
          currentFile.length()).append(" bytes)</a>").toString().getBytes());

      streamWriter.write("</td>".getBytes());
      streamWriter.write("<td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>".getBytes());
      streamWriter.write("<td>".getBytes());
      streamWriter.write((
          "<a href=\"./com.milavel.tugboat.PreferenceForm?packageName=properties"
              + "&amp;").getBytes());
      streamWriter.write(
          new StringBuffer().append("fileName=").append(
          propertiesFiles[i].getName()).append("\">").toString().getBytes());
      streamWriter.write("Edit</a>".getBytes());

      streamWriter.write("</td>".getBytes());
      streamWriter.write("<td>&nbsp;&nbsp;</td>".getBytes());
      streamWriter.write("<td>".getBytes());

      streamWriter.write((
          "<a href=\"./com.milavel.tugboat.RestoreDefault?packageName="
              + "properties&amp;").getBytes());
      // The closing quote of the href is followed by a space instead of ">", because the onClick
      // attribute that comes next belongs to the same anchor tag.
      streamWriter.write(
          new StringBuffer().append("fileName=").append(
          propertiesFiles[i].getName()).append("\" ").toString().getBytes());
      // When the user cancels, confirm returns false and the browser does not follow the link, so
      // RestoreDefault is requested only after the user agrees.
      streamWriter.write((
          "onClick=\"return confirm('This will restore your default settings.  "
              + "Are you sure?')\">Restore Default</a>").getBytes());

      streamWriter.write("</td>".getBytes());
      streamWriter.write("</tr>".getBytes());
    }
    streamWriter.write("</table>".getBytes());

    streamWriter.write("</body>".getBytes());
    streamWriter.write("</html>".getBytes());

    // Flushing and then closing ends the response. No writes are possible after this point.
    streamWriter.flush();
    streamWriter.close();
  }

  /**
   * Replaces the five HTML-special characters with entities and leaves every other character
   * unchanged. For example, a"<b becomes a&quot;&lt;b. A null input gives an empty string.
   */
  static String escapeHtml(String s) {
    if (null == s) {
      return "";
    }
    // The buffer starts at the input length and grows whenever an entity makes the output longer.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
