package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/** Parses the markdown of chat messages into blocks, once per text. */
@Service(Service.Level.PROJECT)
class MarkdownProcessorService {
  private val processor = MarkdownProcessor()

  // Messages are parsed again on every timeline update while they stream, so recent results are
  // kept.
  private val cache =
    object : LinkedHashMap<String, List<MarkdownBlock>>(CACHE_SIZE, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MarkdownBlock>>) =
        size > CACHE_SIZE
    }

  /** The blocks of [markdown]. */
  fun process(markdown: String): List<MarkdownBlock> =
    synchronized(cache) { cache.getOrPut(markdown) { processor.processMarkdownDocument(markdown) } }

  companion object {
    private const val CACHE_SIZE = 500

    /** The service of [project]. */
    fun getInstance(project: Project): MarkdownProcessorService =
      project.getService(MarkdownProcessorService::class.java)
  }
}
