// Host stand-in: the Layout Inspector's record of the composable whose recompositions are
// inspected.
package com.android.tools.idea.layoutinspector.recompositions

/** The composable [composable], declared in the file [fileName]. */
data class ComposableDefinition(val composable: String, val fileName: String)
