package com.google.studiobot.ui.querybox

import com.google.studiobot.datamodel.skills.Skill

/** A skill the query asks the agent to use. */
data class SkillReference(val skill: Skill) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.SKILLS

  override val shortName: String
    get() = skill.frontmatter.name

  override val detailedName: String
    get() = skill.frontmatter.description
}
