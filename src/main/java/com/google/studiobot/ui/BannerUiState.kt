package com.google.studiobot.ui

/** A banner shown above the query box. */
data class BannerUiState(
  val id: String,
  val message: MarkdownUiState,
  val type: BannerType,
  val actions: List<BannerActionUiState>,
  val isDismissible: Boolean,
)
