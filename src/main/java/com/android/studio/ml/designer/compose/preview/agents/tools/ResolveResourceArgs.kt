package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of resolve_resource. */
@Serializable
data class ResolveResourceArgs(
  @ToolArgument(description = "Resource references such as @color/black or ?attr/colorPrimary")
  val references: List<String>,
  @ToolArgument(description = "The absolute path of the layout or source file using them")
  val contextFile: String,
)

/** One reference with its values per values folder, or the error resolving it. */
@Serializable
data class ResolvedReference(
  val reference: String,
  val resolvedValues: Map<String, String> = emptyMap(),
  val error: String? = null,
)

/** The result of resolve_resource, in the order of the references. */
@Serializable data class ResolveResourceResponse(val results: List<ResolvedReference>)
