package com.google.studiobot.ui

/** The kind of a timeline banner, which sets its colours and icon. */
enum class BannerType {
  Information,
  Warning,
  Error,
}
