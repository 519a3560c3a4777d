// Jewel replacement: Jewel's InlineInformationBanner, a rounded information banner.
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

/** An information banner around [content]. */
@Composable
fun InlineInformationBanner(
  modifier: Modifier = Modifier,
  title: String? = null,
  icon: (@Composable () -> Unit)? = { Icon(AllIconsKeys.General.BalloonInformation, null) },
  linkActions: (BannerLinkActionScope.() -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  style: InlineBannerStyle = JewelTheme.inlineBannerStyle.information,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  content: @Composable () -> Unit,
) {
  BannerLayout(modifier, title, icon, linkActions, iconActions, style, RoundedCornerShape(8.dp),
    textStyle, content)
}
