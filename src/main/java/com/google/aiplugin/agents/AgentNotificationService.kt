package com.google.aiplugin.agents

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.ui.V2Bundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tells the user when a conversation they cannot see stops running: it finished, or it waits
 * for them. The chat views say which conversations they show and can bring one up.
 */
@Service(Service.Level.PROJECT)
class AgentNotificationService(private val project: Project, coroutineScope: CoroutineScope) {
  /** A chat view that can show conversations. */
  interface ConversationHandler {
    /** True if the view shows [id]. */
    fun isShowing(id: String): Boolean

    /** True if the view is the one in front. */
    fun isActive(): Boolean

    /** Shows [id]; true if it did. */
    fun showConversation(id: String): Boolean
  }

  private val visibilityProviders = CopyOnWriteArrayList<(String) -> Boolean>()
  private val handlers = CopyOnWriteArrayList<ConversationHandler>()

  init {
    coroutineScope.launch {
      var lastStatuses = emptyMap<String, ConversationStatus>()
      ConversationManager.getInstance(project).conversationsState.collect { state ->
        if (state !is ConversationsState.Loaded) return@collect
        state.conversations
          .filter { lastStatuses[it.id] == ConversationStatus.RUNNING }
          .filter { it.status != ConversationStatus.RUNNING }
          .filterNot { isVisible(it.id) }
          .forEach { notify(it.title, it.status) }
        lastStatuses = state.conversations.associate { it.id to it.status }
      }
    }
  }

  private fun notify(title: String?, status: ConversationStatus) {
    val key =
      if (status == ConversationStatus.WAITING_FOR_USER) "sml.studiobot.v2.notification.waiting"
      else "sml.studiobot.v2.notification.finished"
    val name = title ?: V2Bundle.message("sml.studiobot.v2.trajectory.topBar.newConversation")
    Notification(NOTIFICATION_GROUP, name, V2Bundle.message(key), NotificationType.INFORMATION)
      .notify(project)
  }

  /** True if some view shows [id] to the user now. */
  fun isVisible(id: String): Boolean = visibilityProviders.any { it(id) }

  /** Brings up [id] in the view that shows it, else the front view; false if none did. */
  fun showConversation(id: String): Boolean {
    val handler =
      handlers.firstOrNull { it.isShowing(id) }
        ?: handlers.firstOrNull { it.isActive() }
        ?: handlers.firstOrNull()
    return handler?.showConversation(id) == true
  }

  /** Adds a view's test of whether it shows a conversation to the user. */
  fun addVisibilityProvider(provider: (String) -> Boolean) {
    visibilityProviders += provider
  }

  /** Removes a test added with [addVisibilityProvider]. */
  fun removeVisibilityProvider(provider: (String) -> Boolean) {
    visibilityProviders -= provider
  }

  /** Adds a view that [showConversation] can bring conversations up in. */
  fun registerConversationHandler(handler: ConversationHandler) {
    handlers += handler
  }

  /** Removes a view added with [registerConversationHandler]. */
  fun unregisterConversationHandler(handler: ConversationHandler) {
    handlers -= handler
  }

  companion object {
    private const val NOTIFICATION_GROUP = "StudioBot"

    /** The service of [project]. */
    fun getInstance(project: Project): AgentNotificationService? =
      project.getService(AgentNotificationService::class.java)
  }
}
