package com.android.studio.ml.designer.compose.preview.agents.tools

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * The pixel comparison of two images. [similarityPercentage] is the share of equal pixels (0 to
 * 100) over the larger of the two areas, and [psnr] the peak signal-to-noise ratio in dB over the
 * shared area (infinite when the shared area is identical).
 */
data class RawDiff(
  val dimensionsMatch: Boolean,
  val similarityPercentage: Double,
  val psnr: Double,
  val mismatchedPixels: Long,
)

/**
 * Compares [first] and [second] pixel by pixel and writes [diffFile]: a PNG of the larger size,
 * showing the second image faded, with every differing pixel in red.
 */
fun computeRawDiff(first: BufferedImage, second: BufferedImage, diffFile: File): RawDiff {
  val width = max(first.width, second.width)
  val height = max(first.height, second.height)
  val sharedWidth = min(first.width, second.width)
  val sharedHeight = min(first.height, second.height)
  val diff = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  var mismatched = 0L
  var squaredError = 0.0
  for (y in 0 until height) {
    for (x in 0 until width) {
      if (x >= sharedWidth || y >= sharedHeight) {
        mismatched++
        diff.setRGB(x, y, RED)
        continue
      }
      val a = first.getRGB(x, y)
      val b = second.getRGB(x, y)
      squaredError += CHANNEL_SHIFTS.sumOf { shift ->
        val d = ((a ushr shift) and 0xFF) - ((b ushr shift) and 0xFF)
        (d * d).toDouble()
      }
      if (a == b) {
        diff.setRGB(x, y, fade(b))
      } else {
        mismatched++
        diff.setRGB(x, y, RED)
      }
    }
  }
  diffFile.parentFile?.mkdirs()
  ImageIO.write(diff, "png", diffFile)
  val total = width.toLong() * height
  val meanSquaredError = squaredError / (sharedWidth.toLong() * sharedHeight * CHANNEL_SHIFTS.size)
  return RawDiff(
    dimensionsMatch = first.width == second.width && first.height == second.height,
    similarityPercentage = if (total == 0L) 100.0 else (total - mismatched) * 100.0 / total,
    psnr =
      if (meanSquaredError == 0.0) Double.POSITIVE_INFINITY
      else 10 * log10(255.0 * 255.0 / meanSquaredError),
    mismatchedPixels = mismatched,
  )
}

private const val RED = 0xFFFF0000.toInt()

/** Bit offsets of alpha, red, green and blue in an ARGB pixel. */
private val CHANNEL_SHIFTS = intArrayOf(24, 16, 8, 0)

/** The pixel [argb] blended three quarters toward white, so red differences stand out. */
private fun fade(argb: Int): Int {
  val channels = intArrayOf(16, 8, 0).map { shift -> (((argb ushr shift) and 0xFF) + 3 * 255) / 4 }
  return (0xFF shl 24) or (channels[0] shl 16) or (channels[1] shl 8) or channels[2]
}
