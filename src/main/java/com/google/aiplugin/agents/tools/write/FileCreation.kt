package com.google.aiplugin.agents.tools.write

import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the empty file [absolutePath], and its missing parent directories, and returns it as
 * [fileSystem] sees it; null when it cannot find it afterwards. An empty path is an IOException.
 */
suspend fun createFile(fileSystem: VirtualFileSystem, absolutePath: String) =
  withContext(Dispatchers.IO) {
    if (absolutePath.isEmpty()) throw IOException("the path is empty")
    val path = Path.of(absolutePath)
    path.parent?.let { Files.createDirectories(it) }
    Files.createFile(path)
    fileSystem.refreshAndFindFileByPath(absolutePath)
  }
