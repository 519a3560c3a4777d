package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.util.SystemInfoRt

/** The syntax family of a shell: POSIX shells, PowerShell or the Windows command prompt. */
enum class ShellDialect {
  SH,
  POWER_SHELL,
  CMD;

  /** Quotes [token] so that parsing it again gives back [token]. */
  fun escapeToken(token: String): String {
    ShellCommandParser.getRedirectionResult(token, this)?.let { redirection ->
      val target = redirection.target ?: return token
      return token.removeSuffix(target) + escapeToken(target)
    }
    if (token.isNotEmpty() && token.none { it.isWhitespace() || it in specialCharacters() }) return token
    return when (this) {
      SH -> "'" + token.replace("'", "'\\''") + "'"
      POWER_SHELL -> "'" + token.replace("'", "''") + "'"
      CMD -> "\"" + token.replace("\"", "\"\"") + "\""
    }
  }

  /** True if [token] joins or separates commands, such as `&&` or `|`. */
  fun isOperator(token: String): Boolean = token in operators()

  /** The commands that change the working directory. */
  fun cdCommands(): Set<String> =
    when (this) {
      SH -> setOf("cd", "pushd")
      POWER_SHELL -> setOf("cd", "chdir", "sl", "set-location", "pushd", "push-location")
      CMD -> setOf("cd", "chdir", "pushd")
    }

  internal fun operators(): List<String> =
    when (this) {
      SH -> listOf("&&", "||", "|&", ";", "|", "&", "\n")
      POWER_SHELL -> listOf("&&", "||", ";", "|", "\n")
      CMD -> listOf("&&", "||", "&", "|", "\n")
    }

  internal fun specialCharacters(): Set<Char> =
    when (this) {
      SH -> "\$`|&;<>()*?[]{}~!#'\"\\".toSet()
      POWER_SHELL -> "\$`|&;<>(){}@#'\"".toSet()
      CMD -> "%^|&<>()!\"".toSet()
    }

  companion object {
    /** The dialect of the shell the tools run when none is named. */
    fun default(): ShellDialect = if (SystemInfoRt.isWindows) POWER_SHELL else SH

    /** The dialect of the shell [name], a name or path such as `bash` or `C:\...\pwsh.exe`. */
    fun fromName(name: String?): ShellDialect {
      val shell = name.orEmpty().substringAfterLast('/').substringAfterLast('\\').lowercase().removeSuffix(".exe")
      return when (shell) {
        "" -> default()
        "powershell", "pwsh" -> POWER_SHELL
        "cmd" -> CMD
        else -> SH
      }
    }
  }
}
