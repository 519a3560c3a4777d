package com.google.studiobot.agentsdk.compression

/**
 * When [ContextCompression] compresses: once the context passes [thresholdPercentage] of the
 * model's token limit, or [absoluteThreshold] tokens when that is set (above 0). The newest
 * [compressionPreserveThreshold] percent of the context stays as it is; [customInstructions]
 * replace the default summary structure.
 */
data class ContextCompressionSettings(
  val thresholdPercentage: Int = 80,
  val absoluteThreshold: Long = 0L,
  val compressionPreserveThreshold: Int = 30,
  val customInstructions: String? = null,
) {
  /** The absolute threshold, never above [tokenLimit]; below 1 when unset. */
  fun getAbsoluteThresholdCount(tokenLimit: Long): Long = absoluteThreshold.coerceAtMost(tokenLimit)

  /** The token count at [thresholdPercentage] of [tokenLimit]. */
  fun getThresholdByPercentage(tokenLimit: Long): Long = tokenLimit * thresholdPercentage / 100

  companion object {
    private val DEFAULT = ContextCompressionSettings()

    /** The settings agents run with. */
    fun getInstance(): ContextCompressionSettings = DEFAULT
  }
}
