package com.google.aiplugin.agents.androidcli

/** A usage found for the command line: its [file], 1-based [line], [text] and sort [rank]. */
data class CliInternalUsage(val file: String, val line: Int, val text: String, val rank: Int)
