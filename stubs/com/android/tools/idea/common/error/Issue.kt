// Host stand-in: the IDE's design-tools Issue, a problem shown in the Problems panel.
package com.android.tools.idea.common.error

/** A design-tools problem: a one-line [summary] and its [description]. */
open class Issue(val summary: String, val description: String)
