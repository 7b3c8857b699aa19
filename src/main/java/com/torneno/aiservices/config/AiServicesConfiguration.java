/*
 * Reads the sentiment service base URL from the reloadable "conf.text-sentiment" bundle, passing
 * an empty default; the sentiment function treats an empty or null result as "no URL configured"
 * and fails the call.
 */
package com.torneno.aiservices.config;

import com.torneno.common.config.AbstractConfiguration;
import com.google.common.annotations.VisibleForTesting;

public class AiServicesConfiguration extends AbstractConfiguration {

  private static final String TEXT_SENTIMENT_RESOURCE_BUNDLE = "conf.text-sentiment";
  private static final String TEXT_SENTIMENT_SERVICE_URL_KEY = "SERVICE_BASE_URL";

  public AiServicesConfiguration() {
    super(TEXT_SENTIMENT_RESOURCE_BUNDLE, true);
  }

  /**
   * Lets tests load a different bundle and choose whether it reloads.
   */
  @VisibleForTesting
  public AiServicesConfiguration(String resourceBundle, boolean reloadable) {
    super(resourceBundle, reloadable);
  }

  public String getTextSentimentServiceBaseUrl() {
    return getString(TEXT_SENTIMENT_SERVICE_URL_KEY, "");
  }
}
