package com.android.studio.ml

import java.nio.file.Files
import java.nio.file.Path

/**
 * Sets the IDE up as a test of the assistant needs it: settings in a folder of the test's own, and
 * the local model of the model stand-in (stubs/llama-server) as the chat's model.
 */
fun useTestIde() {
  fun setIfAbsent(name: String, value: () -> String) {
    if (System.getProperty(name) == null) System.setProperty(name, value())
  }
  setIfAbsent("idea.config.path") { Files.createTempDirectory("config").toString() }
  System.setProperty("llama.server.path", Path.of("stubs/llama-server").toAbsolutePath().toString())
  setIfAbsent("llama.model.path") { Files.createTempFile("replies", ".txt").toString() }
}
