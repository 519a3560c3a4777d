package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The tools of every preview agent: the defaults plus preview rendering and comparison. */
private val PREVIEW_TOOLS =
  ToolSetId.defaultAgentToolList +
    setOf(
      ToolSetId.RENDER_COMPOSE_PREVIEW,
      ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE,
      ToolSetId.RESOLVE_RESOURCE,
      ToolSetId.LOCATE_ANDROID_RESOURCES,
    )

/** A preview agent whose system instructions are the prompt file `preview/<promptName>`. */
internal fun previewAgentConfig(
  promptName: String,
  extraInstructions: String = "",
): AgentConfiguration =
  AgentConfigurations.customAgent(
    customSections =
      PromptSectionOperationBuilder.build {
        replace(
          PromptSectionType.PERSONA,
          "You are an expert Android developer specializing in Jetpack Compose UI.",
        )
        replace(
          PromptSectionType.SYSTEM_INSTRUCTIONS,
          PromptManager.getInstance().getPrompt("preview/$promptName") + extraInstructions,
        )
      },
    toolIds = PREVIEW_TOOLS,
  )

/** Changes the previewed UI until it matches a target image; the preview comes first. */
object MatchUiToTargetImageAgent {
  val agentConfig: AgentConfiguration by lazy { previewAgentConfig("match_ui_to_target_image") }

  fun getInitialQueryText(): String =
    "Update the UI so that it matches the target image. The first image is the current " +
      "preview, the second one is the target."
}

/** Changes the previewed UI as the user asks. */
object ChangeUIAgent {
  /** The agent for the whole preview, or for the subcomponent selected in it. */
  fun getAgentConfig(hasSubcomponent: Boolean): AgentConfiguration =
    previewAgentConfig(
      "change_ui",
      if (hasSubcomponent) "\nOnly change the selected subcomponent and what it needs." else "",
    )

  /** Tells the agent which preview (and which part of it) the request is about. */
  fun getHiddenContextText(previewFunctionName: String?, subcomponentPath: String?): String =
    buildString {
      append("The attached image is the preview $previewFunctionName.")
      subcomponentPath?.let { append(" The request is about its subcomponent $it.") }
    }
}

/** Writes the UI shown in a screenshot. */
object ScreenshotToCodeAgent {
  val agentConfig: AgentConfiguration by lazy { previewAgentConfig("screenshot_to_code") }

  fun getHiddenContextText(sourceFile: VirtualFile?, usesCompose: Boolean): String = buildString {
    append(if (usesCompose) "Write the UI in Jetpack Compose." else "Write it as an XML layout.")
    sourceFile?.let { append(" Put it in ${it.path}.") }
  }

  fun getDisplayText(): String = "Write the code of the UI in this screenshot."
}

/** Fixes the visual lint issues of a preview. */
object FixVisualLintIssuesAgent {
  fun getAgentConfig(composableName: String, filePath: String): AgentConfiguration =
    previewAgentConfig("fix_visual_lint_issues", "\nThe preview is $composableName in $filePath.")

  fun getHiddenContextText(project: Project, issues: List<VisualLintRenderIssue>): String =
    "Visual lint issues in project ${project.name}:\n" + issues.describe()

  fun getDisplayText(issues: List<VisualLintRenderIssue>): String =
    "Fix ${issues.size} visual lint issue(s) of this preview."
}

/** Fixes the issues that keep a preview from rendering. */
object FixRenderIssueAgent {
  val agentConfig: AgentConfiguration by lazy { previewAgentConfig("fix_render_issues") }

  fun getHiddenContextText(issues: List<Issue>): String = "Render issues:\n" + issues.describe()

  fun getDisplayText(): String = "Fix the render issues of this preview."
}

/** Writes previews for composable functions. */
object GenerateComposePreviewAgent {
  val agentConfig: AgentConfiguration by lazy { previewAgentConfig("generate_compose_preview") }

  fun getInitialQueryText(sourceFile: VirtualFile, composableFunctionNames: List<String>): String =
    "Write Compose previews for ${composableFunctionNames.joinToString(", ")} in " +
      "${sourceFile.path}."
}

private fun List<Issue>.describe(): String =
  joinToString("\n") { "- ${it.summary}: ${it.description}" }
