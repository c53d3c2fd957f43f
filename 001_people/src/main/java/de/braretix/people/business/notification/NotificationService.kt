/*
 * Builds one localized birthday notification and hands it to the notification producer.
 * sendBirthdayNotifications resolves a title and a text for every supported locale from the
 * message source, then passes both locale maps to sendNotifications. sendNotifications builds a
 * single Notification with the default-locale title and text, both full locale maps, the
 * receivers, the app id as payload and the optional target id, and dispatches it once. No state is
 * held besides the two injected collaborators.
 */
package de.braretix.people.business.notification

import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import de.braretix.people.config.ApplicationConfiguration
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.utils.mapToSet
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class NotificationService(
    private val notificationProducer: NotificationProducer,
    private val resourceBundle: ResourceBundleMessageSource
) {
    companion object {
        /**
         * Used twice per notification: as the application id passed to the builder and as the
         * payload.
         */
        const val APP_ID = "people"
    }

    fun sendBirthdayNotifications(tenantId: TenantId, profileId: ProfileId, firstName: String, fullName: String, receiverIds: Set<ProfileId>) {
        // associateWith keys each supported locale to its resolved message; the title is given
        // firstName as its only argument, while the text below is given fullName.
        val localeNotificationTitle = ApplicationConfiguration.SUPPORTED_LOCALES.associateWith { locale ->
            resourceBundle.getMessage("people.notification.birthdayTitle", arrayOf(firstName), locale)
        }
        val localeNotificationText = ApplicationConfiguration.SUPPORTED_LOCALES.associateWith { locale ->
            resourceBundle.getMessage("people.notification.birthdayText", arrayOf(fullName), locale)
        }
        sendNotifications(tenantId, profileId, receiverIds, NotificationType.PERSON_HAS_BIRTHDAY, localeNotificationTitle, localeNotificationText)
    }

    private fun sendNotifications(
        tenantId: TenantId,
        targetId: ProfileId?,
        receiverIds: Set<ProfileId>,
        notificationType: NotificationType,
        localTitle: Map<Locale, String>,
        localText: Map<Locale, String>
    ) {
        // getValue throws NoSuchElementException when DEFAULT_LOCALE is not a key, so
        // DEFAULT_LOCALE must be one of SUPPORTED_LOCALES.
        val builder = Notification.builder(
            tenantId.id, APP_ID,
            localTitle.getValue(ApplicationConfiguration.DEFAULT_LOCALE),
            localText.getValue(ApplicationConfiguration.DEFAULT_LOCALE),
            notificationType
        )
            .withLocalizedTitle(localTitle)
            .withLocalizedText(localText)

        val receivers = receiverIds.mapToSet(ProfileId::asString)
        val notification = builder
            .withReceivers(receivers)
            .withPayload(APP_ID)
            .withTargetId(targetId?.asString())
            .build()
        // All receivers share this one notification object, so one dispatch covers the whole set.
        notificationProducer.dispatchNotification(notification)
    }
}
