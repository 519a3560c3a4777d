package com.android.studio.ml.bot.ui.compose.quickedit

import com.google.studiobot.datamodel.models.GenerationConfig

/** The generation settings of quick edits: the agent's, without thoughts, to answer sooner. */
internal val quickEditGenerationConfig: GenerationConfig =
  GenerationConfig.defaultForAgent().copy(includeThoughts = false)
