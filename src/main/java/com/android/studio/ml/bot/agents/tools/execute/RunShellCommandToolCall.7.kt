package com.android.studio.ml.bot.agents.tools.execute

fun generateCopyText(command: String, directory: String, terminalState: TerminalState): String {
  val result = StringBuilder()

  // Build header with directory path
  if (directory.isNotBlank() && directory != "(root)" && directory != "(unknown)") {
    result.appendLine("# In $directory:")
  }

  // Add the command itself
  result.append(command)
  // Ends the command line, then adds one blank line to set the output apart.
  result.appendLine()
  result.appendLine()

  // Add the terminal output (the primary "result")
  result.append(terminalState.allText.trim())

  return result.toString()
}
