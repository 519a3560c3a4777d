// Host stand-in: the IDE's threading annotation for code that must hold the read lock.
package com.intellij.util.concurrency.annotations

/** The annotated code must run inside a read action. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER)
annotation class RequiresReadLock
