// Host stand-in: the IDE's Query, search results produced on demand.
package com.intellij.util

/** Search results, produced as they are processed. */
fun interface Query<T> {
  /** Passes each result to [consumer] until it returns false; false if it stopped early. */
  fun forEach(consumer: Processor<in T>): Boolean

  /** All the results. */
  fun findAll(): Collection<T> = buildList { forEach(Processor { add(it); true }) }
}
