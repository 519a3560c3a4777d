// Jewel replacement: Jewel's component styles on JewelTheme (ui.theme accessors).
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.ThemeColorPalette
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyle
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyles
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkIcons
import org.jetbrains.jewel.ui.component.styling.LinkMetrics
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.component.styling.RadioButtonMetrics
import org.jetbrains.jewel.ui.component.styling.RadioButtonStyle
import org.jetbrains.jewel.ui.component.styling.SimpleListItemColors
import org.jetbrains.jewel.ui.component.styling.SimpleListItemMetrics
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys

private val dark: Boolean
  @Composable get() = JewelTheme.isDark

private val accent = Color(0xFF3574F0)

/** The theme's grey ramp. */
val JewelTheme.Companion.colorPalette: ThemeColorPalette
  /**
   * This gives the same fixed grey ramp in dark and light themes and builds it anew on each read.
   * Jewel instead reads the palette that the current theme provides through a composition local.
   */
  @Composable get() =
    ThemeColorPalette(
      listOf(0xFF1E1F22, 0xFF2B2D30, 0xFF393B40, 0xFF43454A, 0xFF4E5157, 0xFF5A5D63, 0xFF6F737A,
        0xFF868A91, 0xFF9FA2A8, 0xFFB4B8BF, 0xFFCED0D6, 0xFFDFE1E5, 0xFFEBECF0, 0xFFF7F8FA)
        .map { Color(it) },
    )

/** Look of icon buttons. */
val JewelTheme.Companion.iconButtonStyle: IconButtonStyle
  /**
   * Like every accessor in this file, this builds a fixed style from isDark on each read. Jewel's
   * accessors return the style the theme provides through a composition local, so a custom theme
   * or style set up around the content has no effect on these values.
   */
  @Composable get() =
    IconButtonStyle(
      IconButtonColors(
        background = Color.Unspecified,
        // Tints of the accent, apart from the panels' greys; text stays readable on both.
        backgroundHovered = if (dark) Color(0xFF2F4266) else Color(0xFFD9E4FB),
        backgroundPressed = if (dark) Color(0xFF3D5A94) else Color(0xFFB3C8F5),
        border = Color.Unspecified,
      ),
      IconButtonMetrics(CornerSize(4.dp), 0.dp, PaddingValues(4.dp), DpSize(16.dp, 16.dp)),
    )

/** Look of default (primary) buttons. */
val JewelTheme.Companion.defaultButtonStyle: ButtonStyle
  @Composable get() =
    ButtonStyle(
      ButtonColors(accent, Color(0xFF4682FA), Color(0xFF2E55A3), globalColors.borders.disabled,
        Color.White, globalColors.text.disabled, accent),
      ButtonMetrics(CornerSize(4.dp), PaddingValues(14.dp, 2.dp), DpSize(72.dp, 28.dp), 1.dp),
    )

/** Look of outlined (secondary) buttons. */
val JewelTheme.Companion.outlinedButtonStyle: ButtonStyle
  @Composable get() =
    ButtonStyle(
      ButtonColors(Color.Unspecified, iconButtonStyle.colors.backgroundHovered,
        iconButtonStyle.colors.backgroundPressed, Color.Unspecified, globalColors.text.normal,
        globalColors.text.disabled, if (dark) Color(0xFF4E5157) else Color(0xFFC9CCD6)),
      ButtonMetrics(CornerSize(4.dp), PaddingValues(14.dp, 2.dp), DpSize(72.dp, 28.dp), 1.dp),
    )

/** Look of links. */
val JewelTheme.Companion.linkStyle: LinkStyle
  @Composable get() {
    val link = if (dark) Color(0xFF548AF7) else Color(0xFF2E55A3)
    return LinkStyle(
      LinkColors(link, globalColors.text.disabled, link, link, link, link),
      LinkMetrics(4.dp),
      LinkIcons(AllIconsKeys.Actions.OpenNewTab),
      LinkUnderlineBehavior.ShowOnHover,
    )
  }

/** Look of list rows. */
val JewelTheme.Companion.simpleListItemStyle: SimpleListItemStyle
  @Composable get() =
    SimpleListItemStyle(
      SimpleListItemColors(
        backgroundSelected = if (dark) Color(0xFF2E436E) else Color(0xFFD5E1FF),
        backgroundSelectedActive = if (dark) Color(0xFF393B40) else Color(0xFFDFE1E5),
      ),
      SimpleListItemMetrics(CornerSize(4.dp)),
    )

/** Look of text areas. */
val JewelTheme.Companion.textAreaStyle: TextAreaStyle
  @Composable get() =
    TextAreaStyle(
      background = if (dark) Color(0xFF1E1F22) else Color.White,
      content = globalColors.text.normal,
      placeholder = globalColors.text.info,
      contentPadding = PaddingValues(6.dp),
    )

/** Look of radio buttons. */
val JewelTheme.Companion.radioButtonStyle: RadioButtonStyle
  @Composable get() = RadioButtonStyle(accent, RadioButtonMetrics(DpSize(16.dp, 16.dp), 8.dp))

/** Looks of inline banners by kind. */
val JewelTheme.Companion.inlineBannerStyle: InlineBannerStyles
  @Composable get() =
    if (dark) {
      InlineBannerStyles(
        InlineBannerStyle(Color(0xFF25324D), Color(0xFF35538F)),
        InlineBannerStyle(Color(0xFF253627), Color(0xFF375239)),
        InlineBannerStyle(Color(0xFF3D3223), Color(0xFF5E4D33)),
        InlineBannerStyle(Color(0xFF402929), Color(0xFF5E3838)),
      )
    } else {
      InlineBannerStyles(
        InlineBannerStyle(Color(0xFFF5F8FE), Color(0xFFC2D6FC)),
        InlineBannerStyle(Color(0xFFF2FCF3), Color(0xFFC5E5CC)),
        InlineBannerStyle(Color(0xFFFFFAEB), Color(0xFFFED277)),
        InlineBannerStyle(Color(0xFFFFF7F7), Color(0xFFFAD4D8)),
      )
    }

/** Look of spinners. */
val JewelTheme.Companion.circularProgressStyle: CircularProgressStyle
  @Composable get() = CircularProgressStyle(125.milliseconds, globalColors.text.info)
