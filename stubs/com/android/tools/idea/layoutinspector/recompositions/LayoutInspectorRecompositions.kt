// Host stand-in: the Layout Inspector's key on the recomposition state-read console's editor.
package com.android.tools.idea.layoutinspector.recompositions

import com.intellij.openapi.util.Key

/** Put on the state-read console's editor: the composable whose state reads it shows. */
val LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY: Key<ComposableDefinition> =
  Key.create("layout.inspector.composable.inspected")
