package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Composable theme values for the timeline: gap heights, paddings, corner radii
// and colors read from the Jewel theme, with fallbacks when a key is missing.
object StudioBotComposeUi {
  object Timeline {
    /**
     * A plain constant, not read from the theme, so it can be used outside composition and stays
     * the same in every theme.
     */
    val maxWidth: Dp = 1000.dp

    /**
     * Cached per theme name, so a theme switch re-reads the key while ordinary recompositions
     * reuse the value. A key the theme lacks yields Dp.Unspecified, which is replaced by 8.dp.
     */
    val historyQueryBoxGapHeight: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeIf { !it.isUnspecified } ?: 8.dp
      }

    val background: Color
      @Composable
      get() = rememberColor(
        key = "Timeline.background",
        darkFallbackKey = "ColorPalette.Gray2",
        darkDefault = Color(0xFF2B2D30),
        lightFallbackKey = "ColorPalette.Gray12",
        lightDefault = Color(0xFFEBECF0),
      )

    val dividerColor: Color
      @Composable
      get() = rememberColor(
        key = "Timeline.dividerColor",
        darkFallbackKey = "ColorPalette.Gray3",
        darkDefault = Color(0xFF393B40),
        lightFallbackKey = "ColorPalette.Gray12",
        lightDefault = Color(0xFFEBECF0),
      )

    object History {
      // Same per-theme caching and Unspecified fallback as historyQueryBoxGapHeight, with 8.dp as
      // the default.
      val messageGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeIf { !it.isUnspecified } ?: 8.dp
        }

      // Falls back to 12.dp, which is wider than the 8.dp message gap.
      val chunkGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeIf { !it.isUnspecified } ?: 12.dp
        }

      // If the theme has no insets for this key, every side gets 8.dp.
      val contentPadding: PaddingValues
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(key = "Timeline.History.padding", default = PaddingValues(8.dp))
        }

      object TierBadge {
        @Composable
        fun backgroundForFree(): Color = rememberColor(
          key = "Timeline.TierBadge.Free.background",
          darkFallbackKey = "ColorPalette.Gray6",
          darkDefault = Color(0xFF5A5D63),
          lightFallbackKey = "ColorPalette.Gray8",
          lightDefault = Color(0xFFA8ADBD),
        )

        @Composable
        fun backgroundForPaid(): Color = rememberColor(
          key = "Timeline.TierBadge.Paid.background",
          darkFallbackKey = "ColorPalette.Blue6",
          darkDefault = Color(0xFF3574F0),
          lightFallbackKey = "ColorPalette.Blue8",
          lightDefault = Color(0xFF88ADF7),
        )

        val foreground: Color
          @Composable
          get() = rememberColor(
            key = "Timeline.TierBadge.foreground",
            darkFallbackKey = null,
            darkDefault = Color.White,
            lightFallbackKey = null,
            lightDefault = Color.Black,
          )
      }

      object Message {
        /**
         * Falls back to 12.dp when the key is absent or unspecified.
         */
        val chunksGapHeight: Dp
          @Composable
          get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeIf { !it.isUnspecified } ?: 12.dp
          }

        /**
         * The default is uneven: 12.dp at the start edge and 8.dp on the top, bottom and end
         * edges.
         */
        val columnPadding: PaddingValues
          @Composable
          get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.Message.BotResponse.columnInsets",
              default = PaddingValues(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 8.dp),
            )
          }

        /**
         * One size, 32.dp by default, cached per theme like the gaps.
         */
        val avatarSize: Dp
          @Composable
          get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeIf { !it.isUnspecified } ?: 32.dp
          }

        object BotResponse {
          val background: Color
            @Composable
            get() = rememberColor(
              key = "Timeline.Message.BotResponse.background",
              darkFallbackKey = "ColorPalette.Gray1",
              darkDefault = Color(0xFF1E1F22),
              lightFallbackKey = "ColorPalette.Gray14",
              lightDefault = Color(0xFFFFFFFF),
            )

          /**
           * If the theme defines no arc for this key, a 20.dp corner is used.
           */
          val cornerRadius: CornerSize
            @Composable
            get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                key = "Timeline.Message.BotResponse.cornerRadius",
                default = CornerSize(20.dp),
              )
            }
        }
      }
    }
  }

}
