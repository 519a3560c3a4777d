package com.google.aiplugin.primitives

import androidx.compose.ui.graphics.Color

/** A colour written in code at char [offset], such as `#FF8800` or `0xFF8800FF`. */
data class ColorMarker(val offset: Int, val color: Color)

private val COLOR_LITERAL = Regex("""(?:#|0x)([0-9A-Fa-f]{8}|[0-9A-Fa-f]{6})\b""")

/**
 * The colour literals in [text]: `#RRGGBB`, `#AARRGGBB` and the same after `0x`. Six digits mean
 * an opaque colour.
 */
fun extractColorsFromText(text: String): List<ColorMarker> =
  COLOR_LITERAL.findAll(text)
    .map { match ->
      val digits = match.groupValues[1]
      val argb = if (digits.length == 6) "FF$digits" else digits
      ColorMarker(match.range.first, Color(argb.toLong(16).toInt()))
    }
    .toList()
