package com.google.studiobot.agentsdk.permissions

/** Shell helpers shared by the permission checks. */
object ShellUtils {
  /** Variables that change which programs run, or how, and so must never be set unasked. */
  private val SENSITIVE_ENV_VARS =
    setOf(
      "PATH", "PATHEXT", "COMSPEC", "PSMODULEPATH", "LD_PRELOAD", "LD_LIBRARY_PATH", "LD_AUDIT",
      "BASH_ENV", "ENV", "ZDOTDIR", "PROMPT_COMMAND", "PS4", "IFS", "SHELLOPTS", "BASHOPTS", "CDPATH",
      "HOME", "SHELL", "EDITOR", "VISUAL", "PAGER", "GIT_SSH", "GIT_SSH_COMMAND", "GIT_EXEC_PATH",
      "GIT_DIR", "GIT_WORK_TREE", "GIT_EDITOR", "GIT_PAGER", "GIT_ASKPASS", "SSH_ASKPASS",
      "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS", "JAVA_OPTS", "GRADLE_OPTS",
      "GRADLE_USER_HOME", "CLASSPATH", "NODE_OPTIONS", "NODE_PATH", "PYTHONPATH", "PYTHONSTARTUP",
      "PYTHONHOME", "PERL5OPT", "PERL5LIB", "PERLLIB", "RUBYOPT", "RUBYLIB",
    )
  private val SENSITIVE_ENV_VAR_PREFIXES = listOf("DYLD_", "LD_", "GIT_CONFIG", "BASH_FUNC_")

  /** True if setting the variable [name] could make commands run other programs. */
  fun isSensitiveEnvVar(name: String, shellDialect: ShellDialect): Boolean {
    val normalized = if (shellDialect == ShellDialect.SH) name else name.uppercase()
    return normalized in SENSITIVE_ENV_VARS || SENSITIVE_ENV_VAR_PREFIXES.any { normalized.startsWith(it) }
  }

  /**
   * The bare program name of [command]: without its folder and, on Windows shells, without an
   * executable extension. For example `./gradlew` gives `gradlew`.
   */
  fun normalizeCommandName(command: String, shellDialect: ShellDialect): String {
    if (shellDialect == ShellDialect.SH) return command.substringAfterLast('/')
    val name = command.substringAfterLast('/').substringAfterLast('\\')
    val extension = listOf(".exe", ".bat", ".cmd", ".com").firstOrNull { name.endsWith(it, ignoreCase = true) }
    return if (extension != null) name.dropLast(extension.length) else name
  }

  /** True if [text] starts with a drive such as `C:`, alone or followed by a separator. */
  fun isWindowsDriveLetter(text: String): Boolean =
    text.length >= 2 && text[0].isLetter() && text[1] == ':' && (text.length == 2 || text[2] == '/' || text[2] == '\\')
}
