/*
 * Shows a clickable summary row of code critic issues that opens into up to three titled groups of
 * issues. The open or closed flag is held in saveable state inside the composable, so the caller
 * only supplies the summary text and the three lists. Each group is drawn by the private helper
 * below, which draws nothing when its list is empty.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.CriticIssue
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The problems the code critic found after an edit, under [summaryText]: a click opens the lists
 * of the [newErrors], [fixedErrors] and [stillPresentErrors].
 */
@Composable
fun ExpandableWarningsList(
  summaryText: String,
  newErrors: List<CriticIssue>,
  fixedErrors: List<CriticIssue>,
  stillPresentErrors: List<CriticIssue>,
  modifier: Modifier = Modifier,
) {
  // rememberSaveable keeps the flag across recomposition and saved-state restoration, and the list
  // starts closed.
  var expanded by rememberSaveable { mutableStateOf(false) }
  Column(modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // The whole row is the click target: chevron, warning icon and summary text. Each click flips
    // expanded.
    Row(
      Modifier.clickable { expanded = !expanded },
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The chevron points down while the list is open and right while it is closed.
      // contentDescription is null, so only the summary text is read out.
      Icon(
        if (expanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
      )
      Icon(AllIconsKeys.General.Warning, contentDescription = null, modifier = Modifier.size(16.dp))
      Text(summaryText)
    }
    // The groups appear in a fixed order: new, fixed, then still present. The strings passed are
    // SmlBundle keys rather than display text, and IssueGroup resolves them.
    if (expanded) {
      IssueGroup("sml.studiobot.timeline.agent.tool.issues.new", newErrors)
      IssueGroup("sml.studiobot.timeline.agent.tool.issues.fixed", fixedErrors)
      IssueGroup("sml.studiobot.timeline.agent.tool.issues.stillPresent", stillPresentErrors)
    }
  }
}

/**
 * Draws one bold title with one line per issue. It returns before drawing anything when issues is
 * empty, so no heading appears without issues under it.
 */
@Composable
private fun IssueGroup(titleKey: String, issues: List<CriticIssue>) {
  if (issues.isEmpty()) return
  Text(SmlBundle.message(titleKey), fontWeight = FontWeight.Bold)
  for (issue in issues) {
    InfoText(listOfNotNull(issue.line?.let { "Line $it:" }, issue.message).joinToString(" "))
  }
}
