// Host stand-in: the IDE's threading annotation for code that must not run on the UI thread.
package com.intellij.util.concurrency.annotations

/** The annotated code must run on a background thread. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER)
annotation class RequiresBackgroundThread
