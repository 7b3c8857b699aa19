// Stand-in for the host engine that loads this plug-in: the release it runs.
package com.torneno.core.expr.portable;

public class AppianVersionConfig {

  private final String release;

  public AppianVersionConfig(String release) {
    this.release = release;
  }

  public String getRelease() {
    return release;
  }
}
