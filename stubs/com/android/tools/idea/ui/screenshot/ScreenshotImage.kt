// Host stand-in: the IDE's ScreenshotImage, a captured device screen.
package com.android.tools.idea.ui.screenshot

import java.awt.image.BufferedImage

/** A captured screen. */
class ScreenshotImage(val image: BufferedImage)
