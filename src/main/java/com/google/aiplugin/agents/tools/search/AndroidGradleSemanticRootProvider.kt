package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.project.Project
import java.io.File

/**
 * The locations of the Gradle caches and the Android SDK, by which search results outside the
 * project are grouped; taken from GRADLE_USER_HOME and ANDROID_HOME as the build tools do.
 */
class AndroidGradleSemanticRootProvider private constructor() {
  /** The Android SDK's directory, or null when none is set up. */
  val androidSdkPath: String? =
    (System.getenv("ANDROID_HOME") ?: System.getenv("ANDROID_SDK_ROOT"))?.toSystemIndependent()

  /** The directory of Gradle's caches used by [project]. */
  fun getGradlePath(project: Project): String? =
    (System.getenv("GRADLE_USER_HOME") ?: "${System.getProperty("user.home")}/.gradle")
      .toSystemIndependent()

  private fun String.toSystemIndependent() = File(this).absolutePath.replace('\\', '/')

  companion object {
    private val instance = AndroidGradleSemanticRootProvider()

    /** The provider in use, or null when search results are not grouped by these locations. */
    fun current(): AndroidGradleSemanticRootProvider? = instance
  }
}
