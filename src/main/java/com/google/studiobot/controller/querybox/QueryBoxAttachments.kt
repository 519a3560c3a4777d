package com.google.studiobot.controller.querybox

import androidx.compose.ui.text.AnnotatedString
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The clipboard flavour of styled text copied from Compose text. */
internal val annotatedStringFlavor: DataFlavor =
  DataFlavor(AnnotatedString::class.java, "AnnotatedString")

/** A pasted [image] as a PNG attachment; null if it cannot be drawn or is too large. */
@Suppress("UNUSED_PARAMETER")
internal fun loadImageAttachment(image: Image, project: Project): ImageAttachment? {
  val width = image.getWidth(null)
  val height = image.getHeight(null)
  if (width <= 0 || height <= 0) return null
  val buffered =
    image as? BufferedImage
      ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also {
        it.createGraphics().apply { drawImage(image, 0, 0, null) }.dispose()
      }
  val bytes = ByteArrayOutputStream().use { ImageIO.write(buffered, "png", it); it.toByteArray() }
  if (bytes.size > SupportedImageTypes.MAX_SIZE_BYTES) return null
  return InMemoryImageAttachment(bytes, MimeType.PNG, displayName = "pasted.png")
}

/** Tells the user that the files [fileNames] are too large to attach. */
internal fun showAttachmentTooLargeError(project: Project, fileNames: List<String>) {
  Messages.showErrorDialog(
    project,
    "Too large to attach (at most ${SupportedImageTypes.MAX_SIZE_BYTES / 1024 / 1024} MB): " +
      fileNames.joinToString(),
    "Attachment Too Large",
  )
}
