// Host stand-in: the IDE's TextAttributesKey, the name of a text style of the color scheme.
package com.intellij.openapi.editor.colors

/** A text style of the color scheme, known by its [externalName]. */
data class TextAttributesKey(val externalName: String)
