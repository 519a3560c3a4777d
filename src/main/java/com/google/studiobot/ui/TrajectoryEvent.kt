package com.google.studiobot.ui

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryReference

/** What the user did in the trajectory UI; handled by the trajectory controller. */
sealed interface TrajectoryEvent {
  /** Submits [query], or the query box's content when null. */
  data class SubmitQuery(val query: String? = null) : TrajectoryEvent

  /** Stops the running generation. */
  data object StopGeneration : TrajectoryEvent

  /** Starts a new conversation. */
  data object CreateNewConversation : TrajectoryEvent

  /** Shows the conversation [conversationId]. */
  data class SelectConversation(val conversationId: String) : TrajectoryEvent

  /** Opens the conversation [conversationId] in a new editor tab. */
  data class OpenInNewTab(val conversationId: String) : TrajectoryEvent

  /** Opens [conversationId] in a new editor tab and hides the tool window. */
  data class OpenInNewTabFromToolWindow(val conversationId: String) : TrajectoryEvent

  /** Opens [url] in the browser. */
  data class OpenUrl(val url: String) : TrajectoryEvent

  /** Deletes the conversation [conversationId] after confirmation. */
  data class DeleteConversation(val conversationId: String) : TrajectoryEvent

  /** Compresses the conversation's context. */
  data object Compress : TrajectoryEvent

  /** Replaces the last user query with [query] and runs it again. */
  data class EditQuery(val query: String) : TrajectoryEvent

  /** An event of the tier badge. */
  data class TierBadge(val event: TierBadgeEvent) : TrajectoryEvent

  /** An event of the model picker. */
  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent

  /** An event of a permission approval. */
  data class PermissionsApproval(val event: PermissionsApprovalEvent) : TrajectoryEvent

  /** Navigates to what [reference] points at. */
  data class NavigateToReference(val reference: QueryReference) : TrajectoryEvent

  /** An event of the completion popup. */
  data class CompletionPopup(val event: CompletionPopupEvent) : TrajectoryEvent

  /** An event of the query box. */
  data class QueryBox(val event: QueryBoxEvent) : TrajectoryEvent

  /** Copies [code] to the clipboard. */
  data class CopyCode(val code: String) : TrajectoryEvent

  /** An event of a timeline banner. */
  data class Banner(val event: BannerEvent) : TrajectoryEvent

  /** Shows [blob] in an image preview editor. */
  data class OpenImagePreview(val blob: Blob) : TrajectoryEvent

  /** Runs the onboarding action [actionId] of the provider [providerId]. */
  data class OnboardingAction(val providerId: String, val actionId: String) : TrajectoryEvent

  /** The user approved sharing context. */
  data object ContextSharingApproved : TrajectoryEvent

  /** Leaves onboarding for the timeline. */
  data object CancelOnboarding : TrajectoryEvent

  /** Retries loading the conversations after a failed load. */
  data object RetryConversationLoad : TrajectoryEvent
}
