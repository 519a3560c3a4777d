package com.google.aiplugin.agents.tools

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

/**
 * Describes one argument of a tool to the model. It is kept in the argument class's serial
 * descriptor, where the tool's declaration is built from.
 */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class ToolArgument(val description: String)
