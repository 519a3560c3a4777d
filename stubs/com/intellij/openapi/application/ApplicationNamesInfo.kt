// Host stand-in: the IDE's ApplicationNamesInfo, the names of the running IDE.
package com.intellij.openapi.application

/** The IDE's names; -Didea.product.name sets the full name. */
class ApplicationNamesInfo private constructor() {
  /** The full product name. */
  val fullProductName: String = System.getProperty("idea.product.name", "IDE Host")

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
