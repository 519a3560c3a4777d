/*
 * Builds an agent's system prompt on each call from fixed instructions plus files read at that
 * moment: optional app detail notes from the root session storage and listed project files, each
 * skipped unless it is a regular file, all in one system message.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import java.io.File

/**
 * The prompt of a new-project agent: [baseInstructions]; with [includeAppDetails], the project
 * description and brief saved by the plan tools; and the text of the project files at
 * [requiredContextPaths] (project-relative) that exist.
 */
class ConfigurablePromptProvider(
  private val baseInstructions: String,
  private val includeAppDetails: Boolean = false,
  private val requiredContextPaths: List<String> = emptyList(),
) : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    // The description comes before the brief, and only the ones that exist are used.
    val appDetails =
      if (!includeAppDetails) emptyList()
      else
        listOf(
            "project_description.md" to "Project description",
            "project_brief.md" to "Project brief",
          )
          .mapNotNull { (name, title) ->
            context.rootSessionStorage.root.resolve(name).toFile().takeIf { it.isFile }
              ?.let { "## $title\n${it.readText()}" }
          }
    // A project with no base path gives no files; each existing file becomes a fenced block under
    // a "### path" heading.
    val files =
      requiredContextPaths.mapNotNull { path ->
        File(context.project.basePath ?: return@mapNotNull null, path).takeIf { it.isFile }
          ?.let { "### $path\n```\n${it.readText()}\n```" }
      }
    return buildPrompt(context.project) {
      systemMessage {
        text(baseInstructions, emptyList())
        // Empty parts are left out, so missing files add no heading.
        if (appDetails.isNotEmpty()) text(appDetails.joinToString("\n\n"), emptyList())
        if (files.isNotEmpty()) text("## Project files\n" + files.joinToString("\n\n"), emptyList())
      }
    }
  }
}
