package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope
import com.intellij.openapi.vfs.VirtualFile

/** A configuration [file] found in a directory of [scope], under its [searchSubDir]. */
data class ConfigLocatedFile(
  val file: VirtualFile,
  val scope: ConfigScope,
  val searchSubDir: String,
)
