package com.google.studiobot.datamodel.skills

import java.nio.file.Path

/** A skill: its [frontmatter], the file holding its instructions ([location]), its [source]. */
data class Skill(
  val frontmatter: SkillFrontmatter,
  val location: Path,
  val source: SkillSource? = null,
)
