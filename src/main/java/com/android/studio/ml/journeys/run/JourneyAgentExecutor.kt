package com.android.studio.ml.journeys.run

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Runs a journey, a list of user actions in plain words, on a device with an agent. */
interface JourneyAgentExecutor {
  /**
   * Starts an agent that performs [actions] on the running device, first launching the app when
   * [launchApp]; [virtualFile] is the journey file, when the journey comes from one.
   */
  fun execute(
    project: Project,
    scope: CoroutineScope,
    actions: List<String>,
    virtualFile: VirtualFile?,
    launchApp: Boolean,
  )

  companion object {
    /** The registered executors; the journeys feature uses the first. */
    val EP_NAME: ExtensionPointName<JourneyAgentExecutor> =
      ExtensionPointName.create("com.android.studio.ml.journeyAgentExecutor")
  }
}
