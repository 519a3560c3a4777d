package com.google.aiplugin.rag.processing

import com.intellij.openapi.project.Project

/** Orders search results for the agent. */
object RagReranker {
  /**
   * [results] with the files of [project] first; each part keeps the order of its scores, best
   * first.
   */
  fun rerank(project: Project, results: List<Bm25SearchResult>): List<Bm25SearchResult> {
    val basePath = project.basePath?.let { "$it/" }
    return results
      .sortedByDescending { it.score }
      .sortedBy { basePath == null || !it.virtualFile.path.startsWith(basePath) }
  }
}
