package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells which project files agents must not see: those matched by `.aiexclude` files (an empty one
 * matches its whole folder) and those git ignores through `.gitignore` files.
 */
class AiExcludeService(private val project: Project) : com.android.tools.idea.studiobot.AiExcludeService {
  /** Why a file may be kept from agents. */
  enum class ExclusionStatus {
    ALLOWED,
    EXCLUDED_BY_AIEXCLUDE,
    EXCLUDED_BY_GITIGNORE,
    NOT_IN_PROJECT_OR_VCS,
  }

  private class IgnoreRule(val regex: Regex, val negated: Boolean, val dirOnly: Boolean)

  private class IgnoreFile(val lastModified: Long, val rules: List<IgnoreRule>)

  private val ignoreFiles = ConcurrentHashMap<String, IgnoreFile>()

  /** Returns the status of [file]; files in archives and other file systems are allowed. */
  fun getExclusionStatus(file: VirtualFile): ExclusionStatus =
    if (file.isInLocalFileSystem) getExclusionStatus(File(file.path)) else ExclusionStatus.ALLOWED

  /** True if an `.aiexclude` file keeps [path] from agents. */
  override fun isFileExcluded(path: Path): Boolean =
    getExclusionStatus(path.toFile()) == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE

  /** True if an `.aiexclude` file keeps [file] from agents. */
  override fun isFileExcluded(file: VirtualFile): Boolean =
    getExclusionStatus(file) == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE

  private fun getExclusionStatus(file: File): ExclusionStatus {
    val base = project.basePath?.let { File(it).safeCanonicalFile().toPath() }
    val path = file.safeCanonicalFile().toPath()
    if (base == null || !path.startsWith(base)) return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    return when {
      isIgnored(base, path, file.isDirectory, AIEXCLUDE) -> ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
      isIgnored(base, path, file.isDirectory, GITIGNORE) -> ExclusionStatus.EXCLUDED_BY_GITIGNORE
      else -> ExclusionStatus.ALLOWED
    }
  }

  /** Checks [path] and each folder above it, up to [base], against the [fileName] rules. */
  private fun isIgnored(base: Path, path: Path, isDirectory: Boolean, fileName: String): Boolean {
    val names = base.relativize(path).map { it.toString() }.filter { it.isNotEmpty() }
    for (i in 1..names.size) {
      val candidateIsDir = i < names.size || isDirectory
      var ignored = false
      for (j in 0 until i) {
        val dir = base.resolve(names.take(j).joinToString(File.separator))
        val relative = names.subList(j, i).joinToString("/")
        for (rule in rules(dir.resolve(fileName).toFile())) {
          if (rule.dirOnly && !candidateIsDir) continue
          if (rule.regex.matches(relative)) ignored = !rule.negated
        }
      }
      if (ignored) return true
    }
    return false
  }

  private fun rules(file: File): List<IgnoreRule> {
    if (!file.isFile) return emptyList()
    val cached = ignoreFiles[file.path]
    if (cached != null && cached.lastModified == file.lastModified()) return cached.rules
    val lines = file.readLines().map { it.trimEnd() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    val patterns = if (lines.isEmpty() && file.name == AIEXCLUDE) listOf("**") else lines
    val rules = patterns.map(::toRule)
    ignoreFiles[file.path] = IgnoreFile(file.lastModified(), rules)
    return rules
  }

  /** Turns one gitignore-style line into a rule on "/"-separated relative paths. */
  private fun toRule(line: String): IgnoreRule {
    val negated = line.startsWith("!")
    var pattern = line.removePrefix("!").removePrefix("\\")
    val dirOnly = pattern.endsWith("/")
    pattern = pattern.trimEnd('/')
    val anchored = pattern.contains('/')
    pattern = pattern.removePrefix("/")
    val regex = StringBuilder(if (anchored) "" else "(?:.*/)?")
    var i = 0
    while (i < pattern.length) {
      val c = pattern[i]
      when {
        pattern.startsWith("**/", i) -> { regex.append("(?:.*/)?"); i += 2 }
        pattern.startsWith("**", i) -> { regex.append(".*"); i++ }
        c == '*' -> regex.append("[^/]*")
        c == '?' -> regex.append("[^/]")
        c == '[' && pattern.indexOf(']', i) > i -> {
          val end = pattern.indexOf(']', i)
          regex.append("[").append(pattern.substring(i + 1, end).replace("\\", "\\\\").replaceFirst("!", "^")).append("]")
          i = end
        }
        else -> regex.append(Regex.escape(c.toString()))
      }
      i++
    }
    return IgnoreRule(Regex(regex.toString()), negated, dirOnly)
  }

  companion object {
    private const val AIEXCLUDE = ".aiexclude"
    private const val GITIGNORE = ".gitignore"

    /** The service of [project]. */
    fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)
  }
}

/**
 * True if a file of this status must be kept from the agent using [permissionChecker]. Files
 * outside the project are blocked unless [outsideProject] says the user already allowed their
 * folder; git-ignored files unless their access is allowed.
 */
fun AiExcludeService.ExclusionStatus.isBlocked(
  permissionChecker: PermissionChecker,
  outsideProject: Boolean = false,
): Boolean =
  when (this) {
    AiExcludeService.ExclusionStatus.ALLOWED -> false
    AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> true
    AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
      !SimplePermissionState.isApproved(
        permissionChecker.settings.getPermissionState(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION)
      )
    AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> !outsideProject
  }
