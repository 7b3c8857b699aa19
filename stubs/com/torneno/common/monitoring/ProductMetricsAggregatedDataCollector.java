// Stand-in for the host engine that loads this plug-in: it gathers product metrics; this one logs each data point.
package com.torneno.common.monitoring;

import org.apache.log4j.Logger;

public final class ProductMetricsAggregatedDataCollector {

  private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(String metric, long value) {
    LOG.info(metric + " " + value);
  }
}
