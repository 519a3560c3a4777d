/*
 * Helpers for declaration search. One splits the project into search scopes so that the given
 * module is searched before the rest. Two extension functions find a PSI element's 1-based line
 * and pull nearby source text for display. Both line helpers read from the file's document where
 * one exists. They rethrow cancellation and turn any other failure into -1 or null.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiShortNamesCache
import com.intellij.psi.util.startOffset

/**
 * Format string whose %s slot takes the symbol name.
 */
const val SYMBOL_NOT_FOUND = "symbol %s not found"

internal fun moduleScopesInProject(project: Project, module: Module?): Iterable<GlobalSearchScope> {
  // With no module the whole project is one scope; otherwise the module's own scope comes first,
  // followed by one union of every other module.
  if (module == null) return listOf(GlobalSearchScope.projectScope(project))
  val moduleScope = GlobalSearchScope.moduleScope(module)
  val otherModules =
    ProjectUtil.getModules(project).filter { it != module }.map { GlobalSearchScope.moduleScope(it) }
  // A single-module project gets only its module scope, so no empty union is built.
  return if (otherModules.isEmpty()) listOf(moduleScope)
  else listOf(moduleScope, GlobalSearchScope.union(otherModules))
}

/** Returns the 1-based line number of this element, or -1 if it cannot be determined. */
fun PsiElement.lineNumber(): Int {
  // Compiled elements are reported as -1 without reading any text.
  if (this is PsiCompiledElement) return -1
  return try {
    val file = containingFile ?: return -1
    val document = file.viewProvider.document
    val offset = startOffset

    if (document != null) {
      document.getLineNumber(offset) + 1
    } else {
      // No document available: count newlines in the file text up to the offset.
      val text = file.text
      var line = 1
      for (i in 0 until minOf(offset, text.length)) {
        if (text[i] == '\n') line++
      }
      line
    }
  } catch (e: ProcessCanceledException) {
    // Cancellation must propagate; the broad catch below would otherwise swallow it.
    throw e
  } catch (e: Exception) {
    -1
  }
}

/**
 * Returns the 1-based line number at [offset] together with the surrounding source lines
 * (at most 20 before and after), or null if the source is unavailable.
 */
fun PsiElement.lineWithSource(
  offset: Int =
    runCatching { startOffset }.getOrDefault(0),
  context: Int = 0,
  before: Int = 0,
  after: Int = 0,
  maxLineLength: Int = -1,
): Pair<Int, String>? {
  // A positive before or after overrides context; for example, context 3, before 0 and after 30
  // give 3 lines above and 20 below, because of the cap.
  val linesBefore = minOf(if (before > 0) before else context, 20)
  val linesAfter = minOf(if (after > 0) after else context, 20)

  return try {
    val file = containingFile ?: return null
    val document = file.viewProvider.document ?: return null

    // An offset equal to textLength is accepted and maps to the last line.
    if (offset < 0 || offset > document.textLength) return null

    val lineNum = document.getLineNumber(offset)
    val startLine = (lineNum - linesBefore).coerceAtLeast(0)
    // The window is clamped to the document, so near either end fewer lines than requested come
    // back.
    val endLine = (lineNum + linesAfter).coerceAtMost(document.lineCount - 1)

    val sb = StringBuilder()
    for (i in startLine..endLine) {
      val start = document.getLineStartOffset(i)
      val end = document.getLineEndOffset(i)
      val lineText = document.getText(TextRange(start, end))
      // With a positive maxLineLength each line is fully trimmed and cut; for example, limit 5
      // turns "  hello world" into "hello...". Otherwise only trailing whitespace is dropped, so
      // indentation is kept.
      val displayLine =
        if (maxLineLength > 0) {
          lineText.trim().let {
            if (it.length > maxLineLength) it.take(maxLineLength) + "..." else it
          }
        } else {
          lineText.trimEnd()
        }
      sb.append(displayLine)
      if (i < endLine) sb.append("\n")
    }
    (lineNum + 1) to sb.toString()
  } catch (e: ProcessCanceledException) {
    throw e
  } catch (e: Exception) {
    null
  }
}

/** The keywords that start declarations, with the kinds they declare. */
private val DECLARATION_KINDS =
  mapOf(
    "class" to "class",
    "interface" to "interface",
    "object" to "object",
    "enum" to "enum",
    "record" to "record",
    "typealias" to "typealias",
    "fun" to "function",
    "val" to "property",
    "var" to "property",
  )

/** The kind of the declaration [element] ("class", "function", "property"...), or null. */
fun guessType(element: PsiElement): String? {
  val firstLine = element.text.lineSequence().firstOrNull().orEmpty()
  return Regex("\\b(${DECLARATION_KINDS.keys.joinToString("|")})\\b")
    .find(firstLine)
    ?.let { DECLARATION_KINDS[it.value] }
}

/** Resolves the symbols the model names to their declarations. */
object DeclarationResolver {
  /**
   * The declarations of [symbol]: a name ("MyClass"), or a qualified name
   * ("com.example.MyClass#member"), matched in any letter case. Those in [contextFile], the file
   * the symbol is used in, or that it imports come first; without [allowCrossRepo], only those in
   * the context file's repository count. [include] and [exclude] are globs on the files' paths;
   * [permissions] (the project's settings by default) decide which files are kept from agents.
   * With [allowNonProjectDeclarations] or [includeSdkAndDepsIfAvailable], declarations outside the
   * project count too, where the IDE has their sources; with [tryGuessingSymbolByPrefix], a name
   * with no declaration falls back to the declarations whose names start with it. Declarations are
   * always resolved at once, as [allowLazyResolution] = false asks.
   *
   * @throws SymbolResolutionException when there is none, or when all are kept from agents.
   */
  fun resolve(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFile: String,
    fileSystem: VirtualFileSystem,
    permissions: PermissionChecker = PermissionChecker(emptyList(), emptyList(), project),
    allowCrossRepo: Boolean = true,
    include: String = "",
    exclude: String = "",
    maxResults: Int = Int.MAX_VALUE,
    allowNonProjectDeclarations: Boolean = false,
    tryGuessingSymbolByPrefix: Boolean = false,
    includeSdkAndDepsIfAvailable: Boolean = false,
    @Suppress("UNUSED_PARAMETER") allowLazyResolution: Boolean = true,
  ): List<SymbolSearchResult> {
    val qualified = symbol.takeIf { '.' in it || '#' in it }
    val name = symbol.substringAfterLast('#').substringAfterLast('.')
    val scope =
      if (allowNonProjectDeclarations || includeSdkAndDepsIfAvailable) {
        GlobalSearchScope.allScope(project)
      } else {
        GlobalSearchScope.projectScope(project)
      }
    val cache = PsiShortNamesCache.getInstance(project)
    val candidates =
      cache.getDeclarationsByName(name, ignoreCase = true, scope)
        .ifEmpty {
          if (!tryGuessingSymbolByPrefix) return@ifEmpty emptyList()
          (cache.allClassNames + cache.allMethodNames + cache.allFieldNames)
            .filter { it.startsWith(name, ignoreCase = true) }
            .distinct()
            .flatMap { cache.getDeclarationsByName(it, ignoreCase = false, scope) }
        }
        .filter { candidate ->
          val file = candidate.containingFile?.virtualFile ?: return@filter false
          (include.isEmpty() || matchesPattern(project, file, include)) &&
            (exclude.isEmpty() || !matchesPattern(project, file, exclude))
        }
    val byQualifiedName =
      qualified?.let { q ->
        candidates.filter { candidate ->
          val fqName = QualifiedNameProviderUtil.getQualifiedName(candidate).orEmpty()
          fqName.equals(q, ignoreCase = true) ||
            fqName.endsWith(".$q", ignoreCase = true) ||
            fqName.replace('#', '.').endsWith(q.replace('#', '.'), ignoreCase = true)
        }
      }
    val context = contextFile.takeIf { it.isNotBlank() }?.let { fileSystem.findFileByPath(it) }
    val contextText = context?.let { FileDocumentManager.getInstance().getDocument(it)?.text }
    val repository = context?.let { project.getRepositoryPath(it) }
    val matches =
      (byQualifiedName?.ifEmpty { null } ?: candidates).filter { candidate ->
        allowCrossRepo || repository == null ||
          candidate.containingFile?.virtualFile?.let { project.getRepositoryPath(it) } == repository
      }
    val aiExclude = AiExcludeService.getInstance(project)
    val (blocked, allowed) =
      matches.partition { candidate ->
        val file = candidate.containingFile?.virtualFile
        file != null && aiExclude.getExclusionStatus(file).isBlocked(permissions)
      }
    if (allowed.isEmpty()) {
      if (blocked.isNotEmpty()) {
        throw SymbolResolutionException("symbol $symbol is in files blocked by aiexclude", true)
      }
      throw SymbolResolutionException(SYMBOL_NOT_FOUND.format(symbol))
    }
    val strategy =
      QualifiedNameSearchStrategy.SearchStrategy.QUALIFIED_NAME
        .takeIf { !byQualifiedName.isNullOrEmpty() }
    return allowed
      .sortedBy { candidate -> rank(candidate, context, contextText, contextSnippet) }
      .take(maxResults)
      .map { SymbolSearchResult(it, strategy) }
  }

  /**
   * How close [candidate] is to the usage: 0 in the context file near the snippet, 1 in the
   * context file, 2 imported by it, 3 in its directory, 4 elsewhere.
   */
  private fun rank(
    candidate: PsiElement,
    context: VirtualFile?,
    contextText: String?,
    contextSnippet: String,
  ): Int {
    val file = candidate.containingFile?.virtualFile
    val fqName = QualifiedNameProviderUtil.getQualifiedName(candidate).orEmpty()
    return when {
      context == null || file == null -> 4
      file == context && contextSnippet.isNotBlank() && contextSnippet in candidate.text -> 0
      file == context -> 1
      contextText != null && "import ${fqName.substringBefore('#')}" in contextText -> 2
      file.parent == context.parent -> 3
      else -> 4
    }
  }
}
