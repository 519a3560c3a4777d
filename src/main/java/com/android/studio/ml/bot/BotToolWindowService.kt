package com.android.studio.ml.bot

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.SessionStorage
import com.google.aiplugin.agents.ToolHandler
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.wm.ToolWindowManager
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The V1 chat tool window of [project] as other features see it: they run their agents on a
 * session pinned to the agent, which the tool window shows.
 */
@Service(Service.Level.PROJECT)
class BotToolWindowService(private val project: Project) {
  private val _pinnedSession = MutableStateFlow<PinnedSession?>(null)

  /** The session the tool window shows, or null before any agent ran. */
  val pinnedSession: StateFlow<PinnedSession?> = _pinnedSession.asStateFlow()

  /**
   * A run of [agent] on the request [userRequestText] with the images [blobs]. The chat shows
   * [userDisplayOverrideText], when given, as the user's message instead of the request.
   */
  class PinnedSession(
    val agent: Agent,
    val userRequestText: String,
    val userDisplayOverrideText: String?,
  ) {
    /** Identifies the session; the agent's tools keep their files under it. */
    val id: String = UUID.randomUUID().toString()

    internal val _contents = MutableStateFlow<List<Content>>(emptyList())
    internal val _currentToolCall = MutableStateFlow<ToolHandler?>(null)
    internal val _isRunning = MutableStateFlow(true)
    internal var job: Job? = null

    /** The model's error that ended the run, if any. */
    var error: Exception? = null
      internal set

    /** What the agent said and did so far; streamed text is joined into one piece. */
    val contents: StateFlow<List<Content>> = _contents.asStateFlow()

    /** The handler of the tool call that runs now or ran last, whose approval the user gives. */
    val currentToolCall: StateFlow<ToolHandler?> = _currentToolCall.asStateFlow()

    /** Whether the agent still runs. */
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /** The text the chat shows as the user's message. */
    val displayText: String
      get() = userDisplayOverrideText ?: userRequestText

    /** Stops the agent. */
    fun stop() {
      job?.cancel()
    }

    internal fun add(content: Content) {
      _contents.value =
        _contents.value.let { contents ->
          val last = contents.lastOrNull()
          if (content is Content.TextContent && last is Content.TextContent) {
            contents.dropLast(1) + Content.TextContent(last.text + content.text)
          } else {
            contents + content
          }
        }
    }
  }

  /**
   * Pins a new session to [agent], shows it in the tool window and runs the agent on
   * [userRequestText] with the images [blobs]; the chat shows [userDisplayOverrideText], when
   * given, instead of the request. The session before it stops.
   */
  fun runAgentOnPinnedSession(
    agent: Agent,
    userRequestText: String,
    userDisplayOverrideText: String? = null,
    blobs: List<Blob> = emptyList(),
  ) {
    val session = PinnedSession(agent, userRequestText, userDisplayOverrideText)
    _pinnedSession.value?.stop()
    _pinnedSession.value = session
    val scope = project.getCoroutineScope()
    scope.launch(Dispatchers.EDT) {
      ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null)
    }
    session.job =
      scope.launch {
        try {
          val context =
            InvocationContext(
              project = project,
              sessionId = session.id,
              permissions =
                PermissionChecker(project, PermissionSettings.getPermissionSettings(project)),
              documentTracker = AgentDocumentTrackerImpl(),
              model = ModelManagerV1.getInstance().getModel(Feature.Generate).value,
              sessionStorage =
                SessionStorage(
                  ProjectUtil.getProjectDataPath(project).resolve("sessions").resolve(session.id)
                ),
              onToolCall = { session._currentToolCall.value = it },
            )
          val prompt =
            buildPrompt(project) {
              userMessage {
                text(userRequestText, emptyList())
                blobs.forEach { blob(it.data, it.mimeType, emptyList(), emptyMap()) }
              }
            }
          agent.run(context, prompt).collect { session.add(it) }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          thisLogger().warn("The agent of session ${session.id} failed", e)
          session.error = e
          session.add(Content.TextContent("\n\nError: ${e.message}"))
        } finally {
          session._isRunning.value = false
        }
      }
  }

  companion object {
    private const val TOOL_WINDOW_ID = "StudioBot"

    /** The service of [project]. */
    fun getInstance(project: Project): BotToolWindowService =
      project.getService(BotToolWindowService::class.java)
  }
}
