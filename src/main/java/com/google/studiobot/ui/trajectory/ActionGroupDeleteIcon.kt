/*
 * Draws the general delete icon inside an icon button's box, with the label given at construction
 * as its content description.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Icon for the delete action button. */
internal class ActionGroupDeleteIcon(
    private val label: String,
) {
    @Composable
    operator fun BoxScope.invoke(state: IconButtonState) {
        // The label is the icon's only text, so it is what accessibility tools announce for the
        // button.
        Icon(
            key = AllIconsKeys.General.Delete,
            contentDescription = label,
        )
    }
}
