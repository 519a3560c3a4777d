// Host stand-in: the IDE's LogcatService, reading a stand-in device's log.
package com.android.tools.idea.logcat.service

import com.android.adblib.StandInDevice
import com.android.sdklib.AndroidApiLevel
import com.android.tools.idea.logcat.message.LogcatMessage
import com.intellij.openapi.project.Project
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Reads device logs. */
class LogcatService {
  /** The log of device [serialNumber] so far, in one batch; then the flow ends. */
  fun readLogcat(
    serialNumber: String,
    apiLevel: AndroidApiLevel,
    newMessagesOnly: Duration,
  ): Flow<List<LogcatMessage>> = flowOf(StandInDevice.find(serialNumber)?.log?.toList().orEmpty())

  companion object {
    private val instance = LogcatService()

    /** The service of [project]. */
    fun getInstance(project: Project): LogcatService = instance
  }
}
