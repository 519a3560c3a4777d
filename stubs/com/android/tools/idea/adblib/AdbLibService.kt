// Host stand-in: the IDE's AdbLibService, which hands out the adb session.
package com.android.tools.idea.adblib

import com.android.adblib.AdbSession
import com.intellij.openapi.project.Project

/** Gives the adb session of a project. */
object AdbLibService {
  private val session = AdbSession()

  /** The adb session of [project]. */
  fun getSession(project: Project): AdbSession = session
}
