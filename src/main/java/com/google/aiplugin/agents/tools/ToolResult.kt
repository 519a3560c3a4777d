package com.google.aiplugin.agents.tools

/** Describes to the model what a tool returns. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)
