// Host stand-in: the IDE's threading annotation for code that must run on the UI thread.
package com.intellij.util.concurrency.annotations

/** The annotated code must run on the event dispatch thread. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER)
annotation class RequiresEdt
