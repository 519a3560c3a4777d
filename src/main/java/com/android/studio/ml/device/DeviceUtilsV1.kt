/*
 * Holds the device helpers that return the agents Response type: a one-device guard that reuses
 * the shared no-device and several-device messages, and a helper that writes screenshot bytes to a
 * temporary file and opens it in an editor.
 */
package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.google.aiplugin.agents.Response
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files

/** The V1 form of [withExactlyOneDevice]. */
suspend fun List<DeviceHandle>.withExactlyOneDeviceV1(
  action: suspend (DeviceHandle) -> Response
): Response =
  when (size) {
    1 -> action(single())
    0 -> Response.error(NO_DEVICE_MESSAGE)
    else -> Response.error(severalDevicesMessage(this))
  }

/** Opens the PNG image [data] of the tool call [toolCallId] in an editor. */
internal fun openFile(data: ByteArray, toolCallId: String, project: Project) {
  // Each call makes a fresh temporary directory, so two calls with the same toolCallId get
  // separate files.
  val file = Files.createTempDirectory("screenshot").resolve("screenshot-$toolCallId.png")
  Files.write(file, data)
  // The bytes are written on the calling thread first; only the file lookup and the editor opening
  // wait for the UI thread.
  ApplicationManager.getApplication().invokeLater {
    // If the file system does not find the file, nothing opens.
    LocalFileSystem.getInstance().findFileByNioFile(file)?.let {
      FileEditorManager.getInstance(project).openFile(it, true)
    }
  }
}
