// Host stand-in: the IDE's ApplicationInfoEx, the name and version of the running IDE.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationNamesInfo

/** The running IDE; -Didea.version sets its version. */
class ApplicationInfoEx private constructor() {
  /** The full name with version, e.g. "IDE Host 1.0". */
  val fullApplicationName: String =
    ApplicationNamesInfo.getInstance().fullProductName + " " + System.getProperty("idea.version", "1.0")

  companion object {
    private val instance = ApplicationInfoEx()

    @JvmStatic fun getInstanceEx(): ApplicationInfoEx = instance
  }
}
