/*
 * Exposes an agent tool that resolves a list of Android resource references against a context file
 * and returns the outcomes as JSON. createHandler binds the tool context and arguments into a
 * Handler. Its handle method first finds the context file in the virtual file system, then
 * resolves each reference in order through AndroidResourceResolver, and finally serializes all
 * per-reference results into one response. A missing context file ends the call with an error
 * before any reference is resolved. A failure on one reference is recorded in its own entry and
 * does not stop the others.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.runtime.internal.StabilityInferred
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import kotlinx.serialization.json.Json

/** Tool to resolve Android resource references (e.g., color, theme attributes) to their values. */
@StabilityInferred(parameters = 1)
@ToolDescription(
  summary = "Resolves Android resource references (@color/..., ?attr/...) to values.",
  description = "Looks up variations of a resource or theme attribute across configurations.",
  instructions = "Pass the references as a list and the absolute path of the context layout file.",
  examples =
    ["""resolve_resource(references = ["?attr/colorPrimary", "@color/black"], contextFile = "/path/to/layout.xml")"""],
)
class ResolveResourceToolV1 : Tool<ResolveResourceArgs> {
  override val name: String = "resolve_resource"


  override fun getRunningDisplayText(args: ResolveResourceArgs): String =
    "Resolving resources: ${args.references.joinToString(", ")}"

  override fun getCompletedDisplayText(args: ResolveResourceArgs): String =
    "Resolved resources: ${args.references.joinToString(", ")}"



  override fun createHandler(context: ToolContext, args: ResolveResourceArgs): ToolHandler =
    Handler(context, args)

  private class Handler(private val context: ToolContext, private val args: ResolveResourceArgs) :
    ToolHandler {
    override suspend fun handle(): Response {
      val project = context.invocationContext.project
      val absolutePath = args.contextFile
      // Passing true lets the lookup refresh the virtual file system, so a file that exists on
      // disk but is not yet known to it can still be found.
      val contextVirtualFile =
        VfsUtil.findFileByIoFile(File(absolutePath), true)
          ?: return Response.error(
            "Context file not found: $absolutePath",
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )

      // The output keeps the order and count of the input list, so two references always yield two
      // entries even if one of them fails.
      val results =
        args.references.map { reference ->
          when (val result = AndroidResourceResolver.resolve(project, contextVirtualFile, reference)) {
            is ResolveResult.Success ->
              ResolvedReference(reference, result.resolvedValues)
            is ResolveResult.Error -> ResolvedReference(reference, error = result.message)
          }
        }

      return Response.success(
        jsonSerializer.encodeToString(ResolveResourceResponse.serializer(), ResolveResourceResponse(results))
      )
    }
  }

  companion object {
    /**
     * Null properties and properties left at their default value are omitted, so each entry holds
     * only the fields that apply to it.
     */
    private val jsonSerializer = Json {
      prettyPrint = true
      encodeDefaults = false
      explicitNulls = false
    }
  }
}
