package de.braretix.people.utils

/**
 * Each element is tested once and transformed once. Both lists keep the source order.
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
  // LinkedHashSet keeps first-seen order. Elements that map to equal values collapse into one.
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

fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> {
  // Entries with null values are dropped; the other entries keep their order.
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
