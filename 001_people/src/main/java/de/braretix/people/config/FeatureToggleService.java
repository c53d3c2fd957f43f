/*
 * Holds the external search URL and profile field id read from configuration and hands them out
 * unchanged; because the bean is refresh-scoped, a configuration refresh rebuilds it and later
 * calls see the new values.
 */
package de.braretix.people.config;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
@RefreshScope
public class FeatureToggleService {

    private final String _externalSearchUrl;
    private final String _externalSearchProfileFieldId;

    /**
     * Each placeholder ends in an empty default after the colon, so a missing property yields ""
     * instead of failing startup, which lets both getters keep their non-null promise.
     */
    public FeatureToggleService(
            @Value("${just.people.externalSearch.url:}") final String externalSearchUrl,
            @Value("${just.people.externalSearch.profileFieldId:}") final String externalSearchProfileFieldId)
    {
        _externalSearchUrl = externalSearchUrl;
        _externalSearchProfileFieldId = externalSearchProfileFieldId;
    }

    @Nonnull
    public String getExternalSearchUrl()
    {
        return _externalSearchUrl;
    }

    @Nonnull
    public String getExternalSearchProfileFieldId()
    {
        return _externalSearchProfileFieldId;
    }
}
