package com.google.aiplugin.agents.tools.write

/**
 * How replacements are applied.
 *
 * @param ignoreLineEndings whether "\r\n" in a target matches "\n" in the file and the other way.
 */
data class ApplyReplacementsConfig(val ignoreLineEndings: Boolean = true)
