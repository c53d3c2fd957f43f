/*
 * Publishes the people service's permission configuration through PermissionConfigProducer, using
 * the String/String Kafka producer that Spring may inject as null. getConfig reads a JSON resource
 * stored beside this class and returns it under the USER_GROUP key. An unreadable resource is
 * rethrown as PermissionConfigNotAvailableException.
 */
package de.braretix.people.authorization.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;

import de.braretix.people.kafka.KafkaConfigurationProvider;
import de.braretix.permission.client.kafka.PermissionConfigNotAvailableException;
import de.braretix.permission.client.kafka.PermissionConfigProducer;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PeoplePermissionConfigPublisherImpl extends PermissionConfigProducer {

    @Autowired
    PeoplePermissionConfigPublisherImpl(
            @Qualifier(KafkaConfigurationProvider.KAFKA_STRING_PRODUCER) @Nullable final Producer<String, String> producer) {
        // The producer is passed on unchanged, even when it is null.
        super(producer);
    }

    @Nonnull
    @Override
    public ImmutableMap<String, String> getConfig() throws PermissionConfigNotAvailableException {
        try {
            // getResource(getClass(), name) resolves the name relative to this class's package; a
            // resource that cannot be found raises IllegalArgumentException there, which the
            // IOException handler does not catch.
            final String config = Resources.toString(
                    Resources.getResource(getClass(), "people-permission-config.json"),
                    Charsets.UTF_8);

            // The whole file's text becomes one map value; its JSON is not parsed or checked here.
            return ImmutableMap.of("USER_GROUP", config);
        } catch (final IOException e) {
            throw new PermissionConfigNotAvailableException("people-permission-config.json could not be loaded", e);
        }
    }
}
