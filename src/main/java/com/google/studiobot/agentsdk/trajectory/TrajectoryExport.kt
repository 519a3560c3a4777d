package com.google.studiobot.agentsdk.trajectory

import com.intellij.openapi.project.Project

/** One entry of an exported conversation: who spoke ([role]) and what; [isCode] for tool output. */
data class ExportedEntry(val role: String, val text: String, val isCode: Boolean = false)

/**
 * The entries of [trajectory] from its [last]-th last user query on: queries, answers, tool calls
 * and messages to the user; with [isInternal] also the system prompt, context, summaries and the
 * model's thoughts. Paths under [project]'s folder are shown relative to it.
 */
fun getExportedEntries(
  trajectory: Trajectory,
  last: Int = Int.MAX_VALUE,
  project: Project? = null,
  isInternal: Boolean = false,
): List<ExportedEntry> {
  val steps = if (isInternal) trajectory.steps else trajectory.timelineSteps
  val queries = steps.withIndex().filter { it.value.type == StepType.USER_QUERY }
  val start =
    when {
      last >= queries.size -> 0
      last <= 0 -> steps.size
      else -> queries[queries.size - last].index
    }
  val base = project?.basePath?.let { "$it/" }
  return steps.drop(start).flatMap { step ->
    when (step) {
      is ModelResponseStep ->
        listOfNotNull(
          step.thought
            ?.takeIf { isInternal && it.isNotBlank() }
            ?.let { ExportedEntry("Thought", it) },
          step.text?.takeIf { it.isNotBlank() }?.let { ExportedEntry("Agent", it) },
        )
      is ToolCallStep ->
        listOf(ExportedEntry("Tool ${step.toolName}(${step.args})", step.response.message, true))
      is CompressionStep ->
        if (isInternal) listOf(ExportedEntry("Summary", step.summary)) else emptyList()
      is TextBaseStep ->
        when (step.type) {
          StepType.USER_QUERY -> listOf(ExportedEntry("User", step.text))
          StepType.USER_LOG -> listOf(ExportedEntry("Info", step.text))
          else ->
            if (isInternal) listOf(ExportedEntry(step.type.name.lowercase(), step.text))
            else emptyList()
        }
      else -> emptyList()
    }
  }.map { if (base == null) it else it.copy(text = it.text.replace(base, "")) }
}

/**
 * The conversation of [trajectory] as text, each entry headed by its role; with [markdown] the
 * headings are markdown headings and tool output is fenced. See [getExportedEntries].
 */
fun getTrajectoryAsText(
  trajectory: Trajectory,
  markdown: Boolean = true,
  last: Int = Int.MAX_VALUE,
  project: Project? = null,
  isInternal: Boolean = false,
): String =
  getExportedEntries(trajectory, last, project, isInternal).joinToString("\n\n", postfix = "\n") {
    when {
      !markdown -> "${it.role}:\n${it.text}"
      it.isCode -> "### ${it.role}\n\n```\n${it.text}\n```"
      else -> "### ${it.role}\n\n${it.text}"
    }
  }
