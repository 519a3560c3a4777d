package com.google.studiobot.datamodel.skills

/** The folders skills are read from, each at [path] under a home or project directory. */
enum class SkillFolder(val path: String?) {
  /** Skills bundled with the plugin. */
  BUILT_IN(null),
  /** The deprecated `.skills` folder. */
  DOT_SKILLS(".skills"),
  DOT_ANDROID_STUDIO_SKILLS(".android-studio/skills"),
  DOT_AGENTS_SKILLS(".agents/skills"),
}
