// Jewel replacement: Jewel's SimpleListItemStyle.
package org.jetbrains.jewel.ui.component.styling

/** Look of a list row. */
class SimpleListItemStyle(val colors: SimpleListItemColors, val metrics: SimpleListItemMetrics)
