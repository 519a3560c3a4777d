// Host stand-in: the IDE's IdeSourceProvider, the folders of one Android source set.
package com.android.tools.idea.gradle.model

import java.io.File

/** The source folders of the Android source set [name]. */
class IdeSourceProvider(
  val name: String,
  val javaDirectories: List<File>,
  val kotlinDirectories: List<File>,
)
