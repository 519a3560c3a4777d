package com.google.studiobot.ui.api

/** Holds what a tool call's card needs beyond its payload, for as long as the card is shown. */
interface PayloadController {
  /** The card left the timeline; release what the controller holds. */
  fun onHidden() {}
}
