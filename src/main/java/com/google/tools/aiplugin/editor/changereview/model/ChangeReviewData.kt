package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.FileChange

/** A change review: a short [summary] and the [themes] of the change, most important first. */
data class ChangeReviewData(val summary: String?, val themes: List<Theme>) {
  enum class Importance {
    HIGH,
    MEDIUM,
    LOW,
  }

  /** One idea of the change, explained by its [elements]. */
  data class Theme(val title: String, val importance: Importance, val elements: List<ThemeElement>)

  /** A part of a theme's explanation. */
  sealed interface ThemeElement

  /** Explaining text, in Markdown. */
  data class ThemeTextElement(val text: String) : ThemeElement

  /** A chunk of the diff the theme is about. */
  data class ThemeDiffElement(val chunk: StructuredDiffCoverage.Chunk) : ThemeElement

  /** A suggested fix: what is wrong and the prompt an agent gets to fix it. */
  data class ThemeSnippetSuggestionElement(
    val id: String,
    val description: String,
    val fixPrompt: String,
  ) : ThemeElement

  /** The review as Markdown. */
  fun toMarkdown(): String = buildString {
    summary?.let { appendLine("# Summary").appendLine(it).appendLine() }
    for (theme in themes) {
      appendLine("## ${theme.title} (${theme.importance.name.lowercase()} importance)")
      for (element in theme.elements) {
        when (element) {
          is ThemeTextElement -> appendLine(element.text)
          is ThemeDiffElement ->
            appendLine("```diff").appendLine(element.chunk.text).appendLine("```")
          is ThemeSnippetSuggestionElement ->
            appendLine("> Suggested fix (${element.id}): ${element.description}")
        }
        appendLine()
      }
    }
  }

  companion object {
    /** The review of a change set without changes. */
    val NO_CHANGES_TO_REVIEW = ChangeReviewData("There are no changes to review.", emptyList())

    /** The review when `.aiexclude` files exclude every changed file. */
    fun buildAllChangesExcludedData(excludedChanges: List<FileChange>) =
      ChangeReviewData(
        "Every changed file is excluded from AI use, so nothing was reviewed.",
        listOf(buildExcludedChangesTheme(excludedChanges)),
      )

    /** The theme listing the changed files that `.aiexclude` files exclude from the review. */
    fun buildExcludedChangesTheme(excludedChanges: List<FileChange>) =
      Theme(
        "Files excluded from the review",
        Importance.LOW,
        listOf(
          ThemeTextElement(
            "`.aiexclude` files exclude these files from AI use:\n" +
              excludedChanges.joinToString("\n") { "- ${it.path}" }
          )
        ),
      )
  }
}
