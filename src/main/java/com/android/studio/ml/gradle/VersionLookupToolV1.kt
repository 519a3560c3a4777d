/*
 * Answers questions about a Maven library's versions. Each call's handler asks MavenVersions for
 * the versions of group_id:artifact_id and replies with one line naming the last stable version
 * and the last version overall. Any exception from the lookup or from reading the list becomes an
 * error response and does not escape the handler.
 */
package com.android.studio.ml.gradle

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

/** The V1 form of [VersionLookupTool]. */
@ToolDescription(
  summary =
    "Looks up the latest published versions of a Maven library, e.g. androidx.core:core-ktx.",
  instructions = "Use it before changing a dependency version in a build file.",
)
@ToolResult(description = "The latest stable version and the latest version of the library.")
class VersionLookupToolV1 : Tool<VersionLookupArgs> {
  override val name: String = "version_lookup"

  override fun getRunningDisplayText(args: VersionLookupArgs): String =
    "Looking up versions of ${args.group_id}:${args.artifact_id}"

  override fun getCompletedDisplayText(args: VersionLookupArgs): String =
    "Looked up ${args.group_id}:${args.artifact_id}"

  override fun createHandler(context: ToolContext, args: VersionLookupArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response {
        val coordinate = "${args.group_id}:${args.artifact_id}"
        return try {
          val versions = MavenVersions.lookUp(args.group_id, args.artifact_id)
          // Takes the last entry that isStable accepts, in the order lookUp returns the versions;
          // if no entry is stable, the reply says "none".
          val stable = versions.lastOrNull { MavenVersions.isStable(it) }
          // An empty version list makes last() throw, so that case ends in the error branch below,
          // not in a success reply.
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
