/*
 * Records one model turn as an immutable, serializable step that grows from streamed updates. Each
 * call to addDelta returns a new copy in which text pieces are appended, single values are
 * replaced and tool calls are merged. The stored status alone decides whether the step is final.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The implementation of [ModelResponseStep] that contains all information about the model's turn. */
@Serializable
@SerialName("ModelResponseStep")
internal data class ModelResponseStepImpl(
  override val id: String,
  override val thought: String?,
  override val text: String?,
  @Serializable(with = BlobSerializer::class) override val image: Blob?,
  override val thoughtSignature: String?,
  override val usage: ModelUsageStats?,
  override val modelName: String?,
  override val toolCalls: List<ToolCall>,
  override val status: StepStatus,
  override val processedText: String? = null,
) : ModelResponseStep, PersistableStep {
  override val type: StepType
    get() = StepType.MODEL_RESPONSE

  /**
   * The step is final exactly when its status reports a final state.
   */
  override fun isFinalState(): Boolean =
    status.isFinalState

  /**
   * A model response step is always counted as sent to the model.
   */
  override fun isSentToModel(): Boolean =
    true

  /**
   * Internal method to append bits from a [ModelResponse] update. This is not exposed via the
   * [ModelResponseStep] interface.
   */
  internal fun addDelta(modelResponse: ModelResponse): ModelResponseStepImpl {
    // Text is concatenated: "Hel" plus "lo" gives "Hello", and text stays null only when both
    // parts are null. Absent delta values keep the old ones. Status and id are carried over
    // unchanged.
    return copy(
      thought =
        if (thought == null && modelResponse.deltaThinking == null) null
        else (thought ?: "") + (modelResponse.deltaThinking ?: ""),
      text =
        if (text == null && modelResponse.deltaText == null) null
        else (text ?: "") + (modelResponse.deltaText ?: ""),
      thoughtSignature = modelResponse.deltaSignature ?: this.thoughtSignature,
      usage = modelResponse.usage ?: usage,
      modelName = modelResponse.modelName ?: this.modelName,
      toolCalls = modelResponse.deltaToolCalls.fold(toolCalls) { acc, it -> acc.mergedWith(it) },
    )
  }

  /**
   * Omits id, image, status, model name and processed text, and shows only the total token count
   * from usage.
   */
  override fun toString(): String =
    "ModelResponseStepImpl(" +
      "thoughtSignature=$thoughtSignature, " +
      "thought=$thought, " +
      "text=$text, " +
      "toolCalls=$toolCalls, " +
      "tokenCount=${usage?.totalTokens})"
}
