package com.google.aiplugin.agents.tools

/**
 * Describes a tool to the model.
 *
 * @param summary one line on what the tool does.
 * @param description more on what the tool does.
 * @param instructions how to use the tool.
 * @param examples calls of the tool.
 */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)
