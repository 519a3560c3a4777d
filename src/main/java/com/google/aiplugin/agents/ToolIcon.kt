package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** An icon a [Tool] shows on its calls. */
interface ToolIcon {
  /** The icon to draw. */
  val icon: KnownIcon
}
