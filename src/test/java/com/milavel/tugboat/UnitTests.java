/*
 * Builds a JUnit 3 suite by scanning this package's class-path directory and its subdirectories.
 * Each class ending in Test is added, and classes ending in AcceptanceTest are left out. main runs
 * the suite with the text runner.
 */
package com.milavel.tugboat;

import com.milavel.utilities.ClassPathHelper;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class UnitTests {
  public static void main(String[] args) {
    TestRunner.run(suite());
  }

  public static Test suite() {
    // The Class is looked up once and stored in unitTestsClass, and later calls reuse it.
    final String className = (unitTestsClass == null ? (unitTestsClass = classForName(
        "com.milavel.tugboat.UnitTests")) : unitTestsClass).getName();
    // Strips the class name, leaving "com.milavel.tugboat".
    final String packageName = className.substring(0, className.length()
        - ".UnitTests".length());

    // A failure to build the suite is thrown on, so no partial suite runs.
    TestSuite suite = null;
    try {
      suite = new TestSuite(className);
      addTests(packageName, suite);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return suite;

  }

  public static void addTests(String packageName, TestSuite suite) {
    try {
      // "com.milavel.tugboat" is split into "com.milavel" and "tugboat" for ClassPathHelper.listFiles.
      int dotIdx = packageName.lastIndexOf('.');
      File[] files = ClassPathHelper.listFiles(packageName
          .substring(0, dotIdx), packageName.substring(dotIdx + 1));
      String name = null;
      for (int i = 0; i < files.length; ++i) {
        name = files[i].getName();
        // For example, "WebFarmHelperTest.class" is added as
        // com.milavel.tugboat.WebFarmHelperTest, while "WebFarmHelperAcceptanceTest.class" is
        // skipped.
        if (name.endsWith("Test.class") && !name.endsWith("AcceptanceTest.class")) {
          final String testName = packageName + "." + name
              .substring(0, name.length() - ".class".length());
          suite.addTest(new TestSuite(Class.forName(testName)));
        } else if (files[i].isDirectory()) {
          addTests(packageName + "." + name, suite);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class is raised as an Error rather than a checked exception, so suite() needs no
      // throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class unitTestsClass;
}
