package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.bm25.Bm25SearchTool.Companion.bm25Search
import com.google.aiplugin.rag.lucene.CONTENTS_FIELD
import com.google.aiplugin.rag.lucene.PATH_FIELD
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.Query

/** The share of the query terms a file's path must hold to count as a BM25 name match. */
private const val SCORE_THRESHOLD = 0.5

/** The rank constant of reciprocal rank fusion. */
private const val RRF_K = 60

/**
 * The words of a find_files [query] (a glob such as "src/MainActivity*.kt"), camel case split
 * and lower-cased, without the file extension; null when it holds no word.
 */
fun buildQueryTerms(query: String): List<String>? =
  query
    .substringAfterLast('/')
    .substringBeforeLast('.')
    .split(Regex("[^A-Za-z0-9]+"))
    .flatMap { it.split(Regex("(?<=[a-z0-9])(?=[A-Z])")) }
    .map { it.lowercase() }
    .filter { it.isNotEmpty() }
    .distinct()
    .ifEmpty { null }

/**
 * A query matching any of [terms] in a file's path or, with [includeImport], also in its contents,
 * where the imports that name it are.
 */
fun buildSearchQuery(indexer: Bm25Indexer, terms: List<String>, includeImport: Boolean): Query {
  val text = terms.joinToString(" OR ") { QueryParser.escape(it) }
  val fields = if (includeImport) listOf(PATH_FIELD, CONTENTS_FIELD) else listOf(PATH_FIELD)
  return BooleanQuery.Builder()
    .apply {
      fields.forEach { add(QueryParser(it, indexer.analyzer).parse(text), BooleanClause.Occur.SHOULD) }
    }
    .build()
}

/** Runs [query] on the index of [indexer]; the files of [project] come first. */
suspend fun searchByBm25(
  project: Project,
  indexer: Bm25Indexer,
  logger: Logger?,
  query: Query,
): List<Bm25SearchResult> = RagReranker.rerank(project, indexer.bm25Search(query, logger))

/**
 * The files of [bm25Files] that [foundFiles] holds too or whose paths hold at least half of
 * [queryTerms]; null when none is left.
 */
fun filterFilesByScoreThreshold(
  queryTerms: List<String>,
  bm25Files: List<VirtualFile>,
  foundFiles: List<VirtualFile>,
): List<VirtualFile>? =
  bm25Files
    .filter { file ->
      val path = file.path.lowercase()
      file in foundFiles || queryTerms.count { it in path } >= queryTerms.size * SCORE_THRESHOLD
    }
    .ifEmpty { null }

/** One ranking made of the ranked [lists]: each item scores 1/(60 + rank) in each list. */
fun <T> reciprocalRankFusion(lists: List<List<T>>): List<T> {
  val scores = linkedMapOf<T, Double>()
  lists.forEach { list ->
    list.forEachIndexed { rank, item ->
      scores[item] = (scores[item] ?: 0.0) + 1.0 / (RRF_K + rank + 1)
    }
  }
  return scores.entries.sortedByDescending { it.value }.map { it.key }
}
