package com.google.studiobot.controller

import com.google.studiobot.ui.BannerType

/**
 * A banner shown above the query box: its [message] (markdown), [type], [actions], and whether it
 * can be dismissed, which calls [onDismiss].
 */
data class Banner(
  val id: String,
  val message: String,
  val type: BannerType,
  val actions: List<BannerAction> = emptyList(),
  val isDismissible: Boolean = false,
  val onDismiss: () -> Unit = {},
) {
  /**
   * A banner with an [icon], a [primaryAction], a [secondaryAction] and more [overflowActions];
   * the actions show in that order.
   */
  constructor(
    id: String,
    message: String,
    icon: Icons,
    primaryAction: Action,
    secondaryAction: Action? = null,
    overflowActions: List<Action> = emptyList(),
  ) : this(
    id,
    message,
    icon.type,
    (listOfNotNull(primaryAction, secondaryAction) + overflowActions).mapIndexed { index, action ->
      BannerAction("action$index", action.label, action.onClick)
    },
  )

  /** The markdown of the message. */
  val messageMarkdown: String
    get() = message

  /** The icons a banner can carry, each with the banner type it stands for. */
  enum class Icons(val type: BannerType) {
    Info(BannerType.Information),
    Warning(BannerType.Warning),
    Error(BannerType.Error),
  }

  /** A link labelled [label] that runs [onClick]. */
  class Action(val label: String, val onClick: () -> Unit)
}

/** A link [id] labelled [label] of a banner; [onClick] runs when it is clicked. */
data class BannerAction(val id: String, val label: String, val onClick: (() -> Unit)? = null)
