/*
 * Draws an outlined button whose content is a row of an optional small icon and a label, spaced
 * 4dp and centred vertically.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** A small outlined button with an optional [leadingIcon] before its [text]. */
@Composable
fun ActionChip(
  onClick: () -> Unit,
  leadingIcon: IconKey?,
  text: String,
  testTag: String,
  modifier: Modifier = Modifier,
) {
  OutlinedButton(onClick = onClick, modifier = modifier.testTag(testTag)) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon is fixed at 14dp and has no content description, so only the text names the
      // action.
      leadingIcon?.let { Icon(it, contentDescription = null, Modifier.size(14.dp)) }
      Text(text)
    }
  }
}
