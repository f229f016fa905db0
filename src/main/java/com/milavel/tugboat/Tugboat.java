/*
 * Loads ResourceBundles through a PreferenceClassLoader and rethrows any lookup failure as an
 * unchecked exception. Three overloads create their own loader, use the default locale, and wrap
 * the exception the loader reports through getException rather than the one that was caught. The
 * class-path overload also chooses the loader's environment from system properties and passes
 * PreferenceClassLoader.BUNDLE_CONTROL to the lookup.
 */
package com.milavel.tugboat;

import java.util.Locale;
import java.util.ResourceBundle;

public class Tugboat {

  /**
   * The caller supplies the locale and loader. Only when that loader is a PreferenceClassLoader
   * does the wrapped cause come from its getException instead of from the caught exception.
   */
  public static ResourceBundle getBundle(String sBaseName, Locale locale,
      ClassLoader classLoader) {
    try {
      return ResourceBundle.getBundle(sBaseName, locale, classLoader);
    } catch (Exception e) {
      if (classLoader instanceof PreferenceClassLoader) {
        throw new RuntimeException(
            ((PreferenceClassLoader)classLoader).getException());
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  public static ResourceBundle getBundle(String bundleName) {
    PreferenceClassLoader classLoader = null;
    try {
      classLoader = new PreferenceClassLoader();
      return ResourceBundle.getBundle(bundleName, Locale.getDefault(),
          classLoader);
    } catch (Exception e) {
      throw new RuntimeException(classLoader.getException());
    }
  }

  public static ResourceBundle getBundle(String bundleName,
      String preferencePack) {
    PreferenceClassLoader classLoader = null;
    try {
      classLoader = new PreferenceClassLoader();
      // The preference pack is set before getBundle is called so that the bundle lookup goes
      // through that pack.
      classLoader.setPreferencePack(preferencePack);
      return ResourceBundle.getBundle(bundleName, Locale.getDefault(),
          classLoader);
    } catch (Exception e) {
      throw new RuntimeException(classLoader.getException());
    }
  }

  /**
   * Loads the bundle for the environment named by the "environment" system
   * property, falling back to "active.level".
   *
   * @param bundleName String
   * @return ResourceBundle
   */
  public static ResourceBundle getBundleFromClassPath(String bundleName) {
    PreferenceClassLoader classLoader = null;
    try {
      String environmentName = System.getProperty("environment");
      if (null == environmentName) {
        environmentName = System.getProperty("active.level");
      }
      classLoader = new PreferenceClassLoader(environmentName, true);
      // This is the only overload that passes a ResourceBundle.Control, so this lookup follows the
      // rules in BUNDLE_CONTROL.
      return ResourceBundle.getBundle(bundleName, Locale.getDefault(),
          classLoader, PreferenceClassLoader.BUNDLE_CONTROL);
    } catch (Exception e) {
      throw new RuntimeException(classLoader.getException());
    }

  }
}
