/*
 * Starts an LLM agent that carries out a Journey, a list of user actions, taking one of two paths
 * depending on a UI flag. The V1 path builds a system and user prompt lazily inside a
 * PromptProvider, attaches the journey file as context, and runs an LlmAgent with the project's
 * tools plus JourneyExecutionTool on the pinned chat session. The V2 path composes a plain-text
 * query inside a coroutine, submits it on the main dispatcher through ChatInteractionService, and
 * shows an error notification when no model is available. Both paths tell the agent not to build
 * or run apps when launchApp is false.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.FailureReason
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both constructor parameters are used only by the V2 path; by default they resolve to the main
 * dispatcher and the project's ChatInteractionService instance.
 */
class JourneyAgentExecutorImpl(
  private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
  private val chatInteractionServiceProvider: (Project) -> ChatInteractionService = { project ->
    ChatInteractionService.getInstance(project)
  },
) : JourneyAgentExecutor {

  override fun execute(
    project: Project,
    scope: CoroutineScope,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  ) {

    // An empty action list starts no agent on either path and shows nothing to the user.
    if (actions.isEmpty()) {
      return
    }

    // The flag is read on every call. The V1 path receives no scope because it launches no
    // coroutine of its own.
    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      runV2Agent(project, scope, actions, virtualFile, launchApp)
    } else {
      runV1Agent(project, actions, virtualFile, launchApp)
    }
  }

  private fun runV1Agent(
    project: Project,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  ) {
    // StringUtil.pluralize keeps the singular only for a count of one. For example, 3 actions give
    // "3 steps" and 1 action gives "1 step".
    val stepCount = "${actions.size} ${StringUtil.pluralize("step", actions.size)}"
    val displayText =
      if (virtualFile != null) {
        "Run Journey: ${virtualFile.name} ($stepCount)"
      } else {
        "Run Journey ($stepCount)"
      }
    val botToolWindowService = BotToolWindowService.getInstance(project)

    // This lambda runs only when the agent asks for a prompt, so the builder takes
    // context.project, while launchApp and virtualFile are captured from this call.
    val promptProvider = PromptProvider { context ->
      val prompt =
        PromptBuilderImpl(context.project)
          .apply {
            systemMessage {
              text(JOURNEY_V1_AGENT_PROMPT, emptyList())

              if (launchApp) {
                text("Please launch the app first.", emptyList())
              } else {
                text(
                  "Perform the actions on the current running app on the device. DO NOT BUILD OR RUN ANY APPS.",
                  emptyList(),
                )
              }
            }

            userMessage {
              // The actions list is rendered with List.toString, for example "[Open app, Tap
              // login]". setOfNotNull yields an empty file set when virtualFile is null.
              text("Run the Journey containing the following actions: $actions", setOfNotNull(virtualFile))

              if (virtualFile != null) {
                text("The journey is defined in: ${projectRelativePath(virtualFile, project)}", emptyList())
              }
            }
          }
          .build()

      // A prompt that carries any file as context needs the user's consent to context sharing.
      val usedAnyFiles =
        prompt.messages.any { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
        }
      // check throws IllegalStateException, so building the prompt fails rather than sending file
      // context without consent.
      check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
      prompt
    }
    val tools = ToolsProvider.getTools(project)
    val additionalTools = setOf(JourneyExecutionTool())
    // The project's tools are combined with JourneyExecutionTool, which exists only for this
    // agent.
    val agentProvider = LlmAgent(promptProvider, tools + additionalTools)
    botToolWindowService.runAgentOnPinnedSession(
      agent = agentProvider,
      userRequestText = displayText,
      userDisplayOverrideText = "Journey File Execution.",
    )
  }

  private fun runV2Agent(
    project: Project,
    coroutineScope: CoroutineScope,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  ) {
    coroutineScope.launch {
      // Unlike V1, a journey file is referenced only by its path and its actions are not listed.
      // Without a file, actions such as ["Open app", "Tap login"] become a header line followed by
      // "- Open app" and "- Tap login".
      val query = buildString {
        if (virtualFile != null) {
          appendLine(
            "Run the Journey defined in ${projectRelativePath(virtualFile, project)}."
          )
        } else {
          appendLine("Run the Journey containing the following actions:")
          for (action in actions) {
            appendLine("- $action")
          }
        }

        if (!launchApp) {
          appendLine()
          appendLine(
            "Perform the actions on the current running app on the device. " +
              "DO NOT BUILD OR RUN ANY APPS."
          )
        }
      }

      val chatInteractionService = chatInteractionServiceProvider(project)
      // The query is built on the scope's dispatcher, but submission is switched to
      // mainDispatcher.
      val result =
        withContext(mainDispatcher) { chatInteractionService.submitQueryInToolWindow(query = query) }
      // Only RequestNotSubmitted with NO_MODELS_AVAILABLE produces a notification. Other reasons
      // and submitted results produce no feedback here.
      if (result is ChatInToolWindowResult.RequestNotSubmitted) {
        when (result.reason) {
          FailureReason.NO_MODELS_AVAILABLE ->
            showErrorNotification(
              project,
              StudioGeminiBundle.message("journeys.agent.no.model.error.title"),
              StudioGeminiBundle.message("journeys.agent.no.model.error.description"),
            )
          else -> {}
        }
      }
    }
  }

  /**
   * Displays an error notification in the IDE when the Journey agent fails to start.
   *
   * @param project The current project.
   * @param title The title of the notification.
   * @param description The detailed message body.
   */
  private fun showErrorNotification(project: Project, title: String, description: String) {
    // If the "Gemini" group is not registered, the ?. chain stops and nothing is shown.
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Gemini")
      ?.createNotification(title, description, NotificationType.ERROR)
      ?.notify(project)
  }
}
