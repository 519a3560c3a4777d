package com.google.studiobot.ui.querybox

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

import com.google.studiobot.ui.querybox.attachments.ImageAttachment

/** Notifies the parent to remove the attachment once its removal animation is done. */
internal suspend fun removeAttachmentEffect(
  onRemoveImageAttachment: (String) -> Unit,
  attachment: ImageAttachment,
  removeAttachment: MutableState<MutableTransitionState<Boolean>>,
) {
  // As soon as the transitionState is idle and its current state is true (meaning removed),
  // forward it to the parent to remove the attachment, then reset the transition.
  val isRemoveAnimationDone =
    removeAttachment.value.currentState && removeAttachment.value.isIdle

  if (isRemoveAnimationDone) {
    onRemoveImageAttachment(attachment.id)
    // Setting the target back to false leaves the state no longer idle, so a repeated call cannot
    // remove the same attachment twice.
    removeAttachment.value.targetState = false
  }
}
