/*
 * Draws the open-in-new-tab icon inside an icon button's box, with the label given at construction
 * as its content description.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Icon for the open-in-new-tab action button. */
internal class ActionGroupOpenNewTabIcon(
    private val openNewTabLabel: String,
) {
    @Composable
    operator fun BoxScope.invoke(state: IconButtonState) {
        // The label is the icon's only text, so it is what accessibility tools announce for this
        // button.
        Icon(
            key = AllIconsKeys.Actions.OpenNewTab,
            contentDescription = openNewTabLabel,
        )
    }
}
