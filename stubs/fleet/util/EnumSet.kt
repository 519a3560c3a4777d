// Host stand-in: the IDE's fleet.util.EnumSet, here java.util.EnumSet.
package fleet.util

/** A set of enum values. */
typealias EnumSet<E> = java.util.EnumSet<E>

/** A set of [elements]. */
inline fun <reified E : Enum<E>> enumSetOf(vararg elements: E): EnumSet<E> =
  java.util.EnumSet.noneOf(E::class.java).apply { addAll(elements) }
