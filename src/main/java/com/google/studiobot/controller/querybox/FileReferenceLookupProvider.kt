/*
 * Walks the project's base directory on the IO dispatcher and collects the files and folders whose
 * name starts with the prefix, ignoring case, as file references. Folders named "build" or
 * starting with "." are skipped with all their contents. The root itself never matches. The walk
 * stops as soon as the collected count reaches the limit.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.Project
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds the project's files and folders whose name starts with the typed prefix. */
class FileReferenceLookupProvider : ModelAgnosticReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> =
    withContext(Dispatchers.IO) {
      val found = mutableListOf<QueryReference>()
      // A project without a base path yields an empty list and nothing is walked.
      val root = Path.of(project.basePath ?: return@withContext emptyList())
      Files.walkFileTree(
        root,
        object : SimpleFileVisitor<Path>() {
          override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            val name = dir.fileName?.toString().orEmpty()
            // The root is exempt, so a project whose own folder is hidden or named "build" is
            // still searched.
            if (dir != root && (name.startsWith(".") || name == "build")) {
              return FileVisitResult.SKIP_SUBTREE
            }
            return visit(dir, QueryReference.Category.FOLDERS)
          }

          override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult =
            visit(file, QueryReference.Category.FILES)

          private fun visit(path: Path, category: QueryReference.Category): FileVisitResult {
            val name = path.fileName?.toString() ?: return FileVisitResult.CONTINUE
            if (path != root && name.startsWith(prefix, ignoreCase = true)) {
              val reference = FileReference(path, path.toString(), category, name)
              if (filter(reference)) found += reference
            }
            // The count is checked after every visited path, matched or not. With a limit of 20,
            // the walk terminates right after the 20th reference is added. A limit of 0 ends it at
            // the root with an empty list, and references rejected by the filter do not count.
            return if (found.size < maxReferences) FileVisitResult.CONTINUE
            else FileVisitResult.TERMINATE
          }
        },
      )
      found
    }
}
