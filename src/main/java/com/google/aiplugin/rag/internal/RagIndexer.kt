package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager

/** An index over the files of the open projects, which the code search tools query. */
abstract class RagIndexer {
  /** The version of the index, which changes whenever the index does. */
  abstract val version: Long

  companion object {
    /** The active indexer, or null when code search is off. */
    fun getInstance(): RagIndexer? =
      ApplicationManager.getApplication().getService(RagIndexer::class.java)
  }
}
