package com.google.studiobot.agentsdk.trajectory

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A snapshot of a trajectory. [destructiveModificationCount] counts the clears and rollbacks made
 * before it, so a saver knows when steps already written were taken back.
 */
@Serializable
data class ImmutableTrajectory(
  override val id: String,
  @Serializable(with = PersistableStepsSerializer::class) override val steps: List<Step>,
  @Transient val destructiveModificationCount: Int = 0,
  @Transient private val debugMode: Boolean = false,
) : Trajectory {
  override val executionSteps: List<Step>
    get() = steps.filter { it.isSentToModel() }

  override val timelineSteps: List<Step>
    get() = if (debugMode) steps else steps.filter { it.isShownInTimeline() }

  /** The steps that can be saved. */
  fun getPersistableSteps(): List<PersistableStep> = steps.filterIsInstance<PersistableStep>()
}

/** System, function and context steps are shown in the timeline only in debug mode. */
internal fun Step.isShownInTimeline(): Boolean =
  this !is SystemStep && this !is ContextStep && this !is CompressionStep &&
    type != StepType.FUNCTION

/** Saves the [PersistableStep]s of a step list; the others are left out. */
internal object PersistableStepsSerializer : KSerializer<List<Step>> {
  private val delegate = ListSerializer(PersistableStep.serializer())

  override val descriptor: SerialDescriptor = delegate.descriptor

  override fun serialize(encoder: Encoder, value: List<Step>) =
    encoder.encodeSerializableValue(delegate, value.filterIsInstance<PersistableStep>())

  override fun deserialize(decoder: Decoder): List<Step> = decoder.decodeSerializableValue(delegate)
}
