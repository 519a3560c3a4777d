/*
 * Runs a file-analysis tool call. It resolves the requested path to a virtual file and a PSI file,
 * rejects files that the exclusion service blocks, runs FileCritic at weak-warning level and
 * stores a text report on the tool step. Failures end as an error Response set on the step, not as
 * an exception, except cancellation, which is rethrown. The payload is set first, so the step
 * carries the arguments even when the call fails.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.analyze.Warning.Severity.ERROR
import com.google.aiplugin.agents.tools.analyze.Warning.Severity.WARNING
import com.google.aiplugin.agents.tools.analyze.Warning.Severity.WEAK_WARNING
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERROR_OCCURRED
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERR_FILE_NOT_FOUND
import com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager
import java.util.concurrent.CancellationException

/**
 * fileSystem is the file system the path is resolved against; context supplies the project and the
 * permission checker.
 */
class AnalyzeFileToolHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: AnalyzeFileToolArgs,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    try {
      step.updatePayload(AnalyzePayload(args))
      // Both lookups share one read action, and psiFile is null whenever virtualFile is.
      val (virtualFile, psiFile) =
        readAction {
          val virtualFile = findVirtualFile(args.absolutePath, fileSystem, true)
          val psiFile = virtualFile?.let { PsiManager.getInstance(context.project).findFile(it) }
          virtualFile to psiFile
        }
      if (virtualFile == null) {
        step.setResponse(
          Response.error("file not found: ${args.absolutePath}", ERR_FILE_NOT_FOUND)
        )
        return
      }
      // Reached when the file exists but PsiManager returns no PSI file for it.
      if (psiFile == null) {
        step.setResponse(Response.error("could not get PSI file", ERROR_OCCURRED))
        return
      }
      val error =
        readAction {
          val status = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
          // Only blocked statuses are reported. A status that is not blocked under the permission
          // checker, or a blocked status outside the three listed, yields null and analysis goes
          // on.
          if (status.isBlocked(context.permissionChecker)) {
            return@readAction when (status) {
              AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
                Response.error("file not in project or vcs roots", ERR_FILE_NOT_IN_PROJECT)
              AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
                Response.error("file blocked by aiexclude", ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
              AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
                Response.error("file blocked by gitignore", ERR_FILE_BLOCKED_BY_GIT_IGNORE)
              else -> null
            }
          }
          return@readAction null
        }
      if (error != null) {
        step.setResponse(error)
        return
      }
      // minLevel is the lowest severity requested; the result may report a higher severity when
      // lower levels were not finished in time.
      val minLevel = WEAK_WARNING

      val analysisResult =
        FileCritic.analyzeFile(context.project, psiFile.virtualFile, minLevel)

      // A null result means the analysis produced nothing at all, and this is reported as a
      // timeout.
      if (analysisResult == null) {
        step.setResponse(
          Response.error(
            "Analysis timed out. This can happen for very large or complex files.",
            ERR_FILE_CRITIC_TIMED_OUT,
          )
        )
        return
      }

      val response = analysisResult.warnings
      var description = FileCritic.describe(response, context.project, psiFile.virtualFile)
      // A severity above minLevel means lower levels were not reached. For example, severity ERROR
      // adds the note that only errors are listed, and an empty description becomes that note plus
      // "No issues found at this level."
      if (analysisResult.severity != minLevel) {
        val timeoutPrefix =
          when (analysisResult.severity) {
            ERROR ->
              "Analysis timed out for warnings; only errors are listed below:\n\n"
            WARNING ->
              "Analysis timed out for weak warnings; only errors and warnings are listed below:\n\n"
            else -> ""
          }
        description =
          if (description.isEmpty()) "${timeoutPrefix}No issues found at this level."
          else timeoutPrefix + description
      }
      step.setResponse(Response.success(description))
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      logger<AnalyzeFileToolHandler>().error(t)
      step.setResponse(
        Response.error("Error analyzing file: ${t.message}", ERROR_OCCURRED)
      )
    }
  }
}
