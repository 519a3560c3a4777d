package com.google.studiobot.controller

import com.google.studiobot.controller.querybox.QueryBoxController
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the unsent query of each conversation: when a query box switches conversations, the
 * draft of the one it leaves is kept and the draft of the one it shows is put back.
 */
@Service(Service.Level.PROJECT)
class ConversationDraftService {
  private val drafts = ConcurrentHashMap<String, QueryBoxStateSnapshot>()

  // The conversation each query box shows, so its draft can be kept when it switches.
  private val shownConversations = WeakHashMap<QueryBoxController, String?>()

  /**
   * Keeps [queryBoxController]'s draft and puts back the draft of [conversationId], or empties the
   * box when it has none.
   */
  suspend fun restoreDraft(conversationId: String?, queryBoxController: QueryBoxController) {
    withContext(Dispatchers.EDT) {
      val previousId =
        synchronized(shownConversations) {
          shownConversations.put(queryBoxController, conversationId)
        }
      if (previousId == conversationId) return@withContext
      previousId?.let { id ->
        val snapshot = queryBoxController.queryBoxState.snapshot()
        if (snapshot.isEmpty()) drafts.remove(id) else drafts[id] = snapshot
      }
      val draft = conversationId?.let { drafts.remove(it) }
      if (draft != null) {
        queryBoxController.restoreSnapshot(draft)
      } else if (previousId != null) {
        queryBoxController.resetTextField()
        queryBoxController.queryBoxState.imageAttachments.clear()
      }
    }
  }

  companion object {
    /** The service of [project]. */
    fun getInstance(project: Project): ConversationDraftService =
      project.getService(ConversationDraftService::class.java)
  }
}
