/*
 * Runs sys sentimentScore the way the host would and checks its scores, error messages, audits,
 * counters and logged metrics. One local sentiment service runs for the whole class. Before each
 * test a fresh Spring context gets the two beans the host supplies and the plug-in's
 * configuration, and the function is looked up in it. A log4j appender is attached for the test,
 * and the service URL is written to the bundle. Tests call the function through score or failure
 * and can repoint the URL to fake services before calling.
 */
package com.torneno.aiservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.aiservices.config.AiServicesConfiguration;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.gson.Gson;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import io.prometheus.client.CollectorRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import sentimentservice.SentimentService;

/**
 * Loads the plug-in as the host does and calls sys sentimentScore against the stand-in service, or
 * against a fake one for the answers the stand-in never gives.
 */
class AiServicesTest {

  /**
   * Log line under which an error's request size in bytes is recorded; records counts lines that
   * begin with it.
   */
  private static final String SIZE_METRIC = "sentimentScore.execution.error.requestSizeBytes";
  private static final AppianScriptContext ENGLISH = new AppianScriptContext(Locale.ENGLISH);
  /**
   * Shared by every test; port 0 at start lets the OS pick a free port, which is read back for the
   * bundle URL.
   */
  private static HttpServer service;

  /**
   * One entry per auditor call, in the form "feature inputJson outputJson".
   */
  private final List<String> audits = new ArrayList<>();
  private final StringWriter log = new StringWriter();
  /**
   * The %m%n pattern writes each message alone on its own line, so records can match a line by its
   * start.
   */
  private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
  /**
   * Read by the auditor at call time, so a test can set it after the context is built.
   */
  private boolean auditorFails;
  private AnnotationConfigApplicationContext context;
  private Function function;

  @BeforeAll
  static void startService() throws IOException {
    service = SentimentService.start(0);
  }

  @AfterAll
  static void stopService() {
    service.stop(0);
  }

  @BeforeEach
  void loadPlugIn() throws IOException {
    context = new AnnotationConfigApplicationContext();
    context.registerBean(AppianVersionConfig.class, () -> new AppianVersionConfig("test"));
    context.registerBean(AiAuditor.class, () -> (feature, source, inputJson, outputJson) -> {
      if (auditorFails) {
        throw new IllegalStateException("audit store down");
      }
      audits.add(feature + " " + inputJson + " " + outputJson);
    });
    context.register(AiServicesSpringConfig.class);
    context.refresh();
    function = context.getBean(FunctionSupplier.class).getFunction(new Id(Domain.SYS, "sentimentScore"));
    // Added after refresh, so only messages logged while the test runs reach the log.
    Logger.getRootLogger().addAppender(appender);
    // Every test starts against the real service; tests that need another endpoint overwrite the
    // bundle again.
    serviceAt("http://localhost:" + service.getAddress().getPort());
  }

  @AfterEach
  void closePlugIn() {
    // The root logger outlives the test, so without removal appenders from earlier tests would
    // keep collecting.
    Logger.getRootLogger().removeAppender(appender);
    context.close();
  }

  @Test
  void scoresEachTextInOrderAuditsAndSendsThePreviousCallsTiming() {
    PrintStream out = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    // SentimentService runs in this JVM and prints each request's metadata, so swapping stdout
    // captures what the plug-in sent.
    System.setOut(new PrintStream(seen, true));
    Double[] scores;
    Object[] nullScores;
    long open;
    try {
      scores = (Double[]) score(texts("I love this, it is wonderful", "This is terrible and awful", "I love Tōkyō", "I love Tokyo"));
      // Taken after the first call, so the check after the finally block covers only the next two
      // calls.
      open = openFiles();
      // Two null texts are expected to score 0.0 each.
      nullScores = (Object[]) score(Type.LIST_OF_NULL.valueOf(new Object[2]));
      assertEquals(0, ((Object[]) score(texts((String[]) null))).length);
    } finally {
      System.setOut(out);
    }
    // Each call closes its connection.
    assertTrue(openFiles() < open + 2, "open files: " + open + " before, " + openFiles() + " after two calls");
    assertEquals(4, scores.length);
    // VADER compound scores run from -1 to 1, so clearly worded texts land beyond ±0.5.
    assertTrue(scores[0] > 0.5 && scores[1] < -0.5);
    // A text outside Latin-1 reaches the service as written.
    assertEquals(scores[3], scores[2]);
    assertEquals(List.of(0.0, 0.0), List.of(nullScores));
    // Only the first call's audit is checked; the output is the scores as Gson writes them.
    assertEquals("SENTIMENT_ANALYSIS [\"I love this, it is wonderful\",\"This is terrible and awful\",\"I love Tōkyō\",\"I love Tokyo\"] "
        + new Gson().toJson(scores), audits.get(0));
    // One success duration line per call, including the call with a null array.
    assertEquals(3, records("sentimentScore.execution.success.durationMs "));
    String[] metadata = seen.toString(StandardCharsets.UTF_8).split("\n");
    // The first request carries release "test" and ids of 0. The second also carries
    // requestDuration and a UTC timeStamp, matching the test name's claim that each request sends
    // the previous call's timing.
    assertTrue(metadata[0].matches("metadata: \\{\"\\w+Version\":\"test\",\"siteId\":0,\"serverId\":0,\"customerId\":0}"), metadata[0]);
    assertTrue(metadata[1].matches("metadata: \\{\"requestDuration\":\"\\d+\",\"timeStamp\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\",.*"),
        metadata[1]);
  }

  @Test
  void readsTheServiceUrlAnewFromTheBundle() throws IOException {
    // ConfigurationFactory gives back one cached instance per class, so the same object must show
    // each new value written below.
    AiServicesConfiguration configuration = (AiServicesConfiguration) ConfigurationFactory.getConfiguration(AiServicesConfiguration.class);
    serviceAt("http://localhost:1234");
    assertEquals("http://localhost:1234", configuration.getTextSentimentServiceBaseUrl());
    serviceAt(null);
    // An empty bundle lacks SERVICE_BASE_URL, and the getter then returns "".
    assertEquals("", configuration.getTextSentimentServiceBaseUrl());
  }

  @Test
  void refusesAMissingUrlAndBadInputBeforeSending() throws IOException {
    // The default Prometheus registry lives for the whole JVM, so counts are compared against a
    // snapshot rather than zero.
    double sent = count("request_total_count");
    assertThrows(FunctionException.class, () -> function.eval(new EvalPath(), new Value[] {texts("a"), texts("b")}, ENGLISH));
    assertEquals(errorText("invalidinput"), failure(Type.LIST_OF_DOUBLE.valueOf(new Double[] {1.0}), ENGLISH));
    serviceAt(null);
    assertEquals(errorText("nourlconfig"), failure(texts("a"), ENGLISH));
    // The counter is unchanged, so none of the refused calls reached the network.
    assertEquals(sent, count("request_total_count"));
    // A call without a URL is audited with an empty input list and the error message as its
    // output.
    assertEquals("SENTIMENT_ANALYSIS [] \"" + errorText("nourlconfig") + "\"", audits.get(audits.size() - 1));
  }

  @Test
  void reportsEachServiceFailureWithItsOwnErrorAndCountsIt() throws IOException {
    double sent = count("request_total_count");
    double failed = count("request_failed_count");
    serviceAt(fakeService("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n"));
    assertEquals(errorText("serviceerror"), failure(texts("a"), ENGLISH));
    assertEquals("SENTIMENT_ANALYSIS [\"a\"] \"" + errorText("serviceerror") + "\"", audits.get(0));
    serviceAt(fakeService("HTTP/1.1 413 Payload Too Large\r\nContent-Length: 0\r\n\r\n"));
    assertEquals(errorText("limitexceeded"), failure(texts("a"), ENGLISH));
    // Without a context the error bundle cannot load, so the English message comes back.
    String english = failure(texts("a"), null);
    // Pulls the byte count out of the message so the same number can be looked for in the log.
    String size = english.replaceAll(".* Request size was (\\d+) bytes\\.", "$1");
    assertEquals("An error occurred while calculating the sentiment score: The sentiment service returned 413 (Payload Too Large). "
        + "Request size was " + size + " bytes.", english);
    // The trailing newline makes the number match a whole line, so a size of 12 cannot match a
    // logged 123.
    assertTrue(records(SIZE_METRIC + " " + size + "\n") > 0);
    serviceAt(fakeService(null));
    assertEquals(errorText("closedconnection"), failure(texts("a"), ENGLISH));
    // Four failed calls so far have left three size records.
    assertEquals(3, records(SIZE_METRIC + " "));
    // Binding and then closing the socket leaves a local port with nothing listening, so the next
    // call is refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      serviceAt("http://localhost:" + closed.getLocalPort());
    }
    assertEquals(errorText("serviceunavailable"), failure(texts("a"), ENGLISH));
    // All five calls since the snapshot count as sent and as failed: 500, 413 twice, the reset and
    // the refused connection.
    assertEquals(sent + 5, count("request_total_count"));
    assertEquals(failed + 5, count("request_failed_count"));
    assertEquals(5, records("sentimentScore.execution.error.durationMs "));
  }

  @Test
  void anAuditorThatFailsIsLoggedAndNeverFailsTheCall() {
    auditorFails = true;
    // The call still returns its single score even though the auditor throws.
    assertEquals(1, ((Double[]) score(texts("fine"))).length);
    assertEquals(1, records("Error while auditing sentimentScore function"));
  }

  private Object score(Value texts) {
    return function.eval(new EvalPath(), new Value[] {texts}, ENGLISH).getValue();
  }

  private String failure(Value texts, AppianScriptContext scriptContext) {
    return assertThrows(FunctionException.class, () -> function.eval(new EvalPath(), new Value[] {texts}, scriptContext)).getMessage();
  }

  private long records(String start) {
    // Appending "\n" lets a start string that ends in a newline match only a full line.
    return log.toString().lines().filter(line -> (line + "\n").startsWith(start)).count();
  }

  private static Value texts(String... texts) {
    return Type.LIST_OF_STRING.valueOf(texts);
  }

  private static String errorText(String key) {
    // Uses the JVM default locale; for example, "nourlconfig" reads key
    // "service.sentiment.nourlconfig".
    return ResourceBundle.getBundle("system.service.sentiment.error").getString("service.sentiment." + key);
  }

  /**
   * Points SERVICE_BASE_URL at the URL, or leaves it out when null, in a bundle that comes first
   * on the test class path.
   */
  private static void serviceAt(String url) throws IOException {
    Path bundle = Path.of("target/test-classes/conf/text-sentiment.properties");
    Files.createDirectories(bundle.getParent());
    // The whole file is rewritten each time, so the previous test's URL never survives.
    Files.writeString(bundle, url == null ? "" : "SERVICE_BASE_URL=" + url);
  }

  /**
   * A service on a free local port that answers every request with the raw reply, or resets the
   * connection when the reply is null.
   */
  private static String fakeService(String reply) throws IOException {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() -> {
      while (true) {
        try (Socket socket = server.accept()) {
          // A single read of up to 64 KiB takes in the request before replying; the request is not
          // parsed.
          socket.getInputStream().read(new byte[65536]);
          if (reply == null) {
            // A zero linger makes the close at the end of the try send a reset instead of a normal
            // close.
            socket.setSoLinger(true, 0);
          } else {
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
          }
        } catch (IOException e) {
          // The server socket is never closed, so this loop ends only when accept fails; the
          // thread is a daemon so it cannot keep the JVM alive.
          return;
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return "http://localhost:" + server.getLocalPort();
  }

  private static long openFiles() {
    // The cast works only on JVMs whose OS bean is the Unix variant.
    return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
  }

  private static double count(String name) {
    // Sums matching samples across all namespaces. For example, count("request_failed_count") adds
    // up every sample whose name ends in "_ai_service_request_failed_count_total".
    return Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples()).stream().flatMap(family -> family.samples.stream())
        .filter(sample -> sample.name.endsWith("_ai_service_" + name + "_total")).mapToDouble(sample -> sample.value).sum();
  }
}
