/*
 * Converts agent conversation events into Gemini telemetry events and logs them through
 * MetricsReporter. As a conversation manager listener, it attaches one ConversationListener per
 * conversation id when a conversation is created or loaded, and detaches it when the conversation
 * is deleted. Each attached listener records child-to-parent trajectory links while a user query
 * runs. It also forwards tool-call, model-request and model-interaction events to private
 * handlers. Every handler first builds an envelope from the conversation metadata and the parent
 * map, then logs one agent or server event; dispose empties both maps.
 */
package com.android.studio.ml.bot.reporting

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.GeminiTelemetryEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

@StabilityInferred(parameters = 0)
public class AgentTelemetryReporter : ConversationManagerListener, Disposable {
  /**
   * Keyed by conversation id. A present key makes registerConversationListener skip a
   * conversation, so each conversation gets at most one listener from this reporter, and the
   * stored instance is the one onConversationDeleted later passes to removeListener.
   */
  private val listeners: ConcurrentHashMap<String, ConversationListener> = ConcurrentHashMap()

  /**
   * Mapping of child trajectory IDs to their parent trajectory IDs. Only populated for trajectories
   * that have a parent.
   */
  private val trajectoryToParent: ConcurrentHashMap<String, String> = ConcurrentHashMap()

  /**
   * Step status maps as DONE to SUCCESS, INVALID to INTERNAL_ERROR and INTERRUPTED to INTERRUPTED;
   * every other status becomes UNKNOWN_STATUS.
   */
  private fun onToolCallFinished(conversation: Conversation, event: ConversationEvent.ToolCallFinished) {
    val eventEnvelope = createEventEnvelope(conversation, event)
    val executionStatus = when (event.step.status) {
        StepStatus.DONE -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.SUCCESS
        StepStatus.INVALID -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.INTERNAL_ERROR
        StepStatus.INTERRUPTED -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.INTERRUPTED
        else -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.UNKNOWN_STATUS
      }
    // durationInMillis leaves out blocked time while agentTimeInMillis keeps it. For example,
    // durationMs 5000 with blockedDurationMs 3000 reports 2000 and 5000.
    val toolExecutionSpan: GeminiTelemetryEvent.ToolExecutionSpan =
      GeminiTelemetryEvent.ToolExecutionSpan(
        toolName = event.step.toolName,
        toolCallId = event.step.id,
        durationInMillis = (event.durationMs - event.blockedDurationMs),
        agentTimeInMillis = event.durationMs,
        status = executionStatus,
        responseStatus = event.step.response.executionStatus.toResponseStatus(),
        toolSpecificMetadata = ToolSpecificMetadataExtractors.extractMetadata(event.step),
      )
    MetricsReporter.getInstance().logGeminiTelemetryEvent(GeminiTelemetryEvent.AgentEvent(eventEnvelope = eventEnvelope,
      componentSpan = toolExecutionSpan))
  }

  /**
   * Logs a server event carrying the message count, the system prompt length in characters and the
   * character total from calculateRequestSize.
   */
  private fun onModelRequestStarted(
    conversation: Conversation,
    event: ConversationEvent.ModelRequestStarted,
  ) {
    val eventEnvelope = createEventEnvelope(conversation, event)
    val requestEvent =
      GeminiTelemetryEvent.RequestEvent(
        messageListSize = event.request.messages.size,
        systemPromptSize = event.request.systemPrompt.length,
        requestSize = calculateRequestSize(event.request),
      )
    MetricsReporter.getInstance().logGeminiTelemetryEvent(GeminiTelemetryEvent.ServerEvent(eventEnvelope = eventEnvelope,
      requestEvent = requestEvent))
  }

  private fun createEventEnvelope(
    conversation: Conversation,
    event: ConversationEvent,
  ): GeminiTelemetryEvent.EventEnvelope {
    // The metadata is read once here for the model id.
    val metadataValue = conversation.metadata.value
    // A Custom model id reports its own id and a Default one reports the literal "default". With
    // no model id, modelId stays null.
    val modelId = when (val modelIdInner = metadataValue.modelId) {
        is ModelId.Custom -> {
          modelIdInner.id
        }
        is ModelId.Default -> {
          "default"
        }
        null -> null
      }
    // This reads metadata.value again, and the provider class is null when no model id is set.
    val modelProviderId = conversation.metadata.value.modelId?.providerClass
    val trajectoryId = event.trajectoryId
    // The result is null for a trajectory with no recorded parent, including one whose entry
    // onUserQueryFinished has already removed.
    val parentTrajectoryId = trajectoryToParent[event.trajectoryId]
    val conversationId = event.conversationId
    // The trajectory id becomes the message id and the conversation id the thread id. Every
    // envelope from this class is flagged as agentic chat.
    return GeminiTelemetryEvent.EventEnvelope(
      messageId = trajectoryId,
      threadId = conversationId,
      parentMessageId = parentTrajectoryId,
      isAgenticChat = true,
      modelId = modelId,
      modelProviderId = modelProviderId,
    )
  }

  // Sums the character lengths of all textual parts of the request.
  private fun calculateRequestSize(request: ModelRequest): Long {
    // Lengths are String.length counts, not tokens or bytes. For example, a 10-character system
    // prompt, one tool with a 4-character name, a 6-character description and a 20-character JSON
    // schema, and one 5-character user message give 45.
    var size = 0L
    size += request.systemPrompt.length
    size +=
      request.tools.sumOf {
        // Each tool adds its name and description lengths plus its schema size. That size is the
        // raw JSON length, or for a Parameters schema the sum of each parameter's name and
        // description lengths.
        it.name.length +
          it.description.length +
          when (val inputSchema = it.inputSchema) {
            is InputSchema.Json -> inputSchema.jsonInputSchema.length
            is InputSchema.Parameters -> inputSchema.parameters.sumOf { param -> param.name.length + param.description.length }
          }
      }
    for (message in request.messages) {
      when (message) {
        is ModelChatMessage -> {
          size += message.text.length
          // A null thought or thought signature adds nothing.
          size += message.thought?.length ?: 0
          size += message.thoughtSignature?.length ?: 0
          // Each tool call adds the lengths of its id, name and argument string.
          size += message.toolCalls.sumOf { call -> call.id.length + call.name.length + call.args.length }
        }
        is ToolResultChatMessage -> {
          size += message.text.length
          // Each tool response adds its name, tool call id and response text lengths.
          size += message.toolResponses.sumOf { response ->
              response.name.length + response.toolCallId.length + response.response.length
            }
        }
        is UserChatMessage -> {
          size += message.text.length
        }
      }
    }
    return size
  }

  private fun onModelInteractionFinished(
    conversation: Conversation,
    event: ConversationEvent.ModelInteractionFinished,
  ) {
    val eventEnvelope = createEventEnvelope(conversation, event)
    // Without usage data nothing is logged, even though the envelope was already built.
    val usage = event.modelResponseStep.usage ?: return
    val responseEvent =
      GeminiTelemetryEvent.ResponseEvent(
        responseInputToken = usage.inputTokens.toInt(),
        responseOutputToken = usage.outputTokens.toInt(),
        responseCachedToken = usage.cacheReadTokens.toInt(),
        responseModelVersion = event.modelResponseStep.modelName,
      )

    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(
        GeminiTelemetryEvent.ServerEvent(eventEnvelope = eventEnvelope, responseEvent = responseEvent)
      )
  }

  /**
   * Most statuses map to the constant with the same name. INVALID_ARGUMENTS and INVALID_URL gain
   * an ERR_ prefix, and UNDEFINED_STATUS becomes UNKNOWN_RESPONSE_STATUS. There is no else branch,
   * so a new ToolExecutionStatus constant needs a branch here before this compiles.
   */
  private fun ToolExecutionStatus.toResponseStatus(): GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus {
    return when (this) {
        ToolExecutionStatus.OK -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.OK
        ToolExecutionStatus.ERROR_OCCURRED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERROR_OCCURRED
        ToolExecutionStatus.ERR_FILE_NOT_FOUND ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_NOT_FOUND
        ToolExecutionStatus.ERR_FILE_INACCESSIBLE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_INACCESSIBLE
        ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_NOT_IN_PROJECT
        ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
        ToolExecutionStatus.ERR_IO_EXCEPTION ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_IO_EXCEPTION
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_USER_REJECTED_PROPOSAL
        ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FINISHED_SUCCESSFULLY
        ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FINISHED_WITH_ERRORS
        ToolExecutionStatus.BUILD_FAILED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FAILED
        ToolExecutionStatus.BUILD_INTERRUPTED ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_INTERRUPTED
        ToolExecutionStatus.GRADLE_ERR_NO_MODULES ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_NO_MODULES
        ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_NOT_ANDROID
        ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_MODULE_NOT_FOUND
        ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
        ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_VARIANT_NOT_FOUND
        ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_WRONG_ARTIFACT
        ToolExecutionStatus.GRADLE_ERR_MISSING_DATA ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_MISSING_DATA
        ToolExecutionStatus.BUILD_TASK_NOT_FOUND ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_TASK_NOT_FOUND
        ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
        ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_CRITIC_TIMED_OUT
        ToolExecutionStatus.ERR_FILE_IS_DIRECTORY ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_IS_DIRECTORY
        ToolExecutionStatus.ERR_INVALID_LINE_RANGE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_LINE_RANGE
        ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
        ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
        // A write whose new text matches the current file is reported as an OK response.
        ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.OK
        ToolExecutionStatus.MALFORMATTED_TOOL_CALL ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.MALFORMATTED_TOOL_CALL
        ToolExecutionStatus.INVALID_ARGUMENTS ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_ARGUMENTS
        ToolExecutionStatus.INVALID_URL ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_URL
        ToolExecutionStatus.SUB_AGENT_RESULT ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.SUB_AGENT_RESULT
        ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE
        ToolExecutionStatus.UNDEFINED_STATUS ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.UNKNOWN_RESPONSE_STATUS
        ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED ->
          GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.TOOL_EXECUTION_INTERRUPTED
      }
  }

  /**
   * Created and loaded conversations take the same registration path, so a conversation seen by
   * both is registered only once.
   */
  override fun onConversationCreated(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  override fun onConversationDeleted(conversation: Conversation) {
    // Nothing happens when no listener was stored for the id. Otherwise the stored listener is
    // taken out of the map and removed from the conversation.
    listeners.remove(conversation.id)?.also(conversation::removeListener)
  }

  override fun onConversationLoaded(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  private fun registerConversationListener(conversation: Conversation) {
    val studioBotFlags = StudioBotFlags.getInstance()
    // The flag is checked only when a conversation is registered, so a later flag change affects
    // only conversations created or loaded afterwards.
    if (!studioBotFlags.isAgentV2TelemetryEnabled || listeners.containsKey(conversation.id)) {
      return
    }

    val listener: ConversationListener =
      object : ConversationListener {
        // Only queries that carry a parent trajectory are recorded, so top-level trajectories
        // never appear in the map.
        override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {
            event.parentTrajectoryId?.let {
              trajectoryToParent[event.trajectoryId] = it
            }
        }

        override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
            // Removing the entry when the query ends keeps the map from growing across queries.
            // Events for this trajectory after this point get a null parent in their envelope.
            trajectoryToParent.remove(event.trajectoryId)
        }

        // The anonymous listener captures the conversation, so the handlers can read its metadata
        // for the envelope.
        override fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {
          this@AgentTelemetryReporter.onToolCallFinished(conversation, event)
        }

        override fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {
          this@AgentTelemetryReporter.onModelRequestStarted(conversation, event)
        }

        override fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {
          this@AgentTelemetryReporter.onModelInteractionFinished(conversation, event)
        }
      }
    // The listener is stored under the conversation id before it is attached, so the same instance
    // can later be found and removed on deletion.
    listeners[conversation.id] = listener
    conversation.addListener(listener)
  }

  /**
   * Both maps are cleared. Listeners already passed to addListener are not removed from their
   * conversations here.
   */
  override fun dispose() {
    listeners.clear()
    trajectoryToParent.clear()
  }
}
