package com.google.studiobot.ui

/** A link of a timeline banner. */
data class BannerActionUiState(val id: String, val label: String)
