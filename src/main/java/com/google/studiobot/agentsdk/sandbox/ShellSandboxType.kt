package com.google.studiobot.agentsdk.sandbox

import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.intellij.openapi.util.SystemInfoRt
import java.io.File

/** The sandbox programs shell commands can run in. */
enum class ShellSandboxType {
  /** Linux: bubblewrap, with the file system read-only except for the permitted paths. */
  BUBBLEWRAP,

  /** macOS: sandbox-exec, with writes denied except to the permitted paths. */
  SEATBELT;

  companion object {
    /** The sandbox of this system, or null if there is none. */
    fun current(): ShellSandboxType? =
      when {
        SystemInfoRt.isLinux -> BUBBLEWRAP
        SystemInfoRt.isMac -> SEATBELT
        else -> null
      }

    /**
     * Wraps the command line [args] so it runs in this system's sandbox, where it may write only
     * to [workDir], [permittedPaths] and, if the user allowed writing project files, [projectRoot].
     * Without a sandbox the command line is returned unchanged.
     */
    fun wrapCommand(
      args: Array<String>,
      workDir: File?,
      permittedPaths: List<File>,
      projectRoot: File?,
      checker: PermissionChecker,
      interactive: Boolean,
    ): Array<String> {
      val projectWritable =
        SimplePermissionState.isApproved(checker.settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION))
      val writable = (listOfNotNull(workDir) + permittedPaths + listOfNotNull(projectRoot.takeIf { projectWritable }))
        .map { it.absolutePath }.distinct()
      return when (current()) {
        BUBBLEWRAP -> {
          val binds = writable.flatMap { listOf("--bind", it, it) }
          val session = if (interactive) emptyList() else listOf("--new-session")
          (listOf("bwrap", "--ro-bind", "/", "/", "--dev", "/dev", "--proc", "/proc", "--tmpfs", "/tmp") +
            binds + session + "--die-with-parent" + "--" + args).toTypedArray()
        }
        SEATBELT -> {
          val profile = buildString {
            append("(version 1)(allow default)(deny file-write*)")
            append("(allow file-write* (literal \"/dev/null\") (subpath \"/dev/fd\")")
            writable.flatMap { listOf(it, runCatching { File(it).canonicalPath }.getOrDefault(it)) }.distinct()
              .forEach { append(" (subpath \"").append(it.replace("\"", "\\\"")).append("\")") }
            append(")")
          }
          (listOf("sandbox-exec", "-p", profile) + args).toTypedArray()
        }
        null -> args
      }
    }
  }
}
