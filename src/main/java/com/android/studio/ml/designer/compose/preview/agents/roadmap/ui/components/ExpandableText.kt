/*
 * Shows text cut to COLLAPSED_MAX_LINES lines and offers a show more or show less link when
 * needed. Both state flags are keyed on the text, so new text starts collapsed and is measured
 * again.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.StudioGeminiBundle

private const val COLLAPSED_MAX_LINES = 2

/**
 * Shows [text] cut to two lines, with a link that expands it when it is longer, and collapses it
 * again.
 */
@Composable
fun ExpandableText(text: String, style: RoadmapTextStyle, modifier: Modifier = Modifier) {
  var isExpanded by remember(text) { mutableStateOf(false) }
  var isOverflowing by remember(text) { mutableStateOf(false) }
  Column(modifier) {
    // Overflow is recorded only from the two-line layout, because the full-height layout never
    // reports overflow.
    RoadmapText(
      text = text,
      style = style,
      maxLines = if (isExpanded) Int.MAX_VALUE else COLLAPSED_MAX_LINES,
      onTextLayout = { if (!isExpanded) isOverflowing = it.hasVisualOverflow },
    )
    // The link is shown while expanded so the text can be collapsed again, or when the two-line
    // text was cut.
    if (isExpanded || isOverflowing) {
      // These are message keys looked up in StudioGeminiBundle, not the displayed text.
      val key =
        if (isExpanded) "designer.ml.roadmap.sidebar.show.less"
        else "designer.ml.roadmap.sidebar.show.more"
      RoadmapText(
        text = StudioGeminiBundle.message(key),
        style = RoadmapTextStyle.Link,
        modifier = Modifier.handClickable { isExpanded = !isExpanded },
      )
    }
  }
}
