/*
 * Adapts the GeminiPluginApi interface to the StudioBot service. Availability, context and
 * exclusion checks, chat queries and streamed generation are each forwarded to
 * StudioBot.getInstance() for the given project. The two agent launchers read image attachments on
 * the IO dispatcher and turn them into Blob values. They then either open a new conversation
 * through ChatInteractionService when the v2 UI flag is on, or run an agent on the pinned session
 * of BotToolWindowService. A private extension maps request sources to chat entry points for
 * sendChatQuery and stageChatQuery.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.npa.NewProjectAgent
import com.android.studio.ml.npa.NewProjectAgentV2
import com.android.studio.ml.npa.SimpleNewProjectAgent
import com.android.studio.ml.npa.import_.ImportProjectAgentV2
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeminiInStudio : GeminiPluginApi {
  /**
   * A fixed limit of 22,000 characters exposed to callers; no method in this class checks prompts
   * against it.
   */
  override val MAX_QUERY_CHARS: Int = 22_000

  override fun isAvailable(): Boolean = StudioBot.getInstance().isAvailable()

  override fun isContextAllowed(project: Project): Boolean =
    StudioBot.getInstance().isContextAllowed(project)

  override fun isFileExcluded(project: Project, file: VirtualFile): Boolean =
    StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)

  override fun sendChatQuery(
    project: Project,
    prompt: LlmPrompt,
    displayText: String?,
    requestSource: GeminiPluginApi.RequestSource,
  ) {
    // The LlmPrompt is converted with the project before sending, and displayText is passed
    // through unchanged, null included.
    StudioBot.getInstance()
      .chat(project)
      .sendChatQuery(prompt.toAiPluginPrompt(project), requestSource.toEntryPoint(), displayText)
  }

  override fun stageChatQuery(
    project: Project,
    prompt: String,
    requestSource: GeminiPluginApi.RequestSource,
  ) {
    StudioBot.getInstance().chat(project).stageChatQuery(prompt, requestSource.toEntryPoint())
  }

  /**
   * Only text parts of the model's stream reach the caller; other Content kinds are dropped. The
   * cast in map cannot fail because the filter has already kept only TextContent.
   */
  override fun generate(project: Project, prompt: LlmPrompt): Flow<String> =
    StudioBot.getInstance()
      .model(project)
      .generateContent(prompt.toAiPluginPrompt(project))
      .filter { it is Content.TextContent }
      .map { (it as Content.TextContent).text }

  /**
   * Returns at once; the attachment reading and agent start happen later in a coroutine on the
   * project's scope.
   */
  fun launchNewProjectAgent(
    project: Project,
    prompt: String,
    imageAttachments: Collection<VirtualFile>,
  ) {
    // Runs on the EDT because the chat and tool window services are called from here; only the
    // file reads switch to IO.
    project.getCoroutineScope().launch(Dispatchers.EDT) {
      // Attachments keep their order, but any file whose read throws or whose MIME type is unknown
      // is dropped silently, so three files with one unreadable yield two blobs.
      val appImages =
        imageAttachments.mapNotNull { file ->
          try {
            val content = withContext(Dispatchers.IO) { file.contentsToByteArray() }
            val mimeType = MimeType.forVirtualFile(project, file)
            if (mimeType != null) Blob(content, mimeType) else null
          } catch (e: Exception) {
            // Skip attachments that cannot be read.
            null
          }
        }

      // Determine which agent to use based on flags
      if (StudioFlags.STUDIOBOT_V2_UI_ENABLED.get()) {
        // Use v2 UI pathway
        val newBlobs =
          appImages.map { studiobotBlob ->
            InMemoryBlob(content = studiobotBlob.data, mimeType = studiobotBlob.mimeType.toString())
          }

        // Use NewProjectAgentV2
        val agentConfig = NewProjectAgentV2.createAgentConfig()
        // Each call starts a fresh conversation bound to the NewProjectAgentV2 config, with blobs
        // converted to InMemoryBlob carrying the MIME type as a string.
        ChatInteractionService.getInstance(project)
          .submitQueryInToolWindow(
            query = prompt,
            blobs = newBlobs,
            conversationTarget = ConversationTarget.NewConversation(agentConfig),
          )
      } else {
        // Legacy NewProjectAgent path for the v1 UI.
        // Use SimpleNewProjectAgent when its flag is on.
        val agent: Agent =
          if (StudioFlags.GEMINI_SIMPLE_NEW_PROJECT_AGENT.get()) {
            // Both agent choices get the same tool set from ToolsProvider; only the flag decides
            // which class runs.
            SimpleNewProjectAgent(prompt = prompt, tools = ToolsProvider.getTools(project))
          } else {
            // The prompt is passed as appDetails here and as prompt above.
            NewProjectAgent(appDetails = prompt, tools = ToolsProvider.getTools(project))
          }

        val botToolWindowService = BotToolWindowService.getInstance(project)
        // The chat shows "Generating New Project" in place of the raw prompt, while the agent
        // still receives the full prompt and the original Blob list.
        botToolWindowService.runAgentOnPinnedSession(
          agent = agent,
          userRequestText = prompt,
          userDisplayOverrideText = "Generating New Project",
          blobs = appImages,
        )
      }
    }
  }

  override fun launchImportProjectAgent(
    project: Project,
    prompt: String,
    imageAttachments: Collection<VirtualFile>,
    displayText: String?,
    importProjectType: GeminiPluginApi.ImportProjectType,
  ) {
    // Import is supported only with the v2 UI; when the flag is off the call returns without any
    // error or feedback.
    if (!StudioFlags.STUDIOBOT_V2_UI_ENABLED.get()) return
    project.getCoroutineScope().launch(Dispatchers.EDT) {
      val appImages =
        imageAttachments.mapNotNull { file ->
          try {
            val content = withContext(Dispatchers.IO) { file.contentsToByteArray() }
            val mimeType = MimeType.forVirtualFile(project, file)
            if (mimeType != null) Blob(content, mimeType) else null
          } catch (e: Exception) {
            // Skip attachments that cannot be read.
            null
          }
        }

      // Convert studiobot Blob to ChatInteractionService InMemoryBlob
      val newBlobs =
        appImages.map { studiobotBlob ->
          InMemoryBlob(content = studiobotBlob.data, mimeType = studiobotBlob.mimeType.toString())
        }

      // The prompt goes into the agent config as initial instructions, while the visible query is
      // displayText or, when that is null, a default migration message.
      val agentConfig =
        ImportProjectAgentV2.createAgentConfig(importProjectType, initialInstructions = prompt)
      ChatInteractionService.getInstance(project)
        .submitQueryInToolWindow(
          query = displayText ?: "Proceed with project migration.",
          blobs = newBlobs,
          conversationTarget = ConversationTarget.NewConversation(agentConfig),
        )
    }
  }

  /**
   * EDITOR maps to OTHER_EDITOR, and the else branch sends any value not listed to OTHER.
   */
  private fun GeminiPluginApi.RequestSource.toEntryPoint(): ChatBotEvent.EntryPoint =
    when (this) {
      GeminiPluginApi.RequestSource.SYNC -> ChatBotEvent.EntryPoint.SYNC
      GeminiPluginApi.RequestSource.BUILD -> ChatBotEvent.EntryPoint.BUILD
      GeminiPluginApi.RequestSource.EDITOR -> ChatBotEvent.EntryPoint.OTHER_EDITOR
      GeminiPluginApi.RequestSource.PLAY_VITALS -> ChatBotEvent.EntryPoint.PLAY_VITALS
      GeminiPluginApi.RequestSource.CRASHLYTICS -> ChatBotEvent.EntryPoint.CRASHLYTICS
      GeminiPluginApi.RequestSource.LOGCAT -> ChatBotEvent.EntryPoint.LOGCAT
      GeminiPluginApi.RequestSource.OTHER -> ChatBotEvent.EntryPoint.OTHER
      else -> ChatBotEvent.EntryPoint.OTHER
    }
}
