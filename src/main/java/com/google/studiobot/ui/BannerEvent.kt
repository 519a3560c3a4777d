package com.google.studiobot.ui

/** What the user did on the timeline banner [bannerId]. */
sealed interface BannerEvent {
  /** The banner the event belongs to. */
  val bannerId: String

  /** Closed the banner. */
  data class Dismiss(override val bannerId: String) : BannerEvent

  /** Clicked the banner's action [actionId]. */
  data class Action(override val bannerId: String, val actionId: String) : BannerEvent
}
