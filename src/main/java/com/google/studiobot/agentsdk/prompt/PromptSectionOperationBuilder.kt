package com.google.studiobot.agentsdk.prompt

/** Collects the changes an agent makes to the default system prompt, one per section. */
class PromptSectionOperationBuilder {
  private val operations = linkedMapOf<PromptSectionType, PromptSectionOp>()

  /** Sets section [type] to [content]. */
  fun replace(type: PromptSectionType, content: String) {
    operations[type] = PromptSectionOp.Replace(type, content)
  }

  /** Adds [content] at the end of section [type]. */
  fun append(type: PromptSectionType, content: String) {
    operations[type] = PromptSectionOp.Append(type, content)
  }

  /** Leaves section [type] out. */
  fun remove(type: PromptSectionType) {
    operations[type] = PromptSectionOp.Remove(type)
  }

  companion object {
    /** The changes that [block] makes, by section. */
    fun build(
      block: PromptSectionOperationBuilder.() -> Unit
    ): Map<PromptSectionType, PromptSectionOp> =
      PromptSectionOperationBuilder().apply(block).operations.toMap()

    /** A prompt made of [systemInstruction] alone: every other section is left out. */
    fun createSystemInstructionAndRemoveAllOthers(
      systemInstruction: String
    ): Map<PromptSectionType, PromptSectionOp> = build {
      PromptSectionType.entries.forEach { remove(it) }
      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstruction)
    }
  }
}
