// Host stand-in: the Layout Inspector's extension point for filters of its state-read console.
package com.android.tools.idea.layoutinspector.recompositions

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName

/** Adds a filter to the state-read console whose editor is [EditorEx]. */
interface StateReadConsoleFilterProvider {
  fun createFilter(editor: EditorEx): Filter

  companion object {
    val EP_NAME: ExtensionPointName<StateReadConsoleFilterProvider> =
      ExtensionPointName.create(
        "com.android.tools.idea.layoutinspector.stateReadConsoleFilterProvider"
      )
  }
}
