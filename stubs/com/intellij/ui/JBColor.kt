// Host stand-in: the IDE's theme colour lookup, on javax.swing.UIManager.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/** A colour of the look and feel, with [dark] for dark themes (the stand-in is always light). */
open class JBColor(regular: Color, @Suppress("unused") private val dark: Color) :
  Color(regular.rgb, true) {
  private class Marker(name: String) : JBColor(Color(name.hashCode(), true), Color.BLACK)

  companion object {
    /** A colour that only marks "no default": [get] fails for a missing key given a marker. */
    fun marker(name: String): Color = Marker(name)

    /** The colour of the look and feel under [key], else [default]; a marker default fails. */
    fun get(key: String, default: Color): Color =
      UIManager.getColor(key) ?: if (default is Marker) throw AssertionError(key) else default
  }
}
