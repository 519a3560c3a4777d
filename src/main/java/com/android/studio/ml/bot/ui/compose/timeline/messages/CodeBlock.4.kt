package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.tools.idea.studiobot.mimetype.displayName
import org.jetbrains.jewel.ui.component.Text

// Draws the file name with its icon when file info is present, or otherwise
// the language name of the code chunk.
@Composable
private fun HeaderLabel(
  chunk: ComposeChunk.Code,
  headerTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.Header,
  fileInfo: CodeChunkFileInfo?,
  modifier: Modifier = Modifier,
) {
  // File info takes precedence over the language; when neither is present nothing is drawn,
  // because this when has no else branch.
  when {
    // When file info is given
    fileInfo != null -> {
      // The caller's modifier goes on the row, so it applies to the icon and the name together.
      Row(
        modifier = modifier.testTag(headerTag.label),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon is optional; without it the row holds only the file name, so the 4.dp spacing
        // has nothing to separate.
        fileInfo.icon?.let {
          KnownIcon(fileInfo.icon, modifier = Modifier.testTag(headerTag.fileIcon))
        }

        Text(text = fileInfo.fileName, modifier = Modifier.testTag(headerTag.fileName))
      }
    }
    // No file info, but language is given
    chunk.code.language != null -> {
      // Fallback is to show the code language
      Text(
        text = chunk.code.language.displayName(),
        modifier = modifier.testTag(headerTag.languageName),
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
