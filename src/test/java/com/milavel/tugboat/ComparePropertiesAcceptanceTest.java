/*
 * Acceptance checks that read the class path. testCompareOverriddenProperties loads each
 * .properties bundle per environment through two PreferenceClassLoader instances and compares
 * them. It prints mismatches to standard output; it fails only if an exception escapes. xtest
 * prints library name and release label from jar manifests, and JUnit 3 does not pick it up
 * because its name lacks the "test" prefix. getClassPath builds a path string from folders located
 * relative to LLConv.class.
 */
package com.milavel.tugboat;

import com.milavel.utilities.ClassPathHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import junit.framework.TestCase;

public class ComparePropertiesAcceptanceTest  extends TestCase {
  public ComparePropertiesAcceptanceTest(String name) {
    super(name);
  } // end ComparePropertiesAcceptanceTest()

  public void xtest() throws Exception {
    String javaClassPath = System.getProperty("java.class.path");
    // Splits on the platform separator, ':' or ';'.
    StringTokenizer tokenizer = new StringTokenizer(javaClassPath, File.pathSeparator);
    String token = null;
    while (tokenizer.hasMoreTokens()) {
        JarFile jarFile = null;
        try {
          token = tokenizer.nextToken();
          // A token that is not a readable jar, or whose manifest is absent, is skipped by the
          // empty catch.
          jarFile = new JarFile(token);
          Manifest manifest = jarFile.getManifest();
          Attributes attributes = manifest.getMainAttributes();
          if (null != attributes.getValue("Library-Name")) {
            System.out.print(attributes.getValue("Library-Name"));
            System.out.println(" "+attributes.getValue("Release-Label"));
          }  // end if

        } catch (Exception e) {
        } finally {
          try {
            // When the JarFile constructor failed, jarFile is null; the resulting exception is
            // swallowed here too.
            jarFile.close();
          } catch (Exception e) {
          }
        } // end try
    } // end while
  } // end xtest()

  public String getClassPath() {
    StringBuffer classPath = new StringBuffer();

    try {
      // Located through ClassPathHelper; the library folder is found by walking up from this file.
      File llconvFile = ClassPathHelper.getFile("LLConv.class");

      // the library folder is two levels above the class file
      File libraryFolder = llconvFile.getParentFile().getParentFile();

      // libraries have an extra "file:" prefix
      String libraryFolderPath = libraryFolder.getPath().substring("file:".length());

      // the File object needs to be remade in order for listFiles to work
      libraryFolder = new File(libraryFolderPath);

      // must have a "classes" library that contains all the compiled classes
      File classesFolder = new File(libraryFolder.getParentFile(), "classes");
      // The classes folder comes first, ahead of every library entry, so it wins in class path
      // lookup order.
      classPath.append(classesFolder.getAbsolutePath());
  
      // listFiles returns null if the rebuilt path is not a directory. The loop then throws, and
      // the catch rethrows it as a RuntimeException.
      File[] libraryFolderList = libraryFolder.listFiles();
      File file = null;
  
      // loop through the libraries and add them to the classPath
      for (int index = 0; index < libraryFolderList.length; ++index) {
        file = libraryFolderList[index];
        // Each entry is prefixed with the separator, giving "classes:lib1:lib2" on Unix.
        classPath.append(File.pathSeparator);
        classPath.append(file.getAbsolutePath());
      } // end for
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return classPath.toString();
  } // end getClassPath()

  public void testCompareOverriddenProperties() throws Exception {
    File[] propertyFileList = ClassPathHelper.listFiles("properties");
    
    // Each environment is checked independently against the same file list; results are only
    // printed.
    findOverridden("prod", propertyFileList);
    findOverridden("qa", propertyFileList);
    findOverridden("uat", propertyFileList);
    findOverridden("at", propertyFileList);
    findOverridden("test", propertyFileList);
    findOverridden("dev", propertyFileList);
    findOverridden("integration", propertyFileList);
    findOverridden("integration", propertyFileList);
    findOverridden("dummy", propertyFileList);
    findOverridden("roc", propertyFileList);
  } // end testCompareOverriddenProperties()

  protected void findOverridden(String environment, File[] propertyFileList) throws IOException {
    System.out.println("ENVIRONMENT: "+environment);
    String fileName = null;

    // loop through the property files and find overrides
    for (int index = 0; index < propertyFileList.length; ++index) {
      // Only names ending in ".properties" are compared; other files under the folder are skipped.
      fileName = propertyFileList[index].getName();
      if (!fileName.endsWith(".properties"))
          continue;

      this.findOverridden(fileName, environment);
    } // end for
  } // end findOverridden()

  protected void findOverridden(String fileName, String environment) throws IOException {
    PreferenceReservoir reservoir = new PreferenceReservoir(environment);

    // A non-null stream marks a file for this environment. It is closed at once because only its
    // presence is used, and files without one are skipped.
    InputStream overriddenPreference = reservoir.find("properties", fileName);
    if (null != overriddenPreference) {
      overriddenPreference.close();
      // The base name drops ".properties", so "identity.properties" becomes "properties.identity".
      // This bundle comes from the loader built with the true flag.
      ResourceBundle localBundle 
                        = ResourceBundle.getBundle("properties."+fileName.substring(0, fileName.length()-".properties".length())
                                       , Locale.getDefault()
                                       , new PreferenceClassLoader(environment, true));

      // Emptied between the two loads, so the second bundle is read with this environment's cache
      // cleared.
      PreferenceClassLoader.emtpyCache(environment);
      ResourceBundle overriddenBundle 
                        = ResourceBundle.getBundle("properties."+fileName.substring(0, fileName.length()-".properties".length())
                                       , Locale.getDefault()
                                       , new PreferenceClassLoader(environment));
      // Only keys of the overridden bundle are walked; keys present only in the local bundle are
      // never reported.
      Enumeration enumeration = overriddenBundle.getKeys();

      String name = null;
      String overriddenProperty = null;
      String localProperty = null;
      boolean firstTime = true;

      while (enumeration.hasMoreElements()) {
        name = (String)enumeration.nextElement();
        overriddenProperty = overriddenBundle.getString(name);
        try {
          // getString throws MissingResourceException for an absent key; catching it reports the
          // mismatch as "null".
          localProperty = localBundle.getString(name);
        } catch (Exception e) {
          localProperty = null;
        } // end try

        if (!(overriddenProperty.equals(localProperty))) {
          // The file header prints once, before its first mismatch. A blank line follows only if
          // something was printed.
          if (firstTime) {
            System.out.println("file: "+fileName+" in environment: "+environment);
            firstTime = false;
          } // end if

          System.out.println("property '"+name+"' does not match overridden value:");
          System.out.println("   expected: "+overriddenProperty);
          System.out.println("   but was:  "+localProperty);
        } // end if
      } // end while

      if (!firstTime)
        System.out.println("");
    } // end if
  } // end findOverridden()
} // end ComparePropertiesAcceptanceTest
