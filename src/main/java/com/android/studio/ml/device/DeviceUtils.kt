package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/** The devices of [project] that are connected right now. */
fun currentRunningDevices(project: Project): List<DeviceHandle> =
  project.service<DeviceProvisionerService>().deviceProvisioner.devices.value.filter {
    it.state.connectedDevice != null
  }

/**
 * Runs [action] on the only device of this list. With no device or with several, [action] does
 * not run and the response tells the model what to do instead.
 */
suspend fun List<DeviceHandle>.withExactlyOneDevice(
  action: suspend (DeviceHandle) -> Response
): Response =
  when (size) {
    1 -> action(single())
    0 -> Response.error(NO_DEVICE_MESSAGE, ToolExecutionStatus.ERROR_OCCURRED)
    else -> Response.error(severalDevicesMessage(this), ToolExecutionStatus.ERROR_OCCURRED)
  }

internal const val NO_DEVICE_MESSAGE =
  "No running device found. Ask the user to start or connect a device, then try again."

internal fun severalDevicesMessage(devices: List<DeviceHandle>): String =
  "More than one device is running (${devices.joinToString { it.state.properties.title }}). " +
    "Ask the user to keep only one device running, then try again."

/** Outlines the [regions] of views that are not accessibility friendly on this screenshot. */
fun BufferedImage.applyScreenshotOverlay(regions: List<Rectangle>) {
  val graphics = createGraphics()
  try {
    graphics.color = Color.RED
    graphics.stroke = BasicStroke(4f)
    regions.forEach(graphics::draw)
  } finally {
    graphics.dispose()
  }
}

/** The last [count] values of this flow, once it ends. */
internal suspend fun <T> Flow<T>.takeLast(count: Int): List<T> =
  fold(ArrayDeque<T>()) { last, value ->
    last.apply {
      addLast(value)
      if (size > count) removeFirst()
    }
  }.toList()
