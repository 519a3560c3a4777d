package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

internal object StudioBotComposeUi {

    internal object Timeline {

        internal object EmptyState {

            /**
             * Sizes and colors for the sample query chips in the empty timeline. All but the gap
             * read Timeline.LinkLabel keys, so the chips match link labels.
             */
            internal object SampleChatQuery {

                val samplesGapHeight: Dp
                    /**
                     * Keyed on the theme name, so a theme switch reads the value again; otherwise
                     * the value is kept across recompositions.
                     */
                    @Composable get() = remember(JewelTheme.name) {
                        // Without this key, the Dp is Unspecified and takeOrElse falls back to
                        // 8.dp.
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

                val padding: PaddingValues
                    @Composable get() = remember(JewelTheme.name) {
                        // The fallback is 12.dp horizontal and 8.dp vertical padding.
                        retrieveInsetsAsPaddingValues(
                            "Timeline.LinkLabel.insets",
                            PaddingValues(12.dp, 8.dp),
                        )
                    }

                /**
                 * Returns a State that is rebuilt only when the button state or the theme name
                 * changes.
                 */
                @Composable
                fun backgroundFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
                    mutableStateOf(
                        when {
                            // Pressed is checked before hovered, so a pressed button that is also
                            // hovered gets the pressed color.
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
                 * Only enabled versus disabled changes the text color; hover and press do not.
                 */
                @Composable
                fun contentFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
                    mutableStateOf(
                        when {
                            // Disabled uses the same palette key in dark and light themes; only
                            // the fixed color differs.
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

                @Composable
                fun borderFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(key1 = state, key2 = JewelTheme.name) {
                    mutableStateOf(
                        when {
                            // Pressed and hovered share one border color, unlike the background,
                            // which has a separate pressed color.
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
        }
    }
}
