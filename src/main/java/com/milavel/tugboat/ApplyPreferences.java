package com.milavel.tugboat;

import com.milavel.exception.HotPotato;
import com.milavel.utilities.StringHelper;
import com.milavel.utilities.xml.EntityEncodedInputStream;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class ApplyPreferences extends HttpServlet {
  protected void doPost(HttpServletRequest request, HttpServletResponse response) 
                                     throws ServletException, IOException {
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setContentType("text/html");
    OutputStream out = response.getOutputStream();

    Map parameterMap = request.getParameterMap();
    String preferencePackPackageName = request.getParameter("packageName");
    String preferencePackFileName = request.getParameter("fileName");

    if ((null == preferencePackPackageName) || (null == preferencePackFileName)) {
      preferencePackPackageName = "properties";
      preferencePackFileName = "preference.pack.xml";
    } // end if

    // build the preference pack
    OutputStream preferencePack = new ByteArrayOutputStream();
    buildPreferencePack(parameterMap, preferencePack);

    // save the preference pack.
    persistPreferencePack(preferencePackPackageName, preferencePackFileName
                    , new ByteArrayInputStream(preferencePack.toString().getBytes()));

    // empty the caches on every server
    EmptyCache emptyCache = new EmptyCache();
    emptyCache.performTask(request);

    out.write("<html><head><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; ".getBytes());
    out.write("URL=../servlet/com.milavel.tugboat.PreferenceManager?packageName=".getBytes());
    out.write(URLEncoder.encode(preferencePackPackageName, "UTF-8").getBytes());
    out.write("&fileName=".getBytes());
    out.write(URLEncoder.encode(preferencePackFileName, "UTF-8").getBytes());
    out.write("\"></head><body></body></html>".getBytes());
  } // end doPost()

  /**
   * Groups the properties and values into an XML document
   *
   *
   * @param  parameterMap  key/value pairs collected from web request
   * @param  out  destination for the XML document
   */
  protected void buildPreferencePack(Map parameterMap, OutputStream out) throws IOException {
    List keys = new ArrayList(parameterMap.keySet());
    Collections.sort(keys);
    Iterator iterator = keys.iterator();
    String name = null;
    String value = null;
    String currentPreferenceSet = null;
    String newPreferenceSet = null;
    String preferenceName = null;
    String environment = null;

    environment = System.getProperty("environment");
    if(null == environment) {
      environment = System.getProperty("active.level");
    } // end if

    ValidatingXmlParser parser = null;

    out.write("<preference.pack>".getBytes());
    while(iterator.hasNext()) {
      name = (String)iterator.next();
      value = ((String[])parameterMap.get(name))[0];
      if (("packageName".equals(name)) || ("fileName".equals(name)))
        continue;

      newPreferenceSet = getPreferenceSet(name);
      if (!newPreferenceSet.equals(currentPreferenceSet)) {
        if (currentPreferenceSet != null)
          out.write("</default.environment></preference.set>".getBytes());

        out.write("<preference.set name=\"".getBytes());
        out.write(newPreferenceSet.getBytes());
        out.write("\" extend.default=\"no\"><default.environment>".getBytes());
        currentPreferenceSet = newPreferenceSet;
      } // end if

      preferenceName = getPreferenceName(name);

      // check to see if the value is xml or a name=value pair.
      value = value.trim();
      boolean isXml = false;
      if (value.startsWith("<") && value.length() > 1) {
        parser = new ValidatingXmlParser(new EntityEncodedInputStream(new ByteArrayInputStream(value.getBytes())), null);
        try {
          parser.parseXml();
          isXml = true;
        } catch (SAXException e) {
          isXml = false;
        } // end try
      } // end if

      // entity encode the preference name
      preferenceName = entityEncodedNonDisplayableCharacters(preferenceName);

      if (isXml) {
        // because xml values are not entity encoded, the ampersands need to be encoded separately
        value = StringHelper.replaceAll(value, "&", "&amp;");
        out.write("<preference name=\"".getBytes());
        out.write(preferenceName.getBytes());
        out.write("\">".getBytes());
        out.write(value.getBytes());
        out.write("</preference>".getBytes());
      } else {
        value = entityEncodedNonDisplayableCharacters(value);
        out.write("<preference name=\"".getBytes());
        out.write(preferenceName.getBytes());
        out.write("\" value=\"".getBytes());
        out.write(value.getBytes());
        out.write("\"/>".getBytes());
      } // end if
    } // end while

    if (currentPreferenceSet != null)
      out.write("</default.environment></preference.set>".getBytes());
    out.write("</preference.pack>".getBytes());
  } // end buildPreferencePack()

  /**
   * Loop through the characters and place unmentionable characters inside entity markers
   * <br><br>
   * characters below &#x20 or above &#x7f and the markup characters &amp; &lt; &gt; ' "
   * are considered unmentionables
   *
   * @param  record  the original string
   * @return the encoded string
   */
  protected String entityEncodedNonDisplayableCharacters(String record) {
    StringBuffer buffer = new StringBuffer();
    int recordLength = record.length();
    char character;

    for (int index = 0; index < recordLength; ++index) {
      character = record.charAt(index);
      if ((character < ((char)32)) 
        || (character > ((char)127)) 
        || (character == '&')
        || (character == '<')
        || (character == '>')
        || (character == '\'')
        || (character == '"')) {
        buffer.append("&#x");
        buffer.append(Integer.toHexString(character));
        buffer.append(";");
      } else {
        buffer.append(character);
      } // end if
    } // end for

    return buffer.toString();
  } // end entityEncodedNonDisplayableCharacters()

  /**
   * Save the preferences
   *
   * @param  in  the preference pack in XML
   */
  protected void persistPreferencePack(String preferencePackPackageName
                                     , String preferencePackFileName
                                     , InputStream in) throws IOException {
    try {
      PreferenceReservoir preferences = new PreferenceReservoir();
      preferences.update(preferencePackPackageName, preferencePackFileName, in);
    } catch (Exception e) {
      throw new HotPotato(e);
    } // end try
  } // end persistPreferencePack(...)

  /**
   * Parse the property to determine the preference set
   *
   * @param  name  name of the property
   */
  protected String getPreferenceSet(String name) {
    String preferenceSet = null;
    if ((null == name) || (name.length() < 1))
      return preferenceSet;

    int index = name.lastIndexOf("/");
    if (index > -1) {
      preferenceSet = name.substring(0,index);
    } // end if

    return preferenceSet;
  } // end getPreferenceSet(...)

  /**
   * Parse the property name
   *
   * @param  name  name of the property
   */
  protected String getPreferenceName(String name) {
    String preferenceName = null;
    if ((null == name) || (name.length() < 1))
      return preferenceName;

    int index = name.lastIndexOf("/");
    if (index > -1) {
      preferenceName = name.substring(index+1);
    } // end if
    
    return preferenceName;
  } // end getPreferenceName(...)

  protected String extractServiceName(String host, String url) {
    int begIndex = url.indexOf(host);
    begIndex += host.length()+1;
    int endIndex = url.indexOf("/", begIndex);
    return url.substring(begIndex, endIndex);
  } // end extractServiceName()
} // end ApplyPreferences
