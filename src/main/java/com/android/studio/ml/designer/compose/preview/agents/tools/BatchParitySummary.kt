package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The result of verify_batch_visual_parity, returned to the model as JSON. */
@Serializable
data class BatchParitySummary(
  val totalPairs: Int,
  val totalMatches: Int,
  val totalMismatches: Int,
  val reportPath: String,
)

/** The JSON format of the preview tools' results. */
internal val JSON = Json { prettyPrint = true }
