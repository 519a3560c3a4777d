package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind

/**
 * What the model is told of a tool: a one-line [summary], a longer [description], [instructions] on
 * its use, [examples] and what it returns ([result]).
 */
class ToolDescriptionText(
  private val summary: String,
  private val description: String = "",
  private val instructions: String = "",
  private val examples: List<String> = emptyList(),
  private val result: String? = null,
) {
  /** The one-line summary. */
  fun summary(): String = summary

  /** The longer description; empty if there is none. */
  fun description(): String = description

  /** All of it, as the model gets it. */
  fun fullText(): String = buildString {
    append(summary)
    description.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
    instructions.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
    examples.takeIf { it.isNotEmpty() }?.let {
      append("\n\nExamples:\n").append(it.joinToString("\n"))
    }
    result?.let { append("\n\nReturns: ").append(it) }
  }

  companion object {
    /** The text of the [ToolDescription] and [ToolResult] annotations of [toolClass]. */
    fun of(toolClass: Class<*>): ToolDescriptionText {
      val description = toolClass.getAnnotation(ToolDescription::class.java)
      return ToolDescriptionText(
        description?.summary.orEmpty(),
        description?.description.orEmpty(),
        description?.instructions.orEmpty(),
        description?.examples?.toList().orEmpty(),
        toolClass.getAnnotation(ToolResult::class.java)?.description,
      )
    }
  }
}

/** The description the model gets. */
fun Tool<*>.getDescription(): String = toolDescription.fullText()

/** The tool as a function declaration for the model. */
fun Tool<*>.toPromptFunction(): ToolFunction = ToolFunction(name, getDescription(), inputSchema)

/** The arguments of the class this descriptor describes, one per element. */
@OptIn(ExperimentalSerializationApi::class)
internal fun SerialDescriptor.toInputSchema(): InputSchema =
  InputSchema.Parameters(
    (0 until elementsCount).map { i ->
      InputSchema.Parameter(
        name = getElementName(i),
        type = getElementDescriptor(i).jsonType(),
        description =
          getElementAnnotations(i).filterIsInstance<ToolArgument>().firstOrNull()?.description
            .orEmpty(),
        required = !isElementOptional(i),
      )
    }
  )

/** The tool described for a person: name, summary and arguments; in markdown if [markdown]. */
fun Tool<*>.describe(markdown: Boolean = true): String {
  val function = toPromptFunction()
  val summary = toolDescription.summary()
  val parameters = (function.inputSchema as? InputSchema.Parameters)?.parameters.orEmpty()
  return buildString {
    append(if (markdown) "**$name**" else name)
    if (summary.isNotBlank()) append(": ").append(summary)
    append('\n')
    for (p in parameters) {
      val optional = if (p.required) "" else ", optional"
      append(if (markdown) "- `${p.name}`" else "  ${p.name}")
      append(" (${p.type}$optional)")
      if (p.description.isNotBlank()) append(": ").append(p.description)
      append('\n')
    }
  }
}

/** The JSON schema type of the values this descriptor describes. */
@OptIn(ExperimentalSerializationApi::class)
internal fun SerialDescriptor.jsonType(): String =
  when (kind) {
    PrimitiveKind.BOOLEAN -> "boolean"
    PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG -> "integer"
    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> "number"
    StructureKind.LIST -> "array"
    StructureKind.MAP, StructureKind.CLASS, StructureKind.OBJECT -> "object"
    else -> "string"
  }
