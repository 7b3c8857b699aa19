// Stand-in for the host engine that loads this plug-in: settings read from a resource bundle.
package com.torneno.common.config;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractConfiguration {

  private final String resourceBundle;
  private final boolean reloadable;

  protected AbstractConfiguration(String resourceBundle, boolean reloadable) {
    this.resourceBundle = resourceBundle;
    this.reloadable = reloadable;
  }

  /**
   * Gives the default when the key or the bundle is absent. A reloadable bundle is read anew on
   * each call.
   */
  protected String getString(String key, String defaultValue) {
    if (reloadable) {
      ResourceBundle.clearCache();
    }
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(resourceBundle);
      return bundle.containsKey(key) ? bundle.getString(key) : defaultValue;
    } catch (MissingResourceException e) {
      return defaultValue;
    }
  }
}
