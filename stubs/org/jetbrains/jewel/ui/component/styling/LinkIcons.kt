// Jewel replacement: Jewel's LinkIcons.
package org.jetbrains.jewel.ui.component.styling

import org.jetbrains.jewel.ui.icon.IconKey

/** Icons shown next to links. */
class LinkIcons(val externalLink: IconKey)
