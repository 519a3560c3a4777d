// Host stand-in: the IDE's GradleAndroidModel, the Android model a Gradle sync gives an Android
// module; here known from its build file applying an Android plugin.
package com.android.tools.idea.gradle.project.model

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.intellij.openapi.module.Module
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** The Android model of a module whose folder is [moduleDir]. */
class GradleAndroidModel private constructor(private val moduleDir: Path) {
  /**
   * The source providers of the source sets in `src/`: java and kotlin folders both hold Kotlin.
   */
  val sourceProviders: List<IdeSourceProvider>
    get() =
      moduleDir
        .resolve("src")
        .takeIf { it.isDirectory() }
        ?.listDirectoryEntries()
        .orEmpty()
        .filter { it.isDirectory() }
        .map { dir ->
          val folders = listOf("java", "kotlin").map { dir.resolve(it).toFile() }
          IdeSourceProvider(dir.name, folders.take(1), folders)
        }

  companion object {
    /** The Android model of [module], or null when it is not an Android module. */
    @JvmStatic
    fun get(module: Module): GradleAndroidModel? {
      val buildFile =
        listOf("build.gradle.kts", "build.gradle")
          .map { module.moduleDir.resolve(it) }
          .firstOrNull { Files.isRegularFile(it) } ?: return null
      return GradleAndroidModel(module.moduleDir).takeIf {
        ANDROID_PLUGIN.containsMatchIn(Files.readString(buildFile))
      }
    }

    private val ANDROID_PLUGIN =
      Regex("""com\.android\.(application|library)|android\.(application|library)""")
  }
}
