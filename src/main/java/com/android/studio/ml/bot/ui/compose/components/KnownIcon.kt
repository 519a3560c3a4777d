/*
 * Draws a KnownIcon through Jewel, choosing how by its subtype.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import org.jetbrains.jewel.ui.component.Icon

/** Draws [icon] without a content description. */
@Composable
fun KnownIcon(icon: KnownIcon, modifier: Modifier = Modifier) {
  // A when on the sealed KnownIcon type, so each new subtype needs its own branch here.
  when (icon) {
    is KeyedIcon -> Icon(key = icon.key, contentDescription = null, modifier = modifier)
  }
}
