package com.google.aiplugin.rag.processing

import com.google.aiplugin.rag.doc.SearchResult
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The share of the best score a docs search result needs to be kept. */
private const val SCORE_DROP_RATIO = 0.5

/** The file this id (its path) names, or null, logged, when there is none anymore. */
fun String.findVirtualFileById(logger: Logger?): VirtualFile? =
  LocalFileSystem.getInstance().findFileByPath(this).also {
    if (it == null) logger?.debug("Indexed file $this no longer exists")
  }

/** These results up to the first whose score drops below half of the best score. */
fun List<SearchResult>.filterByScoreDrop(): List<SearchResult> {
  val best = maxOfOrNull { it.score } ?: return this
  return takeWhile { it.score >= best * SCORE_DROP_RATIO }
}
