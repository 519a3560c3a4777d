package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.staticCompositionLocalOf

/** The id of the conversation the Compose tree shows, or null where none is provided. */
val LocalSessionId = staticCompositionLocalOf<String?> { null }
