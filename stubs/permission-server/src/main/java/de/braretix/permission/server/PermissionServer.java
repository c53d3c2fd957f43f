// Stand-in for the maker's permission service: serves the questions of the permission client's
// JustPermissionRequestConnector over HTTP/JSON, from a seed file and the permission topics, which it
// consumes from the beginning. Arguments: --host 127.0.0.1 --port 8091 --kafka 127.0.0.1:9092 --seed seed.json
package de.braretix.permission.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.braretix.permission.client.kafka.PermissionTopics;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public final class PermissionServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionServer.class);
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final List<String> TOPICS =
      ImmutableList.of(PermissionTopics.ITEMS, PermissionTopics.ROLE_ASSIGNMENTS, PermissionTopics.CONFIG);
  private static final long CATCH_UP_MILLIS = 30_000;

  private final PermissionRules _rules;
  private final Properties _kafka = new Properties();
  private final Admin _admin;
  /** Next offset to consume, per partition of the permission topics. */
  private final Map<TopicPartition, Long> _positions = new ConcurrentHashMap<>();
  private volatile boolean _ready;

  private PermissionServer(PermissionRules rules, String bootstrapServers) {
    _rules = rules;
    _kafka.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    _admin = Admin.create(_kafka);
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> options = new HashMap<>(Map.of(
        "--host", "127.0.0.1", "--port", "8091", "--kafka", "127.0.0.1:9092", "--seed", "seed.json"));
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (!options.containsKey(args[i])) {
        throw new IllegalArgumentException("unknown option " + args[i]);
      }
      options.put(args[i], args[i + 1]);
    }
    PermissionServer server = new PermissionServer(
        new PermissionRules(JSON.readTree(Path.of(options.get("--seed")).toFile())), options.get("--kafka"));
    Thread consumer = new Thread(server::consume, "permission-topics");
    consumer.setDaemon(true);
    consumer.start();
    HttpServer http = HttpServer.create(new InetSocketAddress(options.get("--host"), Integer.parseInt(options.get("--port"))), 0);
    http.createContext("/", server::handle);
    http.setExecutor(Executors.newFixedThreadPool(8));
    http.start();
    LOGGER.info("Permission replacement on {}:{}, Kafka {}, seed {}", options.get("--host"), options.get("--port"),
        options.get("--kafka"), options.get("--seed"));
  }

  /** Reads the permission topics from their beginning, forever; reconnects after errors. */
  private void consume() {
    while (true) {
      try {
        consumeTopics();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
        LOGGER.warn("Kafka consumer failed, retrying in 2 s: {}", e.toString());
        _ready = false;
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ie) {
          return;
        }
      }
    }
  }

  private void consumeTopics() throws InterruptedException, ExecutionException {
    try {
      _admin.createTopics(TOPICS.stream()
          .map(t -> new NewTopic(t, 1, (short) 1).configs(Map.of("cleanup.policy", "compact")))
          .toList()).all().get(30, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    } catch (java.util.concurrent.TimeoutException e) {
      throw new IllegalStateException("Kafka not reachable", e);
    }
    Properties config = new Properties();
    config.putAll(_kafka);
    config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
      List<TopicPartition> partitions = TOPICS.stream()
          .flatMap(t -> consumer.partitionsFor(t, Duration.ofSeconds(30)).stream())
          .map(p -> new TopicPartition(p.topic(), p.partition()))
          .toList();
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
      while (true) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
          try {
            _rules.apply(record.topic(), record.key(), record.value());
          } catch (IOException | RuntimeException e) {
            LOGGER.warn("Skipped record {} of {}: {}", record.key(), record.topic(), e.toString());
          }
        }
        partitions.forEach(tp -> _positions.put(tp, consumer.position(tp)));
        if (!_ready && partitions.stream().allMatch(tp -> _positions.get(tp) >= end.get(tp))) {
          _ready = true;
          LOGGER.info("Consumed the permission topics up to {}", _positions);
        }
      }
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object answer;
    try {
      JsonNode body = "POST".equals(exchange.getRequestMethod()) ? JSON.readTree(exchange.getRequestBody()) : JSON.missingNode();
      answer = switch (exchange.getRequestURI().getPath()) {
        case "/hasRoles" -> _rules.hasRoles(roles(body, "roles"), roles(body, "subjects"));
        case "/filterRoles" -> _rules.filterRoles(roles(body, "roles"), roles(body, "subjects"));
        case "/searchRoles" -> _rules.searchRoles(text(body.path("subject")));
        case "/visibility" -> _rules.visibility(roles(body, "ids"));
        case "/offsets" -> offsets();
        case "/keys" -> keys(query(exchange, "topic"));
        case "/health" -> ready();
        default -> throw new HttpStatus(404, "unknown path");
      };
    } catch (HttpStatus e) {
      status = e._status;
      answer = e.getMessage();
    } catch (IOException | IllegalArgumentException e) {
      status = 400;
      answer = e.toString();
    } catch (RuntimeException e) {
      LOGGER.error("Request {} failed", exchange.getRequestURI(), e);
      status = 500;
      answer = e.toString();
    }
    byte[] bytes = JSON.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private Map<String, Map<String, Long>> offsets() {
    Map<String, Map<String, Long>> offsets = new TreeMap<>();
    _positions.forEach((tp, position) -> offsets.computeIfAbsent(tp.topic(), t -> new TreeMap<>())
        .put(String.valueOf(tp.partition()), position));
    return offsets;
  }

  /** The live keys of the topic, once the topic is consumed up to the end it has now. */
  private Object keys(String topic) {
    if (!TOPICS.contains(topic)) {
      throw new IllegalArgumentException("not a permission topic: " + topic);
    }
    Map<TopicPartition, OffsetSpec> latest = new HashMap<>();
    _positions.keySet().stream().filter(tp -> tp.topic().equals(topic)).forEach(tp -> latest.put(tp, OffsetSpec.latest()));
    if (latest.isEmpty()) {
      throw new HttpStatus(503, "topic " + topic + " not assigned yet");
    }
    try {
      Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> end = _admin.listOffsets(latest).all().get(10, TimeUnit.SECONDS);
      long deadline = System.currentTimeMillis() + CATCH_UP_MILLIS;
      while (!end.entrySet().stream().allMatch(e -> _positions.get(e.getKey()) >= e.getValue().offset())) {
        if (System.currentTimeMillis() > deadline) {
          throw new HttpStatus(503, "topic " + topic + " not consumed to its end");
        }
        Thread.sleep(20);
      }
    } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
      throw new HttpStatus(503, "Kafka: " + e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new HttpStatus(503, "interrupted");
    }
    return _rules.keys(topic);
  }

  private String ready() {
    if (!_ready) {
      throw new HttpStatus(503, "permission topics not consumed yet");
    }
    return "ready";
  }

  private static List<String> roles(JsonNode body, String field) {
    JsonNode array = body.path(field);
    if (!array.isArray()) {
      throw new IllegalArgumentException("array expected: " + field);
    }
    return PermissionRules.texts(array);
  }

  private static String text(JsonNode node) {
    if (!node.isTextual() || node.asText().isEmpty()) {
      throw new IllegalArgumentException("text expected");
    }
    return node.asText();
  }

  private static String query(HttpExchange exchange, String name) {
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    throw new IllegalArgumentException("missing parameter " + name);
  }

  private static final class HttpStatus extends RuntimeException {
    private final int _status;

    HttpStatus(int status, @Nullable String message) {
      super(message);
      _status = status;
    }
  }
}
