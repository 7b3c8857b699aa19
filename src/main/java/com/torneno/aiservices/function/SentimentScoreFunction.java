/*
 * Implements the sentimentScore expression function. It takes one list of text, posts it as JSON
 * with deployment metadata to a remote sentiment service, and returns the scores as a list of
 * doubles. eval drives the flow: it reads the base URL, validates the input type, builds the
 * request through constructRequest and constructJsonBody, executes it, then parses and audits the
 * reply. Every failure is routed through handleErrors, which logs, picks a localized message,
 * audits it and throws a FunctionException. After each call, recordDuration stores timing in an
 * instance map that the next request sends as metadata, so one instance carries state from call to
 * call.
 */
package com.torneno.aiservices.function;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.aiservices.config.AiServicesConfiguration;
import com.torneno.aiservices.json.SentimentScoreRequest;
import com.torneno.aiservices.json.SentimentScoreRequestMetadata;
import com.torneno.aiservices.json.SentimentScoreRequestPayload;
import com.torneno.aiservices.json.SentimentScoreResponse;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.util.BundleUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.internal.bind.util.ISO8601Utils;

import io.prometheus.client.Counter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SentimentScoreFunction extends PublicFunction {

  public static final Id FN_ID = new Id(Domain.SYS, "sentimentScore");

  /**
   * Bundle of localized error texts, looked up with the *_KEY constants below; the English message
   * constants are always logged, and become the exception text only when this bundle cannot be
   * loaded.
   */
  private static final String BUNDLE_NAME = "system.service.sentiment.error";

  private static final String INVALID_INPUT_KEY = "service.sentiment.invalidinput";
  private static final String CLOSED_CONNECTION_KEY = "service.sentiment.closedconnection";
  private static final String LIMIT_EXCEEDED_KEY = "service.sentiment.limitexceeded";
  private static final String NO_URL_CONFIG_KEY = "service.sentiment.nourlconfig";
  private static final String SERVICE_UNAVAILABLE_KEY = "service.sentiment.serviceunavailable";
  private static final String SERVICE_ERROR_KEY = "service.sentiment.serviceerror";
  private static final String SENTIMENT_SERVICE_RETURNED_ERROR_STATUS_CODE = "An error occurred while calculating the sentiment score: ";
  private static final String SENTIMENT_SERVICE_URL_IS_NULL_OR_EMPTY = "An error occurred while calculating the sentiment score: The sentiment service is not available";
  private static final String SENTIMENT_SERVICE_RECEIVED_AN_EXCEPTION = "An error occurred while calculating the sentiment score: The sentiment service cannot be reached";
  private static final String SENTIMENT_SERVICE_CLOSED_CONNECTION = "An error occurred while calculating the sentiment score: The sentiment service closed the connection. Request size was";
  private static final String SENTIMENT_SERVICE_OVER_LIMIT = "An error occurred while calculating the sentiment score: The sentiment service returned 413 (Payload Too Large). Request size was";
  private static final String SENTIMENT_SERVICE_INVALID_INPUT = "The text parameter has an invalid value. Text can only be of type list of Text.";
  private static final String EXCEPTION_CREATING_RESOURCE_BUNDLE = "SentimentScoreFunction: exception received creating resource bundle: ";
  /**
   * Metric name for the request body size, recorded on a 413 reply and on a dropped connection.
   */
  private static final String SENTIMENT_SCORE_EXECUTION_ERROR_REQUEST_SIZE_BYTES = "sentimentScore.execution.error.requestSizeBytes";
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String AI_SERVICE_SUBSYSTEM = "ai_service";

  private static final Logger LOG = Logger.getLogger(SentimentScoreFunction.class);
  /**
   * The function's single named parameter, registered in the constructor.
   */
  private static final String[] KEYWORDS = { "text" };
  private static final String TIME_STAMP_KEY = "timeStamp";
  private static final String REQUEST_DURATION_KEY = "requestDuration";
  private static final String CONTENT_TYPE_KEY = "content-type";
  private static final String CONTENT_TYPE_VALUE = "application/json";
  private static final String URL_RELATIVE_PATH = "/api/v1/sentiment";
  /**
   * The counters are static, so they are built and registered once per class load and shared by
   * every instance; the Prometheus default registry rejects registering the same name twice.
   */
  private static final Counter AI_SERVICE_REQUEST_TOTAL_COUNTER = Counter.build().namespace(APPIAN_NAMESPACE).subsystem(AI_SERVICE_SUBSYSTEM)
      .name("request_total_count").help("Total requests to ai-service" + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, AI_SERVICE_SUBSYSTEM, "request_total_count")).register();
  private static final Counter AI_SERVICE_REQUEST_FAILED_COUNTER = Counter.build().namespace(APPIAN_NAMESPACE).subsystem(AI_SERVICE_SUBSYSTEM)
      .name("request_failed_count").help("Total failed requests to ai-service" + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, AI_SERVICE_SUBSYSTEM, "request_failed_count")).register();

  /**
   * Holds the previous call's end time as an ISO 8601 string and its HTTP round-trip time in ms,
   * under the two keys below. Both entries are absent until a first call finishes, so the first
   * request sends nulls in its metadata. The two puts are separate, so a concurrent reader can
   * pair one call's timestamp with another call's duration.
   */
  @SuppressWarnings("MutableConstantField")
  private final Map<String, String> lastRequestDuration = new ConcurrentHashMap<>();
  private final AppianVersionConfig appianVersionConfig;

  private final AiAuditor aiAuditor;

  public SentimentScoreFunction(AppianVersionConfig appianVersionConfig, AiAuditor aiAuditor) {
    this.appianVersionConfig = appianVersionConfig;
    this.aiAuditor = aiAuditor;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    boolean success = false;

    long executionStartTime = System.currentTimeMillis();
    long contentSize = 0;
    long preparationTime = 0;
    long requestDuration = 0;
    long requestEndTime = 0;
    CloseableHttpClient httpClient = null;

    // Starts empty so that errors raised before the input is read audit an empty list.
    String[] input = new String[0];

    check(value, 1, 1);

    try {
      String baseUrl = ((AiServicesConfiguration) ConfigurationFactory.getConfiguration(AiServicesConfiguration.class))
          .getTextSentimentServiceBaseUrl();

      // handleErrors always throws, so no request is built against an empty base URL.
      if (Strings.isNullOrEmpty(baseUrl)) {
        handleErrors(context, NO_URL_CONFIG_KEY, SENTIMENT_SERVICE_URL_IS_NULL_OR_EMPTY, input);
      }

      String url = baseUrl + URL_RELATIVE_PATH;

      Type inputType = value[0].getType();
      Object inputValue = value[0].getValue();

      // Only a list of text or a list of nulls is accepted; a single text value, a number or any
      // other type goes to the invalid-input error.
      boolean isListOfString = Type.LIST_OF_STRING.equals(inputType);
      boolean isListOfNull = Type.LIST_OF_NULL.equals(inputType);

      if (!isListOfString && !isListOfNull) {
        handleErrors(context, INVALID_INPUT_KEY, SENTIMENT_SERVICE_INVALID_INPUT, input);
      }

      // A list of three nulls becomes three empty strings, so the service still returns one score
      // per element.
      input = getInputStrings(inputValue, isListOfString, isListOfNull);

      HttpPost request = constructRequest(url, input);

      // Byte length of the UTF-8 body, reported in the size-related error messages and metrics;
      // stays 0 if the request was never built.
      contentSize = request.getEntity() == null ? 0 : request.getEntity().getContentLength();

      // A new client is created for each call and closed in the finally block below.
      httpClient = HttpClientBuilder.create().build();

      long prepareEndTime = System.currentTimeMillis();
      preparationTime = prepareEndTime - executionStartTime;

      CloseableHttpResponse response;
      // The total counter rises in finally whether execute returns or throws; the failed counter
      // rises only on a throw, and the rethrow lands in the outer catch. Non-2xx replies bump the
      // failed counter in handleErrorStatusCode instead.
      try {
        response = httpClient.execute(request);
      } catch (Throwable e) {
        AI_SERVICE_REQUEST_FAILED_COUNTER.inc();
        throw e;
      } finally {
        AI_SERVICE_REQUEST_TOTAL_COUNTER.inc();
      }


      // Covers only the HTTP exchange up to execute returning, not reading or parsing the body.
      requestEndTime = System.currentTimeMillis();
      requestDuration = requestEndTime - prepareEndTime;

      StatusLine statusLine = response.getStatusLine();
      int statusCode = statusLine.getStatusCode();

      // Any status outside 2xx, including redirects, becomes a FunctionException.
      if (statusCode < 200 || statusCode >= 300) {
        handleErrorStatusCode(context, contentSize, statusLine, statusCode, input);
        return null; // Never reached because handleErrors will throw an exception.
      }

      // success is set only after parsing, so a malformed body is recorded under the error
      // duration metric.
      Double[] sentimentScore = parseResult(response);
      success = true;

      // Audit failures are caught and logged inside auditExecution, so they never change the
      // returned scores.
      auditExecution(input, sentimentScore);

      return Type.LIST_OF_DOUBLE.valueOf(sentimentScore);

    } catch (Throwable e) {
      // Exceptions already built by handleErrors pass through unchanged; anything else (I/O, JSON
      // or null errors) maps to the service-unavailable error, keeping the exception so a dropped
      // socket can be told apart.
      if (e instanceof FunctionException) {
        throw (FunctionException) e;
      }
      handleErrors(context, SERVICE_UNAVAILABLE_KEY, SENTIMENT_SERVICE_RECEIVED_AN_EXCEPTION, e, contentSize, input);
      return null; // Never reached because handleErrors will throw an exception.
    } finally {
      // Closing the client also closes the connection of a response that was not read.
      HttpClientUtils.closeQuietly(httpClient);
      // requestEndTime stays 0 if no response arrived, in which case this difference is the
      // current epoch time in ms rather than a processing time.
      long transformationTime = System.currentTimeMillis() - requestEndTime;
      if (LOG.isTraceEnabled()) {
        LOG.trace("PreparationTimeMs|ExecutionTimeMs|TransformationTimeMs: " + preparationTime + " | " + requestDuration + " | " + transformationTime);
      }
      // Runs on every path, errors included, and its stored values feed the next request's
      // metadata.
      recordDuration(executionStartTime, requestDuration, success);
    }
  }

  /**
   * Output is either the score array on success or the error message string from handleErrors;
   * Gson serializes both. Exceptions are swallowed so auditing cannot mask the result or replace
   * the FunctionException about to be thrown.
   */
  private void auditExecution(String[] input, Object output) {
    try {
      String inputJson = new Gson().toJson(input);
      String outputJson = new Gson().toJson(output);
      aiAuditor.auditExecution(AiAuditor.Feature.SENTIMENT_ANALYSIS, null, inputJson, outputJson);
    } catch (Exception e) {
      LOG.warn("Error while auditing sentimentScore function", e);
    }
  }

  /**
   * A 413 reply with a 2048-byte body logs "...Request size was 2048 bytes." under the
   * limit-exceeded key; a 503 with reason "Service Unavailable" logs "...score: 503, Service
   * Unavailable" under the generic service-error key. Either branch throws.
   */
  private void handleErrorStatusCode(AppianScriptContext context, long contentSize, StatusLine statusLine, int statusCode,
      String[] input) {
    AI_SERVICE_REQUEST_FAILED_COUNTER.inc();
    if (statusCode == HttpStatus.SC_REQUEST_TOO_LONG) {
      ProductMetricsAggregatedDataCollector.recordData(SENTIMENT_SCORE_EXECUTION_ERROR_REQUEST_SIZE_BYTES, contentSize);
      String logMsg = getExceedingLimitMsg(contentSize, SENTIMENT_SERVICE_OVER_LIMIT);
      handleErrors(context, LIMIT_EXCEEDED_KEY, logMsg, contentSize, input);
    } else {
      String logMsg = SENTIMENT_SERVICE_RETURNED_ERROR_STATUS_CODE + statusCode + ", " + statusLine.getReasonPhrase();
      handleErrors(context, SERVICE_ERROR_KEY, logMsg, input);
    }
  }

  private HttpPost constructRequest(String url, String[] inputs) throws UnsupportedEncodingException {

    String jsonBody = constructJsonBody(inputs);

    // Encoded as UTF-8, so the content length counts bytes: non-ASCII text yields a larger size
    // than its character count.
    StringEntity params = new StringEntity(jsonBody, "UTF-8");
    params.setContentType(CONTENT_TYPE_VALUE);
    HttpPost request = new HttpPost(url);
    request.addHeader(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);
    request.setEntity(params);
    return request;
  }

  private String constructJsonBody(String[] inputs) {
    // The same deployment configuration is looked up three times per request, once for each id.
    int siteId = ((DeploymentEnvironmentConfiguration) ConfigurationFactory.getConfiguration(DeploymentEnvironmentConfiguration.class)).getSiteId();
    int customerId = ((DeploymentEnvironmentConfiguration) ConfigurationFactory
        .getConfiguration(DeploymentEnvironmentConfiguration.class)).getCustomerId();
    int serverId = ((DeploymentEnvironmentConfiguration) ConfigurationFactory.getConfiguration(DeploymentEnvironmentConfiguration.class)).getServerId();

    SentimentScoreRequestPayload payload = new SentimentScoreRequestPayload(inputs);
    // Metadata carries the previous call's duration and timestamp, null until some call has
    // finished.
    SentimentScoreRequestMetadata metadata = new SentimentScoreRequestMetadata(lastRequestDuration.get(REQUEST_DURATION_KEY),
        lastRequestDuration.get(TIME_STAMP_KEY), appianVersionConfig.getRelease(), siteId, serverId, customerId);
    SentimentScoreRequest request = new SentimentScoreRequest(payload, metadata);
    return new Gson().toJson(request);
  }

  /**
   * A null value gives an empty array, so the service receives an empty list. If neither flag is
   * set the result is null, but eval never gets here in that case because the type check has
   * already thrown.
   */
  private static String[] getInputStrings(Object inputValue, boolean isListOfString, boolean isListOfNull) {
    String[] inputStrings = null;

    if (inputValue == null) {
      inputStrings = new String[0];
    } else if (isListOfString) {
      inputStrings = (String[]) inputValue;
    } else if (isListOfNull) {
      inputStrings = new String[((Object[]) inputValue).length];
      Arrays.fill(inputStrings, "");
    }
    return inputStrings;
  }

  /**
   * Measures from eval's start to now, including error handling; e.g. a start at 1000 and an end
   * at 1350 records 350 ms under the success or error key.
   */
  private void recordDuration(long executionStartTime, long requestDuration, boolean success) {
    long executionEndTime = System.currentTimeMillis();
    long executionTime = executionEndTime - executionStartTime;
    if (success) {
      ProductMetricsAggregatedDataCollector.recordData("sentimentScore.execution.success.durationMs", executionTime);
    } else {
      ProductMetricsAggregatedDataCollector.recordData("sentimentScore.execution.error.durationMs", executionTime);
    }
    lastRequestDuration.put(TIME_STAMP_KEY, ISO8601Utils.format(new Date(executionEndTime)));
    lastRequestDuration.put(REQUEST_DURATION_KEY, String.valueOf(requestDuration));
  }

  /**
   * Gson returns null for an empty body, so getResult then throws a NullPointerException; that and
   * invalid JSON both reach eval's catch as the service-unavailable error.
   */
  private Double[] parseResult(HttpResponse response) throws IOException {
    String respString = EntityUtils.toString(response.getEntity());
    SentimentScoreResponse sentimentScoreResponse = new Gson().fromJson(respString, SentimentScoreResponse.class);

    return sentimentScoreResponse.getResult();
  }

  /**
   * Shorthand for errors with no exception and no request size.
   */
  private void handleErrors(AppianScriptContext context, String errorKey, String logMsg, String[] input) {
    handleErrors(context, errorKey, logMsg, null, 0, input);
  }

  private void handleErrors(AppianScriptContext context, String errorKey, String logMsg, long contentSize, String[] input) {
    handleErrors(context, errorKey, logMsg, null, contentSize, input);
  }

  /**
   * Never returns normally, which is why callers follow it with an unreachable return null.
   */
  private void handleErrors(AppianScriptContext context, String errorKey, String logMsg, Throwable exception, long contentSize,
      String[] input) {
    // A dropped socket replaces the caller's key and message with the closed-connection error,
    // which reports the request size. A refused connection means the service cannot be reached.
    if (exception instanceof SocketException && !(exception instanceof ConnectException)) {
      // Size is recorded only for a dropped socket; a ConnectException is a SocketException too
      // but keeps the unavailable key and message.
      ProductMetricsAggregatedDataCollector.recordData(SENTIMENT_SCORE_EXECUTION_ERROR_REQUEST_SIZE_BYTES, contentSize);
      errorKey = CLOSED_CONNECTION_KEY;
      logMsg = getExceedingLimitMsg(contentSize, SENTIMENT_SERVICE_CLOSED_CONNECTION);
    }
    LOG.error(logMsg);

    // If the bundle cannot be loaded for the caller's locale, the English log message becomes the
    // exception text.
    ResourceBundle bundle = null;
    try {
      Locale locale = context.getLocale();
      bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    } catch (Throwable e) {
      LOG.error(EXCEPTION_CREATING_RESOURCE_BUNDLE, e);
    }
    FunctionException functionException;
    if (bundle != null) {
      functionException = new FunctionException(BundleUtils.getText(bundle, errorKey));
    } else {
      functionException = new FunctionException(logMsg);
    }

    // The failure message is audited as the output, so failed calls also reach the audit trail.
    auditExecution(input, functionException.getMessage());
    throw functionException;
  }

  /**
   * Prefix plus size, e.g. a 2048-byte request gives "<prefix> 2048 bytes."
   */
  private String getExceedingLimitMsg(long contentSize, String prefix) {
    return prefix + " " + contentSize + " bytes.";
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
  }
}
