package com.google.aiplugin.agents.tools.execute

import kotlinx.serialization.Serializable

/**
 * What a shell command's exit code means: whether it [isError], and a [message] for codes that
 * mean something else than failure, such as "No matches found" for grep's 1.
 */
@Serializable
data class ExitCodeInfo(val isError: Boolean, val message: String? = null)
