package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope

/**
 * What [ConfigLocator] looks for in the directories of the given [scopes]: the first of
 * [filenames] (or, when [recursive], every file of those names at any depth) under each of
 * [paths] ("" is the directory itself), plus a [localFilename] override beside it.
 */
data class SearchRule(
  val scopes: Set<ConfigScope>,
  val paths: List<String>,
  val filenames: List<String>,
  val localFilename: String? = null,
  val recursive: Boolean = false,
)
