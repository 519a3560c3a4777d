// Host stand-in: the IDE's JewelTheme.markdownFactory accessor.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.linkStyle

/** The markdown factory of the current theme. */
val JewelTheme.Companion.markdownFactory: MarkdownFactory
  @Composable get() = MarkdownFactory(JewelTheme.linkStyle.colors.content)
