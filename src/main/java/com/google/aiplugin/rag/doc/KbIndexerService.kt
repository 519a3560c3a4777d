/*
 * Loads a bundled JSON list of Android documentation articles, builds an in-memory Lucene index
 * over their title, keywords, description and content, and answers text searches with at most ten
 * hits. Loading and indexing run once, while the instance is constructed. If either fails, the
 * service records a status issue and keeps an empty article map, which the docs tools check before
 * using it. A search hit stores only the article's url, which maps back to the full article here.
 */
package com.google.aiplugin.rag.doc

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.store.ByteBuffersDirectory

/** The number of articles one search returns at most. */
private const val MAX_RESULTS = 10

/** The searched fields of an article. */
private val SEARCHED_FIELDS = arrayOf("title", "keywords", "description", "content")

/**
 * The Android documentation index: the articles shipped in kb/android-docs.json, searched with
 * BM25.
 */
class KbIndexerService {
  /** An article of the index. */
  data class Article(
    val title: String,
    val keywords: List<String>,
    val description: String,
    val url: String,
    val content: String,
  )

  /** Whether the index could not be loaded, and why; null when it is ready. */
  var statusIssue: String? = null
    private set

  private val analyzer = StandardAnalyzer()
  private val directory = ByteBuffersDirectory()

  /** The articles by url. */
  val articles: Map<String, Article> =
    try {
      // The index is built from the map's values, so articles with the same url are indexed once,
      // as the later one in the list.
      load().associateBy { it.url }.also { index(it.values) }
    } catch (e: Exception) {
      logger.warn("Android docs index could not be loaded", e)
      // After a failure the directory holds no index, so search depends on callers checking
      // statusIssue first.
      statusIssue = "The Android docs index could not be loaded: ${e.message}"
      emptyMap()
    }

  /** The articles that match [query], best first. */
  fun search(query: String): KbSearchResponse {
    val parsed =
      MultiFieldQueryParser(SEARCHED_FIELDS, analyzer)
        .apply { defaultOperator = QueryParser.Operator.OR }
        .parse(
          QueryParser.escape(query).let {
            // Escaping turns every quote into \", which would make phrases literal. With balanced
            // quotes they are restored, so "side effects" compose searches the phrase. With an odd
            // count they stay escaped, so an unclosed quote cannot break parsing.
            if (query.count { c -> c == '"' } % 2 == 0) it.replace("\\\"", "\"") else it
          }
        )
    val results =
      DirectoryReader.open(directory).use { reader ->
        val searcher = IndexSearcher(reader)
        searcher.search(parsed, MAX_RESULTS).scoreDocs.map { hit ->
          val article = articles.getValue(searcher.storedFields().document(hit.doc).get("url"))
          SearchResult(article.title, article.keywords, article.description, article.url, hit.score)
        }
      }
    return KbSearchResponse(query, results)
  }

  private fun load(): List<Article> {
    val text =
      javaClass.getResourceAsStream(INDEX_RESOURCE)?.reader()?.use { it.readText() }
        ?: error("$INDEX_RESOURCE is missing")
    return Gson().fromJson(text, object : TypeToken<List<Article>>() {}.type)
  }

  private fun index(articles: Collection<Article>) {
    IndexWriter(directory, IndexWriterConfig(analyzer)).use { writer ->
      articles.forEach { article ->
        writer.addDocument(
          Document().apply {
            add(StoredField("url", article.url))
            add(TextField("title", article.title, Field.Store.NO))
            add(TextField("keywords", article.keywords.joinToString(" "), Field.Store.NO))
            add(TextField("description", article.description, Field.Store.NO))
            add(TextField("content", article.content, Field.Store.NO))
          }
        )
      }
    }
  }

  companion object {
    private const val INDEX_RESOURCE = "/kb/android-docs.json"
    private val logger = Logger.getInstance(KbIndexerService::class.java)

    /** The service, or null when the docs search is not available. */
    fun getInstance(): KbIndexerService? =
      ApplicationManager.getApplication().getService(KbIndexerService::class.java)
  }
}
