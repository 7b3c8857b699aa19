// Stand-in for the host engine that loads this plug-in: it tells the old name of a renamed metric; no metric is renamed here.
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {

  private OldMetricsHandlerUtil() {
  }

  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return "";
  }
}
