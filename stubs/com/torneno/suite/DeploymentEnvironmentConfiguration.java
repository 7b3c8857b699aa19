// Stand-in for the host engine that loads this plug-in: the ids of this deployment, 0 where none is set in conf/deployment-environment.properties.
package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

public class DeploymentEnvironmentConfiguration extends AbstractConfiguration {

  public DeploymentEnvironmentConfiguration() {
    super("conf.deployment-environment", false);
  }

  public int getSiteId() {
    return getInt("SITE_ID");
  }

  public int getServerId() {
    return getInt("SERVER_ID");
  }

  public int getCustomerId() {
    return getInt("CUSTOMER_ID");
  }

  private int getInt(String key) {
    return Integer.parseInt(getString(key, "0"));
  }
}
