package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** Finds the Gradle build an agent works on. */
object GradlePathFinder {
  /**
   * The root folder of the project's Gradle build, the one holding the Gradle wrapper.
   *
   * @throws IllegalStateException when the project has no Gradle wrapper.
   */
  fun suggestGradlePathForAgent(project: Project): String {
    val root = project.baseDir
    check(Files.isRegularFile(root.resolve(GRADLE_WRAPPER))) {
      "No Gradle wrapper ($GRADLE_WRAPPER) found in the project folder $root"
    }
    return root.toString()
  }

  internal const val GRADLE_WRAPPER = "gradlew"
}

/** Whether the project is built with Gradle. */
val Project.isGradle: Boolean
  get() =
    listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts").any {
      Files.isRegularFile(baseDir.resolve(it))
    }

/** The Gradle path of the build folder [module] under [root], e.g. ":app" or ":" for the root. */
internal fun gradlePathOf(root: Path, module: Path): String =
  ":" + root.relativize(module).joinToString(":")
