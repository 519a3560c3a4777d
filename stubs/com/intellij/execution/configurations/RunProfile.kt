// Host stand-in: the IDE's RunProfile, something that can be run.
package com.intellij.execution.configurations

/** A run configuration, known by its [name]. */
interface RunProfile {
  val name: String
}
