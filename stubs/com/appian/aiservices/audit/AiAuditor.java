// Stand-in for the host engine that loads this plug-in: the audit of AI feature calls; the host hands in the implementation.
package com.appian.aiservices.audit;

public interface AiAuditor {

  enum Feature {
    SENTIMENT_ANALYSIS
  }

  void auditExecution(Feature feature, String source, String inputJson, String outputJson);
}
