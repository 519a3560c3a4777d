// Host stand-in: sdklib's AndroidVersion.
package com.android.sdklib

/** The Android version of a device. */
data class AndroidVersion(val apiLevel: Int) {
  /** The API level of this version. */
  val androidApiLevel: AndroidApiLevel
    get() = AndroidApiLevel(apiLevel, 0)
}
