package com.google.tools.intellij.aiplugin.outlines

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.FileContext
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.transform.AiPluginTransformSlashCommand
import com.google.tools.intellij.aiplugin.util.DiffUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext

object OutlinesModelService : Disposable {

  // A map to store and manage active outline generation jobs.
  private val jobs = ConcurrentHashMap<String, Job>()

  /**
   * Cancels an ongoing outline generation job for a given file path.
   * @param filePath The path of the file for which to cancel the outline generation.
   */
  fun cancelRequest(filePath: String) {
    jobs[filePath]?.cancel()
  }

  /**
   * Generates outlines for a given file from data provided by the external model.
   * @param project The current project.
   * @param fileContext The context of the file to analyze.
   * @return An [OutlinesData] object containing the generated outlines.
   */
  @Suppress("UnstableApiUsage")
  suspend fun generateOutlines(project: Project, fileContext: FileContext): OutlinesData {
    // Null when called outside a Job; the call is then neither tracked nor cancellable through
    // cancelRequest.
    val currentJob = currentCoroutineContext()[Job]

    val filePath = fileContext.file.path
    // The earlier job for this path is also joined, so at most one generation per file runs at a
    // time. The two-argument remove deletes the entry only if it still maps to this job, so an
    // older job finishing never unregisters a newer one.
    if (currentJob != null) {
      // Store the job in the map and cancel any previous job for the same file.
      jobs.put(filePath, currentJob)?.cancelAndJoin()
      // Add a completion handler to remove the job from the map when it's done.
      currentJob.invokeOnCompletion { jobs.remove(filePath, currentJob) }
    }

    // Step 1: Get the model provider.
    val modelProvider =
      ActiveModelProvider.getInstance().modelProvider.value
        ?: return OutlinesData(
          file = fileContext.file,
          outlines = emptyList(),
          status = OutlinesData.Status.ERROR,
          errorMessage = "No model available for transformation",
        )
    // Step 2: Create the request.
    val request =
      TransformRequest.CustomTransform(
        instructions = "",
        fileContexts = listOf(fileContext),
        slashCommand = AiPluginTransformSlashCommand.OutlinesSlashCommand,
      )
    val result =
      try {
        // Step 3: Execute the transformation with a progress indicator.
        withBackgroundProgress(
          project,
          SmlIjBundle.message(
            "aiplugin.outlines.status.bar.progress.message",
            fileContext.file.name,
          ),
          true,
        ) {
          modelProvider.transform(request, project)
        }
      } catch (e: Throwable) {
        when {
          // Cancellation, whether thrown directly or wrapped as the cause, yields CANCELLED
          // without logging and is returned rather than rethrown.
          e is CancellationException || e.cause is CancellationException -> {
            return OutlinesData(file = fileContext.file, outlines = emptyList(), status = OutlinesData.Status.CANCELLED)
          }
          else -> {
            // On error, return an OutlinesData object with an error status.
            val logger = Logger.getInstance(OutlinesModelService::class.java)
            logger.warn("Outlines transformation failed for ${fileContext.file.name}", e)
            return OutlinesData(
              file = fileContext.file,
              outlines = emptyList(),
              status = OutlinesData.Status.ERROR,
              errorMessage = "Outlines transformation failed. Error: ${e.message}",
            )
          }
        }
      }
    // Step 4: Parse the result and return the data.
    if (result?.modifiedFiles?.isNotEmpty() == true) {
      // Only the first modified file is used; any others are ignored.
      val modifiedFile = result.modifiedFiles.first()
      if (modifiedFile is ModifiedFile.EditedFile) {
        // If the current content cannot be read, an empty string is the baseline passed to the
        // parser.
        val presentFile = DiffUtils.getFileContent(fileContext.file.path) ?: ""
        val newFile = modifiedFile.newContent
        val outlines = OutlinesParser.parse(presentFile, newFile)
        return OutlinesData(
          file = fileContext.file,
          outlines = outlines,
          status = OutlinesData.Status.UP_TO_DATE,
          inEditorOutlinesVisible = AiPluginSettingsProvider.getInstance().isOutlinesInEditorEnabled,
        )
      } else {
        // A modified file that is not an edit is reported as an error.
        return OutlinesData(
          file = fileContext.file,
          outlines = emptyList(),
          status = OutlinesData.Status.ERROR,
          errorMessage = "Unexpected error during outline generation.",
        )
      }
    } else {
      // A null result or no modified files counts as up to date with no outlines, not as an error.
      return OutlinesData(
        file = fileContext.file,
        outlines = emptyList(),
        status = OutlinesData.Status.UP_TO_DATE,
      )
    }
  }

  override fun dispose() {
    // Completion handlers remove entries as jobs finish; clear drops whatever remains.
    jobs.values.forEach { it.cancel() }
    jobs.clear()
  }
}
