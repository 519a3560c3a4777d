// Jewel replacement: Jewel's DefaultInformationBanner, a full-width information banner.
package org.jetbrains.jewel.ui.component

import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.inlineBannerStyle

/** An information banner across its container, around [content]. */
@Composable
fun DefaultInformationBanner(
  modifier: Modifier = Modifier,
  icon: (@Composable () -> Unit)? = { Icon(AllIconsKeys.General.BalloonInformation, null) },
  linkActions: (BannerLinkActionScope.() -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  BannerLayout(modifier, null, icon, linkActions, iconActions,
    JewelTheme.inlineBannerStyle.information, RectangleShape, JewelTheme.defaultTextStyle, content)
}
