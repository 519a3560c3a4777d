/*
 * Runs the whole new-project flow in a single LlmAgent instead of a team of agents. The user's
 * request is built into the system prompt at construction, and run forwards each call to that
 * inner agent.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.NoteDownToolV1
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.RecallToolV1
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import kotlinx.coroutines.flow.Flow

/**
 * The new-project agent in one agent: it plans with the plan tools and builds the app requested
 * in [prompt] itself, with [tools].
 */
class SimpleNewProjectAgent(private val prompt: String, private val tools: Set<Tool<*>>) : Agent {
  /**
   * The root and app build scripts and the version catalog are read into the prompt on every call.
   * The recall and note tools are given the same memory.json name that the memory provider reads
   * from the root session storage.
   */
  private val agent =
    LlmAgent(
      ConfigurablePromptProvider(
        PromptConstants.ANDROID_PROJECT_COMMON_PROMPT +
          "\n\n" +
          PromptConstants.PROJECT_TEMPLATE_EXPLANATION +
          "\n\n" +
          PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES +
          "\n\nBuild the app the user asks for: save a short plan, then implement it step by " +
          "step, updating each task, and build the project after each one.\n\nThe request: " +
          prompt,
        requiredContextPaths =
          listOf("build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml"),
      ),
      tools + PlanTools.tools + RecallToolV1(true, "memory.json") +
        NoteDownToolV1(true, "memory.json"),
      memoryProvider = DefaultGlobalMemoryProvider(arrayOf("memory.json")),
      promptHistory = true,
    )

  /**
   * The inner agent is built with promptHistory on, so this wrapper declares that it keeps its own
   * history.
   */
  override val managesOwnPromptHistory: Boolean = true

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> =
    agent.run(context, prompt)
}
