package com.google.aiplugin.agents.tools.search

/** Where search results lie, in the order they are listed. */
enum class SemanticRoot(val label: String) {
  ProjectSource("Project source"),
  Gradle("Gradle"),
  AndroidSdk("Android SDK"),
  Unclassified("Other"),
}
