/*
 * Connects the IDE's StudioBot entry point to the assistant's model registry and chat tool window.
 * Availability follows the registered model providers, and context sharing and exclusion come from
 * project-level settings and services. model() returns the Generate feature's current model. Chat
 * requests from other features go through ToolWindowChatService, which logs the entry point and
 * then, on the project's coroutine scope, either submits a query to a new conversation or only
 * fills in the tool window's query box.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.text
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload
import com.google.studiobot.controller.TrajectoryRequestEvent
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The assistant as the rest of the IDE reaches it: available while a model is, chatting in the
 * tool window, generating with the first available model.
 */
class StudioBotImpl : StudioBot() {
  /**
   * True once any registered provider lists a model; it does not look at the Generate feature's
   * model that model() reads.
   */
  override fun isAvailable(): Boolean = ModelApiProvider.getModels().isNotEmpty()

  override fun isContextAllowed(project: Project): Boolean =
    ContextSharingSettingsProvider.isContextSharingAllowed(project)

  override fun aiExcludeService(project: Project): AiExcludeService =
    com.google.studiobot.agentsdk.permissions.AiExcludeService.getInstance(project)

  /**
   * A new service on each call, holding only the project.
   */
  override fun chat(project: Project): ChatService = ToolWindowChatService(project)

  /**
   * Throws IllegalStateException when the Generate feature's model is null.
   */
  override fun model(project: Project): Model =
    ModelManagerV1.getInstance().getModel(Feature.Generate).value ?: error("No model is available")

  /** Sends queries of other features to a new conversation of the tool window. */
  private class ToolWindowChatService(private val project: Project) : ChatService {
    override fun sendChatQuery(
      prompt: Prompt,
      requestSource: ChatBotEvent.EntryPoint,
      displayText: String?,
    ) {
      // Message texts are joined with a blank line between them, so messages "A" and "B" give
      // "A\n\nB".
      val query = prompt.messages.joinToString("\n\n") { it.text }
      // The event is logged before the launch, so it is recorded even if the submission later
      // fails.
      MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(requestSource))
      // With a display text, the chat shows it and the prompt goes with it as hidden context.
      val hidden = listOfNotNull(displayText?.let { UserQueryPayload.Reference(query, 0, 0) })
      // The submission runs asynchronously, and sendChatQuery returns before the query reaches the
      // tool window.
      project.getCoroutineScope().launch {
        ChatInteractionService.getInstance(project).submitQueryWithPayloadsInToolWindow(
          displayText ?: query, emptyList(), hidden, ConversationTarget.NewConversation())
      }
    }

    override fun stageChatQuery(prompt: String, requestSource: ChatBotEvent.EntryPoint) {
      project.getCoroutineScope().launch {
        withContext(Dispatchers.EDT) {
          // Looking up and activating the tool window needs the EDT. A missing window is skipped,
          // and the query is still emitted.
          ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.activate(null)
        }
        // Sets the text of the tool window's query box without sending it. It runs only after the
        // withContext block has finished the activation.
        TrajectoryRequestEventBus.getInstance(project)
          .emitRequest(TrajectoryRequestEvent.SetQuery("TOOL_WINDOW", prompt))
      }
    }
  }
}
