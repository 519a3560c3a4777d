package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.analyze.Warning.Severity
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.withTimeoutOrNull

/** How long the analysis of one severity level may take. */
private const val LEVEL_TIMEOUT_MS = 10_000L

/** Checks files for problems before and after the agent edits them. */
object FileCritic {
  /**
   * The problems found in a file, down to [severity]: the least serious level analyzed before time
   * ran out.
   */
  data class AnalysisResult(val warnings: List<Warning>, val severity: Severity)

  /** How an edit changed the problems of a file. */
  data class ChangeAnalysis(
    val introduced: List<Warning>,
    val fixed: List<Warning>,
    val stillPresent: List<Warning>,
  ) {
    /** [message] about the edit, followed by the problems it brought in. */
    fun describe(message: String, project: Project, file: VirtualFile): String =
      if (introduced.isEmpty()) message
      else "$message, but it introduced these problems:\n" + describe(introduced, project, file)
  }

  /**
   * The problems in [file], of [minLevel] or worse; each level is analyzed in turn, the most
   * serious first. Null when not even the errors were found in time.
   */
  suspend fun analyzeFile(
    project: Project,
    file: VirtualFile,
    minLevel: Severity = Severity.WEAK_WARNING,
  ): AnalysisResult? {
    val document = readAction { FileDocumentManager.getInstance().getDocument(file) } ?: return null
    var result: AnalysisResult? = null
    for (level in Severity.entries.filter { it <= minLevel }) {
      val warnings =
        withTimeoutOrNull(LEVEL_TIMEOUT_MS) {
          readAction {
            DaemonCodeAnalyzerImpl.getHighlights(document, level.toHighlightSeverity(), project)
              .filter { it.severity.toSeverity() == level }
              .map { Warning(level, it.description, document.getLineNumber(it.startOffset) + 1) }
          }
        } ?: break
      result = AnalysisResult(result?.warnings.orEmpty() + warnings, level)
    }
    return result
  }

  /**
   * How the edit of [file] changed its problems from [before]. Problems in [previousWarnings],
   * which earlier edits brought in and reported, count as still present.
   */
  suspend fun analyzeChanges(
    project: Project,
    file: VirtualFile,
    before: AnalysisResult,
    previousWarnings: List<CriticIssue> = emptyList(),
  ): ChangeAnalysis? {
    val after = analyzeFile(project, file, before.severity) ?: return null
    val beforeMessages = before.warnings.map { it.message }.toSet()
    val previousMessages = previousWarnings.map { it.message }.toSet()
    val afterMessages = after.warnings.map { it.message }.toSet()
    val (stillPresent, introduced) =
      after.warnings.partition { it.message in beforeMessages || it.message in previousMessages }
    return ChangeAnalysis(
      introduced = introduced,
      fixed = before.warnings.filter { it.severity <= after.severity && it.message !in afterMessages },
      stillPresent = stillPresent,
    )
  }

  /** [warnings] as text for the model, one a line; says so when there is none. */
  fun describe(warnings: List<Warning>, project: Project, file: VirtualFile): String =
    warnings.joinToString("\n") { "${file.path}:${it.line}: ${it.severity}: ${it.message}" }
      .ifEmpty { "No issues found." }

  /** Saves the edits of [document], so the analysis sees them. */
  fun flushDocumentEdits(project: Project, document: Document) {
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    FileDocumentManager.getInstance().saveDocument(document)
  }

  /** [warning] as the issue a tool call shows. */
  fun toCriticIssue(warning: Warning): CriticIssue =
    CriticIssue(warning.message, warning.severity.name, warning.line)

  /** The problems earlier edits of the file at [path] in [trajectory] brought in. */
  fun getPreviouslyIntroducedWarnings(trajectory: Trajectory, path: String): List<CriticIssue> =
    trajectory.steps
      .filterIsInstance<ToolCallStep>()
      .mapNotNull { it.payload as? FileEditToolPayload<*> }
      .filter { it.absolutePath == path }
      .flatMap { it.criticResult?.introduced.orEmpty() }

  private fun Severity.toHighlightSeverity() =
    when (this) {
      Severity.ERROR -> HighlightSeverity.ERROR
      Severity.WARNING -> HighlightSeverity.WARNING
      Severity.WEAK_WARNING -> HighlightSeverity.WEAK_WARNING
    }

  private fun HighlightSeverity.toSeverity() =
    when {
      this >= HighlightSeverity.ERROR -> Severity.ERROR
      this >= HighlightSeverity.WARNING -> Severity.WARNING
      else -> Severity.WEAK_WARNING
    }
}
