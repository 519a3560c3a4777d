/*
 * Compares two screenshot folders image by image and records the outcome as a Markdown table plus
 * a JSON summary. The handler validates both directories, walks the before tree for PNGs and pairs
 * each one with a same-named file at the top level of the after directory. Each pair is compared
 * in comparePair, at most three concurrently, and mismatches may be described by the invocation's
 * model. Compared results come first in the report, followed by the screenshots that had no
 * counterpart, and the summary counts both.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Performs an automated batch visual comparison of all screenshots and writes a genuine visual audit report.",
  description =
    "Recursively discovers all PNG screenshots in the before and after directories, aligns them by base name, " +
      "performs safe pixel-by-pixel comparisons, saves red-highlighted diff images for mismatches, " +
      "queries the multi-modal AI model for key visual details, and writes a verified visual audit progress report table to the output path. " +
      "ALWAYS use this tool to generate the visual audit report—never write or fake the table manually.",
)
@ToolResult(description = "A JSON object summarizing the batch verification results (total pairs, matches, mismatches, and report path).")
class VerifyBatchVisualParityTool : Tool<VerifyBatchVisualParityArgs> {
  override val name: String = "verify_batch_visual_parity"

  override val payloadSerializer: KSerializer<out ToolCallPayload<VerifyBatchVisualParityArgs>>
    get() = SimplePayload.serializer(VerifyBatchVisualParityArgs.serializer())

  override fun createHandler(context: ToolContext, args: VerifyBatchVisualParityArgs): ToolHandler {
    return Handler(context, args)
  }

  override val serializationId: String
    get() = "SimplePayload_VerifyBatchVisualParityTool_v1"

  private class Handler(private val context: ToolContext, private val args: VerifyBatchVisualParityArgs) :
    ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // The payload is set before any file work, so the running text is shown for the whole
      // comparison.
      step.updatePayload(
        SimplePayload(
          args = args,
          icon = ToolIconEnum.GENERIC,
          runningDisplayText = "Running batch visual parity verification...",
          completedDisplayText = "Completed batch visual parity verification."
        )
      )

      val project = context.project

      // 1. Resolve paths
      val beforeDir = resolveProjectFile(project, args.beforeDirectoryPath)
      val afterDir = resolveProjectFile(project, args.afterDirectoryPath)

      // A path that exists but is a regular file fails this check too and is reported as not
      // found.
      if (!withContext(Dispatchers.IO) { beforeDir.exists() && beforeDir.isDirectory }) {
        step.setResponse(Response.error("Before directory not found at: ${args.beforeDirectoryPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }

      if (!withContext(Dispatchers.IO) { afterDir.exists() && afterDir.isDirectory }) {
        step.setResponse(Response.error("After directory not found at: ${args.afterDirectoryPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }

      // 2. Discover & Align Pairs
      val beforePngs = withContext(Dispatchers.IO) {
        findPngFiles(beforeDir)
      }
      // Only an empty before tree stops here; an empty after directory turns every screenshot into
      // a missing result and is caught at the alignment check below.
      if (beforePngs.isEmpty()) {
        step.setResponse(Response.error("No screenshots found in before directory: ${args.beforeDirectoryPath}", ToolExecutionStatus.ERROR_OCCURRED))
        return
      }

      val alignedPairs = mutableListOf<AlignedPair>()
      val missingResults = mutableListOf<PairResult>()

      withContext(Dispatchers.IO) {
        val seenBasenames = mutableSetOf<String>()

        // Base names are deduplicated in walk order, so before/a/home.png and before/b/home.png
        // both map to after/home.png and only the first one found is compared.
        for (beforeFile in beforePngs) {
          val baseName = beforeFile.nameWithoutExtension
          if (seenBasenames.contains(baseName)) continue
          seenBasenames += baseName

          val relativePath = baseName
          // The counterpart is looked up only directly inside afterDir, not in its subdirectories,
          // and always with a lowercase .png extension.
          val afterFile = File(afterDir, "$baseName.png")

          if (afterFile.exists()) {
            alignedPairs += AlignedPair(relativePath, beforeFile, afterFile)
          } else {
            // A screenshot with no counterpart counts as a mismatch with 0% similarity.
            missingResults += PairResult(relativePath, false, 0.0, "Missing Compose screenshot: $baseName.png")
          }
        }
      }

      // With no pairs at all the run ends with an error even if missing results exist, and no
      // report is written.
      if (alignedPairs.isEmpty()) {
        step.setResponse(Response.error("Could not align any screenshot pairs by base name between the directories.", ToolExecutionStatus.ERROR_OCCURRED))
        return
      }

      // Model and config used to describe mismatches
      val invocationContext = context as? InvocationContext
      // Without an InvocationContext the model is null and mismatches are reported by pixel count
      // only.
      val model = invocationContext?.model
      val config = invocationContext?.generationConfig ?: GenerationConfig.defaultForAgent()

      // 3. Auto-Compare Matched Pairs in Parallel (at most three at a time)
      val semaphore = Semaphore(3)
      val compareResults = coroutineScope {
        val deferredResults = alignedPairs.map { pair ->
          async {
            semaphore.withPermit {
              comparePair(pair, model, config)
            }
          }
        }
        deferredResults.awaitAll()
      }

      val results = compareResults + missingResults

      // 4. Prepare Markdown Table Report
      val reportFile = resolveProjectFile(project, args.reportOutputPath)

      withContext(Dispatchers.IO) {
        // The result of mkdirs is ignored; if the directory cannot be created, writeText below
        // throws instead.
        reportFile.parentFile?.mkdirs()
      }

      // 5. Write Results Table
      val sb = StringBuilder()
      sb.append("# Verified Visual Audit Report\n\n")
      sb.append("| Screenshot Filename | Comparison Status | Similarity Score | Discrepancy Summary |\n")
      sb.append("|---|---|---|---|\n")

      var totalMatches = 0
      var totalMismatches = 0

      for (res in results) {
        val statusText = if (res.isMatch) "Match" else "Mismatch"
        // Every result is counted exactly once, so matches plus mismatches equal results.size.
        if (res.isMatch) totalMatches++ else totalMismatches++

        val similarityText = "%.2f%%".format(java.util.Locale.US, res.similarity * 100.0)
        // Only matches carry null discrepancies. Line breaks are flattened and pipes escaped so a
        // multi-line model answer stays inside a single table cell.
        val summaryText =
          (res.discrepancies ?: "No visual discrepancies detected.")
            .replace("\r", " ")
            .replace("\n", " ")
            .replace("|", "\\|")

        sb.append("| ${res.relativePath} | $statusText | $similarityText | $summaryText |\n")
      }

      withContext(Dispatchers.IO) {
        reportFile.writeText(sb.toString())
      }

      // 6. Build & Return Summary
      val summary =
        BatchParitySummary(
          totalPairs = results.size,
          totalMatches = totalMatches,
          totalMismatches = totalMismatches,
          reportPath = reportFile.absolutePath,
        )

      // totalPairs includes the missing screenshots, not just the compared pairs.
      val summaryJson = JSON.encodeToString(BatchParitySummary.serializer(), summary)
      step.setResponse(Response.success(summaryJson))
    }

    // Recursively collects PNG files, skipping previously generated diff images.
    private fun findPngFiles(dir: File): List<File> {
      val pngs = mutableListOf<File>()
      // walkTopDown descends into every subdirectory. Files with the diff_ prefix, which
      // comparePair writes next to after screenshots, are skipped in case a scanned tree contains
      // them.
      dir.walkTopDown().forEach { file ->
        if (file.isFile && file.extension.lowercase(Locale.US) == "png" && !file.name.startsWith("diff_")) {
          pngs.add(file)
        }
      }
      return pngs
    }

    private suspend fun comparePair(
      pair: AlignedPair,
      model: ModelApi?,
      config: GenerationConfig,
    ): PairResult {
      val imagesPair =
        withContext(Dispatchers.IO) {
          try {
            // ImageIO.read returns null for formats it cannot decode, and a thrown exception also
            // becomes null, so both cases end in the decode-error result below.
            ImageIO.read(pair.beforeFile) to ImageIO.read(pair.afterFile)
          } catch (e: Exception) {
            null
          }
        }

      val img1 = imagesPair?.first
      val img2 = imagesPair?.second

      if (img1 == null || img2 == null) {
        return PairResult(pair.relativePath, false, 0.0, "Error: Failed to read or decode image bytes.")
      }

      // For after/home.png the diff goes to after/diff_home.png and replaces any earlier diff of
      // that name.
      val diffFile = java.io.File(pair.afterFile.parentFile, "diff_${pair.afterFile.name}")
      val rawResult =
        withContext(Dispatchers.IO) {
          computeRawDiff(img1, img2, diffFile)
        }

      // All three conditions must hold: 99.5% similarity with a PSNR of 34 still counts as a
      // mismatch, as does any difference in dimensions.
      val isMatch =
        rawResult.dimensionsMatch &&
          rawResult.similarityPercentage >= 99.0 &&
          rawResult.psnr >= 35.0

      // Compute unified similarity (absolute float percentage 0.0 to 1.0 format for output report)
      val similarity = rawResult.similarityPercentage / 100.0

      // Deleting the diff on a match means diff images remain only for mismatched pairs.
      if (isMatch) {
        try {
          withContext(Dispatchers.IO) {
            diffFile.delete()
          }
        } catch (e: Exception) {
          // ignore diff image cleanup errors
        }
        return PairResult(pair.relativePath, true, similarity, null)
      } else {
        if (model == null) {
          return PairResult(
            pair.relativePath,
            false,
            similarity,
            "Mismatched pixels: ${rawResult.mismatchedPixels}. (Model not available for detailed description).",
          )
        }

        // The prompt names image 1 as the before file and image 2 as the after file, so the blob
        // list below must keep that order.
        val prompt =
          "Compare these two images: the first one (image 1) is the baseline XML rendering, and the second one (image 2) is the Jetpack Compose rendering.\n" +
            "Provide a detailed, itemized list of all visual discrepancies between the two layouts, focusing on elements position, alignment shifts, padding/margins, typography thickness/style, scroll state, shape dimensions, and color mismatches.\n" +
            "If they are identical, just say \"The images match.\""

        // Failures in reading the files, creating blobs or streaming are turned into a mismatch
        // result that carries the exception message.
        return try {
          val (beforeBytes, afterBytes) =
            withContext(Dispatchers.IO) {
              pair.beforeFile.readBytes() to pair.afterFile.readBytes()
            }

          val blobs =
            listOf(
              context.blobFactory.createBlob(beforeBytes, ImageComparisonUtils.getMimeType(pair.beforeFile)),
              context.blobFactory.createBlob(afterBytes, ImageComparisonUtils.getMimeType(pair.afterFile)),
            )

          val messages = listOf(UserChatMessage(prompt, blobs))
          val systemPrompt =
            "You are a visual comparison assistant. Your role is purely to describe the differences between two layout renderings."

          val request = ModelRequest(systemPrompt, emptyList(), messages, config)
          var collectedText = ""

          // Streamed chunks are joined in arrival order into a single description.
          model.streamGenerateContent(request).collect { chunk ->
            collectedText += chunk.text
          }

          val description = collectedText.trim()
          // A blank model answer falls back to the mismatched pixel count.
          PairResult(pair.relativePath, false, similarity, description.ifEmpty { "Mismatched pixels: ${rawResult.mismatchedPixels}." })
        } catch (e: Exception) {
          PairResult(pair.relativePath, false, similarity, "Mismatched pixels: ${rawResult.mismatchedPixels}. (AI visual query error: ${e.message}).")
        }
      }
    }
  }

  /**
   * relativePath holds only the base name, which is what the report shows.
   */
  private data class AlignedPair(val relativePath: String, val beforeFile: java.io.File, val afterFile: java.io.File)

  /**
   * similarity ranges from 0.0 to 1.0; discrepancies is null only for matched pairs.
   */
  private data class PairResult(val relativePath: String, val isMatch: Boolean, val similarity: Double, val discrepancies: String?)
}
