package com.google.aiplugin.rag.internal

/** What a code search found, best match first. */
data class RagSearchToolResult(val matchingFiles: List<MatchingFile>)
