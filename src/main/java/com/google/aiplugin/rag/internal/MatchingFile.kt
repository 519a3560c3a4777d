package com.google.aiplugin.rag.internal

/**
 * A file a code search found.
 *
 * @param path its absolute path.
 * @param matchingText the lines that matched, or "" when they were not read.
 * @param contentRootPath the content root the file lies in; null or "" when it lies in none.
 */
data class MatchingFile(val path: String, val matchingText: String, val contentRootPath: String?)
