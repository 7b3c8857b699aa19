// Stand-in for the outside sentiment service that sys sentimentScore calls. It scores each text for
// real with the VADER analyzer: its compound polarity, from -1 to 1.
package sentimentservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torneno.aiservices.config.AiServicesConfiguration;
import com.vader.sentiment.analyzer.SentimentAnalyzer;
import com.vader.sentiment.util.ScoreType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class SentimentService {

  private SentimentService() {
  }

  /**
   * Listens on the port given as argument, by default the one of SERVICE_BASE_URL.
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0])
        : URI.create(new AiServicesConfiguration().getTextSentimentServiceBaseUrl()).getPort();
    start(port);
    System.out.println("Sentiment service listening on port " + port);
  }

  /**
   * Starts the service on localhost; port 0 takes a free one.
   */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/v1/sentiment", SentimentService::score);
    server.start();
    return server;
  }

  /**
   * Answers {"result":[...]} with one score per text of the payload, or 400 to a body it cannot
   * read.
   */
  private static void score(HttpExchange exchange) throws IOException {
    int status = 200;
    JsonObject answer = new JsonObject();
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JsonObject request = JsonParser.parseString(body).getAsJsonObject();
      System.out.println("metadata: " + request.get("metadata"));
      JsonArray scores = new JsonArray();
      for (JsonElement text : request.getAsJsonObject("payload").getAsJsonArray("text")) {
        SentimentAnalyzer analyzer = new SentimentAnalyzer(text.getAsString());
        analyzer.analyze();
        scores.add(analyzer.getPolarity().get(ScoreType.COMPOUND));
      }
      answer.add("result", scores);
    } catch (RuntimeException e) {
      status = 400;
      answer.addProperty("error", String.valueOf(e));
    }
    byte[] response = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, response.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(response);
    }
  }
}
