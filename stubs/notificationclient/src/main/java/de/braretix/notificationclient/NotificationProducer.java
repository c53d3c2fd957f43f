// Stand-in for the maker's notification client library: sends a notification to the notification
// service.
package de.braretix.notificationclient;

import de.braretix.notificationclient.model.Notification;

public interface NotificationProducer {
  void dispatchNotification(Notification notification);
}
