// Host stand-in: the IDE's Module, here one Gradle project or one of its source sets, as a Gradle
// sync imports them.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * A module: the Gradle project [gradlePath] in [moduleDir] or, when [sourceSetName] is set, one of
 * its source sets (whose files are in `src/<sourceSetName>`).
 */
class Module(
  val project: Project,
  val name: String,
  val moduleDir: Path,
  val gradlePath: String,
  val sourceSetName: String?,
) {
  override fun toString(): String = "Module($name)"
}
