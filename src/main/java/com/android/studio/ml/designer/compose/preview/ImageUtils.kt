package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** This image encoded as PNG. */
fun BufferedImage.getImageBytes(): ByteArray =
  ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

/** This image as a PNG blob. */
fun BufferedImage.toBlob(): Blob = Blob(getImageBytes(), MimeType.PNG)
