package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.Blob
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.skia.Image

/** An image shown in the timeline, decoded from [blob] in the background on first use. */
class ImageAttachment(val blob: Blob) {
  /** The decoded image, or where its decoding is. */
  val painter: StateFlow<LoadablePainter> by lazy {
    val state = MutableStateFlow<LoadablePainter>(LoadablePainter.Loading)
    thread(isDaemon = true, name = "Image attachment decoder") {
      state.value =
        try {
          val bitmap = Image.makeFromEncoded(blob.data).toComposeImageBitmap()
          LoadablePainter.Loaded(BitmapPainter(bitmap))
        } catch (_: Exception) {
          LoadablePainter.Failed
        }
    }
    state
  }
}
