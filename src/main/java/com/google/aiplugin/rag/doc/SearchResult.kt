package com.google.aiplugin.rag.doc

/**
 * An article the docs search found.
 *
 * @param score its BM25 score; higher is better.
 */
data class SearchResult(
  val title: String,
  val keywords: List<String>,
  val description: String,
  val url: String,
  val score: Float,
)
