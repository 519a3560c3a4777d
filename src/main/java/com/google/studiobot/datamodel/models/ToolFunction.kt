package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

/** A tool as offered to a model: its [name], [description] and arguments. */
@Serializable
data class ToolFunction(
  val name: String,
  val description: String,
  val inputSchema: InputSchema,
)

/** The arguments a tool takes. */
@Serializable
sealed interface InputSchema {
  /** A JSON schema of the arguments object. */
  @Serializable
  data class Json(val jsonInputSchema: String) : InputSchema

  /** A flat list of arguments. */
  @Serializable
  data class Parameters(val parameters: List<Parameter>) : InputSchema

  /** One argument: its [name], JSON [type], [description] and whether it is [required]. */
  @Serializable
  data class Parameter(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = true,
  )
}
