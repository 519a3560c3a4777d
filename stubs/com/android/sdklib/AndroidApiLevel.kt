// Host stand-in: sdklib's AndroidApiLevel.
package com.android.sdklib

/** An API level such as 35.0. */
data class AndroidApiLevel(val majorVersion: Int, val minorVersion: Int)
