// Host stand-in: the App Quality Insights AiModelInfo, the model an insight came from.
package com.android.tools.idea.insights.ai

/** The model [name] of [providerName]. */
data class AiModelInfo(val name: String, val providerName: String) {
  val readableName: String
    get() = "$providerName $name"
}
