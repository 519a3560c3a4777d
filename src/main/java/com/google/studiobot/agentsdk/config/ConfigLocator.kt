package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Engine responsible for searching and locating configuration files across different scopes.
 * It handles path constructions, recursive directory traversals, and aggregation of Scopes.
 */
class ConfigLocator(
    private val rules: List<SearchRule>
) {
    /**
     * Locates config files across the given environment.
     *
     * @param environment The configuration environment.
     * @param currentEditorFile The current active file in the editor (optional, for Editor Hierarchy lookups).
     * @return A list of located configuration files.
     */
    suspend fun locateFiles(
        environment: ConfigProjectEnvironment,
        currentEditorFile: VirtualFile? = null
    ): List<ConfigLocatedFile> {
        // Entries are added in scan order, and the final distinctBy keeps the first entry per
        // file, so that file keeps the scope of the first directory and rule that found it.
        val results = mutableListOf<ConfigLocatedFile>()

        // Map to aggregate scopes for directories (in case they overlap, e.g. project root and user home being the same directory)
        val directories = mutableMapOf<VirtualFile, MutableSet<ConfigScope>>()

        // 1. Gather Static Directories
        if (environment.homeDir != null) {
            directories.getOrPut(environment.homeDir) { mutableSetOf() }.add(ConfigScope.USER_HOME)
        }
        if (environment.projectBaseDir != null) {
            directories.getOrPut(environment.projectBaseDir) { mutableSetOf() }.add(ConfigScope.PROJECT_ROOT)
        }

        // 2. Gather Editor Hierarchy Directories
        if (currentEditorFile != null) {
            val hierarchyDirs = mutableListOf<VirtualFile>()
            // An editor file that is itself a directory is the lowest hierarchy level; otherwise
            // its parent is.
            var currentDir = readAction {
                if (currentEditorFile.isDirectory) currentEditorFile else currentEditorFile.parent
            }

            // The boundary directory is included before stopping; without a boundary, or if it is
            // never reached, the walk goes up to the filesystem root.
            while (currentDir != null) {
                hierarchyDirs.add(currentDir)
                if (environment.hierarchyStopBoundary != null && currentDir == environment.hierarchyStopBoundary) {
                    break
                }
                // A val copy gives the lambda a stable non-null value, because the captured var
                // would not smart-cast.
                val currentD = currentDir
                currentDir = readAction { currentD.parent }
            }

            // Traverse from highest ancestor to lowest directory to establish correct override order
            hierarchyDirs.reversed().forEach { dir ->
                directories.getOrPut(dir) { mutableSetOf() }.add(ConfigScope.EDITOR_HIERARCHY)
            }
        }

        // 3. Scan directories based on rules
        directories.forEach { (dir, scopes) ->
            for (rule in rules) {
                // Check if this rule applies to any of the scopes active in this directory
                val matchingScopes = rule.scopes.intersect(scopes)
                // A rule is skipped in a directory unless it shares at least one scope with that
                // directory.
                if (matchingScopes.isEmpty()) continue

                // Determine the highest precedence scope among those that match
                // Precedence is defined by the ordinal order of ConfigScope
                val highestScope = matchingScopes.maxBy { it.ordinal }

                // Scan under configured sub directories
                for (subDir in rule.paths) {
                    // An empty sub directory means the directory itself is searched.
                    val targetDir = if (subDir.isEmpty()) {
                        dir
                    } else {
                        readAction {
                            // Both separators are accepted and empty segments are dropped, so
                            // "a\\b/" and "/a/b" both resolve to [a, b].
                            val paths = subDir.split('/', '\\').filter { it.isNotEmpty() }
                            var current: VirtualFile? = dir
                            for (p in paths) {
                                current = current?.findChild(p)
                                // A missing segment yields null, which skips this sub directory.
                                if (current == null) break
                            }
                            current
                        }
                    } ?: continue

                    // A sub path that resolves to a file is ignored.
                    if (targetDir.isDirectory) {
                        if (rule.recursive) {
                            // Collect all matching files recursively
                            val found = readAction {
                                VfsUtil.collectChildrenRecursively(targetDir)
                                    .filter { !it.isDirectory && rule.filenames.contains(it.name) }
                            }
                            results.addAll(found.map {
                                ConfigLocatedFile(file = it, scope = highestScope, searchSubDir = subDir)
                            })
                        } else {
                            // Check standard file names
                            val foundStandardFile = readAction {
                                // Only the first name in fileNames order that exists as a file is
                                // taken.
                                rule.filenames.firstNotNullOfOrNull { fileName ->
                                    targetDir.findChild(fileName)?.takeIf { !it.isDirectory }
                                }
                            }
                            
                            if (foundStandardFile != null) {
                                results.add(
                                    ConfigLocatedFile(
                                        file = foundStandardFile,
                                        scope = highestScope,
                                        searchSubDir = subDir
                                    )
                                )
                            }

                            // Check local-only override file
                            val foundLocalFile = rule.localFilename?.let { localName ->
                                readAction {
                                    // The local file is added after the standard file, and both
                                    // are kept.
                                    targetDir.findChild(localName)?.takeIf { !it.isDirectory }
                                }
                            }

                            if (foundLocalFile != null) {
                                results.add(
                                    ConfigLocatedFile(
                                        file = foundLocalFile,
                                        scope = highestScope,
                                        searchSubDir = subDir
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Remove duplicates (if any match multiple rules or path overlaps)
        return results.distinctBy { it.file }
    }
}
