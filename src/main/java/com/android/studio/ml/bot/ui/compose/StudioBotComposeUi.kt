/*
 * Supplies theme-dependent colours, sizes, paddings and corner radii for a chat tool window's
 * Compose UI, grouped into nested objects by screen area. Each getter reads a named key from the
 * IDE theme through the Jewel bridge. When that key is absent, colours fall back to a palette key
 * and then to a hard-coded default, and sizes fall back to a hard-coded default. Results are
 * wrapped in remember keyed on JewelTheme.name, and colours also on JewelTheme.isDark, so lookups
 * run once per theme and rerun after a theme switch. Colours flow from rememberColor to
 * retrieveColor to retrieveColorStrictOrUnspecified, while sizes treat an unspecified (NaN) Dp as
 * missing. Because the getters call remember, they can only be read during composition.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.takeOrElse
import com.intellij.ui.JBColor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

// Theme-aware colours and metrics for the rounded corner box, status, and onboarding box,
// read from the Jewel theme bridge with fallback keys and defaults.
// Composable theme values for the timeline: gap heights, paddings, corner radii
// and colors read from the Jewel theme, with fallbacks when a key is missing.
// Themed styling values for the bot response message, its citations, file usage and tool blocks.
/** Jewel styles for the Studio Bot Compose UI. */
object StudioBotComposeUi {
  /**
   * Resolves a colour through retrieveColor, using the dark or light fallback key and default
   * chosen from JewelTheme.isDark. The same key argument serves both modes; only the fallback pair
   * differs. The result is cached by remember with the theme name and the dark flag as keys, so it
   * is recomputed only when one of them changes. For example, switching from a light theme to a
   * dark one makes every colour read through here resolve again on the next recomposition.
   */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String?,
    darkDefault: Color,
    lightFallbackKey: String?,
    lightDefault: Color,
  ): Color {
    // Both values are read outside the remember block so they can act as its keys; reading them
    // inside the lambda would capture them only on the first run.
    val isDark = JewelTheme.isDark
    val themeName = JewelTheme.name
    // The lambda runs only on first composition or after a key change; between those it returns
    // the cached Color without touching the theme.
    return remember(themeName, isDark) {
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      } else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  /**
   * Metrics and colours for a bordered, rounded box. Colours fall back through shared palette
   * keys, while sizes come only from RoundedCornerBox.* keys or fixed defaults.
   */
  object RoundedCornerBox {
    val border: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.borderColor",
        "ColorPalette.Blue3",
        Color(0xFF35538F),
        "ColorPalette.Blue10",
        Color(0xFFC2D6FC),
      )
    val background: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.background",
        "ColorPalette.Blue1",
        Color(0xFF25324D),
        "ColorPalette.Blue13",
        Color(0xFFF5F8FE),
      )
    val foreground: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.foreground",
        "ColorPalette.Gray12",
        Color(0xFFDFE1E5),
        "ColorPalette.Gray1",
        Color(0xFF000000),
      )
    /**
     * Cached per theme name only, since a width does not depend on the dark flag.
     */
    val borderWidth: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // An absent key yields Dp.Unspecified, whose value is NaN, so the NaN test selects 1.dp;
          // a theme value of 2 becomes 2.dp.
          val dpValue = retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth")
          if (!dpValue.value.isNaN()) dpValue else 1.dp
        }
      }
    /**
     * The Jewel helper returns the given 4.dp CornerSize when the theme has no value for the key.
     */
    val cornerSize: CornerSize
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveArcAsCornerSizeOrDefault(
            "RoundedCornerBox.cornerRadius",
            androidx.compose.foundation.shape.CornerSize(4.dp),
          )
        }
      }
    /**
     * Theme insets become PaddingValues; an absent key gives 8.dp on every side.
     */
    val padding: PaddingValues
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp))
        }
      }
  }

  /**
   * Background colours for status indicators, each read first from Status.<kind>.backgroundColor.
   * For success, dark and light modes share one palette fallback key, so when that key exists both
   * modes show the same colour and only the hard-coded defaults differ.
   */
  object Status {
    val success: Color
      @Composable
      get() = rememberColor(
        "Status.success.backgroundColor",
        "ColorPalette.Green6",
        Color(0xFF57965C),
        "ColorPalette.Green6",
        Color(0xFF55A76A),
      )
    val error: Color
      @Composable
      get() = rememberColor(
        "Status.error.backgroundColor",
        "ColorPalette.Red7",
        Color(0xFFDB5C5C),
        "ColorPalette.Red5",
        Color(0xFFE55765),
      )
    val warning: Color
      @Composable
      get() = rememberColor(
        "Status.warning.backgroundColor",
        "ColorPalette.Yellow7",
        Color(0xFFF2C55C),
        "ColorPalette.Yellow4",
        Color(0xFFFFAF0F),
      )
    val info: Color
      @Composable
      get() = rememberColor(
        "Status.info.backgroundColor",
        "ColorPalette.Blue8",
        Color(0xFF548AF7),
        "ColorPalette.Blue4",
        Color(0xFF3574F0),
      )
    val disabled: Color
      @Composable
      get() = rememberColor(
        "Status.disabled.backgroundColor",
        "ColorPalette.Gray7",
        Color(0xFF6F737A),
        "ColorPalette.Gray8",
        Color(0xFFA8ADBD),
      )
  }

  /**
   * Same getter set and the same 1.dp border and 4.dp corner fallbacks as RoundedCornerBox, but
   * with its own keys and a 12.dp padding default instead of 8.dp.
   */
  object Onboarding {
    object Box {
      val border: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.borderColor",
          "ColorPalette.Blue8",
          Color(0xFF548AF7),
          "ColorPalette.Blue4",
          Color(0xFF3574F0),
        )
      val background: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.background",
          "ColorPalette.Gray1",
          Color(0xFF1E1F22),
          "ColorPalette.Gray14",
          Color(0xFFFFFFFF),
        )
      val foreground: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.foreground",
          "ColorPalette.Gray12",
          Color(0xFFDFE1E5),
          "ColorPalette.Gray1",
          Color(0xFF000000),
        )
      /**
       * The NaN check is the same test as isUnspecified, since Dp.Unspecified holds NaN.
       */
      val borderWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            val dpValue = retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth")
            if (!dpValue.value.isNaN()) dpValue else 1.dp
          }
        }
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveArcAsCornerSizeOrDefault(
              "Onboarding.Box.cornerRadius",
              androidx.compose.foundation.shape.CornerSize(4.dp),
            )
          }
        }
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
          }
        }
    }
  }

  /** Timeline UI. */
  object Timeline {
    /**
     * A plain constant backed by a field. It is not read from the theme and not remembered, so it
     * is the same in every theme and can be read outside composition.
     */
    val maxWidth: Dp = 1000.dp

    val historyQueryBoxGapHeight: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        // takeIf keeps the theme value only when it is specified, otherwise the elvis supplies
        // 8.dp. The same effect is written elsewhere in this file with takeOrElse or an explicit
        // NaN test.
        retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeIf { !it.isUnspecified } ?: 8.dp
      }

    /**
     * In light mode this uses the same fallback key and default as dividerColor, so without
     * Timeline.* keys the light background and divider share one colour.
     */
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
      // Passing JewelTheme.name straight to remember as its key has the same effect as capturing
      // it in a local first, as RoundedCornerBox does.
      val messageGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeIf { !it.isUnspecified } ?: 8.dp
        }

      // An absent Timeline.chunkGap key gives 12.dp, wider than the 8.dp message gap above.
      val chunkGapHeight: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeIf { !it.isUnspecified } ?: 12.dp
        }

      val contentPadding: PaddingValues
        @Composable
        get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(key = "Timeline.History.padding", default = PaddingValues(8.dp))
        }

      // Exposed as functions rather than properties but resolved the same way, through
      // rememberColor, so they too must be called during composition.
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

        /**
         * Both fallback keys are null, so retrieveColor skips the palette lookup and goes straight
         * from the badge key to plain white in dark mode or black in light mode.
         */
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
        val chunksGapHeight: Dp
          @Composable
          get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeIf { !it.isUnspecified } ?: 12.dp
          }

        /**
         * The default is asymmetric: start 12.dp, top 8.dp, bottom 8.dp and end 8.dp.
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
         * An absent key gives 32.dp; the value is a single Dp, not scaled by font size.
         */
        val avatarSize: Dp
          @Composable
          get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeIf { !it.isUnspecified } ?: 32.dp
          }

        /**
         * Styling for the bot's reply bubble and its nested parts. Each nested object reads keys
         * under Timeline.Message.BotResponse.
         */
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
           * Falls back to a 20.dp corner when the theme gives none.
           */
          val cornerRadius: CornerSize
            @Composable
            get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                key = "Timeline.Message.BotResponse.cornerRadius",
                default = CornerSize(20.dp),
              )
            }

          /**
           * Inside run, this is the theme name string, so remember(this) uses the same cache key
           * as remember(JewelTheme.name) in the sibling getters. The default is 14.dp at the
           * bottom and 8.dp on the other sides.
           */
          public val padding: PaddingValues
            @Composable
            get() = JewelTheme.name.run {
              remember(this) {
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.insets",
                  default = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                )
              }
            }

          /**
           * Citations and FileUsage share the same background fallbacks and defaults and the same
           * 8.dp corner fallback. Only their theme keys differ, so a theme can style them apart.
           */
          public object Citations {
            public val background: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Citations.background",
                darkFallbackKey = "ColorPalette.Gray2",
                darkDefault = Color(color = 0xFF2B2D30),
                lightFallbackKey = "ColorPalette.Gray13",
                lightDefault = Color(color = 0xFFF7F8FA),
              )

            public val cornerRadius: CornerSize
              @Composable
              get() = JewelTheme.name.run {
                remember(this) {
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.Citations.cornerRadius",
                    CornerSize(8.dp),
                  )
                }
              }

            /**
             * An absent key gives 8.dp on all sides inside the citations block.
             */
            public val innerPadding: PaddingValues
              @Composable
              get() = JewelTheme.name.run {
                remember(this) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.Citations.insets",
                    default = PaddingValues(8.dp),
                  )
                }
              }
          }

          public object FileUsage {
            public val background: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.FileUsage.background",
                darkFallbackKey = "ColorPalette.Gray2",
                darkDefault = Color(color = 0xFF2B2D30),
                lightFallbackKey = "ColorPalette.Gray13",
                lightDefault = Color(color = 0xFFF7F8FA),
              )

            public val cornerRadius: CornerSize
              @Composable
              get() = JewelTheme.name.run {
                remember(this) {
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                    CornerSize(8.dp),
                  )
                }
              }
          }

          public object Tool {
            public val foregroundColor: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Tool.foregroundColor",
                darkFallbackKey = "ColorPalette.Gray9",
                darkDefault = Color(color = 0xFF9DA0A8),
                lightFallbackKey = "ColorPalette.Gray6",
                lightDefault = Color(color = 0xFF6C707E),
              )

            public val borderColor: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Tool.borderColor",
                darkFallbackKey = "ColorPalette.Gray5",
                darkDefault = Color(color = 0xFF4E5157),
                lightFallbackKey = "ColorPalette.Gray9",
                lightDefault = Color(color = 0xFFC9CCD6),
              )

            /**
             * Returned as a plain Dp rather than a CornerSize, unlike the other corner getters
             * here; an absent key gives 6.dp through the NaN check.
             */
            public val cornerSize: Dp
              @Composable
              get() = JewelTheme.name.run {
                remember(this) {
                  val value = retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.cornerSize")
                  if (value.value.isNaN()) 6.dp else value
                }
              }

            /**
             * An absent key gives a 1.dp border through the NaN check.
             */
            public val borderWidth: Dp
              @Composable
              get() = JewelTheme.name.run {
                remember(this) {
                  val value = retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.borderWidth")
                  if (value.value.isNaN()) 1.dp else value
                }
              }

            /**
             * Colours for added, removed and changed lines in a diff.
             */
            public val diffPlus: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Tool.diffPlus",
                darkFallbackKey = "ColorPalette.Green8",
                darkDefault = Color(color = 0xFF73BD79),
                lightFallbackKey = "ColorPalette.Green4",
                lightDefault = Color(color = 0xFF208A3C),
              )

            public val diffMinus: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Tool.diffMinus",
                darkFallbackKey = "ColorPalette.Red8",
                darkDefault = Color(color = 0xFFE37774),
                lightFallbackKey = "ColorPalette.Red4",
                lightDefault = Color(color = 0xFFDB3B4B),
              )

            /**
             * Uses the same fallbacks and defaults as Status.info and Onboarding.Box.border.
             */
            public val diffModified: Color
              @Composable
              get() = StudioBotComposeUi.rememberColor(
                key = "Timeline.Message.BotResponse.Tool.diffModified",
                darkFallbackKey = "ColorPalette.Blue8",
                darkDefault = Color(color = 0xFF548AF7),
                lightFallbackKey = "ColorPalette.Blue4",
                lightDefault = Color(color = 0xFF3574F0),
              )
          }

          object CodeChunk {
            val cornerSize: CornerSize
              @Composable
              @JvmName("getCornerSize")
              get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                  CornerSize(6.dp)
                )
              }

            /**
             * toInt() selects the Int constructor of Color. It keeps the low 32 bits of the Long
             * literal, so the resulting ARGB value equals the Long form used elsewhere.
             */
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

            /**
             * Uses the same fallbacks and defaults as Tool.borderColor and
             * FloatingActionBar.borderColor.
             */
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

            /**
             * An absent key gives 6.dp on the left and right and 4.dp on the top and bottom.
             */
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

            /**
             * The key is held in a local outside remember. takeOrElse returns the theme Dp when it
             * is specified and otherwise runs the lambda, giving 1.dp.
             */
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

        /**
         * Styling for the user's question pill, its edit mode and its floating action bar. The
         * theme keys use the UserQuery prefix rather than the object's name.
         */
        object UserQuestion {
          /**
           * Distance from the start edge of the chat panel where the start of the question's
           * pill-shaped background aligns.
           */
          val padding: PaddingValues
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
             * The hovered variant below shares this getter's light fallback key and default, so in
             * light mode both colours match unless the theme defines the UserQuery keys.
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
            /**
             * Falls back to 20.dp, the same as BotResponse.cornerRadius.
             */
            @Composable
            @JvmName("getCornerRadius")
            get() = remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.Message.UserQuery.cornerRadius", CornerSize(20.dp)
              )
            }

          /**
           * Reads the same QueryBar.pillColor key as QueryBox.chipColor. When the theme defines
           * that key both getters return it; only when it is missing do their different fallback
           * keys and defaults apply.
           */
          val chipColor: Color
            @Composable
            @JvmName("getChipColor")
            get() = rememberColor(
              "QueryBar.pillColor",
              darkFallbackKey = "ColorPalette.Gray6",
              darkDefault = Color(0xFF5A5D63.toInt()),
              lightFallbackKey = "ColorPalette.Gray10",
              lightDefault = Color(0xFFD3D5DB.toInt())
            )

          /**
           * Only the start inset has a default, 8.dp; the top, end and bottom insets default to
           * 0.dp.
           */
          val editColumnPadding: PaddingValues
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
              /**
               * Defaults to 2.dp on every side.
               */
              @Composable
              @JvmName("getPadding")
              get() = remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.FloatingActionBar.insets",
                  PaddingValues(2.dp)
                )
              }

            val borderWidth: Dp
              @Composable
              @JvmName("getBorderWidth")
              get() {
                val key = "Timeline.Message.UserQuery.borderWidth"
                return remember(JewelTheme.name) {
                  retrieveIntAsDpOrUnspecified(key)
                    .takeOrElse { 1.dp }
                }
              }
          }
        }
      }
    }

    /**
     * Styling for sample prompts shown in an empty timeline. Sizes come from Timeline.LinkLabel.*
     * keys, and button colours are returned as State<Color> chosen from a ButtonState.
     */
    internal object EmptyState {
      internal object SampleChatQuery {
        /**
         * takeOrElse replaces an unspecified result with 8.dp.
         */
        val samplesGapHeight: Dp
          @Composable get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
              .takeOrElse { 8.dp }
          }

        val cornerSize: CornerSize
          @Composable get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault(
              "Timeline.LinkLabel.cornerRadius",
              CornerSize(4.dp),
            )
          }

        val borderWidth: Dp
          @Composable get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth")
              .takeOrElse { 1.dp }
          }

        /**
         * The two positional arguments are horizontal and vertical, so the default is 12.dp on the
         * sides and 8.dp on the top and bottom.
         */
        val padding: PaddingValues
          @Composable get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              "Timeline.LinkLabel.insets",
              PaddingValues(12.dp, 8.dp),
            )
          }

        /**
         * Pressed takes priority over hovered, then normal; a button that is both hovered and
         * pressed uses backgroundPressed, and a disabled state is not tested here. The colour is
         * remembered per pair of ButtonState and theme name and wrapped in a State, so a new state
         * value produces a new remembered State. isDark only chooses the fallback key and default
         * and is not a remember key.
         */
        @Composable
        fun backgroundFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
          mutableStateOf(
            when {
              // The fallback key and default are both picked by isDark, so retrieveColor always
              // receives one mode's matching pair.
              state.isPressed -> retrieveColor(
                "Timeline.LinkLabel.backgroundPressed",
                if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10",
                if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB),
              )
              state.isHovered -> retrieveColor(
                "Timeline.LinkLabel.backgroundHovered",
                if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11",
                if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5),
              )
              else -> retrieveColor(
                "Timeline.LinkLabel.backgroundNormal",
                if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12",
                if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0),
              )
            },
          )
        }

        /**
         * Only enabled-ness affects the text colour; hovered and pressed states take the normal
         * branch. The disabled case uses one palette key in both modes, and only its default
         * depends on isDark.
         */
        @Composable
        fun contentFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
          mutableStateOf(
            when {
              !state.isEnabled -> retrieveColor(
                "Timeline.LinkLabel.foregroundDisabled",
                "ColorPalette.Gray8",
                if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD),
              )
              else -> retrieveColor(
                "Timeline.LinkLabel.foregroundNormal",
                if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                if (isDark) Color(0xFFDFE1E5) else Color(0xFF000000),
              )
            },
          )
        }

        /**
         * Pressed and hovered share one border colour, while every other state, including
         * disabled, uses borderNormal.
         */
        @Composable
        fun borderFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
          mutableStateOf(
            when {
              state.isPressed || state.isHovered ->
                retrieveColor(
                  "Timeline.LinkLabel.borderHovered",
                  if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8",
                  if (isDark) Color(0xFF5A5D63) else Color(0xFFA8ADBD),
                )
              else -> retrieveColor(
                "Timeline.LinkLabel.borderNormal",
                if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9",
                if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6),
              )
            },
          )
        }
      }

      /**
       * Agent-mode sample buttons, with their own Timeline.LinkLabel.AgentMode.* keys.
       */
      object SampleAgentQuery {
        // Colors are cached per button state and recomputed when the theme changes.
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          // Both the state and the theme name are remember keys; isDark is not.
          return remember(state, JewelTheme.name) {
            mutableStateOf(
                when {
                  // Disabled is tested first, so a disabled button ignores hover and press. The
                  // order then continues with pressed, hovered and normal.
                  !state.isEnabled ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                          if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                          Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                      )
                  state.isPressed ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundPressed",
                          if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                          Color(if (isDark) 0xFF433358.toInt() else 0xFFEFE5FF.toInt()),
                      )
                  state.isHovered ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundHovered",
                          if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                          Color(if (isDark) 0xFF3B3147.toInt() else 0xFFF5EDFF.toInt()),
                      )
                  else ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundNormal",
                          if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                          Color(if (isDark) 0xFF2F2936.toInt() else 0xFFFAF5FF.toInt()),
                      )
                }
            )
          }
        }

        /**
         * Disabled is not tested, so a disabled button shows borderNormal unless it is also
         * hovered or pressed.
         */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
                if (state.isPressed || state.isHovered)
                    retrieveColor(
                        "Timeline.LinkLabel.AgentMode.borderHovered",
                        if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                        Color(if (isDark) 0xFFB589EC.toInt() else 0xFF7444D4.toInt()),
                    )
                else
                    retrieveColor(
                        "Timeline.LinkLabel.AgentMode.borderNormal",
                        if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                        Color(if (isDark) 0xFFA571E6.toInt() else 0xFF834DF0.toInt()),
                    )
            )
          }
        }

        /**
         * takeIf with isSpecified plus the elvis behaves like takeOrElse { 1.dp }.
         */
        val borderWidth: Dp
          @Composable get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth")
                .takeIf { it.isSpecified }
                ?: 1.dp
          }

        val cornerSize: CornerSize
          @Composable get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.AgentMode.cornerRadius", CornerSize(6.dp))
          }

        val padding: PaddingValues
          @Composable get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              "Timeline.LinkLabel.AgentMode.insets",
              PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            )
          }
      }
    }

    /** Query box UI. */
    object QueryBox {
      /**
       * Positional PaddingValues arguments are start, top, end and bottom, so the default is 12.dp
       * on both sides, nothing on top and 6.dp below.
       */
      val padding: PaddingValues
        @Composable get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp))
        }

      /**
       * Delegates to the plain function below, which needs no composition and can be called from
       * tests; the property only adds per-theme caching. With no QueryBar.minTextAreaHeight key
       * the result is 50.dp.
       */
      val minTextAreaHeight: Dp
        @Composable get() = remember(JewelTheme.name) { minTextAreaHeight() }

      /**
       * Computes the minimum height we want the text area to be.
       */
      @VisibleForTesting
      fun minTextAreaHeight(): Dp = retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeIf { it.isSpecified }

        ?: 50.dp

      /**
       * Same split as the minimum height: a cached property over a plain function, with 200.dp
       * when the key is absent.
       */
      val maxTextAreaHeight: Dp
        @Composable get() = remember(JewelTheme.name) { maxTextAreaHeight() }

      /**
       * Computes the maximum height we want the text area to be.
       */
      @VisibleForTesting
      fun maxTextAreaHeight(): Dp = retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeIf { it.isSpecified }

        ?: 200.dp

      /**
       * An absent key gives a 1.dp border.
       */
      val borderWidth: Dp
        @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeIf { it.isSpecified } ?: 1.dp
        }

      // Theme-dependent values, recomputed when the theme name changes.
      val textToolbarGapHeight: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp } }
      /**
       * These one-line colour getters follow the usual rememberColor path: theme key, then the
       * dark or light palette key, then the default.
       */
      val background: Color @Composable get() = rememberColor("QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22.toInt()), "ColorPalette.Gray14", Color(0xFFFFFFFF.toInt()))
      val borderColor: Color @Composable get() = rememberColor("QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray11", Color(0xFFDFE1E5.toInt()))
      /**
       * UserQuestion.chipColor reads the same key but uses different fallbacks.
       */
      val chipColor: Color @Composable get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A.toInt()), "ColorPalette.Gray11", Color(0xFFDFE1E5.toInt()))
      /**
       * Hovered and pressed pills each have their own key and palette fallback, stepping through
       * successive palette entries.
       */
      val chipColorHover: Color @Composable get() = rememberColor("QueryBar.pillColor.hovered", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray10", Color(0xFFD3D5DB.toInt()))
      val chipColorPressed: Color @Composable get() = rememberColor("QueryBar.pillColor.pressed", "ColorPalette.Gray2", Color(0xFF2B2D30.toInt()), "ColorPalette.Gray9", Color(0xFFC9CCD6.toInt()))
      /**
       * An absent key gives a 4.dp corner.
       */
      val cornerSize: CornerSize @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp)) }
      val multilineLinePadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.multilineLinePadding").takeOrElse { 4.dp } }

      // Inline chip UI
      val inlineChipVerticalPadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.verticalPadding").takeOrElse { 1.dp } }
      /**
       * An absent key gives 4.dp; unlike the icon size and element spacing, this padding is not
       * scaled by font size.
       */
      val inlineChipHorizontalPadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.horizontalPadding").takeOrElse { 4.dp } }
      /**
       * The theme size is multiplied by the current font scale so the icon grows with the text.
       */
      val inlineChipIconSize: Dp @Composable get() {
        // fontScale is read outside remember and used as a key, so a font scale change recomputes
        // the size.
        val fontScale = LocalDensity.current.fontScale
        return remember(JewelTheme.name, fontScale) {
          val baseSize = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize").takeOrElse { 16.dp }
          // For example, the 16.dp default at fontScale 1.25 gives 20.dp.
          baseSize * fontScale
        }
      }

      // Completion popup UI
      val completionPopupMinWidth: Dp @Composable get() = remember(JewelTheme.name) {
        // Use minWidth if the theme defines it, otherwise 250.dp.
        val min = retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth")
        // A theme minWidth of 300 gives 300.dp, and an absent key gives 250.dp.
        if (min.isSpecified) min else (250.dp)
      }
      val completionPopupMaxWidth: Dp @Composable get() = remember(JewelTheme.name) {
        // Use maxWidth, fall back to width, then fall back to 750.dp.
        val preferredMax = retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
        // The width key is read only when maxWidth is unspecified. For example, with no maxWidth
        // but a width of 600 the result is 600.dp, and with neither key it is 750.dp.
        val effectiveWidth = if (preferredMax.isSpecified) preferredMax else retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width")
        if (effectiveWidth.isSpecified) effectiveWidth else (750.dp)
      }

      @get:Composable
      val inlineChipElementSpacing: Dp
        get() {
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name

          // Cached per theme name and font scale. Both branches are scaled, so at fontScale 1.5
          // the 4.dp fallback becomes 6.dp and a theme value of 2 becomes 3.dp.
          return remember(theme, fontScale) {
            val jewelValue =
              retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing")

            // Falls back to 4dp when the theme doesn't define the spacing; scaled by the font scale.
            if (jewelValue.value.isNaN()) 4.dp * fontScale else jewelValue * fontScale
          }
        }

      /**
       * Colours for the query bar's drop overlay.
       */
      @get:Composable
      val dropOverlayBackgroundColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.backgroundColor",
            "ColorPalette.Blue1",
            Color(0xFF25324D),
            "ColorPalette.Blue12",
            Color(0xFFEDF3FF),
          )

      /**
       * Dark and light modes share one palette fallback key, so when that key exists both modes
       * show the same border.
       */
      @get:Composable
      val dropOverlayBorderColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.borderColor",
            "ColorPalette.Blue5",
            Color(0xFF366ACE),
            "ColorPalette.Blue5",
            Color(0xFF4682FA),
          )

      /**
       * The light fallback is the same palette key as the border's, so in light mode text and
       * border match unless the theme defines the overlay keys.
       */
      @get:Composable
      val dropOverlayForegroundColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.foregroundColor",
            "ColorPalette.Blue8",
            Color(0xFF548AF7),
            "ColorPalette.Blue5",
            Color(0xFF4682FA),
          )

      /**
       * Stop button colours, read from Timeline.StopButton.* keys even though the object sits
       * under QueryBox.
       */
      object StopButton {
        @get:Composable
        val background: Color
          get() =
            rememberColor(
              "Timeline.StopButton.backgroundNormal",
              "ColorPalette.Red2",
              Color(0xFF472B2B),
              "ColorPalette.Red10",
              Color(0xFFFFEBEC),
            )

        // In each mode the hovered fallback is the palette entry next to the normal background's.
        @get:Composable
        val backgroundHovered: Color
          get() =
            rememberColor(
              "Timeline.StopButton.backgroundHovered",
              "ColorPalette.Red3",
              Color(0xFF5E3838),
              "ColorPalette.Red9",
              Color(0xFFFAD4D8),
            )

        // Uses the same fallback keys and defaults as background, so without a
        // Timeline.StopButton.border key the border is drawn in the background's colour.
        @get:Composable
        val border: Color
          get() =
            rememberColor(
              "Timeline.StopButton.border",
              "ColorPalette.Red2",
              Color(0xFF472B2B),
              "ColorPalette.Red10",
              Color(0xFFFFEBEC),
            )
      }

      /**
       * A single colour for the model picker's notification dot, with different palette fallbacks
       * per mode.
       */
      object ModelPicker {
        @get:Composable
        val notificationDot: Color
          get() =
            rememberColor(
              "QueryBar.ModelPicker.notificationDot",
              "ColorPalette.Blue9",
              Color(0xFF589DF6),
              "ColorPalette.Blue4",
              Color(0xFF3574F0),
            )
      }
    }

    /**
     * Defaults to 12.dp at the start and end, 8.dp at the bottom and nothing on top.
     */
    object ExperimentalNotice {
      @get:Composable
      val padding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "ExperimentalNotice.insets",
              PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
          }
        }
    }

    /**
     * Defaults to 12.dp on the sides with no vertical inset.
     */
    object FreeTierPrivacyPolicyBanner {
      @get:Composable
      val padding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "FreeTierPrivacyPolicyBanner.insets",
              PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            )
          }
        }
    }

    /**
     * Paddings, background and corner radius for the Thinker element, each cached per theme name.
     */
    object Thinker {
      @get:Composable
      val outerPadding: PaddingValues
        get() {
          val theme = JewelTheme.name

          // Defaults to 20.dp on the sides with no vertical inset.
          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "Timeline.Thinker.outerPadding",
              PaddingValues(horizontal = 20.dp, vertical = 0.dp),
            )
          }
        }

      /**
       * Defaults to 8.dp at the start and 6.dp on the other three sides.
       */
      @get:Composable
      val innerPadding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "Timeline.Thinker.innerPadding",
              PaddingValues(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            )
          }
        }

      /**
       * Uses the same fallbacks and defaults as BotResponse.background and
       * CodeChunk.backgroundColor.
       */
      @get:Composable
      val background: Color
        get() =
          rememberColor(
            "Timeline.Thinker.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )

      @get:Composable
      val cornerRadius: Dp
        get() {
          val theme = JewelTheme.name

          // Uses retrieveIntAsDp, which takes the 8.dp default itself, so no unspecified check
          // follows. The result is a Dp radius rather than a CornerSize.
          return remember(theme) { retrieveIntAsDp("Timeline.Thinker.cornerRadius", 8.dp) }
        }
    }

    /**
     * Border and background use the same fallbacks and defaults as RoundedCornerBox, so without
     * ScrollButton.* keys the toolbar matches that box. Pressed and hovered backgrounds have their
     * own keys.
     */
    object FloatingScrollToolbar {
      val border: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.borderColor",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F),
          lightFallbackKey = "ColorPalette.Blue10",
          lightDefault = Color(0xFFC2D6FC),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.background",
          darkFallbackKey = "ColorPalette.Blue1",
          darkDefault = Color(0xFF25324D),
          lightFallbackKey = "ColorPalette.Blue13",
          lightDefault = Color(0xFFF5F8FE),
        )

      val pressedBackground: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.pressedBackground",
          darkFallbackKey = "ColorPalette.Blue2",
          darkDefault = Color(0xFF2E436E),
          lightFallbackKey = "ColorPalette.Blue12",
          lightDefault = Color(0xFFEDF3FF),
        )

      /**
       * In dark mode this shares the border's fallback key and default.
       */
      val hoveredBackground: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.hoveredBackground",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F),
          lightFallbackKey = "ColorPalette.Blue11",
          lightDefault = Color(0xFFD4E2FF),
        )
    }
  }

  /**
   * Named arguments allow the defaults to be listed before the fallback keys; each value still
   * maps to the same rememberColor parameter.
   */
  object AdvertiserDialog {
    val background: Color
      @Composable
      get() = rememberColor(
        key = "AdvertiserDialog.background",
        darkDefault = Color(0xFF2B2D30),
        darkFallbackKey = "ColorPalette.Gray2",
        lightDefault = Color(0xFFFFFFFF),
        lightFallbackKey = "ColorPalette.Gray14",
      )

    val imageBorder: Color
      @Composable
      get() = rememberColor(
        key = "AdvertiserDialog.imageBorder",
        darkDefault = Color(0xFF393B40),
        darkFallbackKey = "ColorPalette.Gray3",
        lightDefault = Color(0xFFEBECF0),
        lightFallbackKey = "ColorPalette.Gray12",
      )
  }

  /**
   * Resolves a colour in three steps and stops at the first hit: the primary key, then fallbackKey
   * when it is not null, then defaultColor. For example, a missing key with a present fallback
   * returns the palette colour, and both missing return the default. A lookup that yields
   * Color.Unspecified counts as missing. The function is neither composable nor cached; callers
   * cache its result through remember.
   */
  private fun retrieveColor(
    key: String,
    fallbackKey: String?,
    defaultColor: Color,
  ): Color {
    // The return inside let is non-local, so it exits retrieveColor with the theme colour.
    retrieveColorStrictOrUnspecified(key).takeIf { it.isSpecified }?.let { return it }
    // A null fallbackKey skips straight to the default, as TierBadge.foreground relies on.
    if (fallbackKey != null) {
      retrieveColorStrictOrUnspecified(fallbackKey).takeIf { it.isSpecified }?.let { return it }
    }
    return defaultColor
  }

  // A key that JBColor cannot resolve yields Color.Unspecified.
  private fun retrieveColorStrictOrUnspecified(key: String): Color =
    try {
      // An AssertionError thrown during lookup or conversion is caught and becomes null, which the
      // elvis turns into Color.Unspecified. The try branch's result is non-null, so the elvis only
      // takes effect after the catch. Exceptions of other types propagate to the caller.
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      null
    } ?: Color.Unspecified
}
