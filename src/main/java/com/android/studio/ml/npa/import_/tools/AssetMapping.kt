package com.android.studio.ml.npa.import_.tools

import kotlinx.serialization.Serializable

/** The kind of a migrated asset. */
@Serializable
enum class AssetType {
  UNDEFINED,
  DRAWABLE,
  COLOR,
}

/**
 * One migrated asset: the source project's [symbol] (from [sourcePath]) and the Android resource
 * [androidName] of [type] it became.
 */
@Serializable
data class AssetMapping(
  val symbol: String,
  val type: AssetType,
  val androidName: String,
  val sourcePath: String,
)
