/*
 * Maps Android agent tools to their icons; each entry wraps an SVG path.
 */
package com.android.studio.ml.icons

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.aiplugin.agents.ToolIcon
import org.jetbrains.jewel.ui.icon.PathIconKey

/** The icons of the Android tools. */
enum class AndroidToolIcon(override val icon: KnownIcon) : ToolIcon {
  /**
   * The path is resolved against the resources of `AndroidToolIcon`'s class.
   */
  COMPOSE_PREVIEW(
    KeyedIcon(PathIconKey("icons/agents/compose-preview.svg", AndroidToolIcon::class.java))
  ),
}
