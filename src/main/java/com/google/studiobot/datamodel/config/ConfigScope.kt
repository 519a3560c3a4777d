package com.google.studiobot.datamodel.config

/**
 * Where a configuration file was found. Precedence follows the declaration order: a later scope
 * overrides an earlier one.
 */
enum class ConfigScope {
  /** Bundled with the IDE. */
  IDE,
  /** The user's home directory. */
  USER_HOME,
  /** The project's base directory. */
  PROJECT_ROOT,
  /** A directory between the project root and the file open in the editor. */
  EDITOR_HIERARCHY,
}
