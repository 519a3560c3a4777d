// Host stand-in: the IDE's ApplicationManager, the holder of the one Application.
package com.intellij.openapi.application

/** Gives the running [Application]. */
object ApplicationManager {
  private val theApplication by lazy { Application() }

  @JvmStatic fun getApplication(): Application = theApplication
}
