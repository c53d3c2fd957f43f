/*
 * Keeps each tenant's all-users group in step with records read from the tenants Kafka topic. The
 * base consumer hands each batch to process, which handles its records in order. A record with a
 * value creates the tenant's group through the service, and a record with a null value deletes it.
 * Only the key, parsed as a tenant id, is used. The content of a non-null value is never read, and
 * nothing is passed to the after-commit callback.
 */
package de.braretix.people.business.tenant;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.people.business.usergroup.UserGroupService;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.kafka.AbstractKafkaConsumer;
import de.braretix.people.kafka.KafkaConfigurationProvider;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class TenantConsumer extends AbstractKafkaConsumer<String, String>
{
    private static final Logger LOG = LoggerFactory.getLogger(TenantConsumer.class);
    private static final String TENANTS_TOPIC = "just.tenants";
    private final UserGroupService _userGroupService;

    @Autowired
    public TenantConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
            final UserGroupService userGroupService)
    {
        // Builds a string-keyed, string-valued consumer through the configuration provider and
        // then delegates to the package-private constructor, which tests call directly with their
        // own consumer.
        this(kafkaConfigurationProvider.modelConsumer("just.people.tenantConsumer", new StringDeserializer()), userGroupService);
    }

    @VisibleForTesting
    TenantConsumer(final Consumer<String, String> consumer, final UserGroupService userGroupService)
    {
        super(consumer, TENANTS_TOPIC);
        _userGroupService = userGroupService;
    }

    @Override
    protected void process(final ConsumerRecords<String, String> records,
            final java.util.function.Consumer<Runnable> afterCommitCallbackConsumer)
    {
        // Records are handled one at a time in batch order. If parsing or a service call throws,
        // the remaining records of the batch are not processed.
        records.forEach(r -> processRecord(r.key(), r.value()));
    }

    @VisibleForTesting
    void processRecord(final String key, @Nullable final String value)
    {
        // Parsing comes before the null check, so deletions also need a key that parses as a
        // tenant id.
        final TenantId parsedTenantId = TenantId.parse(key);
        if (value == null)
        {
            _userGroupService.deleteAllTenantUsersGroup(parsedTenantId);
            return;
        }
        // Any non-null value takes this path, including repeated records for the same tenant.
        _userGroupService.createOrGetAllTenantUsersGroup(parsedTenantId);
    }
}
