package com.google.studiobot.controller

/** A snippet label "File.kt (10-20)" parsed: the file and its zero-based lines. */
data class ParsedSnippetTitle(val fileName: String?, val startLine: Int, val endLine: Int)
