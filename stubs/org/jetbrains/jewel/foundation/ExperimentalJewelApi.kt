// Jewel replacement: Jewel's opt-in marker for experimental API.
package org.jetbrains.jewel.foundation

/** Marks API that callers opt into. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalJewelApi
