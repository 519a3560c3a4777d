package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

  object Timeline {

    object EmptyState

    object History {
      object Message {
        object UserQuestion {
          /**
           * Distance from the start edge of the chat panel where the start of the question's
           * pill-shaped background aligns.
           */
          val padding: PaddingValues
            /**
             * Keyed on JewelTheme.name, so the insets are looked up once per theme and again after
             * a theme switch. A plain remember would keep the first theme's values.
             */
            @Composable
            @JvmName("getPadding")
            get() = remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues(
                "Timeline.Message.UserQuery.insets",
                PaddingValues(horizontal = 8.dp, vertical = 4.dp)
              )
            }

          /**
           * Background color of the question pill.
           */
          val background: Color
            /**
             * These ARGB literals exceed Int range, so they are Long. toInt() keeps the low 32
             * bits, so 0xFF43454A becomes an Int with alpha 0xFF, fully opaque.
             */
            @Composable
            @JvmName("getBackground")
            get() = rememberColor(
              "Timeline.Message.UserQuery.background",
              darkFallbackKey = "ColorPalette.Gray4",
              darkDefault = Color(0xFF43454A.toInt()),
              lightFallbackKey = "ColorPalette.Gray12",
              lightDefault = Color(0xFFEBECF0.toInt())
            )

          /**
           * Background color of the question pill when hovered.
           */
          val hoveredBackground: Color
            @Composable
            @JvmName("getHoveredBackground")
            get() = rememberColor(
              "Timeline.Message.UserQuery.hovered.background",
              darkFallbackKey = "ColorPalette.Gray3",
              darkDefault = Color(0xFF393B40.toInt()),
              lightFallbackKey = "ColorPalette.Gray12",
              lightDefault = Color(0xFFEBECF0.toInt())
            )

          /**
           * Radius at which the question's pill-shaped background is rounded.
           */
          val cornerRadius: CornerSize
            @Composable
            @JvmName("getCornerRadius")
            get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.Message.UserQuery.cornerRadius", CornerSize(20.dp)
              )
            }

          val chipColor: Color
            /**
             * Reads the QueryBar.pillColor key, so chips here share the query bar's pill colour
             * rather than a Timeline key.
             */
            @Composable
            @JvmName("getChipColor")
            get() = rememberColor(
              "QueryBar.pillColor",
              darkFallbackKey = "ColorPalette.Gray6",
              darkDefault = Color(0xFF5A5D63.toInt()),
              lightFallbackKey = "ColorPalette.Gray10",
              lightDefault = Color(0xFFD3D5DB.toInt())
            )

          val editColumnPadding: PaddingValues
            /**
             * The default insets only the start edge by 8.dp and leaves the other edges at zero.
             */
            @Composable
            @JvmName("getEditColumnPadding")
            get() = remember(JewelTheme.name) {
              retrieveInsetsAsPaddingValues(
                key = "Timeline.Message.UserQuery.edit.columnInsets",
                default = PaddingValues(start = 8.dp)
              )
            }

          object FloatingActionBar {

            val borderColor: Color
              /**
               * Uses the same fallback keys and defaults as CodeChunk.borderColor.
               */
              @Composable
              @JvmName("getBorderColor")
              get() = rememberColor(
                key = "Timeline.Message.UserQuery.FloatingActionBar.borderColor",
                darkFallbackKey = "ColorPalette.Gray5",
                darkDefault = Color(0xFF4E5157.toInt()),
                lightFallbackKey = "ColorPalette.Gray9",
                lightDefault = Color(0xFFC9CCD6.toInt()),
              )

            /**
             * _Which distance from the user question the floating action bar is hovering._
             */
            val padding: PaddingValues
              @Composable
              @JvmName("getPadding")
              get() = remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.FloatingActionBar.insets",
                  PaddingValues(2.dp)
                )
              }

            val borderWidth: Dp
              /**
               * Reads the key in a local so the lookup and its 1.dp fallback stay inside one
               * remember keyed on the theme name.
               */
              @Composable
              @JvmName("getBorderWidth")
              get() {
                val key = "Timeline.Message.UserQuery.borderWidth"
                return remember(JewelTheme.name) {
                  // A missing key yields Dp.Unspecified, which takeOrElse turns into 1.dp. Any
                  // specified width is kept as it is.
                  retrieveIntAsDpOrUnspecified(key)
                    .takeOrElse { 1.dp }
                }
              }
          }
        }

        object BotResponse {
          object CodeChunk {
            val cornerSize: CornerSize
              /**
               * The default rounds code chunks at 6.dp, much tighter than the 20.dp pill of a user
               * question.
               */
              @Composable
              @JvmName("getCornerSize")
              get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                  CornerSize(6.dp)
                )
              }

            val backgroundColor: Color
              @Composable
              @JvmName("getBackgroundColor")
              get() = rememberColor(
                key = "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                darkFallbackKey = "ColorPalette.Gray1",
                darkDefault = Color(0xFF1E1F22.toInt()),
                lightFallbackKey = "ColorPalette.Gray14",
                lightDefault = Color(0xFFFFFFFF.toInt()),
              )

            val borderColor: Color
              @Composable
              @JvmName("getBorderColor")
              get() = rememberColor(
                key = "Timeline.Message.BotResponse.CodeChunk.borderColor",
                darkFallbackKey = "ColorPalette.Gray5",
                darkDefault = Color(0xFF4E5157.toInt()),
                lightFallbackKey = "ColorPalette.Gray9",
                lightDefault = Color(0xFFC9CCD6.toInt()),
              )

            val padding: PaddingValues
              @Composable
              @JvmName("getPadding")
              get() = remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.CodeChunk.padding",
                  default = PaddingValues(
                    horizontal = 6.dp,
                    vertical = 4.dp
                  )
                )
              }

            val borderWidth: Dp
              @Composable
              @JvmName("getBorderWidth")
              get() {
                val key = "Timeline.Message.BotResponse.CodeChunk.borderWidth"
                return remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified(key)
                    .takeOrElse { 1.dp }
                }
              }
          }
        }

      }
    }
  }

}
