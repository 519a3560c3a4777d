package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope

/** Where a skill was found: its [folder] and the [scope] of the directory holding that folder. */
data class SkillSource(val folder: SkillFolder, val scope: ConfigScope)
