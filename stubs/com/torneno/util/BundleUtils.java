// Stand-in for the host engine that loads this plug-in: reads texts from resource bundles.
package com.torneno.util;

import java.util.ResourceBundle;

public final class BundleUtils {

  private BundleUtils() {
  }

  public static String getText(ResourceBundle bundle, String key) {
    return bundle.getString(key);
  }
}
