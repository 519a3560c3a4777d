// Jewel replacement: Jewel's onHover modifier, on pointer enter and exit events.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** Calls [onHover] with true when the pointer enters and false when it leaves. */
fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier =
  pointerInput(onHover) {
    awaitPointerEventScope {
      while (true) {
        when (awaitPointerEvent().type) {
          PointerEventType.Enter -> onHover(true)
          PointerEventType.Exit -> onHover(false)
        }
      }
    }
  }
