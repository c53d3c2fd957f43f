/*
 * Jackson deserializer that reads the current token as a string and converts it with
 * TenantId.parse. This lets JSON carry tenant ids as plain strings.
 */
package de.braretix.people.business.tenant;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.braretix.people.domain.model.TenantId;

import java.io.IOException;

import javax.annotation.Nullable;

public class TenantIdDeserializer extends StdDeserializer<TenantId>
{
    private static final long serialVersionUID = 1L;

    public TenantIdDeserializer()
    {
        // Public no-argument constructor that passes a null handled type, for callers that need to
        // create the deserializer without arguments.
        this(null);
    }

    public TenantIdDeserializer(@Nullable final Class<?> vc)
    {
        super(vc);
    }

    @Override
    public TenantId deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        // Any exception thrown by TenantId.parse on a malformed string propagates out of
        // deserialize.
        final String value = _parseString(jp, ctxt);
        return TenantId.parse(value);
    }
}
