package com.google.aiplugin.rag.doc

/** The answer of a docs search for [query]: the articles found, best first. */
data class KbSearchResponse(val query: String, val results: List<SearchResult>)
