/*
 * Roadmap UI helpers: a click modifier with a hand cursor, a file opener that resolves a path on
 * the IO dispatcher and opens it on the main one, and a duration formatter.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Modifier.handClickable(onClick: () -> Unit): Modifier =
  pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick)

fun openFileInEditor(path: String, project: Project, scope: CoroutineScope) {
  if (path.isBlank()) return
  // The file lookup runs off the main thread; if the path resolves neither as absolute nor
  // relative, the coroutine ends and nothing opens.
  scope.launch(Dispatchers.IO) {
    // Try the path as absolute first, then relative to the project directory.
    val file: VirtualFile = LocalFileSystem.getInstance().findFileByPath(path)
      ?: ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(path)
      ?: return@launch
    // Opening an editor is UI work, so the code switches back to the main dispatcher.
    withContext(Dispatchers.Main) {
      FileEditorManager.getInstance(project).openFile(file, true)
    }
  }
}

/**
 * Formats a duration into a human-readable string (e.g., "01m 30s").
 */
fun formatDuration(duration: Duration): String {
  // Zero and negative durations both give "0s" before any splitting.
  if (duration <= Duration.ZERO) return "0s"

  return duration.toComponents { hours, minutes, seconds, _ ->
    val minutesStr = "%02d".format(minutes)
    val secondsStr = "%02d".format(seconds)

    // For example, 90 seconds gives "01m 30s", 3723 seconds gives "1h 02m 03s", and 45 seconds
    // gives an unpadded "45s".
    when {
      hours > 0 -> "${hours}h ${minutesStr}m ${secondsStr}s"
      minutes > 0 -> "${minutesStr}m ${secondsStr}s"
      else -> "${seconds}s"
    }
  }
}
