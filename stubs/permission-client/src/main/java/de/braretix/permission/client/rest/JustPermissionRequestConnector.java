// Stand-in for the maker's permission client library: the connector over HTTP/JSON to the
// permission replacement (stubs/permission-server).
package de.braretix.permission.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Set;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.TopicPartition;

@ParametersAreNonnullByDefault
public class JustPermissionRequestConnector implements PermissionRequestConnector {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String _apiUrl;
  private final HttpClient _http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

  public JustPermissionRequestConnector(String apiUrl) {
    _apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
  }

  @Override
  public ImmutableMap<Role, AuthorizationResult> hasRoles(Set<Role> toCheck, Set<Role> subjects) {
    if (toCheck.isEmpty()) {
      return ImmutableMap.of();
    }
    ImmutableMap.Builder<Role, AuthorizationResult> result = ImmutableMap.builder();
    call("/hasRoles", rolesRequest(toCheck, subjects)).properties()
        .forEach(e -> result.put(Role.create(e.getKey()), AuthorizationResult.valueOf(e.getValue().asText())));
    return result.buildKeepingLast();
  }

  @Override
  public ImmutableSet<Role> filterRoles(Iterable<Role> toCheck, Set<Role> subjects) {
    return Iterables.isEmpty(toCheck) ? ImmutableSet.of() : roles(call("/filterRoles", rolesRequest(toCheck, subjects)));
  }

  @Override
  public ImmutableSet<Role> searchRoles(Role subject) {
    ObjectNode request = JSON.createObjectNode().put("subject", subject.asString());
    return roles(call("/searchRoles", request));
  }

  @Override
  public ImmutableSetMultimap<String, Role> visibility(Collection<String> itemIds) {
    if (itemIds.isEmpty()) {
      return ImmutableSetMultimap.of();
    }
    ObjectNode request = JSON.createObjectNode();
    ArrayNode ids = request.putArray("ids");
    itemIds.forEach(ids::add);
    ImmutableSetMultimap.Builder<String, Role> result = ImmutableSetMultimap.builder();
    call("/visibility", request).properties()
        .forEach(e -> e.getValue().forEach(role -> result.put(e.getKey(), Role.create(role.asText()))));
    return result.build();
  }

  /** Per partition of the permission topics, the offset of the next record the server will consume. */
  public ImmutableMap<TopicPartition, Long> consumedOffsets() {
    ImmutableMap.Builder<TopicPartition, Long> result = ImmutableMap.builder();
    call("/offsets", null).properties().forEach(topic -> topic.getValue().properties().forEach(
        p -> result.put(new TopicPartition(topic.getKey(), Integer.parseInt(p.getKey())), p.getValue().asLong())));
    return result.build();
  }

  /** The keys the server holds from a permission topic, once it has consumed the topic up to its current end. */
  public ImmutableSet<String> consumedKeys(String topic) {
    JsonNode keys = call("/keys?topic=" + URLEncoder.encode(topic, StandardCharsets.UTF_8), null);
    return StreamSupport.stream(keys.spliterator(), false).map(JsonNode::asText).collect(ImmutableSet.toImmutableSet());
  }

  private static ObjectNode rolesRequest(Iterable<Role> toCheck, Set<Role> subjects) {
    ObjectNode request = JSON.createObjectNode();
    ArrayNode roles = request.putArray("roles");
    toCheck.forEach(r -> roles.add(r.asString()));
    ArrayNode holders = request.putArray("subjects");
    subjects.forEach(r -> holders.add(r.asString()));
    return request;
  }

  private static ImmutableSet<Role> roles(JsonNode array) {
    return StreamSupport.stream(array.spliterator(), false)
        .map(r -> Role.create(r.asText()))
        .collect(ImmutableSet.toImmutableSet());
  }

  /** POSTs the body as JSON (GET without a body) and returns the parsed answer. */
  private JsonNode call(String path, @Nullable JsonNode body) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(_apiUrl + path)).timeout(Duration.ofSeconds(60));
    try {
      if (body != null) {
        request.header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
      }
      HttpResponse<String> response = _http.send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        throw new PermissionRequestFailedExeception(
            "Permission service answered " + response.statusCode() + " to " + path + ": " + response.body());
      }
      return JSON.readTree(response.body());
    } catch (IOException e) {
      throw new PermissionRequestFailedExeception("Permission service not reachable at " + _apiUrl + path, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new PermissionRequestFailedExeception("Interrupted while calling the permission service", e);
    }
  }
}
