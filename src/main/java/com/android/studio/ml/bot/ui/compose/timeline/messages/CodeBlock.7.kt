/*
 * Saves a finished text layout result into a Compose mutable state holder.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

private fun basicCodeBlockTextLayout(
    textLayoutResult: MutableState<TextLayoutResult>,
    result: TextLayoutResult
) {
    // Assigning value notifies Compose, so readers of this state can recompose.
    textLayoutResult.value = result
}
