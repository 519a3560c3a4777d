// Host stand-in: the IDE's ReadConstraint; this host has no indexing or uncommitted PSI to wait for.
package com.intellij.openapi.application

/** A condition a read action waits for; always met here. */
class ReadConstraint private constructor() {
  companion object {
    @JvmStatic fun inSmartMode(@Suppress("UNUSED_PARAMETER") project: Any): ReadConstraint = ReadConstraint()

    @JvmStatic fun withDocumentsCommitted(@Suppress("UNUSED_PARAMETER") project: Any): ReadConstraint =
      ReadConstraint()
  }
}
