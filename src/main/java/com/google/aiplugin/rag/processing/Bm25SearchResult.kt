package com.google.aiplugin.rag.processing

import com.intellij.openapi.vfs.VirtualFile

/**
 * A file a BM25 search found.
 *
 * @param score its BM25 score.
 * @param matchingText the lines that matched, or "" when they were not read.
 */
data class Bm25SearchResult(val virtualFile: VirtualFile, val score: Float, val matchingText: String)
