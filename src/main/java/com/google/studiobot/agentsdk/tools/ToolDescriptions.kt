package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind

/** The description the model gets, from the tool's [ToolDescription] and [ToolResult]. */
fun Tool<*>.getDescription(): String {
  val description = javaClass.getAnnotation(ToolDescription::class.java)
  val result = javaClass.getAnnotation(ToolResult::class.java)
  return buildString {
    append(description?.summary.orEmpty())
    description?.description?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
    description?.instructions?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
    description?.examples?.takeIf { it.isNotEmpty() }?.let {
      append("\n\nExamples:\n").append(it.joinToString("\n"))
    }
    result?.let { append("\n\nReturns: ").append(it.description) }
  }
}

/** The tool as a function declaration for the model. */
@OptIn(ExperimentalSerializationApi::class)
fun Tool<*>.toPromptFunction(): ToolFunction {
  val descriptor = argsSerializer().descriptor
  val parameters =
    (0 until descriptor.elementsCount).map { i ->
      InputSchema.Parameter(
        name = descriptor.getElementName(i),
        type = descriptor.getElementDescriptor(i).jsonType(),
        description =
          descriptor.getElementAnnotations(i).filterIsInstance<ToolArgument>().firstOrNull()
            ?.description
            .orEmpty(),
        required = !descriptor.isElementOptional(i),
      )
    }
  return ToolFunction(name, getDescription(), InputSchema.Parameters(parameters))
}

/** The tool described for a person: name, summary and arguments; in markdown if [markdown]. */
fun Tool<*>.describe(markdown: Boolean = true): String {
  val function = toPromptFunction()
  val summary = javaClass.getAnnotation(ToolDescription::class.java)?.summary.orEmpty()
  val parameters = (function.inputSchema as InputSchema.Parameters).parameters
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

@OptIn(ExperimentalSerializationApi::class)
private fun SerialDescriptor.jsonType(): String =
  when (kind) {
    PrimitiveKind.BOOLEAN -> "boolean"
    PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG -> "integer"
    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> "number"
    StructureKind.LIST -> "array"
    StructureKind.MAP, StructureKind.CLASS, StructureKind.OBJECT -> "object"
    else -> "string"
  }
