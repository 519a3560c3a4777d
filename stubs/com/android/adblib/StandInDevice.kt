// Host stand-in: the device at the other end of adb. One plain device, no emulator: a serial, a
// screen (a placeholder picture made in code), a UI hierarchy, a log, a folder as its file system,
// and shell input that it records.
package com.android.adblib

import com.android.tools.idea.logcat.message.LogcatHeader
import com.android.tools.idea.logcat.message.LogcatMessage
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stand-in device. Its files live in the folder named by the system property `device.root`
 * (default: `device-stand-in` in the temporary directory); device path /sdcard/a is
 * `<root>/sdcard/a`.
 */
class StandInDevice(val serialNumber: String, val title: String, val apiLevel: Int) {
  /** The folder that holds the device's file system. */
  val root: Path =
    Paths.get(
        System.getProperty("device.root")
          ?: "${System.getProperty("java.io.tmpdir")}/device-stand-in"
      )
      .also { Files.createDirectories(it.resolve("sdcard")) }

  /** The log, oldest first. */
  val log: MutableList<LogcatMessage> = CopyOnWriteArrayList()

  /** Each input command received, as `source displayId command args`. */
  val inputs: MutableList<String> = CopyOnWriteArrayList()

  /** The one view on the screen: a button in the middle. */
  val button = Rectangle(80, 360, 200, 80)

  init {
    log(APP_ID, "ActivityManager", "Start proc $APP_ID/.MainActivity")
    log(APP_ID, "MainActivity", "onCreate")
  }

  /** The device file at the absolute device path [remotePath]. */
  fun fileOf(remotePath: String): Path = root.resolve(remotePath.trimStart('/')).normalize()

  /** The screen: a white page with one solid blue button. */
  fun screen(): BufferedImage =
    BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB).apply {
      createGraphics().run {
        color = Color.WHITE
        fillRect(0, 0, WIDTH, HEIGHT)
        color = Color(0x3F51B5)
        fill(button)
        dispose()
      }
    }

  /** The UI hierarchy, as a UI dump would print it. */
  fun uiHierarchy(): String {
    val buttonBounds =
      "[${button.x},${button.y}][${button.x + button.width},${button.y + button.height}]"
    return """<?xml version="1.0" encoding="UTF-8"?>
      |<hierarchy rotation="0">
      |  <node index="0" class="android.widget.FrameLayout" package="$APP_ID"
      |      bounds="[0,0][$WIDTH,$HEIGHT]">
      |    <node index="0" class="android.widget.Button" package="$APP_ID" text="OK"
      |        clickable="true" bounds="$buttonBounds" />
      |  </node>
      |</hierarchy>"""
      .trimMargin()
  }

  /** The app in front, as `dumpsys window` reports it. */
  fun focusedApp(): String = "mCurrentFocus=Window{1 u0 $APP_ID/$APP_ID.MainActivity}"

  /** Records one input command and logs it. */
  fun input(source: String, displayId: Int, command: String, args: String): String {
    val line = "$source $displayId $command $args".trim()
    inputs += line
    log("system", "InputDispatcher", "input $line")
    return ""
  }

  /** Installs the app [apk]: it is kept under /data/app and the install is logged. */
  fun install(apk: Path) {
    val target = fileOf("/data/app/${apk.fileName}")
    Files.createDirectories(target.parent)
    Files.copy(apk, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    log("system", "PackageManager", "Installed ${apk.fileName}")
  }

  private fun log(applicationId: String, tag: String, message: String) {
    log += LogcatMessage(LogcatHeader(applicationId, tag, Instant.now()), message)
  }

  companion object {
    /** The app the stand-in device runs. */
    const val APP_ID = "com.example.app"
    private const val WIDTH = 360
    private const val HEIGHT = 800

    private val made = java.util.concurrent.ConcurrentHashMap<String, StandInDevice>()

    /**
     * The connected devices: `emulator-5554`, or the serials the system property `device.serials`
     * names, comma-separated (empty: no device).
     */
    val all: List<StandInDevice>
      get() = (System.getProperty("device.serials") ?: "emulator-5554").split(',')
        .filter(String::isNotBlank)
        .map { made.computeIfAbsent(it) { serial -> StandInDevice(serial, "Pixel Stand-in", 35) } }

    /** The connected device with [serialNumber]. */
    fun find(serialNumber: String): StandInDevice? = all.firstOrNull {
      it.serialNumber == serialNumber
    }
  }
}
