// Host stand-in: the IDE's HyperlinkInfo, what a console link does when clicked.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

/** The target of a console link. */
interface HyperlinkInfo {
  /** Follows the link. */
  fun navigate(project: Project)
}
