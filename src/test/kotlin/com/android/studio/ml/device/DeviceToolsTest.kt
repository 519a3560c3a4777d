/*
 * Drives the device tool sets through scripted chat turns and checks each tool's response, with
 * the visible devices set by the "device.serials" system property. Each test sets the property
 * before any tool call. The calls helper runs one turn in which the model makes five tool calls
 * and then says "Done". It approves every permission prompt and returns the responses keyed by
 * tool name, so the assertions look results up by name. Clearing the property after each test
 * keeps one test's serials out of the next, since system properties are shared by the whole JVM.
 */
package com.android.studio.ml.device

import com.android.adblib.StandInDevice
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeviceToolsTest {
  @TempDir lateinit var dir: Path

  @AfterEach fun tearDown() { System.clearProperty("device.serials") }

  /**
   * Five tool sets, one for each tool the calls helper invokes.
   */
  private val tools =
    setOf(ToolSetId.LOGCAT, ToolSetId.SCREENSHOT, ToolSetId.UI_STATE, ToolSetId.ADB_SHELL_INPUT,
      ToolSetId.ADB_PULL)

  /**
   * The tools run in the listed order, so the tap comes before the logcat read and can appear in
   * its output. The callback casts every request to PermissionRequestPayload and approves it.
   * Because associate keys by tool name, a tool called twice would keep only its last response.
   */
  private fun ChatTurns.calls(serial: String) =
    turn(
      tools,
      "TOOL take_screenshot {}",
      "TOOL get_ui_state {}",
      """TOOL adb_shell_input {"command": "tap", "args": "180 400"}""",
      """TOOL read_logcat {"serialNumber": "$serial", "applicationId": "system"}""",
      """TOOL adb_pull {"remotePath": "/sdcard/note.txt", "localPath": "pulled/note.txt"}""",
      "Done",
    ) { (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED) }
      .trajectory.steps.filterIsInstance<ToolCallStep>().associate { it.toolName to it.response }

  @Test
  fun `the device tools see the running device's screen, UI, input, log and files`() =
    ChatTurns(dir).use { chat ->
      System.setProperty("device.serials", "emulator-5560")
      // single() throws unless exactly one device is reported, which ties the device to the one
      // serial set above.
      val device = StandInDevice.all.single()
      // Writes the local file that fileOf gives for the device path, so adb_pull has a note to
      // fetch.
      Files.writeString(device.fileOf("/sdcard/note.txt"), "a note")
      val responses = chat.calls("emulator-5560")

      assertEquals("image/png", responses.getValue("take_screenshot").blobs.first().mimeType)
      assertTrue("text=\"OK\"" in responses.getValue("get_ui_state").message)
      assertEquals(ToolExecutionStatus.OK, responses.getValue("adb_shell_input").executionStatus)
      // The tap sent through adb_shell_input earlier in the turn shows up as an input command in
      // the log that read_logcat returns.
      assertTrue("input touchscreen 0 tap 180 400" in responses.getValue("read_logcat").message)
      // The relative localPath of the adb_pull call resolves against the chat's root directory.
      assertEquals("a note", Files.readString(chat.root.resolve("pulled/note.txt")))
    }

  @Test
  fun `a logcat read of no entries gives none`() =
    ChatTurns(dir).use { chat ->
      System.setProperty("device.serials", "emulator-5560")
      // The edge case is a maxEntries of 0. Only the status is asserted, and the response message
      // is passed as the failure text.
      val response =
        chat.call(ToolSetId.LOGCAT, "read_logcat",
          """{"serialNumber": "emulator-5560", "applicationId": "system", "maxEntries": 0}""") {
          (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED)
        }.response
      // If the status check fails, the tool's message is shown as the reason.
      assertEquals(ToolExecutionStatus.OK, response.executionStatus, response.message)
    }

  @Test
  fun `with no device running the tools say so`() =
    ChatTurns(dir).use { chat ->
      System.setProperty("device.serials", "")
      // The property is empty, so no device is reported, yet a serial is still passed to
      // read_logcat.
      val responses = chat.calls("emulator-5554")

      // The four tools that take no serial all answer with the shared NO_DEVICE_MESSAGE. Each tool
      // name is passed as the failure text.
      listOf("take_screenshot", "get_ui_state", "adb_shell_input", "adb_pull").forEach {
        assertEquals(NO_DEVICE_MESSAGE, responses.getValue(it).message, it)
      }
      // read_logcat instead names the serial it was asked for.
      assertEquals("Device emulator-5554 not found", responses.getValue("read_logcat").message)
    }
}
