// Host stand-in: the IDE's UnifiedDiffWriter, here writing unified diffs with `git diff
// --no-index`.
package com.intellij.openapi.diff.impl.patch

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import java.nio.file.Files
import java.nio.file.Path

/** Writes changes as a unified diff. */
object UnifiedDiffWriter {
  /** The unified diff of [changes], with paths relative to the project folder. */
  fun write(project: Project, changes: List<Change>): String =
    changes.joinToString("") { change ->
      val before = change.beforeRevision
      val after = change.afterRevision
      val dir = Files.createTempDirectory("diff")
      try {
        val args = listOf(save(before, dir.resolve("a")), save(after, dir.resolve("b")))
        val process =
          ProcessBuilder(listOf("git", "diff", "--no-index", "--no-color", "--") + args).start()
        val hunks = process.inputStream.bufferedReader().readText().substringAfter("\n@@", "")
        process.waitFor()
        val header = "--- ${name(project, before, "a/")}\n+++ ${name(project, after, "b/")}\n"
        // A pure rename has no hunks but its header.
        if (hunks.isNotEmpty()) "$header@@$hunks"
        else if (before != null && after != null && name(project, before, "") != name(project, after, "")) header
        else ""
      } finally {
        dir.toFile().deleteRecursively()
      }
    }

  private fun save(revision: ContentRevision?, file: Path): String {
    val content = revision?.content ?: return "/dev/null"
    return Files.writeString(file, content).toString()
  }

  private fun name(project: Project, revision: ContentRevision?, prefix: String): String =
    revision?.let {
      prefix + project.baseDir.toAbsolutePath().relativize(it.file.ioFile.toPath().toAbsolutePath())
    } ?: "/dev/null"
}
