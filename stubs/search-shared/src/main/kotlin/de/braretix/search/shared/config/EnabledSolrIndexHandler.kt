// Stand-in for the maker's search library (search.shared): switches on the index queue and its handler.
// Properties: just.search.indexQueueTopic (just.search.index.queue), just.search.central.url
// (http://127.0.0.1:8983/solr/central), spring.kafka.* for the broker.
package de.braretix.search.shared.config

import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.SearchConfigProvider
import de.braretix.search.shared.SolrIndexHandler
import de.braretix.search.shared.SolrIndexQueue
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import java.util.Optional
import java.util.Properties

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SolrIndexHandlerConfiguration::class)
annotation class EnabledSolrIndexHandler

@Configuration(proxyBeanMethods = false)
class SolrIndexHandlerConfiguration(
    @Value("\${just.search.indexQueueTopic:just.search.index.queue}") private val topic: String,
) {
    @Bean
    fun solrIndexQueueTopic() = NewTopic(topic, Optional.of(1), Optional.empty())

    @Bean(destroyMethod = "close")
    fun solrIndexQueue(kafka: KafkaProperties, searchConfig: ObjectProvider<SearchConfigProvider>): SolrIndexQueue {
        val props = HashMap(kafka.buildProducerProperties()).apply {
            put("key.serializer", StringSerializer::class.java)
            put("value.serializer", StringSerializer::class.java)
        }
        return SolrIndexQueue(KafkaProducer(props), topic, searchConfig)
    }

    @Bean
    fun solrIndexHandler(
        kafka: KafkaProperties,
        @Value("\${just.search.central.url:http://127.0.0.1:8983/solr/central}") centralUrl: String,
        loaders: ObjectProvider<DefaultSolrIndexDataLoader>,
    ): SolrIndexHandler {
        val props = Properties().apply {
            putAll(kafka.buildConsumerProperties())
            put("group.id", "just.search.indexHandler")
            put("key.deserializer", StringDeserializer::class.java)
            put("value.deserializer", StringDeserializer::class.java)
            put("enable.auto.commit", "false")
            put("auto.offset.reset", "earliest")
            put("max.poll.records", 500)
        }
        return SolrIndexHandler(props, topic, centralUrl, loaders)
    }
}
