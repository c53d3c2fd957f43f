// Stand-in for the maker's notification client library: the kinds of notification this program
// sends.
package de.braretix.notificationclient.model;

public enum NotificationType {
  PERSON_HAS_BIRTHDAY
}
