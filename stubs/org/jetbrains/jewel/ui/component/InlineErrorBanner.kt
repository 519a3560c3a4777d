// Jewel replacement: Jewel's InlineErrorBanner, a rounded error banner.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.inlineBannerStyle

/** An error banner showing [text]. */
@Composable
fun InlineErrorBanner(
  text: String,
  modifier: Modifier = Modifier,
  linkActions: (BannerLinkActionScope.() -> Unit)? = null,
) {
  InlineErrorBanner(modifier, linkActions = linkActions) { Text(text) }
}

/** An error banner around [content]. */
@Composable
fun InlineErrorBanner(
  modifier: Modifier = Modifier,
  title: String? = null,
  icon: (@Composable () -> Unit)? = { Icon(AllIconsKeys.General.BalloonError, null) },
  linkActions: (BannerLinkActionScope.() -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  style: InlineBannerStyle = JewelTheme.inlineBannerStyle.error,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  content: @Composable () -> Unit,
) {
  BannerLayout(modifier, title, icon, linkActions, iconActions, style, RoundedCornerShape(8.dp),
    textStyle, content)
}
