// Host stand-in: the SDK's SdkConstants, the constants the plug-in reads.
package com.android

/** Constants of the Android SDK tools. */
object SdkConstants {
  /** The id of a device's built-in display. */
  const val PRIMARY_DISPLAY_ID: Int = 0
}
