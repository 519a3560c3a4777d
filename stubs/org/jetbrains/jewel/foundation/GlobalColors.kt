// Jewel replacement: Jewel's global colour palette of the theme.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.graphics.Color

/** The theme's shared colours. */
class GlobalColors(
  val borders: BorderColors,
  val outlines: OutlineColors,
  val text: TextColors,
  val panelBackground: Color,
  val toolwindowBackground: Color,
) {
  /**
   * Both palettes are fixed colours, unlike Jewel's bridge, which reads its global colours from
   * the IDE's look and feel, so these do not follow a custom theme.
   */
  companion object {
    /** The light palette. */
    val light =
      GlobalColors(
        borders = BorderColors(Color(0xFFEBECF0), Color(0xFF3574F0), Color(0xFFEBECF0)),
        outlines = OutlineColors(Color(0xFF3574F0), Color(0xFFE2A53A), Color(0xFFE55765)),
        text =
          TextColors(
            normal = Color(0xFF1E1F22),
            selected = Color(0xFF1E1F22),
            disabled = Color(0xFFA8ADBD),
            info = Color(0xFF818594),
            error = Color(0xFFDB3B4B),
            warning = Color(0xFFA46704),
          ),
        panelBackground = Color(0xFFF7F8FA),
        toolwindowBackground = Color(0xFFF7F8FA),
      )

    /** The dark palette. */
    val dark =
      GlobalColors(
        borders = BorderColors(Color(0xFF393B40), Color(0xFF3574F0), Color(0xFF393B40)),
        outlines = OutlineColors(Color(0xFF3574F0), Color(0xFFD6AE58), Color(0xFFDB5C5C)),
        text =
          TextColors(
            normal = Color(0xFFDFE1E5),
            selected = Color(0xFFDFE1E5),
            disabled = Color(0xFF6F737A),
            info = Color(0xFF868A91),
            error = Color(0xFFDB5C5C),
            warning = Color(0xFFD6AE58),
          ),
        panelBackground = Color(0xFF2B2D30),
        toolwindowBackground = Color(0xFF2B2D30),
      )
  }
}
