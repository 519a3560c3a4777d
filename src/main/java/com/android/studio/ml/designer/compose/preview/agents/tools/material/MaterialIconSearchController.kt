/*
 * Holds Compose-observable state for an icon search: one preview image tied to an icon name and
 * dark flag, plus a per-name map of option images and failures. Each fetch method checks state,
 * then checks again under its own mutex, calls downloadIconAsImage on Dispatchers.IO and publishes
 * either the image or a failure flag.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.studiobot.ui.api.PayloadController
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MaterialIconSearchController : PayloadController {

  var previewImage: BufferedImage? by mutableStateOf(null)
    private set

  var imageLoadFailed by mutableStateOf(false)
    private set

  private var currentIconName: String? = null
  private var lastIsDark: Boolean? = null
  private val fetchMutex = Mutex()
  private val optionsMutex = Mutex()

  /**
   * Each image is paired with the dark flag it was loaded for.
   */
  val optionImages = mutableStateMapOf<String, Pair<BufferedImage, Boolean>>()
  val optionLoadFailures = mutableStateMapOf<String, Boolean>()

  suspend fun fetchImageIfNeeded(iconName: String, isDark: Boolean) {
    // A new name or theme clears the old preview so a stale image is not shown for the new
    // request.
    if (currentIconName != iconName || lastIsDark != isDark) {
      previewImage = null
      imageLoadFailed = false
      currentIconName = iconName
      lastIsDark = isDark
    }

    if (previewImage == null && !imageLoadFailed) {
      fetchMutex.withLock {
        // Another caller may have filled the image or recorded a failure while this one waited for
        // the lock.
        if (previewImage != null || imageLoadFailed) return@withLock
        val image = withContext(Dispatchers.IO) { downloadIconAsImage(iconName, isDark) }
        // If the name or theme changed during the download, the result is dropped.
        if (currentIconName != iconName || lastIsDark != isDark) return@withLock
        if (image != null) {
          previewImage = image
        } else {
          imageLoadFailed = true
        }
      }
    }
  }

  suspend fun fetchOptionImageIfNeeded(iconName: String, isDark: Boolean) {
    val existing = optionImages[iconName]
    // A recorded failure blocks retries for that name under both themes; a cached image only
    // counts if its flag matches, so cached ("x", true) requested with false downloads again.
    if ((existing != null && existing.second == isDark) || optionLoadFailures[iconName] == true) {
      return
    }

    optionsMutex.withLock {
      val doubleCheck = optionImages[iconName]
      if ((doubleCheck != null && doubleCheck.second == isDark) || optionLoadFailures[iconName] == true) {
        return@withLock
      }

      val image = withContext(Dispatchers.IO) { downloadIconAsImage(iconName, isDark) }
      if (image != null) {
        optionImages[iconName] = image to isDark
      } else {
        optionLoadFailures[iconName] = true
      }
    }
  }

  override fun onHidden() {
    super.onHidden()
  }
}
