package com.google.studiobot.agentsdk.sandbox

/** Whether shell commands run in a sandbox, and whether sandboxed commands still need approval. */
class ShellSandboxSettings {
  /** Run shell commands inside the sandbox. */
  @Volatile var useSandbox: Boolean = false

  /** Run sandboxed shell commands without asking the user first. */
  @Volatile var skipConfirmationInSandbox: Boolean = false

  companion object {
    private val instance = ShellSandboxSettings()

    /** The application's settings. */
    fun getInstance(): ShellSandboxSettings = instance
  }
}
