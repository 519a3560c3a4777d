// Host stand-in: the IDE's TextAttributes, the colors text is drawn in.
package com.intellij.openapi.editor.markup

import java.awt.Color

/** Colors of text. */
class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null)
