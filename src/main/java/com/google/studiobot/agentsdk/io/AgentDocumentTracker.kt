package com.google.studiobot.agentsdk.io

import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

/**
 * Remembers the checksum of each file as the agent last read or wrote it, so an edit of a file
 * someone else changed since can be refused. A checksum of -1 marks a file the agent deleted.
 */
interface AgentDocumentTracker {
  /** The tracked checksums by absolute path. */
  val allChecksums: Map<String, Long>

  /** The checksum of [path] as the agent last saw it, or null if the agent never saw it. */
  fun getChecksum(path: String): Long?

  /** Records [checksum] for [path]. */
  fun setChecksum(path: String, checksum: Long)

  /** The checksums of the tracked files as they are on disk now. */
  fun takeSnapshot(): DocumentTrackerSnapshot

  /**
   * Takes on the disk content of the tracked files that changed since [before] (a shell command
   * the agent ran changed them), and returns their paths.
   */
  fun recordResults(before: DocumentTrackerSnapshot): List<String>

  companion object {
    /** The checksum of [text]. */
    fun calculateChecksum(text: CharSequence): Long =
      CRC32().apply { update(text.toString().toByteArray()) }.value
  }
}

/** The on-disk checksums of tracked files at one moment; -1 for a missing file. */
data class DocumentTrackerSnapshot(val checksums: Map<String, Long>)

/** An [AgentDocumentTracker] in memory, starting from [initialChecksums]. */
class AgentDocumentTrackerImpl(initialChecksums: Map<String, Long> = emptyMap()) :
  AgentDocumentTracker {
  private val checksums = ConcurrentHashMap(initialChecksums)

  override val allChecksums: Map<String, Long>
    get() = checksums.toMap()

  override fun getChecksum(path: String): Long? = checksums[path]

  override fun setChecksum(path: String, checksum: Long) {
    checksums[path] = checksum
  }

  override fun takeSnapshot(): DocumentTrackerSnapshot =
    DocumentTrackerSnapshot(checksums.keys.associateWith { diskChecksum(it) })

  override fun recordResults(before: DocumentTrackerSnapshot): List<String> =
    before.checksums.mapNotNull { (path, old) ->
      val now = diskChecksum(path)
      if (now == old) return@mapNotNull null
      checksums[path] = now
      path
    }

  private fun diskChecksum(path: String): Long {
    val file = File(path)
    return if (file.isFile) AgentDocumentTracker.calculateChecksum(file.readText()) else -1L
  }
}

/** The error of an edit to [path] when the file changed since the agent read it. */
fun fileModifiedBySomeoneElse(response: Response.Companion, path: String): Response =
  response.error(
    "file $path was modified since it was last read; read it again before editing it",
    ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
  )
