// Host stand-in: the Layout Inspector's marker of console links that ask an assistant to explain.
package com.android.tools.idea.layoutinspector.recompositions

import com.intellij.execution.filters.HyperlinkInfo

/** A console link that asks an assistant to explain a state read. */
interface LayoutInspectorExplainWithAIHyperLinkInfo : HyperlinkInfo
