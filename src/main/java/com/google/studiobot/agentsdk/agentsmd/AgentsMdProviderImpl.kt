package com.google.studiobot.agentsdk.agentsmd

import com.google.studiobot.agentsdk.config.ConfigLocator
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.agentsdk.config.SearchRule
import com.google.studiobot.datamodel.config.ConfigScope
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * Implementation of [AgentsMdFileProvider].
 *
 * @param environmentOverride Optional [ConfigProjectEnvironment] used instead of computing one.
 */
class AgentsMdProviderImpl(private val environmentOverride: ConfigProjectEnvironment? = null) :
  AgentsMdFileProvider {

  companion object {
    private val AGENTS_MD = listOf("GEMINI.md", "AGENTS.md", "AGENT.md")
    private const val LOCAL_AGENTS_MD = "AGENTS.local.md"
  }

  override suspend fun getAgentsMdFiles(
    project: Project,
    currentEditorFile: VirtualFile?,
  ): Map<Path, String> {

    val rules =
      listOf(
        // Global file lookup rule.
        SearchRule(
          scopes = setOf(ConfigScope.USER_HOME, ConfigScope.PROJECT_ROOT),
          paths = listOf("", ".agents"),
          filenames = AGENTS_MD,
          localFilename = LOCAL_AGENTS_MD,
        ),
        // The AGENTS.md config files from the parent hierarchy of the edited file.
        SearchRule(
          scopes = setOf(ConfigScope.EDITOR_HIERARCHY),
          paths = listOf(""),
          filenames = AGENTS_MD,
          localFilename = LOCAL_AGENTS_MD,
        ),
      )

    val environment = environmentOverride ?: ConfigProjectEnvironment.compute(project)

    val files = ConfigLocator(rules).locateFiles(environment, currentEditorFile)
    // Insertion order is kept: located files in locator order, each followed depth-first by its
    // imports, and the final map keeps that order.
    val agentsMds = linkedMapOf<VirtualFile, String>()

    // 1. Process all located files and their referenced imports recursively.
    for (locatedFile in files) {
      processAgentsMdFile(locatedFile.file, agentsMds)
    }

    // 2. Convert the resulting map of virtual files to a map of NIO paths to strings.
    val result =
      readAction {
        agentsMds.entries
          .mapNotNull { (virtualFile, content) ->
            try {
              // Files with no local NIO path are logged and dropped from the result.
              virtualFile.toNioPath().toAbsolutePath().normalize() to content
            } catch (e: UnsupportedOperationException) {
              Logger.getInstance(AgentsMdProviderImpl::class.java)
                .warn("Could not get NIO path for ${virtualFile.path}", e)
              null
            }
          }
          .toMap()
      }

    return result
  }

  /**
   * Processes a single AGENTS.md file. If it hasn't been processed before, it reads its content and
   * recursively processes any referenced files.
   */
  private suspend fun processAgentsMdFile(
    file: VirtualFile,
    agentsMds: MutableMap<VirtualFile, String>,
  ) {
    // Avoid processing the same file multiple times to prevent infinite loops in case of circular imports.
    if (file in agentsMds) return

    // Unreadable files are not recorded, so a later reference to them tries again.
    val content = readFileContent(file) ?: return

    agentsMds[file] = content
    findReferencedFiles(file, content, agentsMds)
  }

  /**
   * Scans the content of an AGENTS.md file for `@path` references (the text after '@' up to the next
   * whitespace), resolves them against the file's directory and recurses on referenced markdown files.
   */
  private suspend fun findReferencedFiles(
    file: VirtualFile,
    content: String,
    agentsMds: MutableMap<VirtualFile, String>,
  ) {
    var currentIndex = 0
    while (currentIndex < content.length) {
      val atIndex = content.indexOf('@', currentIndex)
      if (atIndex == -1) break
      val filePathStr = content.drop(atIndex + 1).takeWhile { !it.isWhitespace() }
      // Resumes just past the token, so "see @a.md now" (@ at 4, token length 4) continues at
      // index 9; a bare "@" advances one character.
      currentIndex = atIndex + filePathStr.length + 1
      if (filePathStr.isEmpty()) continue

      val filePath =
        try {
          Path.of(filePathStr)
        } catch (e: Exception) {
          Logger.getInstance(AgentsMdProviderImpl::class.java)
            .warn("Failed to parse file path: $filePathStr", e)
          continue
        }

      val absPath =
        readAction {
          // A file without a parent has nothing to resolve against, so the reference is skipped.
          val parent = file.parent ?: return@readAction null
          try {
            // A relative reference resolves against the referencing file's directory; an absolute
            // one is used as is by Path.resolve.
            parent.toNioPath().resolve(filePath)
          } catch (e: Exception) {
            Logger.getInstance(AgentsMdProviderImpl::class.java)
              .warn("Failed to resolve absolute path for $filePathStr", e)
            null
          }
        } ?: continue

      // Use VfsUtil to find the VirtualFile corresponding to the resolved path.
      val importedFile = VfsUtil.findFileByIoFile(absPath.toFile(), true)

      // If the referenced file is valid and has not been processed yet, recurse.
      if (importedFile != null && importedFile !in agentsMds) {
        // Only non-directory files with the exact extension "md" are followed; other existing
        // targets are ignored.
        val isImportFileValid = !importedFile.isDirectory && importedFile.extension == "md"

        if (isImportFileValid) {
          val importContent = readFileContent(importedFile) ?: continue
          // Recorded before recursing, so a cycle such as a.md -> b.md -> a.md stops at the
          // membership check instead of looping.
          agentsMds[importedFile] = importContent
          findReferencedFiles(importedFile, importContent, agentsMds)
        }
      }
    }
  }

  /**
   * Reads the text content of a [VirtualFile].
   */
  private suspend fun readFileContent(file: VirtualFile): String? {
    if (
      !file.isValid ||
        file.isDirectory ||
        !file.exists() ||
        file.canonicalFile == null
    ) {
      return null
    }

    return try {
      // An open editor document wins over disk content, so unsaved edits are returned.
      readAction { FileDocumentManager.getInstance().getDocument(file)?.text ?: VfsUtil.loadText(file) }
    } catch (e: Exception) {
      Logger.getInstance(AgentsMdProviderImpl::class.java).warn("Could not read ${file.path}", e)
      null
    }
  }
}
