/*
 * Fetches localized display labels for profile attribute names from a configured HTTP endpoint,
 * then lays a fixed set of name and title labels over them. getTranslatedAttributes reduces the
 * requested locale to "de" or "en" and sends that as the lng query parameter. It walks the JSON
 * reply down to the attribute label object, converts that object into string pairs and merges the
 * matching custom map on top. A null reply, or any missing level in the reply, produces a logged
 * warning and an empty map. The service keeps no mutable state, so calls do not depend on each
 * other or on their order.
 */
package de.braretix.people.business.profile;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.business.search.model.SearchField;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Service that calls an external endpoint to retrieve attribute translations
 * for profile attributes.
 */
@ParametersAreNonnullByDefault
@SuppressWarnings("HardCodedStringLiteral") // We don't want to translate our translations :-)
@Service
public class ProfileAttributeTranslationService {

    // Fallback to English language for every locale other than German
    private static final String DEFAULT_LOCALE = "en";

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileAttributeTranslationService.class);

    /**
     * Keys come from the attribute names that the SearchField companion reports, so they overwrite
     * the endpoint's entries for those same fields. ImmutableMap.of throws on duplicate keys
     * during class initialisation, so the four attribute names must all differ.
     */
    private static final ImmutableMap<String, String> CUSTOM_TRANSLATIONS_DE =
        ImmutableMap.of(
            SearchField.Companion.getFirstName().getAttributeName(), "Vorname",
            SearchField.Companion.getLastName().getAttributeName(), "Nachname",
            SearchField.Companion.getTitle().getAttributeName(), "Titel",
            SearchField.Companion.getAdditionalTitle().getAttributeName(), "Nachtitel"
        );

    private static final ImmutableMap<String, String> CUSTOM_TRANSLATIONS_EN =
        ImmutableMap.of(
            SearchField.Companion.getFirstName().getAttributeName(), "Firstname",
            SearchField.Companion.getLastName().getAttributeName(), "Lastname",
            SearchField.Companion.getTitle().getAttributeName(), "Title",
            SearchField.Companion.getAdditionalTitle().getAttributeName(), "Additional title"
        );

    /**
     * All properties, that need to be replaced specifically get a custom translation here.
     */
    private static final ImmutableMap<String, ImmutableMap<String, String>> CUSTOM_TRANSLATIONS =
        new ImmutableMap.Builder<String, ImmutableMap<String, String>>()
        .put("de", CUSTOM_TRANSLATIONS_DE)
        .put("en", CUSTOM_TRANSLATIONS_EN)
        .build();

    /**
     * Declared as RestOperations rather than RestTemplate so that the test constructor can pass in
     * a stub.
     */
    private final RestOperations _restTemplate;

    private final String _translationUrl;

    private final ObjectMapper _objectMapper;

    /**
     * Spring constructor: the URL comes from the property, and a plain RestTemplate and a new
     * ObjectMapper are created for this instance.
     */
    @Autowired
    public ProfileAttributeTranslationService(
        @Value("${just.people.toro.profile.attributes.translation.url}")
        final String translationUrl) {
        this(new RestTemplate(), translationUrl, new ObjectMapper());
    }

    /**
     * Lets tests supply their own RestOperations and ObjectMapper along with the URL.
     */
    @VisibleForTesting
    ProfileAttributeTranslationService(
        final RestOperations restTemplate,
        final String translationUrl,
        final ObjectMapper objectMapper) {
        _restTemplate = restTemplate;
        _translationUrl = translationUrl;
        _objectMapper = objectMapper;
    }

    /**
     * Returns an immutable map from attribute name to label and never returns null. It is empty
     * when the reply is null or is not shaped as expected.
     */
    @Nonnull
    public ImmutableMap<String, String> getTranslatedAttributes(final String locale) {
        // only German is requested as such, in lower case; everything else falls back to English
        final String localeOrFallback;
        // Examples: "DE" gives "de", while "de-AT" and "fr" both give "en", because only an exact
        // case-insensitive match counts.
        if (locale.equalsIgnoreCase("de")) {
            localeOrFallback = locale.toLowerCase(Locale.ROOT);
        } else {
            localeOrFallback = DEFAULT_LOCALE;
        }

        // The lng value sent here is also the top-level key that is read from the reply below, so
        // the two must stay the same.
        final String queryParameters =
            "?addDefaultWording=true"
                + "&mergeNamespace=true"
                + "&ns=profile-custom profile-attributes-default"
                + "&lng=" + localeOrFallback;

        // Transport and HTTP errors raised by getForObject are not caught here and reach the
        // caller as exceptions.
        @Nullable
        final JsonNode response = _restTemplate.getForObject(_translationUrl + queryParameters, JsonNode.class);
        if (response == null) {
            LOGGER.warn("Call to {} returned null for language {}", _translationUrl, localeOrFallback);
            return ImmutableMap.of();
        }
        // The reply is expected to have the shape { lng: { "profile-custom": { "profileAttribute":
        // { attributeName: label } } } }, and each level is checked in turn.
        final JsonNode localizedNode = response.get(localeOrFallback);
        if (localizedNode == null) {
            LOGGER.warn("Response from {} has no child node '{}'", _translationUrl, localeOrFallback);
            return ImmutableMap.of();
        }
        final JsonNode profileCustomNode = localizedNode.get("profile-custom");
        if (profileCustomNode == null) {
            LOGGER.warn("Response from {} has no child node 'profile-custom'", _translationUrl);
            return ImmutableMap.of();
        }
        final JsonNode profileAttributesNode = profileCustomNode.get("profileAttribute");
        if (profileAttributesNode == null) {
            LOGGER.warn("Response from {} has no child node 'profileAttribute'", _translationUrl);
            return ImmutableMap.of();
        }

        // The anonymous TypeReference subclass keeps the generic type Map<String, String>, so that
        // Jackson converts every field of the node into a String entry.
        final Map<String, String> result =
            _objectMapper.convertValue(profileAttributesNode, new TypeReference<Map<String, String>>() {
                // implicitly defined class
            });

        // Custom labels win for the same key. For "de", the entry under firstName's attribute name
        // always ends up as "Vorname".
        Optional.ofNullable(CUSTOM_TRANSLATIONS.get(localeOrFallback)).ifPresent(customTranslations -> {
            // putAll needs the converted map to be mutable; Jackson's default target for a Map is
            // a LinkedHashMap.
            result.putAll(customTranslations);
        });

        // copyOf takes an immutable snapshot that keeps insertion order, with the endpoint's keys
        // first and then any custom-only keys.
        return ImmutableMap.copyOf(result);
    }
}
