/*
 * Resets a preference pack to its defaults. It deletes the saved copy, then empties the caches
 * across the server farm through EmptyCache.performTask. Finally it sends an HTML page that at
 * once redirects the browser back to PreferenceManager for the same package and file. Any
 * exception thrown during these steps is wrapped in HotPotato.
 */
package com.milavel.tugboat;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplyDefault extends HttpServlet {
  protected void doGet(HttpServletRequest request, HttpServletResponse response) 
                                     throws ServletException, IOException {
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setContentType("text/html");
    OutputStream out = response.getOutputStream();

    try {
      String preferencePackPackageName = request.getParameter("packageName");
      String preferencePackFileName = request.getParameter("fileName");

      // If either parameter is missing, both fall back to properties/preference.pack.xml, so a
      // lone packageName is dropped rather than paired with a default file name.
      if ((null == preferencePackPackageName) || (null == preferencePackFileName)) {
        preferencePackPackageName = "properties";
        preferencePackFileName = "preference.pack.xml";
      } // end if

      // delete the saved preference pack
      PreferenceReservoir preferences = new PreferenceReservoir();
      preferences.delete(preferencePackPackageName, preferencePackFileName);

      // empty the caches on every server
      EmptyCache emptyCache = new EmptyCache();
      // Runs only after the delete has returned. The list of servers it returns is not used here.
      emptyCache.performTask(request);

      // A refresh delay of 0 redirects at once. Both names are URL-encoded as UTF-8 so characters
      // such as '&' or spaces cannot break the query string.
      out.write("<html><head><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; ".getBytes());
      out.write("URL=../servlet/com.milavel.tugboat.PreferenceManager?packageName=".getBytes());
      out.write(URLEncoder.encode(preferencePackPackageName, "UTF-8").getBytes());
      out.write("&fileName=".getBytes());
      out.write(URLEncoder.encode(preferencePackFileName, "UTF-8").getBytes());
      out.write("\"></head><body></body></html>".getBytes());
    } catch (Exception e) {
      throw new HotPotato(e);
    } // end try
  } // end doGet()

  protected String extractServiceName(String host, String url) {
    int begIndex = url.indexOf(host);
    begIndex += host.length()+1;
    int endIndex = url.indexOf("/", begIndex);
    return url.substring(begIndex, endIndex);
  } // end extractServiceName()
} // end ApplyDefault
