package com.android.studio.ml.layoutinspector

import com.android.tools.idea.layoutinspector.recompositions.StateReadConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx

/** Links the state reads of the Layout Inspector's console to the recomposition agent. */
class RecompositionFilterProvider : StateReadConsoleFilterProvider {
  override fun createFilter(editor: EditorEx): Filter = RecompositionFilter(editor)
}
