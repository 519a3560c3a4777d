package com.google.studiobot.controller.planning

import com.google.studiobot.controller.Banner
import com.google.studiobot.controller.BannerAction
import com.google.studiobot.controller.TimelineBannerProvider
import com.google.studiobot.ui.BannerType
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Banner provider that displays an informational message when an implementation plan is created
 * for the active conversation.
 *
 * This provider observes the conversation state and displays an information banner when a plan file
 * exists for the active conversation and the banner has not been dismissed.
 */
class ImplementationPlanBannerProvider(
  private val activeConversationId: StateFlow<String?>,
  internal val planningModeManager: PlanningModeV2Manager,
  private val onOpenPlan: (String) -> Unit,
) : TimelineBannerProvider {

  /** Tracks conversations whose banner has been dismissed in the current IDE session. */
  internal val conversationIdsDismissedThisSession = MutableStateFlow<Set<String>>(emptySet())

  /**
   * flatMapLatest cancels the previous conversation's plan-file flow whenever the active id
   * changes. This keeps a plan created for an earlier conversation from showing a banner after a
   * switch.
   */
  override fun banner(project: Project): Flow<Banner?> =
    activeConversationId.flatMapLatest { id ->
      if (id == null) {
        flowOf(null)
      } else {
        // combine emits nothing until every source has emitted once. No banner appears before
        // getPlanFileFlow first emits.
        combine(
          flowOf(id),
          planningModeManager.getPlanFileFlow(id),
          conversationIdsDismissedThisSession,
        ) { capturedId, planFile, dismissedThisSession ->
          if (planFile != null && !isDismissed(project, capturedId, dismissedThisSession)) {
            buildBanner(project, capturedId)
          } else {
            null
          }
        }
      }
    }

  /**
   * Returns true if the plan banner for [conversationId] should not be shown.
   *
   * Checks both a per-session in-memory set and the persisted [PropertiesComponent] key.
   */
  internal fun isDismissed(
    project: Project,
    conversationId: String,
    dismissedThisSession: Set<String>,
  ): Boolean =
    conversationId in dismissedThisSession ||
      PropertiesComponent.getInstance(project).getBoolean(dismissedKey(conversationId), false)

  private fun onDismiss(project: Project, conversationId: String) {
    PropertiesComponent.getInstance(project).setValue(dismissedKey(conversationId), true)
    // PropertiesComponent offers no flow, so the persisted write alone would not re-run combine.
    // Updating this StateFlow makes the banner disappear at once. Adding an id already present
    // leaves the set equal, so nothing is emitted.
    conversationIdsDismissedThisSession.value += conversationId
  }

  internal fun buildBanner(project: Project, conversationId: String) =
    Banner(
      id = bannerId(conversationId),
      message = MESSAGE_MARKDOWN,
      type = BannerType.Information,
      actions = listOf(BannerAction(id = ACTION_OPEN, label = ACTION_OPEN_LABEL) { onOpenPlan(conversationId) }),
      isDismissible = true,
      onDismiss = { onDismiss(project, conversationId) },
    )

  companion object {
    private const val BANNER_ID_PREFIX = "implementationPlan/"
    const val DISMISSED_KEY_PREFIX = "implementationPlan.dismissed."
    const val ACTION_OPEN = "open"
    const val ACTION_OPEN_LABEL = "Open"
    const val MESSAGE_MARKDOWN = "An implementation plan has been created for this conversation."

    // For example, "abc" becomes "implementationPlan/abc".
    fun bannerId(conversationId: String) = "$BANNER_ID_PREFIX$conversationId"

    // For example, "abc" becomes "implementationPlan.dismissed.abc". The key is stored per
    // project, so a dismissal holds for that conversation in that project across restarts.
    fun dismissedKey(conversationId: String) = "$DISMISSED_KEY_PREFIX$conversationId"
  }
}
