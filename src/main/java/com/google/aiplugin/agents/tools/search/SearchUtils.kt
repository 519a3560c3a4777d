package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.projectRelativePath
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.utils.getUniqueFile
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.nio.file.Path
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.io.path.bufferedWriter
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

const val INVALID_LINE_NUMBER = -1

val DEFAULT_LINE_AND_TEXT: Pair<Int, String> = INVALID_LINE_NUMBER to ""

const val PAGINATION_INSTRUCTIONS =
  "If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.\n"

const val BASE_SEARCH_RESULT_DESCRIPTION =
  "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes "

const val SYMBOL_ARG_DESCRIPTION =
  """The name of the declaration to find (e.g., "MyClass") or its Fully Qualified Name (e.g., "com.package.MyClass#myMethod"). CRITICAL RULES about symbol:
  1. NO SIGNATURES: Do NOT include parentheses, parameter lists, or types. (Use "song", NOT "song(String?)").
  2. SEPARATOR FOR MEMBERS: Use '#' as the separator between class and member variables or functions (e.g., "com.metrolist.music.db.DatabaseDao#song").
  3. USE FQN FOR PRECISION: If a symbol name is common, provide the Fully Qualified Name to avoid irrelevant results.
  4. CASE INSENSITIVE: Search is case-insensitive."""

const val SEMANTIC_RELATIONSHIP_INSTRUCTIONS =
  "IMPORTANT: This tool understands semantic relationships. If a search for a simple name returns too many results, do not try to add parentheses or parameters. Instead, use the Fully Qualified Name (FQN) to narrow the search to a specific package or class.\n"

// Separator for file paths that are specified as `VirtualFile`.
private const val VIRTUAL_FILE_PATH_SEPARATOR = "/"

// A set of regex metacharacters
private const val REGEX_SPECIAL_CHARS = "\\^\$.|?*+()[]{}"

// Returns the pattern if it is a valid regex, otherwise its escaped literal form.
fun sanitize(pattern: String): String {
  return try {
    // The pattern is compiled only to check that it is valid; the compiled result is discarded.
    Pattern.compile(pattern)
    pattern // Valid regex
  } catch (e: PatternSyntaxException) {
    // The escaped form matches the input text literally.
    Regex.escape(pattern) // Plain text literal
  }
}

// Crop the unintended part to make the symbol valid.
fun sanitizeSymbol(symbol: String): String {
  val trimmedSymbol = symbol.trim()
  val searchTerminatorsChars = charArrayOf(' ', '\t', '\n', '(', ':', '[', '{')

  // find the first index of character that indicate the end of symbol.
  // and returns a substring before that character.
  val index = trimmedSymbol.indexOfAny(searchTerminatorsChars)
  // Example: "  song(String?)" becomes "song" and "Foo: Int" becomes "Foo". Blank input returns
  // "".
  return if (index != -1) trimmedSymbol.substring(0, index) else trimmedSymbol
}

fun String.isLiteral(): Boolean {
  // An empty string counts as literal.
  return this.none { char -> REGEX_SPECIAL_CHARS.contains(char) }
}

/**
 * Attempts to resolve the directory the LLM provided into the full path of that directory.
 * @return the full path of the directory if it can be resolved, otherwise return the original
 *   directory string.
 */
fun Project.resolveDirectory(directory: String): String {
  if (directory.isEmpty()) return ""
  // Lookup order: VFS URL first, then an absolute local path, then a path relative to the guessed
  // project directory.
  val file =
    VirtualFileManager.getInstance().findFileByUrl(directory)
      ?: if (File(directory).isAbsolute) LocalFileSystem.getInstance().findFileByPath(directory)
      else ProjectUtil.guessProjectDir(this)?.findFileByRelativePath(directory)
  // An unresolved directory is returned unchanged for the caller to handle.
  return file?.path ?: directory
}

/**
 * Checks if a file's relative path matches a given glob pattern. The glob pattern is converted to a
 * regular expression for matching.
 */
fun matchesPattern(project: Project, virtualFile: VirtualFile, pattern: String): Boolean {
  // An empty pattern matches every file. The regex is rebuilt on each call.
  if (pattern.isEmpty()) return true
  val relativePath = virtualFile.projectRelativePath(project)
  val regex = convertGlobToRegex(pattern)
  return relativePath.matches(regex)
}

/** Converts a glob string to a Kotlin Regex object. */
fun convertGlobToRegex(glob: String): Regex {
  val regex = StringBuilder("^")
  var braceLevel = 0
  var i = 0
  while (i < glob.length) {
    when (val c = glob[i]) {
      '*' -> {
        // '**' matches any character, including path separators.
        if (i + 1 < glob.length && glob[i + 1] == '*') {
          i++
          // '**/' matches zero or more leading directories, so files at the root also match.
          if (i + 1 < glob.length && glob[i + 1] == '/') {
            regex.append("(.*/)?")
            i++
          } else {
            regex.append(".*")
          }
        } else {
          // '*' matches any non-path-separator characters.
          regex.append("[^/]*")
        }
      }
      '{' -> {
        regex.append("(")
        braceLevel++
      }
      '}' -> {
        if (braceLevel > 0) {
          regex.append(")")
          braceLevel--
        } else {
          // A "}" with no open brace is emitted as a literal character.
          regex.append("}")
        }
      }
      '?' -> regex.append(".") // '?' matches a single character.
      // ',' becomes the separator for brace alternation.
      ',' -> regex.append("|")
      else -> {
        // Handle regex special characters in the glob pattern.
        if ("()|^$+\\.".contains(c)) {
          regex.append("\\")
        }
        regex.append(c)
      }
    }
    i++
  }

  // close any remaining open braces
  repeat(braceLevel) { regex.append(")") }

  regex.append("$")
  // Matching ignores case, so "*.KT" also matches "a.kt".
  return Regex(regex.toString(), RegexOption.IGNORE_CASE)
}

/** Creates a file in the tool's storage directory from the step and writes the results to it. */
fun <T> writeJsonl(
  sessionStorage: SessionStorage,
  step: MutableToolCallStep,
  list: List<T>,
  serializer: KSerializer<T>,
): Path {
  // getUniqueFile picks the file name, so repeated calls for the same tool write separate files.
  val file = getUniqueFile(sessionStorage.getToolStorage(step), step.toolName, "jsonl")
  // Each item is encoded as one JSON object per line. use closes the writer even if encoding
  // throws.
  file.bufferedWriter().use { writer ->
    list.forEach { item ->
      writer.write(Json.encodeToString(serializer, item))
      writer.newLine()
    }
  }
  return file
}

/** Creates a file in the tool's storage directory for the tool name and writes the results to it. */
fun <T> writeJsonlV1(
  sessionStorage: com.google.aiplugin.agents.SessionStorage,
  toolName: String,
  list: List<T>,
  serializer: KSerializer<T>,
): Path {
  val file =
    com.google.aiplugin.agents.getUniqueFile(sessionStorage.getToolStorage(toolName), toolName, "jsonl")
  file.bufferedWriter().use { writer ->
    list.forEach { item ->
      writer.write(Json.encodeToString(serializer, item))
      writer.newLine()
    }
  }
  return file
}

/**
 * Example: "a\n\n  b  " becomes "a\\n  b", with a literal backslash-n. Every item stays on one
 * physical line, so the line ranges described in PAGINATION_INSTRUCTIONS line up with results.
 */
private fun String.toSingleLine(): String =
  lines().map { it.trimEnd() }.filterNot { it.isEmpty() }.joinToString("\\n")

/** Creates a file in the tool's storage directory from the step and writes the results to it. */
fun writePlainText(sessionStorage: SessionStorage, step: MutableToolCallStep, list: List<String>): Path {
  val file = getUniqueFile(sessionStorage.getToolStorage(step), step.toolName, "txt")
  file.bufferedWriter().use { writer ->
    list.forEach { item ->
      writer.write(item.toSingleLine())
      writer.newLine()
    }
  }
  return file
}

/** Creates a file in the tool's storage directory for the tool name and writes the results to it. */
fun writePlainTextV1(
  sessionStorage: com.google.aiplugin.agents.SessionStorage,
  toolName: String,
  list: List<String>,
): Path {
  val file =
    com.google.aiplugin.agents.getUniqueFile(sessionStorage.getToolStorage(toolName), toolName, "txt")
  file.bufferedWriter().use { writer ->
    list.forEach { item ->
      writer.write(item.toSingleLine())
      writer.newLine()
    }
  }
  return file
}

/** Takes the elements with total characters not exceeding [limit]. */
inline fun <T> List<T>.takeElementsNotExceedingCharsLimit(
  limit: Int = MAX_TOTAL_CHARS,
  computeLength: (T) -> Int,
): List<T> {
  var currentTotalChars = 0
  return buildList {
    for (element in this@takeElementsNotExceedingCharsLimit) {
      val length = computeLength(element)
      // Elements are kept only as an unbroken leading run. With limit 10 and lengths 4, 7, 2 only
      // the first is taken, and a first element longer than the limit yields an empty list.
      if (currentTotalChars + length <= limit) {
        currentTotalChars += length
        add(element)
      } else {
        break
      }
    }
  }
}

fun Project.getRepositoryPath(file: VirtualFile? = null): String? {
  // With no file given and no workspace file, basePath is returned without consulting the index.
  val virtualFile = file ?: workspaceFile ?: return basePath
  // Index queries need a read action. The result is null when the file lies under no content root.
  return runReadActionBlocking { ProjectFileIndex.getInstance(this).getContentRootForFile(virtualFile) }?.path
}

/**
 * Formats a list of search results into a single plain text string. If [maxResults] exceeds
 * [maxResultsInResponse], a header with the total count and, if given, the file containing the full
 * results is put before the results.
 *
 * @param project the current project.
 * @param results the results to format for the LLM.
 * @param maxResultsInResponse the maximum number of results to include in the response.
 * @param maxResults the total number of results found.
 * @param fileContainingFullResults the file path containing all results if paginated.
 * @return a formatted plain text string.
 */
fun <T> formatSearchResults(
  project: Project,
  results: Map<out String?, List<SearchToolResult<T>>>,
  maxResultsInResponse: Int,
  maxResults: Int,
  fileContainingFullResults: Path?,
) = buildString {
  // The header appears only when more results exist than fit in the response.
  if (maxResults > maxResultsInResponse) {
    append("There are $maxResults results. ")
    if (fileContainingFullResults != null) {
      appendLine(
        "You can obtain the full list by reading this file:\n${fileContainingFullResults}",
      )
    }
    appendLine("Here are the first $maxResultsInResponse results:\n")
  }
  append(formatResultsBySemanticRoot(project, results))
}.trim()

/**
 * Formats search results by grouping them by their semantic roots (Project source, Gradle, Android
 * SDK). It uses a semantic-aware strategy to nest related results.
 */
fun <T> formatResultsBySemanticRoot(
  project: Project,
  results: Map<out String?, List<SearchToolResult<T>>>,
): String {
  // A map with no entries, or with only empty lists, yields the fixed no-match text.
  if (results.isEmpty() || results.values.all { it.isEmpty() }) return "No matches found"

  val gradlePath = AndroidGradleSemanticRootProvider.current()?.getGradlePath(project)
  val androidSdk = AndroidGradleSemanticRootProvider.current()?.androidSdkPath
  val nonProjectSemanticRoots =
    listOfNotNull(
        gradlePath?.let { SemanticRoot.Gradle to it },
        androidSdk?.let { SemanticRoot.AndroidSdk to it },
      )
      .sortedByDescending { it.second.length }

  val finalGroupedResults = mutableMapOf<SemanticRoot, MutableList<SearchResultGroup<T>>>()

  for ((contentRoot, resultsUnderRoot) in results) {
    if (resultsUnderRoot.isEmpty()) continue

    val subGrouped = groupResultsBySemanticRoots(resultsUnderRoot, nonProjectSemanticRoots)
    for ((root, rootResults) in subGrouped) {
      // Results outside every known non-project root under a content root belong to the
      // project source.
      val groupRoot =
        if (root == SemanticRoot.Unclassified && contentRoot != null) SemanticRoot.ProjectSource
        else root

      // A lone result keeps its full path and is printed with that path as its label, without a
      // semantic-root prefix.
      if (rootResults.size == 1) {
        val result = rootResults.single()
        finalGroupedResults.getOrPut(groupRoot) { mutableListOf() }.add(SearchResultGroup(result.path, rootResults, false))
      } else {
        // Identify the Longest Common Ancestor (LCA) for this group of paths.
        val pathsInGroup = rootResults.map { it.path }
        val commonAncestor = findLongestCommonAncestor(pathsInGroup)

        groupWithCommonAncestor(finalGroupedResults, commonAncestor, rootResults, groupRoot)
      }
    }
  }

  return buildString {
    // Sections follow the declaration order of SemanticRoot, and groups within a section are
    // sorted by path.
    for (root in SemanticRoot.entries) {
      val groups = finalGroupedResults[root] ?: continue
      for (group in groups.sortedBy { it.path }) {
        val label = when {
            group.isAncestor -> {
                // An ancestor group with an empty path has no shared directory, so only the root
                // label is printed.
                if (group.path.isEmpty()) root.label
                else "[${root.label}] ${group.path}"
            }
            else -> group.path
        }
        appendFormattedGroup(label, group.results)
      }
    }
  }.trim()
}

private fun <T> groupWithCommonAncestor(
  map: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  commonAncestor: String,
  resultsToGroup: List<SearchToolResult<T>>,
  root: SemanticRoot,
) {
  // If there is no common ancestor, don't nest this group into anything.
  // i.e., print the result as plain individual lines of files.
  if (commonAncestor.isEmpty()) {
    map.getOrPut(root) { mutableListOf() }.add(SearchResultGroup("", resultsToGroup, true))
    return
  }

  for (result in resultsToGroup) {
    // Transform to a relative path based on the group header.
    val path = result.path.substring(commonAncestor.length)
    // This rewrites the path of the caller's result objects in place, so the printed lines are
    // relative to the group header. With ancestor "/a/b", "/a/b/c.kt" becomes "c.kt", and a result
    // equal to the ancestor becomes "".
    result.path = if (path.equals(VIRTUAL_FILE_PATH_SEPARATOR)) path else path.removePrefix(VIRTUAL_FILE_PATH_SEPARATOR)
  }

  map.getOrPut(root) { mutableListOf() }.add(
    SearchResultGroup(commonAncestor, resultsToGroup, true)
  )
}

private fun <T> groupResultsBySemanticRoots(
  results: List<SearchToolResult<T>>,
  semanticRoots: List<Pair<SemanticRoot, String>>,
) = buildMap<SemanticRoot, MutableList<SearchToolResult<T>>> {
  for (result in results) {
    var foundRoot = false

    for ((root, rootPath) in semanticRoots) {
      // The root must match exactly or be followed by "/", so "/sdk2/x" is not counted under
      // "/sdk". The first matching root wins; roots are sorted longest first, so a nested root
      // takes precedence over its parent.
      if (result.path == rootPath || result.path.startsWith("$rootPath$VIRTUAL_FILE_PATH_SEPARATOR")) {
        getOrPut(root) { mutableListOf() }.add(result)
        foundRoot = true
        break
      }
    }

    if (!foundRoot) {
      getOrPut(SemanticRoot.Unclassified) { mutableListOf() }.add(result)
    }
  }
}

/**
 * Finds the longest common ancestor (directory) for a list of file paths. If the common prefix is
 * not an exact match up to a separator (/), it backs up to the parent directory. Returns the path
 * itself for a single element, and an empty string if the input is empty or if no common ancestor
 * other than root exists.
 */
fun findLongestCommonAncestor(paths: List<String>): String {
  // A single path is its own ancestor, so a one-element list returns that path unchanged. An empty
  // list returns "".
  if (paths.size <= 1) return paths.firstOrNull() ?: ""

  val common = paths.reduce { acc, s -> acc.commonPrefixWith(s) }
  // The common prefix counts as a full segment only if each path equals it or continues with "/".
  // For "/a/bc/x" and "/a/bd/y" the prefix "/a/b" fails this and is cut back to "/a".
  val isFullSegment =
    paths.all { it == common || it.startsWith("$common$VIRTUAL_FILE_PATH_SEPARATOR") }

  // For "/a/b/x" and "/a/b/y" the prefix is "/a/b/", which is not a full segment, and cutting at
  // the last "/" gives "/a/b". For "/x" and "/y" the result is "", and for "C:/a" and "C:/b" it is
  // "C:"; both then yield "".
  val lca =
    if (isFullSegment) common.removeSuffix(VIRTUAL_FILE_PATH_SEPARATOR)
    else common.substringBeforeLast(VIRTUAL_FILE_PATH_SEPARATOR, "")

  // remove the root ancestor, such as "/" and "C:"
  if (lca.isEmpty() || lca.matches(Regex("^[a-zA-Z]:$"))) return ""

  return lca
}

private fun <T> StringBuilder.appendFormattedGroup(
  label: String,
  resultsInGroup: List<SearchToolResult<T>>
) {
  if (resultsInGroup.isEmpty()) return

  append(label)
  if (resultsInGroup.size == 1) {
    val textForResults = resultsInGroup.single().formatAllResults("  ")
    // When a result has no formatted body, the label ends the line without a trailing colon.
    if (textForResults.isBlank()) append('\n') else appendLine(":").append(textForResults)
  } else {
    appendLine(":")
    for (result in resultsInGroup) {
      val displayPath = result.path
      append("  $displayPath")

      val textForResults = result.formatAllResults("    ")
      if (textForResults.isBlank()) append('\n') else appendLine(":").append(textForResults)
    }
  }
}

fun CoroutineScope.createMonitorJob(action: suspend () -> Unit): Job? =
  if (StudioBotFlags.getInstance().isToolTimeoutMonitorEnabled) {
    // The first action runs after 30 seconds and then repeats every 30 seconds until the scope is
    // cancelled. An exception from the action ends the loop.
    launch {
      while (true) {
        delay(30.toDuration(DurationUnit.SECONDS))
        action()
      }
    }
  } else {
    // When the flag is off, no job is started and callers receive null.
    null
  }
