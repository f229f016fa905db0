/*
 * Empties preference caches on this server and across the web farm, then reports which servers
 * were reached. doGet and doPost both go through doIt, which calls performTask and renders the
 * server list as an HTML table. performTask first flushes the local PreferenceClassLoader cache
 * for the current environment. It then derives the application's path segment from the request URL
 * and has WebFarmHelper.forEach call this same servlet path on the farm. ApplyDefault and
 * ApplyPreferences call performTask directly after changing saved preferences.
 */
package com.milavel.tugboat;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmptyCache extends HttpServlet {
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
                                     throws ServletException, IOException {
    this.doIt(request, response);
  } // end doGet()

  public void doPost(HttpServletRequest request, HttpServletResponse response)
                                     throws ServletException, IOException {
    this.doIt(request, response);
  } // end doPost()

  /**
   * No-cache headers keep the browser from showing an old report. Any exception, including one
   * from the flush, is rethrown wrapped in HotPotato.
   */
  private void doIt(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setContentType("text/html");
    OutputStream out = response.getOutputStream();

    try {
      List successfulApplyList = performTask(request);

      out.write("<html>".getBytes());
      out.write("<head>".getBytes());

      out.write("<style type=\"text/css\">".getBytes());
      out.write("A:link {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
      out.write("A:visited {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
      out.write("A:hover {text-decoration: underline;color: red;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
      out.write("H2 {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 16px;color: #000000;font-weight: bold;text-decoration: none;}".getBytes());
      out.write("TD {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;}".getBytes());
      out.write("</style>".getBytes());

      out.write("<title>Tugboat Configuration Manager</title>".getBytes());
      out.write("</head>".getBytes());

      out.write("<body>".getBytes());

      out.write("<table>".getBytes());
      out.write("<img src=\"com.milavel.aqueduct.testhelper.InClassPath?package=images&file=tugboat.gif\">".getBytes());
      out.write("<tr><td>".getBytes());
      out.write("The caches have been emptied on the following servers:".getBytes());
      out.write("</td></tr><tr><td></td></tr>".getBytes());

      // One table row per name in the list returned by performTask, ending with "localhost".
      for(Iterator iterator = successfulApplyList.iterator();
          iterator.hasNext();) {
        out.write("<tr><td>".getBytes());
        out.write(((String)iterator.next()).getBytes());
        out.write("</td></tr>".getBytes());
      } // end for

      out.write("<tr><td></td></tr>".getBytes());
      out.write("<tr><td>".getBytes());
      out.write("<a href=\"../servlet/com.milavel.tugboat.ViewProperties\">View Properties</a>".getBytes());
      out.write("</td></tr>".getBytes());
      out.write("</table>".getBytes());
      out.write("</body></html>".getBytes());
      out.flush();
    } catch (Exception e) {
      throw new HotPotato(e);
    } // end try
  } // end doIt()

  /**
   * The environment comes from the system property "environment", falling back to "active.level".
   * If neither is set, null is passed on.
   */
  public List performTask(HttpServletRequest request) throws IOException {
    String environmentName = System.getProperty("environment");
    if (null == environmentName)
      environmentName = System.getProperty("active.level");

    // The local flush happens before any remote call, so it has already taken effect even if the
    // farm step throws.
    PreferenceClassLoader.emtpyCache(environmentName);

    // get the port of the request
    URL url = new URL(request.getRequestURL().toString());
    String host = url.getHost();
    int port = url.getPort();
    String serviceName;
    List successfulApplyList = new ArrayList();

    // Without a port, the service segment is located by the host text; with a port, it is located
    // by ":port/".
    if (-1 == port) {
      serviceName = extractServiceName(host, url.toString());
      // The Host header replaces the parsed host; it may include ":port", and this value is what
      // forEach receives.
      host = request.getHeader("host");

      StringBuffer emptyCacheServlet = new StringBuffer();
      emptyCacheServlet.append(serviceName);
      // For service "tugboat" the target path is "tugboat/servlet/com.milavel.tugboat.EmptyCache".
      emptyCacheServlet.append("/servlet/com.milavel.tugboat.EmptyCache");
      successfulApplyList = WebFarmHelper.forEach(host, emptyCacheServlet.toString()); // now empty all the caches
    } else {
      serviceName = extractServiceName(port, url.toString());
      host = request.getHeader("host");

      StringBuffer emptyCacheServlet = new StringBuffer();
      emptyCacheServlet.append(serviceName);
      emptyCacheServlet.append("/servlet/com.milavel.tugboat.EmptyCache");
      successfulApplyList = WebFarmHelper.forEach(host, emptyCacheServlet.toString()); // now empty all the caches
    } // end if

    // Appended after the farm results so the report lists the local flush done earlier.
    successfulApplyList.add("localhost");
    return successfulApplyList;
  } // end performTask()

  protected String extractServiceName(String host, String url) {
    int begIndex = url.indexOf(host);
    begIndex += host.length()+1;
    int endIndex = url.indexOf("/", begIndex);
    return url.substring(begIndex, endIndex);
  } // end extractServiceName()

  protected String extractServiceName(int port, String url) {
    int begIndex = url.indexOf(":" + port + "/");
    begIndex += String.valueOf(port).length()+2;
    int endIndex = url.indexOf("/", begIndex);
    return url.substring(begIndex, endIndex);
  } // end extractServiceName()
} // end EmptyCache
