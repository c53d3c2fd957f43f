// Stand-in for the maker's permission client library: the topics the permission replacement
// consumes and their records (keys and values are strings; a null value deletes the key).
// The replacement server (stubs/permission-server) compiles this same file.
package de.braretix.permission.client.kafka;

public final class PermissionTopics {
  /** Key: item id ("USER_GROUP,<uuid>"). Value: {"parent": "<item id>", "parameter": "..."}, both optional. */
  public static final String ITEMS = "just.permission.items";
  /** Key: {@link #assignmentKey}. Value: "true". Whoever holds the holder role also holds the granted role. */
  public static final String ROLE_ASSIGNMENTS = "just.permission.roleAssignments";
  /**
   * Key: item type ("USER_GROUP"). Value: {"roles": {"READER": ["READ", ...]}, "parent": {"MANAGE": [...]}}:
   * a role on an item gives these actions on it; an action on the item's parent gives these actions on it.
   */
  public static final String CONFIG = "just.permission.config";

  private static final String SEPARATOR = " <= ";

  private PermissionTopics() {
  }

  public static String assignmentKey(String granted, String holder) {
    return granted + SEPARATOR + holder;
  }

  /** The granted role and the holder role of an assignment key. */
  public static String[] splitAssignmentKey(String key) {
    int i = key.indexOf(SEPARATOR);
    if (i < 0) {
      throw new IllegalArgumentException("not an assignment key: " + key);
    }
    return new String[] {key.substring(0, i), key.substring(i + SEPARATOR.length())};
  }

  /** The type of an item id: the part before the first comma. */
  public static String itemType(String itemId) {
    int i = itemId.indexOf(',');
    return i < 0 ? itemId : itemId.substring(0, i);
  }
}
