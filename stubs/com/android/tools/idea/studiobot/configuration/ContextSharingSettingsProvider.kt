// Host stand-in: the IDE's context sharing setting; the stand-in's model runs on this machine, so
// sharing project files with it is allowed.
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.project.Project

/** Whether the user allows project files to be sent to the model. */
object ContextSharingSettingsProvider {
  /** True when files of [project] may be used as context in prompts. */
  fun isContextSharingAllowed(project: Project): Boolean = true
}
