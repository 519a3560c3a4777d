// Host stand-in: the IDE's GeneralCommandLine, a command line run with java.lang.ProcessBuilder.
package com.intellij.execution.configurations

/** An executable with its parameters and environment, started by [createProcess]. */
class GeneralCommandLine {
  private var exePath: String = ""
  private val parameters = mutableListOf<String>()
  private var redirectErrorStream = false

  /** Variables added to the parent environment of the process. */
  val environment: MutableMap<String, String> = mutableMapOf()

  /** The command line as one string, for logs. */
  val commandLineString: String
    get() = (listOf(exePath) + parameters).joinToString(" ")

  fun withExePath(exePath: String): GeneralCommandLine = apply { this.exePath = exePath }

  fun withParameters(parameters: List<String>): GeneralCommandLine =
    apply { this.parameters += parameters }

  fun withRedirectErrorStream(redirectErrorStream: Boolean): GeneralCommandLine =
    apply { this.redirectErrorStream = redirectErrorStream }

  /** Starts the process. */
  fun createProcess(): Process =
    ProcessBuilder(listOf(exePath) + parameters)
      .redirectErrorStream(redirectErrorStream)
      .apply { environment().putAll(this@GeneralCommandLine.environment) }
      .start()
}
