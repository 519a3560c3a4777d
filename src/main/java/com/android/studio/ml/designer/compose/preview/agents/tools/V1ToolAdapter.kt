/*
 * Offers a V1 agent tool through the agent runtime's Tool interface. The name, the description
 * text and the args serializer come from the wrapped V1 tool and its annotations. A call builds a
 * V1ToolContext from the runtime's ToolContext, and from its InvocationContext when it has one,
 * then runs the V1 handler and maps the V1 response onto the step. A null response becomes an
 * empty success, an error status becomes an error with the same-named ToolExecutionStatus, and
 * anything else becomes a success carrying the status text. The payload is published before the
 * run and again once a response exists.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.bot.features.ModelApiModel
import com.google.aiplugin.agents.InvocationContext as V1InvocationContext
import com.google.aiplugin.agents.Response as V1Response
import com.google.aiplugin.agents.SessionStorage as V1SessionStorage
import com.google.aiplugin.agents.Tool as V1Tool
import com.google.aiplugin.agents.tools.ToolContext as V1ToolContext
import com.google.aiplugin.agents.tools.ToolDescription as V1ToolDescription
import com.google.aiplugin.agents.tools.ToolResult as V1ToolResult
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescriptionText
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer

/**
 * Offers the V1 [tool] to agents of the agent runtime: a call runs the V1 handler on a V1 context
 * made from the runtime's, and its response becomes the step's.
 */
abstract class V1ToolAdapter<Args : Any>(
  private val tool: V1Tool<Args>,
  private val serializer: KSerializer<Args>,
) : Tool<Args> {
  override val name: String
    get() = tool.name

  override val toolDescription: ToolDescriptionText
    get() {
      // The V1 tool class must carry ToolDescription, because its fields are read without a null
      // check; ToolResult is optional and yields a null description when absent.
      val description = tool.javaClass.getAnnotation(V1ToolDescription::class.java)
      return ToolDescriptionText(
        description.summary,
        description.description,
        description.instructions,
        description.examples.toList(),
        tool.javaClass.getAnnotation(V1ToolResult::class.java)?.description,
      )
    }

  override fun argsSerializer(): KSerializer<Args> = serializer

  /** The payload of a call with [args]; [response] is the V1 handler's, once it answered. */
  protected open fun payload(args: Args, response: V1Response?): ToolCallPayload<Args> =
    SimplePayload(
      args,
      ToolIconEnum.GENERIC,
      tool.getRunningDisplayText(args),
      tool.getCompletedDisplayText(args),
    )

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is shown with no response yet, so the running text appears while the V1
        // handler works.
        step.updatePayload(payload(args, null))
        // Only an InvocationContext carries the conversation id and the model. For any other
        // context, the session id falls back to the trajectory id and the model is null.
        val invocation = context as? InvocationContext
        // The V1 context reuses the runtime's project, permission checker and document tracker.
        // Its storages wrap the roots of the runtime's session and root session storage. Model
        // output chunks are turned into blobs through the runtime's blob factory.
        val v1Context =
          V1ToolContext(
            V1InvocationContext(
              project = context.project,
              sessionId = invocation?.conversationId ?: trajectory.id,
              permissions = context.permissionChecker,
              documentTracker = context.documentTracker,
              model =
                invocation?.model?.let { api ->
                  ModelApiModel(api) { chunk ->
                    context.blobFactory.createBlob(chunk.data, chunk.mimeType.toString())
                  }
                },
              sessionStorage = V1SessionStorage(context.sessionStorage.root),
              rootSessionStorage = V1SessionStorage(context.rootSessionStorage.root),
            )
          )
        // handle may return null, and that case is answered below with an empty success.
        val response = tool.createHandler(v1Context, args).handle()
        // The payload is refreshed only for a non-null response, so an override of payload sees
        // the V1 response once it exists.
        response?.let { step.updatePayload(payload(args, it)) }
        step.response =
          when {
            response == null -> Response.success("")
            // The runtime status is matched by enum name, so a V1 status whose name equals a
            // ToolExecutionStatus entry keeps that entry, and any other name falls back to
            // ERROR_OCCURRED. The message prefers error, then status, then an empty string.
            response.executionStatus.isError ->
              Response.error(
                response.error ?: response.status ?: "",
                ToolExecutionStatus.entries.find { it.name == response.executionStatus.name }
                  ?: ToolExecutionStatus.ERROR_OCCURRED,
              )
            else -> Response.success(response.status ?: "")
          }
      }
    }
}
