/*
 * Lets a V1 agent call a tool of the agent runtime. Each V1 call builds a throwaway tool-call step
 * and an empty trajectory, then runs the runtime handler on a RuntimeContext. That context
 * forwards the project, permission checker, document tracker and model queries to the V1 context.
 * The step's response is then mapped to a V1 Response by its status. Session folders are rewrapped
 * as Storage, and input requests always throw.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.datamodel.data.AbstractBlobFactory
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import com.google.studiobot.agentsdk.tools.Tool as RuntimeTool
import com.google.studiobot.agentsdk.tools.ToolContext as RuntimeToolContext

/**
 * Offers the agent runtime's [tool] to V1 agents: a call runs its handler on a runtime context
 * made from the V1 one. Permissions the V1 rules do not already grant are refused, since a V1
 * call cannot ask the user through the runtime.
 */
class V2ToolAsV1<Args : Any>(private val tool: RuntimeTool<Args>) : Tool<Args> {
  override val name: String
    get() = tool.name

  override fun getRunningDisplayText(args: Args) = "Running ${tool.name}"

  override fun getCompletedDisplayText(args: Args) = "Ran ${tool.name}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      // coroutineScope gives the runtime context a scope bound to this call. handle returns only
      // after every coroutine the handler launched in it has finished.
      override suspend fun handle(): Response = coroutineScope {
        // The step starts with an empty argument map. The runtime handler writes its result into
        // step.response, which is read back below.
        val step = MutableToolCallStepImpl(tool.name, emptyMap())
        // A random id and no earlier steps, so a handler that looks back through the trajectory
        // finds nothing before this call.
        val trajectory = ImmutableTrajectory(UUID.randomUUID().toString(), emptyList())
        tool.createHandler(RuntimeContext(context, this), args).run(step, trajectory)
        val response = step.response
        // Any status but OK becomes a V1 error carrying the step's message.
        if (response.executionStatus == ToolExecutionStatus.OK) Response.success(response.message)
        else Response.error(response.message)
      }
    }

  /** The runtime's view of a V1 tool call [v1]. */
  private class RuntimeContext(private val v1: ToolContext, override val scope: CoroutineScope) :
    RuntimeToolContext {
    override val project = v1.project
    override val permissionChecker: PermissionChecker = v1.permissions
    override val documentTracker = v1.invocationContext.documentTracker
    /**
     * New Storage wrappers over the V1 roots, so tool folders and allow lists follow Storage below
     * rather than the V1 storage objects.
     */
    override val sessionStorage: SessionStorage = Storage(v1.sessionStorage.root)
    override val rootSessionStorage: SessionStorage = Storage(v1.rootSessionStorage.root)
    /**
     * Blobs are kept in the V1 session's "blobs" tool folder.
     */
    override val blobFactory =
      object : AbstractBlobFactory() {
        override val storageLocation: Path = v1.sessionStorage.getToolStorage("blobs")
      }

    /**
     * Only the request text is forwarded: the system prompt and the web-search flag are dropped,
     * and a null answer becomes an empty string.
     */
    override suspend fun queryModel(
      request: String,
      systemPrompt: String?,
      enableWebSearch: Boolean,
    ) = v1.queryModel(request).orEmpty()

    override suspend fun <ResultT> requestUserInput(
      step: MutableToolCallStep,
      request: UserRequest<ResultT>,
    ): ResultT = throw UnsupportedOperationException("A V1 tool call cannot ask the user.")

    /**
     * Only an AbstractPermissionRequest can be checked against the V1 rules. Any other request, or
     * any decision but Approved, counts as refused.
     */
    override suspend fun isPermissionApproved(
      step: MutableToolCallStep,
      request: PermissionRequest,
    ): Boolean {
      val decision =
        (request as? AbstractPermissionRequest)?.let {
          permissionChecker.getDecision(PermissionChecker.Context(project, permissionChecker), it)
        }
      if (decision is PermissionDecision.Approved) return true
      // The refusal is written into the step, so handle returns it to the V1 agent as an error.
      step.response =
        com.google.studiobot.datamodel.tools.Response.error(
          "Not allowed without the user's approval.",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      return false
    }
  }

  /** A session folder [root] for the runtime tools. */
  private class Storage(override val root: Path) : SessionStorage {
    /**
     * Each wrapper allows only its own root folder.
     */
    override val allowListedLocations: List<Path> = listOf(root)

    /**
     * Makes root/toolName on demand; mkdirs leaves an existing folder as it is.
     */
    override fun getToolStorage(toolName: String): Path =
      root.resolve(toolName).also { it.toFile().mkdirs() }
  }
}
