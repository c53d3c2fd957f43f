/*
 * Extension helpers for building lists, sets and maps, filtering Kafka record batches, shortening
 * strings and checking the database dialect. All set builders use LinkedHashSet, so results keep
 * first-seen order and drop duplicates.
 */
package de.braretix.people.utils

import jakarta.persistence.EntityManager
import org.apache.commons.lang3.StringUtils
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.hibernate.dialect.PostgreSQLDialect
import org.hibernate.engine.spi.SessionFactoryImplementor
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.KafkaUtils
import org.springframework.kafka.support.serializer.SerializationUtils

/**
 * Transforms each element exactly once and keeps input order within each side. Example: [1,2,3]
 * with predicate it>1 and transform it*10 gives ([20,30],[10]).
 */
inline fun <T, V> Iterable<T>.partition(predicate: (T) -> Boolean, transform: (T) -> V): Pair<List<V>, List<V>> {
  val first = ArrayList<V>()
  val second = ArrayList<V>()
  for (element in this) {
    if (predicate(element)) {
      first.add(transform(element))
    } else {
      second.add(transform(element))
    }
  }
  return Pair(first, second)
}

inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> {
  // Presizes the set from defaultSize to reduce rehashing as elements are added.
  return mapTo(LinkedHashSet(defaultSize), transform)
}

inline fun <T, R> Array<T>.mapToSet(transform: (T) -> R): Set<R> {
  return mapTo(LinkedHashSet(this.size), transform)
}

inline fun <T, R: Any> Iterable<T>.mapNotNullToSet(transform: (T) -> R?): Set<R> {
  return mapNotNullTo(LinkedHashSet(defaultSize), transform)
}

inline fun <K, V, R> Map<out K, V>.mapToSet(transform: (Map.Entry<K, V>) -> R): Set<R> =
  mapTo(LinkedHashSet(size), transform)

/**
 * Drops entries whose value is null and narrows the value type. Example: {a=1, b=null} becomes
 * {a=1}.
 */
fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> {
  return mapNotNull {
    kotlin.run {
      val value = it.value
      if (value != null) {
        it.key to value
      } else {
        null
      }
    }
  }.toMap()
}

// Initial capacity: the collection's size if known, otherwise 10
@PublishedApi
internal val Iterable<*>.defaultSize: Int
  get() = if (this is Collection<*>) size else 10

private val KAFKA_LOG = LogAccessor("de.braretix.people.utils.KafkaRecords")

/**
 * Drops and logs records whose key or value the ErrorHandlingDeserializer could not read (it then
 * sets an exception header). Tombstones, i.e. records with a null value, are kept.
 */
fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> = filter { record ->
  val failedHeaders = listOf(KafkaUtils.KEY_DESERIALIZER_EXCEPTION_HEADER, KafkaUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER)
    .filter { record.headers().lastHeader(it) != null }
  // Logs once per failing header, so a record whose key and value both failed is logged twice.
  failedHeaders.forEach { header ->
    KAFKA_LOG.log.error("Skipping record ${KafkaUtils.format(record)}: $header", SerializationUtils.getExceptionFromHeader(record, header, KAFKA_LOG))
  }
  // A record is kept only when neither exception header is present.
  failedHeaders.isEmpty()
}

/**
 * Shortens to at most maxWidth characters, ending with "..." when cut (maxWidth must be at least 4).
 */
fun abbreviate(value: String, maxWidth: Int): String = StringUtils.abbreviate(value, maxWidth)

/**
 * Unwraps the Hibernate session factory and checks its dialect, so PostgreSQLDialect subclasses
 * also count.
 */
fun EntityManager.isPostgres(): Boolean =
  entityManagerFactory.unwrap(SessionFactoryImplementor::class.java).jdbcServices.dialect is PostgreSQLDialect
