package com.android.studio.ml.aqi

import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.android.tools.idea.insights.model.event.Event

/** Asks for an explanation of a crash and a fix. */
internal val GEMINI_PREAMBLE =
  """
  Explain this Android app crash to its developer: what went wrong and why, in a few sentences.
  Then suggest a fix, with code where it helps. Use the source files given, if any.
  Answer in Markdown.
  """
    .trimIndent()

/** The shorter preamble, used when a fix agent takes over after the explanation. */
internal val SHORT_GEMINI_PREAMBLE =
  "Explain this Android app crash to its developer in a few sentences: what went wrong and why. " +
    "Answer in Markdown."

/** Asks which source files the model needs to explain a crash. */
internal val CONTEXT_PREAMBLE =
  """
  You pick the source files needed to explain an Android app crash.
  Answer with file names only, separated by commas, such as: MainActivity.kt,Repository.kt
  """
    .trimIndent()

/** The crash for [CONTEXT_PREAMBLE]; %s is the stack trace. */
internal const val CONTEXT_PROMPT = "Which files do you need to explain this crash?\n%s"

/** The crash [event] with the text of [codeContext] files. */
internal fun createPrompt(event: Event, codeContext: List<CodeContextData.CodeContext>): String =
  buildString {
    appendLine("The crash:")
    appendLine(event.prettyStackTrace())
    for (file in codeContext) {
      appendLine()
        .appendLine("The file ${file.filePath}:")
        .appendLine("```")
        .appendLine(file.content)
        .appendLine("```")
    }
  }
