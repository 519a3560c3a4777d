package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Themed styling values for the bot response message, its citations, file usage and tool blocks.
public object StudioBotComposeUi {

    /**
     * The theme key strings leave out the History level. For example, Tool.cornerSize reads
     * "Timeline.Message.BotResponse.Tool.cornerSize".
     */
    public object Timeline {
        public object History {
            public object Message {
                public object BotResponse {
                    /**
                     * Without a theme value, the padding is 8.dp on start, top and end and 14.dp
                     * at the bottom, which leaves more room under each response.
                     */
                    public val padding: PaddingValues
                        @Composable
                        get() = JewelTheme.name.run {
                            // Keyed on the theme name, so the key is read once per theme and read
                            // again when the theme switches. Without the key, the first theme's
                            // insets would stay cached.
                            remember(this) {
                                retrieveInsetsAsPaddingValues(
                                    key = "Timeline.Message.BotResponse.insets",
                                    default = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                                )
                            }
                        }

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
                                // Cached per theme name, like padding. CornerSize(8.dp) applies
                                // when the theme has no such key.
                                remember(this) {
                                    retrieveArcAsCornerSizeOrDefault(
                                        "Timeline.Message.BotResponse.Citations.cornerRadius",
                                        CornerSize(8.dp),
                                    )
                                }
                            }

                        public val innerPadding: PaddingValues
                            @Composable
                            get() = JewelTheme.name.run {
                                remember(this) {
                                    // The single-value default pads all four sides by 8.dp.
                                    retrieveInsetsAsPaddingValues(
                                        key = "Timeline.Message.BotResponse.Citations.insets",
                                        default = PaddingValues(8.dp),
                                    )
                                }
                            }
                    }

                    public object FileUsage {
                        /**
                         * Same fallback keys and defaults as Citations.background, so both blocks
                         * look alike unless a theme sets its own key for one of them.
                         */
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
                                    // Same 8.dp default as the Citations radius, cached per theme
                                    // name.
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

                        /**
                         * In dark themes the border and the foreground take different palette
                         * grays. In light themes too, though the gray order is reversed between
                         * the two.
                         */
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
                         * This one is a plain Dp rather than a CornerSize like the Citations and
                         * FileUsage radii. It is read as an integer key with 6.dp as the default.
                         */
                        public val cornerSize: Dp
                            @Composable
                            get() = JewelTheme.name.run {
                                remember(this) {
                                    val value = retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.cornerSize")
                                    // A missing key comes back as Dp.Unspecified, whose value is
                                    // NaN, so isNaN is how an unset key is detected. Any number
                                    // the theme does give, 0 included, is kept as is.
                                    if (value.value.isNaN()) 6.dp else value
                                }
                            }

                        public val borderWidth: Dp
                            @Composable
                            get() = JewelTheme.name.run {
                                remember(this) {
                                    val value = retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.Tool.borderWidth")
                                    // Same NaN check as cornerSize, so an unset key gives a 1.dp
                                    // border instead of an unspecified width.
                                    if (value.value.isNaN()) 1.dp else value
                                }
                            }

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
                }
            }
        }
    }

}
