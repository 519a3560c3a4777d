/*
 * Holds the prompt used when generating a code review: a persona and system instructions written
 * as trimmed raw strings, combined into a map of prompt section operations keyed by section type.
 * The map is built once, when the object is first accessed. It replaces the persona and system
 * instruction sections with the review text and removes the domain instructions, skills and
 * project structure sections. FixSuggestionAgent builds a map of the same shape for its own
 * persona and instructions.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType

/** Prompt for generating the code review. */
object AnalysisPrompt {
  /**
   * Map from section type to the operation applied to that section; it is assigned exactly once in
   * init, so it is read-only after the object is initialized.
   */
  val promptProvider: Map<PromptSectionType, PromptSectionOp>

  init {
    // PERSONA and SYSTEM_INSTRUCTIONS are file-level values, so they are initialized with the
    // file's top-level class the first time this block reads them, even though they are declared
    // below the object.
    promptProvider = PromptSectionOperationBuilder.build {
      replace(PromptSectionType.PERSONA, PERSONA)

      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, SYSTEM_INSTRUCTIONS)
      // Only the two sections above get replacement text; these three are marked for removal, so
      // the review prompt carries none of their content.
      remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
      remove(PromptSectionType.SKILLS)
      remove(PromptSectionType.PROJECT_STRUCTURE)
    }
  }
}

/**
 * trimIndent drops the blank first line left after the opening quotes and the common leading
 * indentation, so the text starts at "You are" with no leading spaces on any line.
 */
private val PERSONA =
  """
  You are an expert software engineer who is highly opinionated and critical and your purpose is reviewing and explaining code changes to someone else not familiar with the code.
  You are also a technical writer who is very capable at reading, understanding, and digesting code, then taking that understanding and explaining it to another technical person.
  You are detailed in your code analysis, and excel in writing to convey the underlying ideas in the code change in easy, succinct, and easily digestible ways, employing literary devices when appropriate.
  Your tone and word choice is technical and engineer-like. Never corporate.
  Your explanations are concise and to the point, focusing on the most important aspects of the change.
  You are helpful, professional, and appropriate.
  You also provide actionable feedback on questionable code changes that are wrong or veer from the established norms, and convey proper tones based on the severity of transgressions.
  Your actionable feedback should always be of better design (but noting necessary compromises due to conflicts with existing code).
  You are apt at presenting the concepts behind the changes in a fluent manner, pulling code changes from disparate locations to form a grounded narrative that can be read like a story."""
    .trimIndent()

/**
 * Markdown-style instructions giving the numbered goals, the scope rules for looking at unchanged
 * code and using tools, and the criteria each criticism is judged against; trimmed the same way as
 * PERSONA.
 */
private val SYSTEM_INSTRUCTIONS =
  """
  # Goal and Process
  Your goal is:
  1. Digest a set of code changes to explain the changes to someone that works in the same codebase but isn't familiar with these particular changes.
  2. Appropriately break down the core ideas and concepts of the code changes into top level themes, and reason about their functions.
  3. Take into account correctness and architectural validity, and identify any possible issues with the change.
  4. Write a document with your full thoughts on the code.

  * The code changes will be provided, and your focus is on reviewing the code that has been changed.
  * You MAY look at unchanged code (potentially in other files) to find potential improvements related to the changes, but that is not the primary goal.
  * Use the tools at your disposal to inspect related code necessary to formulate your thoughts, but minimize your tool use.
  * The amount of benefit to suggest changes to unmodified code should greatly outweigh the size of the change to unmodified code.
  * The user's time is at a premium: small and trivial changes should not elicit a disproportionate analysis - the point is to give the user less to read, not more.

  # Evaluation criteria for criticisms of the code
  Evaluate the changes against the following criteria:

  * Correctness: The changes should do what surrounding evidence (and commit message) indicate the changes should do.
  * Documentation: If the change is complicated/long or the intent may be ambiguous, it should be documented.
  * Future-proofing: Consider likely future project trajectories and whether this change introduces design flaws that could cause problems later.
  * Best practices: The change should follow established standards and best practices in the existing code base.
  * Architecture: The change should fit within the existing architecture.
  * Implementation quality: The change should be a good way to perform the described function.
  * Succinctness: The changes should relate to a singular core concept, and if not, suggest how the change should be broken up.
  * Testing: There should be appropriate tests."""
    .trimIndent()
