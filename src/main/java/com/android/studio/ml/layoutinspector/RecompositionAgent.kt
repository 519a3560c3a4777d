/*
 * Builds an LLM agent that explains a Compose recomposition. Its system message is the fixed
 * prompt below, and its user message carries the composable, its file and the recorded state read
 * with its stack trace. The prompt is produced by the `PromptProvider` from the context's project
 * when the agent asks for it, and the given tools let it read the code along the trace.
 */
package com.android.studio.ml.layoutinspector

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider

/**
 * Explains why the composable [composable] of the file [fileName] recomposed, from the state read
 * [stateReadWithStackTrace] the Layout Inspector recorded, with the project [tools] at hand.
 */
class RecompositionAgent(
  composable: String,
  fileName: String,
  stateReadWithStackTrace: String,
  tools: Set<Tool<*>>,
) :
  LlmAgent(
    PromptProvider { context ->
      PromptBuilderImpl(context.project)
        .apply {
          systemMessage { text(RECOMPOSITION_AGENT_PROMPT, emptyList()) }
          userMessage {
            // The state read follows a newline unchanged, e.g. "The composable Foo in Foo.kt
            // recomposed after this state read:" and then the heading and stack lines.
            text(
              "The composable $composable in $fileName recomposed after this state read:\n" +
                stateReadWithStackTrace,
              emptyList(),
            )
          }
        }
        .build()
    },
    tools,
  )

private val RECOMPOSITION_AGENT_PROMPT =
  """
  You explain Jetpack Compose recompositions. The user inspects a composable in the Layout
  Inspector and shows you a state read that made it recompose, with the stack trace of the read.
  Read the code along the stack trace with the tools, then explain which state changed, why
  reading it here recomposes the composable, and whether that is needed. When it is not, show how
  to read the state later or in a narrower scope (for example with a lambda or derivedStateOf).
  """.trimIndent()
