/*
 * Declares the version_lookup tool. Each call builds a handler that first shows a progress payload
 * and then fetches the version list of group_id:artifact_id through MavenVersions. It answers with
 * the newest stable version and the newest version overall, or with an error response when the
 * lookup throws.
 */
package com.android.studio.ml.gradle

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
import kotlinx.serialization.Serializable

/** Looks up the published versions of a library. */
@ToolDescription(
  summary =
    "Looks up the latest published versions of a Maven library, e.g. androidx.core:core-ktx.",
  instructions = "Use it before changing a dependency version in a build file.",
)
@ToolResult(description = "The latest stable version and the latest version of the library.")
class VersionLookupTool : Tool<VersionLookupArgs> {
  override val name: String = "version_lookup"

  override fun createHandler(context: ToolContext, args: VersionLookupArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Group and artifact joined by a colon, used in both display texts and in the response.
        val coordinate = "${args.group_id}:${args.artifact_id}"
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.WEB,
            "Looking up versions of $coordinate",
            "Looked up $coordinate",
          )
        )
        // Any exception from the lookup, such as a network failure or a library in neither
        // repository, turns into an error response and does not fail the call.
        step.response =
          try {
            // lookUp returns a non-empty list or throws, so versions.last() below always has a
            // value.
            val versions = MavenVersions.lookUp(args.group_id, args.artifact_id)
            // Picks the last entry with no alpha, beta, rc or similar marker. For example, with
            // 1.0.0, 1.1.0 and 1.2.0-beta01, stable is 1.1.0 and latest is 1.2.0-beta01. With no
            // stable entry, the response says none.
            val stable = versions.lastOrNull { MavenVersions.isStable(it) }
            Response.success(
              "$coordinate: latest stable version ${stable ?: "none"}, " +
                "latest version ${versions.last()}"
            )
          } catch (e: Exception) {
            Response.error("Could not look up the versions of $coordinate: ${e.message}")
          }
      }
    }
}

/**
 * The snake-case property names are the argument names the model fills in.
 */
@Serializable
data class VersionLookupArgs(
  @ToolArgument("The group id, e.g. androidx.core.") val group_id: String,
  @ToolArgument("The artifact id, e.g. core-ktx.") val artifact_id: String,
)
