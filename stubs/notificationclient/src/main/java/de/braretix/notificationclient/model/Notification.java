// Stand-in for the maker's notification client library: one notification for a set of receivers,
// built with Notification.builder(...).
package de.braretix.notificationclient.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Notification {
  private final UUID _id;
  private final Instant _createdAt;
  private final UUID _tenantId;
  private final String _appId;
  private final String _title;
  private final String _text;
  private final NotificationType _type;
  private final ImmutableMap<Locale, String> _localizedTitle;
  private final ImmutableMap<Locale, String> _localizedText;
  private final ImmutableSet<String> _receivers;
  @Nullable private final String _payload;
  @Nullable private final String _targetId;

  private Notification(Builder b) {
    _id = UUID.randomUUID();
    _createdAt = Instant.now();
    _tenantId = b._tenantId;
    _appId = b._appId;
    _title = b._title;
    _text = b._text;
    _type = b._type;
    _localizedTitle = b._localizedTitle;
    _localizedText = b._localizedText;
    _receivers = b._receivers;
    _payload = b._payload;
    _targetId = b._targetId;
  }

  @Nonnull
  public static Builder builder(UUID tenantId, String appId, String title, String text, NotificationType type) {
    return new Builder(tenantId, appId, title, text, type);
  }

  public UUID getId() { return _id; }
  public Instant getCreatedAt() { return _createdAt; }
  public UUID getTenantId() { return _tenantId; }
  public String getAppId() { return _appId; }
  public String getTitle() { return _title; }
  public String getText() { return _text; }
  public NotificationType getType() { return _type; }
  public ImmutableMap<Locale, String> getLocalizedTitle() { return _localizedTitle; }
  public ImmutableMap<Locale, String> getLocalizedText() { return _localizedText; }
  public ImmutableSet<String> getReceivers() { return _receivers; }
  @Nullable public String getPayload() { return _payload; }
  @Nullable public String getTargetId() { return _targetId; }

  @ParametersAreNonnullByDefault
  public static final class Builder {
    private final UUID _tenantId;
    private final String _appId;
    private final String _title;
    private final String _text;
    private final NotificationType _type;
    private ImmutableMap<Locale, String> _localizedTitle = ImmutableMap.of();
    private ImmutableMap<Locale, String> _localizedText = ImmutableMap.of();
    private ImmutableSet<String> _receivers = ImmutableSet.of();
    @Nullable private String _payload;
    @Nullable private String _targetId;

    private Builder(UUID tenantId, String appId, String title, String text, NotificationType type) {
      _tenantId = tenantId;
      _appId = appId;
      _title = title;
      _text = text;
      _type = type;
    }

    public Builder withLocalizedTitle(Map<Locale, String> localizedTitle) {
      _localizedTitle = ImmutableMap.copyOf(localizedTitle);
      return this;
    }

    public Builder withLocalizedText(Map<Locale, String> localizedText) {
      _localizedText = ImmutableMap.copyOf(localizedText);
      return this;
    }

    public Builder withReceivers(Set<String> receivers) {
      _receivers = ImmutableSet.copyOf(receivers);
      return this;
    }

    public Builder withPayload(@Nullable String payload) {
      _payload = payload;
      return this;
    }

    public Builder withTargetId(@Nullable String targetId) {
      _targetId = targetId;
      return this;
    }

    @Nonnull
    public Notification build() {
      return new Notification(this);
    }
  }
}
