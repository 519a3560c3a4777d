// Host stand-in: the IDE's BaseOutputReader, of which only the reading options are used.
package com.intellij.util.io

/** Reads a process's output. */
abstract class BaseOutputReader {
  /** How output is read; the stand-in reads lines as they come whatever the options. */
  open class Options {
    companion object {
      /** Options for a process that prints little. */
      @JvmStatic fun forMostlySilentProcess(): Options = Options()
    }
  }
}
