package com.google.studiobot.agentsdk.prompt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A change to one section of the system prompt. */
@Serializable
sealed class PromptSectionOp {
  /** The section changed; saved as `section`, `type` being the name of the kind of change. */
  abstract val type: PromptSectionType

  /** The section's text after this change, given its text [current] before it (null: none). */
  abstract fun apply(current: String?): String?

  /** Sets the section to [content]. */
  @Serializable
  @SerialName("Replace")
  data class Replace(
    @SerialName("section") override val type: PromptSectionType,
    val content: String,
  ) : PromptSectionOp() {
    override fun apply(current: String?): String = content
  }

  /** Adds [content] at the end of the section, on a new paragraph. */
  @Serializable
  @SerialName("Append")
  data class Append(
    @SerialName("section") override val type: PromptSectionType,
    val content: String,
  ) : PromptSectionOp() {
    override fun apply(current: String?): String =
      if (current.isNullOrBlank()) content else "$current\n\n$content"
  }

  /** Leaves the section out of the prompt. */
  @Serializable
  @SerialName("Remove")
  data class Remove(@SerialName("section") override val type: PromptSectionType) :
    PromptSectionOp() {
    override fun apply(current: String?): String? = null
  }
}
