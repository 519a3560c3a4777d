// Jewel replacement: Jewel's PainterHint, a tweak applied to an icon's painter.
package org.jetbrains.jewel.ui.painter

/** A tweak the icon applies when painting. */
interface PainterHint
