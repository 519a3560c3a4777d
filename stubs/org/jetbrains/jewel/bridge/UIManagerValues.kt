// Jewel replacement: Jewel's bridge readers of look-and-feel values, on javax.swing.UIManager.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import javax.swing.UIManager

/** The integer at [key] as dp, else [default]; fails when both are missing. */
fun retrieveIntAsDp(key: String, default: Dp? = null): Dp =
  (UIManager.get(key) as? Int)?.dp ?: default ?: error("Key '$key' not found in Swing LaF")

/** The integer at [key] as dp, else [Dp.Unspecified]. */
fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Int)?.dp ?: Dp.Unspecified

/** Half the arc at [key] as a corner size, else [default]. */
fun retrieveArcAsCornerSizeOrDefault(key: String, default: CornerSize): CornerSize =
  (UIManager.get(key) as? Int)?.let { CornerSize((it / 2).dp) } ?: default

/** The insets at [key] as padding, else [default]; fails when both are missing. */
fun retrieveInsetsAsPaddingValues(key: String, default: PaddingValues? = null): PaddingValues =
  UIManager.getInsets(key)?.let { PaddingValues(it.left.dp, it.top.dp, it.right.dp, it.bottom.dp) }
    ?: default
    ?: error("Key '$key' not found in Swing LaF")

/** This AWT colour as a Compose colour. */
fun java.awt.Color.toComposeColor(): androidx.compose.ui.graphics.Color =
  androidx.compose.ui.graphics.Color(red, green, blue, alpha)
