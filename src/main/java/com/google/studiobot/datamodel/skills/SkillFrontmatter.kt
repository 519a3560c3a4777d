package com.google.studiobot.datamodel.skills

/** The YAML header of a skill file: the skill's [name] and what it is for. */
data class SkillFrontmatter(val name: String, val description: String)
