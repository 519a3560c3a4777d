package com.google.aiplugin.agents.androidcli

/**
 * What the command line asks find usages for: the usages of [symbol], resolved from where
 * [contextFile] uses it when given, each shown with [context] lines around it.
 */
data class CliFindUsagesArgs(val symbol: String, val contextFile: String = "", val context: Int = 0)
