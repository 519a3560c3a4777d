package com.android.studio.ml.bot.context

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitResult.CONTINUE
import java.nio.file.FileVisitResult.SKIP_SUBTREE
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * The project's local history: each scan compares the project's text files with their text at
 * the scan before and keeps the files that changed as a change set, numbered from 0.
 */
@Service(Service.Level.PROJECT)
class LocalHistoryScanner {
  private class ChangeSet(val id: Long, val timestamp: Long, val diffs: Map<String, String>)

  private var texts: Map<String, String>? = null
  private val changeSets = mutableListOf<ChangeSet>()

  /**
   * Records the changes since the last scan, gives [collector] the newest change of each file
   * in the change sets after [sinceId], and returns the latest change set's id, or [sinceId].
   */
  @Synchronized
  fun scanHistory(project: Project, sinceId: Long, collector: ScanCollector): Long {
    val base = Paths.get(project.basePath ?: return sinceId)
    record(base)
    val open =
      FileEditorManager.getInstance(project).openFiles.filter { it.isInLocalFileSystem }.map {
        base.relativize(Paths.get(it.path)).toString()
      }
    for (changeSet in changeSets.asReversed()) {
      if (changeSet.id <= sinceId || changeSet.timestamp < collector.threshold) break
      for ((path, diff) in changeSet.diffs) {
        if (!collector.processedPaths.add(path)) continue
        // The agent's paths are absolute; the scan's are relative to the project.
        val tracked = collector.trackedPaths?.contains(base.resolve(path).toString()) == true
        if (path in open || tracked) {
          collector.events += changeSet.timestamp to "- Changed $path:\n$diff"
        } else {
          collector.externalChanges += changeSet.timestamp to path
        }
      }
    }
    return changeSets.lastOrNull()?.id ?: sinceId
  }

  private fun record(base: Path) {
    val now = mutableMapOf<String, String>()
    // Hidden folders (.git, .gradle, .idea) and build outputs are not the user's edits.
    Files.walkFileTree(
      base,
      object : SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
          if (dir != base && (dir.name.startsWith(".") || dir.name == "build")) SKIP_SUBTREE
          else CONTINUE

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          if (attrs.isRegularFile && attrs.size() < MAX_FILE_SIZE) {
            val text = file.readText(Charsets.UTF_8)
            if ('\u0000' !in text) now[base.relativize(file).toString()] = text
          }
          return CONTINUE
        }
      },
    )
    val before = texts
    texts = now
    if (before == null) return
    val diffs =
      (before.keys + now.keys)
        .filter { before[it] != now[it] }
        .associateWith { diff(before[it], now[it]) }
    if (diffs.isNotEmpty()) {
      changeSets += ChangeSet(changeSets.size.toLong(), System.currentTimeMillis(), diffs)
    }
  }

  /** The changed lines, old ones with "-" and new ones with "+", at most [MAX_DIFF_LINES]. */
  private fun diff(old: String?, new: String?): String {
    val a = old?.lines().orEmpty()
    val b = new?.lines().orEmpty()
    val prefix = a.zip(b).takeWhile { (x, y) -> x == y }.size
    val suffix =
      a.drop(prefix).asReversed().zip(b.drop(prefix).asReversed())
        .takeWhile { (x, y) -> x == y }
        .size
    val lines =
      a.subList(prefix, a.size - suffix).map { "-$it" } +
        b.subList(prefix, b.size - suffix).map { "+$it" }
    val more = listOfNotNull("...".takeIf { lines.size > MAX_DIFF_LINES })
    return (lines.take(MAX_DIFF_LINES) + more)
      .joinToString("\n")
  }

  companion object {
    private const val MAX_DIFF_LINES = 50
    private const val MAX_FILE_SIZE = 512 * 1024L

    fun getInstance(project: Project): LocalHistoryScanner = project.service()
  }
}
