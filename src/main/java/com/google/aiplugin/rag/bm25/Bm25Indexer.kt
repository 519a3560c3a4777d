package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.lucene.CONTENTS_FIELD
import com.google.aiplugin.rag.lucene.ID_FIELD
import com.google.aiplugin.rag.lucene.PATH_FIELD
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.search.similarities.Similarity
import org.apache.lucene.store.ByteBuffersDirectory

/** Files larger than this are not indexed. */
private const val MAX_FILE_SIZE = 1L shl 20

/** How long an index scan stays fresh, in milliseconds. */
private const val RESCAN_INTERVAL_MS = 5_000L

/** Directories that hold no sources of their own. */
private val SKIPPED_DIRECTORIES = setOf("build", "out", "node_modules")

/**
 * A BM25 index, in memory, over the text files of the open projects that no `.aiexclude` file
 * keeps from agents. Each document holds a file's path and contents; the index follows changes on
 * disk when it is opened after a while.
 */
class Bm25Indexer : RagIndexer() {
  /** Splits paths, queries and contents into terms. */
  val analyzer: Analyzer = StandardAnalyzer()

  /** Scores the matches. */
  val similarity: Similarity = BM25Similarity()

  private val directory = ByteBuffersDirectory()
  private val writer =
    IndexWriter(directory, IndexWriterConfig(analyzer).setSimilarity(similarity))
  private val indexedStamps = mutableMapOf<String, Long>()
  private var lastScan = 0L

  override val version: Long
    get() = DirectoryReader.open(writer).use { it.version }

  /** The number of files in the index. */
  val numberOfIndexedDocs: Int
    get() = synchronized(this) { indexedStamps.size }

  /** A reader of the index, brought up to date first; the caller closes it. */
  fun openIndexReader(): IndexReader {
    synchronized(this) {
      if (System.currentTimeMillis() - lastScan > RESCAN_INTERVAL_MS) {
        scan()
        lastScan = System.currentTimeMillis()
      }
    }
    return DirectoryReader.open(writer)
  }

  private fun scan() {
    val seen = mutableSetOf<String>()
    for (project in ProjectManager.getInstance().openProjects) {
      val aiExclude = AiExcludeService.getInstance(project)
      Files.walk(project.baseDir).use { paths ->
        paths
          .filter { Files.isRegularFile(it) && isIndexed(project.baseDir, it) }
          .filter { !aiExclude.isFileExcluded(it) }
          .forEach { file ->
            val path = file.toString().replace('\\', '/')
            seen += path
            val stamp = Files.getLastModifiedTime(file).toMillis()
            if (indexedStamps[path] != stamp) {
              val bytes = Files.readAllBytes(file)
              // A NUL byte marks a binary file, which has no text to search.
              if (bytes.take(1024).none { it == 0.toByte() }) {
                writer.updateDocument(Term(ID_FIELD, path), document(path, String(bytes)))
                indexedStamps[path] = stamp
              }
            }
          }
      }
    }
    (indexedStamps.keys - seen).forEach {
      writer.deleteDocuments(Term(ID_FIELD, it))
      indexedStamps.remove(it)
    }
    writer.commit()
  }

  private fun isIndexed(root: Path, file: Path): Boolean =
    Files.size(file) <= MAX_FILE_SIZE &&
      root.relativize(file).none { part ->
        part.name.startsWith(".") || (part != file.fileName && part.name in SKIPPED_DIRECTORIES)
      } &&
      !file.isDirectory()

  private fun document(path: String, contents: String) =
    Document().apply {
      add(StringField(ID_FIELD, path, Field.Store.YES))
      add(TextField(PATH_FIELD, path, Field.Store.YES))
      add(TextField(CONTENTS_FIELD, contents, Field.Store.NO))
    }
}
