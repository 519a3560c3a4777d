// Host stand-in: the IDE's About dialog; only its plain-text details.
package com.intellij.ide.actions

import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.project.Project

/** The About dialog of [project]'s IDE. */
class AboutDialog(project: Project?) {
  /** The IDE, runtime and system details, one a line. */
  val extendedAboutText: String
    get() =
      listOf(
          ApplicationInfoEx.getInstanceEx().fullApplicationName,
          "Runtime version: " + System.getProperty("java.runtime.version"),
          "VM: " + System.getProperty("java.vm.name") + " by " + System.getProperty("java.vendor"),
          "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"),
          "Memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "M",
          "Cores: " + Runtime.getRuntime().availableProcessors(),
        )
        .joinToString("\n", postfix = "\n")
}
