// Stand-in for the maker's permission service: the rule engine. Roles are strings; an edge
// "holder => granted" means whoever holds the holder role also holds the granted role. Edges come from
// the role assignments on the topic, the seed, items (an item holds its parent: "USER_GROUP,g" =>
// "TENANT,t"), and per item type the published config: "<ROLE>@i" => "<ACTION>@i" and
// "<ACTION>@parent(i)" => "<ACTION>@i".
package de.braretix.permission.server;

import static de.braretix.permission.client.kafka.PermissionTopics.CONFIG;
import static de.braretix.permission.client.kafka.PermissionTopics.ITEMS;
import static de.braretix.permission.client.kafka.PermissionTopics.ROLE_ASSIGNMENTS;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.permission.client.kafka.PermissionTopics;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
final class PermissionRules {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F-]{36}");
  private static final String TENANT = "TENANT,";

  /** Per topic, the latest value of each live key. */
  private final Map<String, Map<String, String>> _records = new HashMap<>();
  /** Known items and their parent (null: none). */
  private final Map<String, String> _parents = new HashMap<>();
  private final SetMultimap<String, String> _children = HashMultimap.create();
  private final SetMultimap<String, String> _grants = HashMultimap.create();
  private final SetMultimap<String, String> _holders = HashMultimap.create();
  private final Map<String, ItemRules> _configs = new HashMap<>();
  private final Map<String, String> _seedParents;
  private final ImmutableSetMultimap<String, String> _seedGrants;
  private final Map<String, ItemRules> _seedConfigs;
  /** What every "TENANT,<t>" holds, with {tenant} standing for <t>. */
  private final List<String> _tenantGrants;

  private record ItemRules(ImmutableSetMultimap<String, String> roles, ImmutableSetMultimap<String, String> parent) {
    static ItemRules parse(JsonNode config) {
      return new ItemRules(actions(config.path("roles")), actions(config.path("parent")));
    }

    private static ImmutableSetMultimap<String, String> actions(JsonNode byName) {
      ImmutableSetMultimap.Builder<String, String> actions = ImmutableSetMultimap.builder();
      byName.properties().forEach(e -> e.getValue().forEach(a -> actions.put(e.getKey(), a.asText())));
      return actions.build();
    }
  }

  /** Seed: profiles {id: tenant}, admins [id], superadmins [id], tenantGrants, adminGrants, config {type: rules}. */
  PermissionRules(JsonNode seed) {
    _seedParents = new HashMap<>();
    seed.path("profiles").properties().forEach(e -> _seedParents.put("PROFILE," + e.getKey(), TENANT + e.getValue().asText()));
    ImmutableSetMultimap.Builder<String, String> grants = ImmutableSetMultimap.builder();
    seed.path("admins").forEach(id -> {
      String profile = "PROFILE," + id.asText();
      String tenant = _seedParents.get(profile);
      if (tenant == null) {
        throw new IllegalArgumentException("admin " + profile + " is not among the seed's profiles");
      }
      seed.path("adminGrants").forEach(g -> grants.put(profile, g.asText().replace("{tenant}", tenant.substring(TENANT.length()))));
    });
    seed.path("superadmins").forEach(id -> grants.put("PROFILE," + id.asText(), "SUPERADMIN"));
    _seedGrants = grants.build();
    _tenantGrants = texts(seed.path("tenantGrants"));
    _seedConfigs = new HashMap<>();
    seed.path("config").properties().forEach(e -> _seedConfigs.put(e.getKey(), ItemRules.parse(e.getValue())));
    _seedParents.forEach(this::putItem);
  }

  static List<String> texts(JsonNode array) {
    return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).collect(ImmutableList.toImmutableList());
  }

  /** Applies one record of a permission topic; a null value deletes the key. */
  synchronized void apply(String topic, String key, @Nullable String value) throws IOException {
    switch (topic) {
      case ITEMS -> {
        JsonNode parent = value == null ? null : JSON.readTree(value).path("parent");
        removeItem(key);
        if (parent != null) {
          putItem(key, parent.isTextual() ? parent.asText() : null);
        } else if (_seedParents.containsKey(key)) {
          putItem(key, _seedParents.get(key));
        }
      }
      case ROLE_ASSIGNMENTS -> {
        String[] edge = PermissionTopics.splitAssignmentKey(key);
        if (value != null) {
          _grants.put(edge[1], edge[0]);
          _holders.put(edge[0], edge[1]);
        } else {
          _grants.remove(edge[1], edge[0]);
          _holders.remove(edge[0], edge[1]);
        }
      }
      case CONFIG -> {
        if (value != null) {
          _configs.put(key, ItemRules.parse(JSON.readTree(value)));
        } else {
          _configs.remove(key);
        }
      }
      default -> throw new IllegalArgumentException("not a permission topic: " + topic);
    }
    Map<String, String> records = _records.computeIfAbsent(topic, t -> new HashMap<>());
    if (value == null) {
      records.remove(key);
    } else {
      records.put(key, value);
    }
  }

  private void putItem(String item, @Nullable String parent) {
    _parents.put(item, parent);
    if (parent != null) {
      _children.put(parent, item);
    }
  }

  private void removeItem(String item) {
    String parent = _parents.remove(item);
    if (parent != null) {
      _children.remove(parent, item);
    }
  }

  synchronized ImmutableSet<String> keys(String topic) {
    return ImmutableSet.copyOf(_records.getOrDefault(topic, Map.of()).keySet());
  }

  synchronized Map<String, String> hasRoles(Collection<String> roles, Collection<String> subjects) {
    Set<String> reached = reach(subjects, this::granted, r -> true);
    Map<String, String> result = new LinkedHashMap<>();
    for (String role : roles) {
      int at = role.indexOf('@');
      result.put(role, reached.contains(role) ? "OK" : at >= 0 && !known(role.substring(at + 1)) ? "NOT_FOUND" : "NOT_ALLOWED");
    }
    return result;
  }

  synchronized Set<String> filterRoles(Collection<String> roles, Collection<String> subjects) {
    Set<String> reached = reach(subjects, this::granted, r -> true);
    return roles.stream().filter(reached::contains).collect(ImmutableSet.toImmutableSet());
  }

  /** The non-item roles the subject reaches, itself included. */
  synchronized Set<String> searchRoles(String subject) {
    Set<String> reached = new TreeSet<>(reach(List.of(subject), this::granted, r -> true));
    reached.removeIf(r -> r.indexOf('@') >= 0);
    return reached;
  }

  /**
   * Per item, the nearest non-item roles from which READ on it is reachable: every subject that may
   * read the item reaches one of them, and only such subjects do.
   */
  synchronized Map<String, Set<String>> visibility(Collection<String> items) {
    Map<String, Set<String>> result = new LinkedHashMap<>();
    for (String item : items) {
      Set<String> found = new TreeSet<>(reach(List.of("READ@" + item), this::holders, r -> r.indexOf('@') >= 0));
      found.removeIf(r -> r.indexOf('@') >= 0);
      result.put(item, found);
    }
    return result;
  }

  /** Breadth-first from the start roles along the edges; roles failing "expand" are collected but not followed. */
  private static Set<String> reach(Collection<String> start, Function<String, Set<String>> edges,
                                   Predicate<String> expand) {
    Set<String> seen = new HashSet<>(start);
    ArrayDeque<String> queue = new ArrayDeque<>(start);
    while (!queue.isEmpty()) {
      for (String next : edges.apply(queue.poll())) {
        if (seen.add(next) && expand.test(next)) {
          queue.add(next);
        }
      }
    }
    return seen;
  }

  private boolean known(String item) {
    return _parents.containsKey(item) || _children.containsKey(item) || _grants.containsKey(item) || _seedGrants.containsKey(item);
  }

  @Nullable
  private ItemRules rules(String item) {
    String type = PermissionTopics.itemType(item);
    return _configs.getOrDefault(type, _seedConfigs.get(type));
  }

  /** The roles that whoever holds the role also holds. */
  private Set<String> granted(String role) {
    Set<String> out = new HashSet<>(_grants.get(role));
    out.addAll(_seedGrants.get(role));
    int at = role.indexOf('@');
    if (at < 0) {
      if (_parents.get(role) != null) {
        out.add(_parents.get(role));
      }
      if (role.startsWith(TENANT)) {
        _tenantGrants.forEach(g -> out.add(g.replace("{tenant}", role.substring(TENANT.length()))));
      }
      return out;
    }
    String action = role.substring(0, at);
    String item = role.substring(at + 1);
    ItemRules rules = rules(item);
    if (rules != null && known(item)) {
      rules.roles().get(action).forEach(a -> out.add(a + "@" + item));
    }
    for (String child : _children.get(item)) {
      ItemRules childRules = rules(child);
      if (childRules != null) {
        childRules.parent().get(action).forEach(a -> out.add(a + "@" + child));
      }
    }
    return out;
  }

  /** The roles whose holders also hold the role: the inverse of {@link #granted}. */
  private Set<String> holders(String role) {
    Set<String> out = new HashSet<>(_holders.get(role));
    out.addAll(_seedGrants.inverse().get(role));
    for (String grant : _tenantGrants) {
      int i = grant.indexOf("{tenant}");
      if (i >= 0 && role.length() > grant.length() - 8 && role.startsWith(grant.substring(0, i))
          && role.endsWith(grant.substring(i + 8))) {
        String tenant = role.substring(i, role.length() - (grant.length() - i - 8));
        if (UUID_TEXT.matcher(tenant).matches()) {
          out.add(TENANT + tenant);
        }
      }
    }
    int at = role.indexOf('@');
    if (at < 0) {
      out.addAll(_children.get(role));
      return out;
    }
    String action = role.substring(0, at);
    String item = role.substring(at + 1);
    ItemRules rules = rules(item);
    if (rules != null && known(item)) {
      rules.roles().inverse().get(action).forEach(r -> out.add(r + "@" + item));
    }
    String parent = _parents.get(item);
    if (rules != null && parent != null) {
      rules.parent().inverse().get(action).forEach(a -> out.add(a + "@" + parent));
    }
    return out;
  }
}
