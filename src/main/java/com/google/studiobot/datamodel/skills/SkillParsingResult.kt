package com.google.studiobot.datamodel.skills

import java.nio.file.Path

/** The outcome of parsing a skill file. */
sealed interface SkillParsingResult {
  data class Success(val skill: Skill) : SkillParsingResult

  /** The file at [filePath] is not a valid skill, as [message] says. */
  data class Error(val message: String, val filePath: Path) : SkillParsingResult
}
