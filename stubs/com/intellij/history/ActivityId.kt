// Host stand-in: the IDE's local history ActivityId, who made a set of changes.
package com.intellij.history

/** The kind [kind] of changes made by [providerId]. */
data class ActivityId(val providerId: String, val kind: String)
