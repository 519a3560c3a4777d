package com.android.studio.ml.bot.ui.compose.timeline.context

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.intellij.openapi.vfs.VirtualFile

/** The files the user attached to the next query, shown over the query box. */
class ContextDrawerState {
  /** The attached files, in the order they were attached. */
  val files: SnapshotStateList<VirtualFile> = mutableStateListOf()
}

/** Changes the [state] of the context drawer. */
class ContextDrawerController {
  /** What the drawer shows. */
  val state = ContextDrawerState()

  /** Attaches [file] unless it is attached already. */
  fun attach(file: VirtualFile) {
    if (file !in state.files) state.files += file
  }

  /** Detaches [file]. */
  fun detach(file: VirtualFile) {
    state.files -= file
  }

  /** Takes the attached files away, for the query being sent. */
  fun takeAll(): List<VirtualFile> = state.files.toList().also { state.files.clear() }
}
