package com.google.studiobot.ui

/** A link handler that ignores clicks. */
val EMPTY_ON_URL_CLICK: (String) -> Unit = {}
