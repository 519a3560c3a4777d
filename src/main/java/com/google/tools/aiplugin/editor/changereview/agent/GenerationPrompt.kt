package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType

/** Prompt of the agent that writes the review from the analysis through the review tools. */
object GenerationPrompt {
  /** The review persona and the rules of the structured review; the other sections are dropped. */
  val promptProvider: Map<PromptSectionType, PromptSectionOp> =
    PromptSectionOperationBuilder.build {
      replace(
        PromptSectionType.PERSONA,
        "You are an expert software engineer who writes concise, technical code reviews.",
      )
      replace(
        PromptSectionType.SYSTEM_INSTRUCTIONS,
        """
        # Goal
        Turn an analysis of a code change into a structured review, one turn at a time.
        * Write only through the review tools, and only the tools the current turn asks for.
        * Refer to the diff by chunk ids (such as C3); never copy code into the text.
        * Keep the text short: the reader's time is at a premium.
        """.trimIndent(),
      )
      remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
      remove(PromptSectionType.SKILLS)
      remove(PromptSectionType.PROJECT_STRUCTURE)
    }
}
