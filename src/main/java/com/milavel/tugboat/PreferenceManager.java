package com.milavel.tugboat;

import com.milavel.exception.HotPotato;
import com.milavel.tugboat.xml.PreferencePackReader;
import com.milavel.utilities.ClassPathHelper;
import com.milavel.utilities.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PreferenceManager is a servlet that renders an HTML page listing the 
 * preference sets of a preference pack, and any other properties resource
 * bundles under the <code>properties</code> package, as an editable form.
 * <p>
 * The preference pack is looked up with the <code>packageName</code> and
 * <code>fileName</code> request parameters, defaulting to 
 * <code>properties/preference.pack.xml</code>.
 */
public class PreferenceManager extends HttpServlet
{
    /**
     * Renders the preference manager page.
     * @param request The current request object.
     * @param response The current response object.
     * @exception javax.servlet.ServletException Raised if the page cannot be
     * written.
     * @exception java.io.IOException Raised if an IO error occurs.
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest,
     * HttpServletResponse)
     */
    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response
    )
        throws
            ServletException,
            IOException
    {
        try
        {
            response.setHeader("Cache-Control","no-cache");
            response.setHeader("Pragma","no-cache");
            response.setDateHeader ("Expires", 0);
            response.setContentType("text/html");
            
            String preferencePackPackageName = request.getParameter("packageName");
            String preferencePackFileName = request.getParameter("fileName");
            if
            (
                null == preferencePackPackageName
                    ||
                null == preferencePackFileName
            )
            {
                preferencePackPackageName = "properties";
    			preferencePackFileName = "preference.pack.xml";                
            }
            
            OutputStream out = response.getOutputStream();
            doIt(request.getServerName(), preferencePackPackageName, preferencePackFileName, out);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ServletException(exception);
        }
	}
    
    /**
     * Renders the preference manager page.
     * @param request The current request object.
     * @param response The current response object.
     * @exception javax.servlet.ServletException Raised if the page cannot be
     * written.
     * @exception java.io.IOException Raised if an IO error occurs.
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest,
     * HttpServletResponse)
     */
    protected void doPost(
        HttpServletRequest request,
        HttpServletResponse response
    )
        throws
            ServletException,
            IOException
    {
        try
        {
            response.setHeader("Cache-Control","no-cache");
            response.setHeader("Pragma","no-cache");
            response.setDateHeader ("Expires", 0);
            response.setContentType("text/html");
            
            String preferencePackPackageName = request.getParameter("packageName");
            String preferencePackFileName = request.getParameter("fileName");
            if
            (
                null == preferencePackPackageName
                    ||
                null == preferencePackFileName
            )
            {
                preferencePackPackageName = "properties";
    			preferencePackFileName = "preference.pack.xml";                
            }
            
            OutputStream out = response.getOutputStream();
            doIt(request.getServerName(), preferencePackPackageName, preferencePackFileName, out);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new ServletException(exception);
        }
    }
    
    /**
     * Does the work for doGet and doPost.
     * @param serverName The server name.
     * @param preferencePackPackageName The Java package name, in JAVA format,
     * of the preference pack xml file.
     * @param preferencePackFileName The name, of the preference pack xml file.
     * @param out The surrogate output stream.
     * @exception javax.servlet.ServletException Declared for subclasses.
     * @exception java.io.IOException Declared for subclasses; write errors
     * are wrapped in a HotPotato.
     */
    protected void doIt(
        String serverName,
        String preferencePackPackageName,
        String preferencePackFileName,
        OutputStream out
    )
        throws
            ServletException,
            IOException
    {
        try
        {
            // write the header
            out.write("<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 4.0 Translation //EN\">".getBytes());
            out.write("<html>".getBytes());
            out.write("<head>".getBytes());
            out.write("<style type=\"text/css\">".getBytes());
            out.write("A:link {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
            out.write("A:visited {text-decoration: underline;color: blue;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
            out.write("A:hover {text-decoration: underline;color: red;font-family: Geneva, Verdana, Arial, Helvetica, sans-serif;font-size: 10px}".getBytes());
            out.write("H2 {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 16px;color: #000000;font-weight: bold;text-decoration: none;}".getBytes());
            out.write("TD {font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;}".getBytes());
            out.write("</style>".getBytes());
            out.write("<title>Tugboat Red October Preference Manager</title>".getBytes());
            out.write("</head>".getBytes());
            
            // write the body
            out.write("<body>".getBytes());
            out.write("<table>".getBytes());
            out.write("<a name=\"top\"><img src=\"com.milavel.aqueduct.testhelper.InClassPath?package=images&file=red_october_3.jpg\"/></a>".getBytes());
            out.write("<tr><td><h2>Preference Manager</h2></td></tr>".getBytes());
            out.write("<tr><td>Server Name: ".getBytes());
            out.write(serverName.getBytes());
            out.write("</td></tr>".getBytes());
            out.write("<tr><td>environment: ".getBytes());
            out.write(getEnviornment().getBytes());
            out.write("</td></tr>".getBytes());
            out.write("</table>".getBytes());
            out.write("<hr>".getBytes());
            
            StringBuffer formBuffer = new StringBuffer();
            formBuffer.append(
                "<form name=\"mainForm\" action=\"com.milavel.tugboat.ApplyPreferences?packageName="
            );
            formBuffer.append(encodeEntities(preferencePackPackageName));
            formBuffer.append(
                "&fileName="
            );
            formBuffer.append(encodeEntities(preferencePackFileName));
            formBuffer.append(
                "\" method=\"post\">"
            );
            formBuffer.append("<table>");
            
            // write the preference pack loader
            HashMap preferenceSetNames = new HashMap();
            List preferenceSetNameList = new ArrayList();
            ArrayList formPreferences = new ArrayList();
            writePreferencePack (
                preferencePackPackageName,
                preferencePackFileName,
                preferenceSetNames,
                preferenceSetNameList,
                formBuffer,
                formPreferences
            );
            
            // write look up any leftover properties
            if ( "preference.pack.xml".equals(preferencePackFileName) )
            {
                writeOtherProperties(preferenceSetNames, preferenceSetNameList, formBuffer, formPreferences);
            }

            formBuffer.append("<tr><td align=\"left\"><input type=submit value=\"Apply\"></td></tr>");
            formBuffer.append("</table>");
            formBuffer.append("</form>");
            
            // write out the links for each preference set
            out.write("<table>".getBytes());
            Iterator iterator = preferenceSetNameList.iterator();
            String name = null, modifiedName = null;
            
            while ( iterator.hasNext() )
            {
                name = (String)iterator.next();
                modifiedName = name;
                modifiedName = modifiedName.replace('/', '_');
                modifiedName = modifiedName.replace('.', '_');
                
                out.write("<tr><td align=\"left\">".getBytes());
                out.write("<a href=\"#".getBytes());
                out.write(modifiedName.getBytes());
                out.write("\">".getBytes());
                out.write(name.getBytes());
                out.write("</a>".getBytes());
                out.write("</td></tr>".getBytes());
             }

            out.write("<tr><td><br/></td></tr>".getBytes());
            out.write("<tr><td>".getBytes());
            out.write("<a href=\"./com.milavel.tugboat.ApplyDefault?packageName=".getBytes());
            out.write(encodeEntities(preferencePackPackageName).getBytes());
            out.write("&fileName=".getBytes());
            out.write(encodeEntities(preferencePackFileName).getBytes());
            out.write("\" onClick=\"return confirm('This will restore your default settings.  Are you sure?')\">Restore Default Preferences</a>".getBytes());
            out.write("</td></tr>".getBytes());
            out.write("<tr><td><br></td></tr>".getBytes());
            out.write("</table>".getBytes());
            out.write(formBuffer.toString().getBytes());
            
            // write out the foot
            out.write("</body>".getBytes());
            out.write("</html>".getBytes());
            out.flush();
        }
        catch (IOException e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Writes the preference pack settings.
     * @param alternatePreferencePackPackageName The package name where the 
     * preference pack file should be looked up.
     * @param alternatePreferencePackFileName The preference pack file that should
     * be looked up.
     * @param preferenceSetNames Keeps track of the preference sets that 
     * have been retrieved.
     * @param preferenceSetNameList Keeps track of the preference set names for
     * the locator links.
     * @param out The surrogate output stream.
     * @param formPreferences Stores the names of the preferences that appear
     * in the form.
     * @exception java.io.IOException Declared for subclasses; failures to read
     * the preference pack are wrapped in a HotPotato.
     */
    protected void writePreferencePack
    (
        String alternatePreferencePackPackageName,
        String alternatePreferencePackFileName,
        HashMap preferenceSetNames,
        List preferenceSetNameList,
        StringBuffer out,
        ArrayList formPreferences    
    )
        throws
            IOException
    {
        try
        {
            InputStream preferencePack = null;
            String 
                preferencePackLocation = "properties/preference.pack.xml";
            try
            {
                if
                (
                    null != alternatePreferencePackPackageName 
                        && 
                        null != alternatePreferencePackFileName
                )
                {
                    preferencePack = 
                        ClassPathHelper.openStream
                        (
                            alternatePreferencePackPackageName,
                            alternatePreferencePackFileName,
                            new PreferenceClassLoader()
                        );
                    preferencePackLocation =
                        new StringBuffer()
                            .append(alternatePreferencePackPackageName.replace('.', '/'))
                            .append("/")
                            .append(alternatePreferencePackFileName)
                        .toString();
                }
                else
                {
                    preferencePack = 
                        ClassPathHelper.openStream
                        (
                            "properties", 
                            "preference.pack.xml",
                            new PreferenceClassLoader()
                        );   
                }
            }
            catch (Exception ignore){}
            
            List preferenceSetList = null;
            Object object = new Object();
            if (null != preferencePack)
            {
                preferenceSetNames.put
                (
                    preferencePackLocation, 
                    object
                );
                
                PreferencePackReader reader = new PreferencePackReader();
                preferenceSetList = reader.read(preferencePack);
                Collections.sort(preferenceSetList);
                
                PreferenceSet currentPreferenceSet = null;
                Iterator iterator = preferenceSetList.iterator();
                while (iterator.hasNext())
                {
                    currentPreferenceSet = (PreferenceSet)iterator.next();
                    preferenceSetNames.put
                    (
                        currentPreferenceSet.getName(), 
                        object
                    );
                    preferenceSetNameList.add
                    (
                        currentPreferenceSet.getName()
                    );
                    writePreferenceSet(currentPreferenceSet, out, formPreferences);
                }
            }
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Attempts to determine any properties resource bundle under the 
     * properties package.  Writes out their settings as well.
     * @param preferenceSetNames Keeps track of the preference sets that 
     * have been retrieved.
     * @param preferenceSetNameList Keeps track of the preference set names for
     * the locator links.
     * @param out The surrogate output stream.
     * @param formPreferences Stores the names of the preferences that appear
     * in the form.
     * @exception java.io.IOException Declared for subclasses; failures to read
     * the properties package are wrapped in a HotPotato.
     */
    protected void writeOtherProperties
    (
        HashMap preferenceSetNames,
        List preferenceSetNameList,
        StringBuffer out,
        ArrayList formPreferences
    )
        throws
            IOException
    {
        try
        {
            String 
                currentFileName = null,
                preferenceName = null;
            ResourceBundle currentBundle = null;
            Object object = new Object();
            File[] files = ClassPathHelper.listFiles("properties");
            
            for (int i = 0; i < files.length; i++)
            {
                currentFileName = files[i].getName();
                if (!currentFileName.endsWith(".properties"))
                {
                    continue;   
                }
                preferenceName = new StringBuffer()
                    .append("properties/")
                    .append(currentFileName)
                .toString();
                if (null == preferenceSetNames.get(preferenceName))
                {
                    currentFileName = 
                        currentFileName.substring
                        (
                            0, 
                            currentFileName.lastIndexOf(".")
                        );
                    currentBundle =
                        Tugboat.getBundle
                        (
                            new StringBuffer()
                                .append("properties.")
                                .append(currentFileName)
                            .toString()
                        );
                    writePreferencesFromBundle(preferenceName, currentBundle, out, formPreferences);
                    preferenceSetNames.put(preferenceName, object);
                    preferenceSetNameList.add(preferenceName);
                }
            }
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Writes the character representation of the preferenceSet's values to 
     * out.
     * @param preferenceSet The preference set to read from.
     * @param out The surrogate output stream.
     * @param formPreferences Stores the names of the preferences that appear
     * in the form.
     * @exception java.io.IOException Declared for subclasses; failures are
     * wrapped in a HotPotato.
     */
    protected void writePreferenceSet
    (
        PreferenceSet preferenceSet, 
        StringBuffer out,
        ArrayList formPreferences
    )
        throws 
            IOException
    {
        try
        {
            String currentPreferenceSetName = preferenceSet.getName();
            writeTableHeaderRow(currentPreferenceSetName, out);
            Iterator iterator = preferenceSet.getPreferences().iterator();
            Preference preference = null;
            while (iterator.hasNext())
            {
                preference = (Preference)iterator.next();

                writeNameAndValue
                (
                    preference.getName(), 
                    preference.getValue(), 
                    currentPreferenceSetName,
                    out,
                    formPreferences
                );
            }
            
            out.append("<tr><td><br><br></td></tr>");
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }

    }
    
    /**
     * Writes the character representation of the Java properties file 
     * resource bundle values to out.
     * @param currentResourceName The resource bundle name to read from.
     * @param bundle The resource bundle.
     * @param out The surrogate output stream.
     * @param formPreferences Stores the names of the preferences that appear
     * in the form.
     * @exception java.io.IOException Declared for subclasses; failures are
     * wrapped in a HotPotato.
     */
    protected void writePreferencesFromBundle
    (
        String currentResourceName, 
        ResourceBundle bundle, 
        StringBuffer out,
        ArrayList formPreferences
    )
        throws 
            IOException
    {
        try
        {
            writeTableHeaderRow(currentResourceName, out);
            String name = null, value = null;
            Enumeration enumeration = bundle.getKeys();
            while (enumeration.hasMoreElements())
            {
                name = (String)enumeration.nextElement();
                value = bundle.getString(name);
                writeNameAndValue
                (
                    name, 
                    value, 
                    currentResourceName, 
                    out,
                    formPreferences
                );
            }            
            out.append("<tr><td><br><br></td></tr>");
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Writes the table header row.
     * @param currentResourceName The resource bundle name to read from.
     * @param out The surrogate output stream.
     * @exception java.io.IOException Declared for subclasses; failures are
     * wrapped in a HotPotato.
     */
    protected void writeTableHeaderRow
    (
        String currentResourceName, 
        StringBuffer out
    )
        throws 
            IOException
    {
        try
        {
            String anchorName = currentResourceName;
            anchorName = anchorName.replace('/', '_');
            anchorName = anchorName.replace('.', '_');
            
            out.append("<tr>");
                out.append("<td colspan=2>");
                    out.append("<a name=\"");
                        out.append(anchorName);
                    out.append("\">");
                        out.append("<font face=\"verdana\" size=-1><strong>");
                            out.append(currentResourceName);
                        out.append("</strong>");
                        out.append("&nbsp;<a href=\"#top\">top</a>");
                        out.append("</font>");
                    out.append("</a>");
                out.append("</td>");
            out.append("</tr>");
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }

    /**
     * Writes the name and the value row.
     * @param name The name in name-value pair.
     * @param value The value in name-value pair.
     * @param currentPreferenceSetName The current name of the preference set.
     * @param out The surrogate output stream.
     * @param formPreferences Stores the names of the preferences that appear
     * in the form.
     * @exception java.io.IOException Declared for subclasses; failures are
     * wrapped in a HotPotato.
     */
    protected void writeNameAndValue
    (
        String name, 
        String value, 
        String currentPreferenceSetName, 
        StringBuffer out,
        ArrayList formPreferences
    )
        throws 
            IOException
    {
        try
        {
            out.append("<tr>");
                out.append("<td>");
                    out.append("<font face=\"verdana\" size=-1>");
                        out.append(name);
                    out.append("</font>");
                out.append("</td>");
                out.append("<td>");
                    out.append("<input name=\"");
                        out.append(currentPreferenceSetName);
                        out.append("/");
                        out.append(encodeEntities(name));
                        out.append("\" ");
                    out.append("value=\"");
                        out.append(encodeEntities(value));
                    int size = determineInputFieldLength(value.length());
                    out.append("\" ");
                    out.append("size=");
                    out.append(Integer.toString(size));
                    out.append(">");
                out.append("</td>");
            out.append("</tr>");
            
            // remember the form field name of this preference
            formPreferences.add(currentPreferenceSetName + "/" + name);
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Converts the following characters into their entity reference:
     * &amp; and &quot;.
     * @param input The input representation of a String.
     * @return String The encoded String.
     */    
    protected String encodeEntities
    (
        String input
    )
    {
        if (null != input)
        {
            input = StringHelper.replaceAll(input, "&", "&amp;");
            input = StringHelper.replaceAll(input, "\"", "&quot;");
        }
        return input;
    }
    
    /**
     * Determines the input field's size according to the following rules: if 
     * the value is at most 25 characters in size, the size should be 25, 
     * between 26 and 50 inclusively, 50, and if above 50 characters, 100.
     * @param valueSize The value's size.
     * @return int The determined input field's size.
     */    
    protected int determineInputFieldLength
    (
        int valueSize
    )
    {
        int returnValue = 25;
        if (valueSize > 25 && valueSize <= 50)
        {
            returnValue = 50;    
        }
        else if (valueSize > 50)
        {
            returnValue = 100;    
        }
        
        return returnValue;
    }
    
    /**
     * Provides the environment or active.level developmental level of this 
     * JVM.
     * @return java.lang.String The environment, which is specified through the
     * JVM property named "environment", else "active.level", else "null".
     */
    protected String getEnviornment()
    {
        String environment = System.getProperty("environment");
        if (null == environment)
        {
            environment = System.getProperty("active.level"); 
            if (null == environment)
            {
                environment = "null";    
            }
        }
        return environment;
    }
}
