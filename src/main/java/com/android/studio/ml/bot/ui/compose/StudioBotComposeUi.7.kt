package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Jewel styles for the Studio Bot Compose UI. */
object StudioBotComposeUi {
    /** Timeline UI. */
    object Timeline {
        /** Query box UI. */
        object QueryBox {
            // Theme-dependent values, recomputed when the theme name changes.
            val textToolbarGapHeight: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp } }
            /**
             * Hex literals like 0xFF1E1F22 are Long in Kotlin; toInt() keeps the same 32-bit ARGB
             * bit pattern, so the FF alpha byte still makes these colours opaque.
             */
            val background: Color @Composable get() = rememberColor("QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22.toInt()), "ColorPalette.Gray14", Color(0xFFFFFFFF.toInt()))
            val borderColor: Color @Composable get() = rememberColor("QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray11", Color(0xFFDFE1E5.toInt()))
            val chipColor: Color @Composable get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A.toInt()), "ColorPalette.Gray11", Color(0xFFDFE1E5.toInt()))
            val chipColorHover: Color @Composable get() = rememberColor("QueryBar.pillColor.hovered", "ColorPalette.Gray3", Color(0xFF393B40.toInt()), "ColorPalette.Gray10", Color(0xFFD3D5DB.toInt()))
            val chipColorPressed: Color @Composable get() = rememberColor("QueryBar.pillColor.pressed", "ColorPalette.Gray2", Color(0xFF2B2D30.toInt()), "ColorPalette.Gray9", Color(0xFFC9CCD6.toInt()))
            val cornerSize: CornerSize @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp)) }
            val multilineLinePadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.multilineLinePadding").takeOrElse { 4.dp } }

            // Inline chip UI
            val inlineChipVerticalPadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.verticalPadding").takeOrElse { 1.dp } }
            val inlineChipHorizontalPadding: Dp @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.horizontalPadding").takeOrElse { 4.dp } }
            val inlineChipIconSize: Dp @Composable get() {
                // Read outside remember because its calculation block cannot make composable
                // calls; passed as a key so the size is recomputed when the font scale changes,
                // not only when the theme does.
                val fontScale = LocalDensity.current.fontScale
                return remember(JewelTheme.name, fontScale) {
                    val baseSize = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize").takeOrElse { 16.dp }
                    // The icon tracks text size: a 16.dp base at font scale 1.5 gives 24.dp.
                    baseSize * fontScale
                }
            }

            // Completion popup UI
            val completionPopupMinWidth: Dp @Composable get() = remember(JewelTheme.name) {
                // Use minWidth if the theme defines it, otherwise 250.dp.
                val min = retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth")
                if (min.isSpecified) min else (250.dp)
            }
            val completionPopupMaxWidth: Dp @Composable get() = remember(JewelTheme.name) {
                // Use maxWidth, fall back to width, then fall back to 750.dp.
                val preferredMax = retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
                // width is read only when maxWidth is unset, so a theme that defines both gets
                // maxWidth.
                val effectiveWidth = if (preferredMax.isSpecified) preferredMax else retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width")
                if (effectiveWidth.isSpecified) effectiveWidth else (750.dp)
            }
        }
    }
}
