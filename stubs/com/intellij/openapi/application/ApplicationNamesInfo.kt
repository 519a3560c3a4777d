// Host stand-in: the IDE's ApplicationNamesInfo, the names of the running IDE.
package com.intellij.openapi.application

/** The IDE's names; -Didea.product.name sets the full name. */
class ApplicationNamesInfo private constructor() {
  /** The full product name. */
  val fullProductName: String = System.getProperty("idea.product.name", "IDE Host")

  /** The edition, if the product has several; -Didea.edition.name sets it. */
  val editionName: String? = System.getProperty("idea.edition.name")

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
