/*
 * Lets runtime agents migrate an iOS .xcassets catalog into Android resources. The handler first
 * sets the step's payload. It then checks that the project has a base folder and that the asset
 * path is a folder, and ends with an error response if either is missing. Otherwise it makes a
 * MigrationAssetRepository rooted at the project folder. It hands the arguments, both folders, the
 * repository and the step to MigrateXcassetsRun.
 */
package com.android.studio.ml.npa.tools.import_.ios

import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.project.guessProjectDir
import java.io.File
import kotlinx.serialization.Serializable

/** Migrates an iOS asset catalog to Android resources. */
@ToolDescription(
  summary = "Migrates the images, app icons and colors of an iOS asset catalog to resources.",
  description =
    "Copies raster images into drawable-mdpi/xhdpi/xxhdpi by their @1x/@2x/@3x scale, " +
      "converts SVG vectors to vector drawables, writes the catalog's colors and the hex colors " +
      "of the Swift sources to values/colors.xml, and saves the asset mappings for " +
      "query_asset_mappings.",
)
@ToolResult(description = "A summary of the migrated assets and of any failures.")
class MigrateXcassetsTool : Tool<MigrateXcassetsTool.Args> {
  override val name: String = "migrate_xcassets"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before any check, so even a failed call is shown with its asset path.
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.EDIT,
            "Migrating ${args.assetDirPath}",
            "Migrated ${args.assetDirPath}",
          )
        )
        val baseDir = context.project.guessProjectDir()
        val assetDir = File(args.assetDirPath)
        // Only assetDirPath and the project folder are checked here. resDirPath and sourceDirPath
        // are passed on as given.
        if (baseDir == null || !assetDir.isDirectory) {
          step.response = Response.error("Asset folder not found: ${args.assetDirPath}")
          return
        }
        // The repository's root is the project base folder, the same folder passed to the run.
        val repository = MigrationAssetRepository(File(baseDir.path))
        MigrateXcassetsRun(args, assetDir, repository, baseDir, step)
      }
    }

  /**
   * All paths are absolute; an empty sourceDirPath is the default when no Swift sources are given.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path of the .xcassets folder (or a folder holding it)")
    val assetDirPath: String,
    @ToolArgument(description = "Absolute path of the Android module's res folder")
    val resDirPath: String,
    @ToolArgument(description = "Absolute path of Swift sources to scan for hex colors; optional")
    val sourceDirPath: String = "",
  )

  /**
   * Extensions are lowercase and without the dot, such as "png" rather than ".png".
   */
  companion object {
    /** The asset file types migrated. */
    val ALLOWED_EXTENSIONS = setOf("png", "jpg", "jpeg", "pdf", "svg")
  }
}
