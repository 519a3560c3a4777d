// Host stand-in: the IDE's SimpleDataContext, data contexts built from a few values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** Builds small data contexts. */
object SimpleDataContext {
  /** A context holding [project] alone. */
  @JvmStatic
  fun getProjectContext(project: Project): DataContext =
    DataContext { if (CommonDataKeys.PROJECT.`is`(it)) project else null }
}
